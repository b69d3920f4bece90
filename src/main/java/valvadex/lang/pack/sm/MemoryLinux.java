/*
 * Nine long amounts and three float readings of memory and swap, sent inside SMBasePack.
 */
package valvadex.lang.pack.sm;

public class MemoryLinux {
	public long total;
	public long free;
	public long available;
	public long buffers;
	public long cached;
	public long shared;
	public long swaptotal;
	public long used;
	public long swapused;
	public float pused;
	public float swappused;
	public float pavailable;
}
