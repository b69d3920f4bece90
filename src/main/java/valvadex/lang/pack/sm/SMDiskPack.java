/*
 * Pack type 8 with an os byte and a disk array.
 */
package valvadex.lang.pack.sm;

import valvadex.lang.pack.AbstractPack;

public class SMDiskPack extends AbstractPack {
	public byte os;
	public Disk[] disks;

	public short getPackType() {
		return 8;
	}
}
