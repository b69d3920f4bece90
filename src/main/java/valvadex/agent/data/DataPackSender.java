/*
 * Queues a pack's bytes for the collector through TcpRequestMgr with flag 0.
 */
package valvadex.agent.data;

import valvadex.agent.net.TcpRequestMgr;

public class DataPackSender {
	public static void send(int oid, short packType, byte[] data) {
		TcpRequestMgr.getInstance().add((byte) 0, true, oid, packType, data);
	}
}
