/*
 * An int desc and eight float in and out readings.
 */
package valvadex.lang.pack.sm;

public class Network {
	public int desc;
	public float droppedIn;
	public float droppedOut;
	public float errorIn;
	public float errorOut;
	public float packetIn;
	public float packetOut;
	public float trafficIn;
	public float trafficOut;
}
