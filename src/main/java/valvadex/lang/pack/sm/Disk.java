/*
 * Readings for one disk, written by ConfigValueUtil.toValue as a map of its public fields;
 * deviceId, mountPoint and fileSystem are ints, not text.
 */
package valvadex.lang.pack.sm;

public class Disk {
	public int count;
	public int deviceId;
	public int mountPoint;
	public int fileSystem;
	public long totalSpace;
	public long freeSpace;
	public long usedSpace;
	public float freePercent;
	public float usedPercent;
	public int blksize;
	public float readIops;
	public float writeIops;
	public float queueLength;
	public float readBps;
	public float writeBps;
	public float ioPercent;
	public long inodeTotal;
	public long inodeUsed;
	public float inodeUsedPercent;
}
