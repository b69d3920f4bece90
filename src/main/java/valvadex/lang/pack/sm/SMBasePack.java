/*
 * Pack type 7 with uptime, memory, per-core and total CPU readings, and an open extra map.
 */
package valvadex.lang.pack.sm;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.value.MapValue;

public class SMBasePack extends AbstractPack {
	public long uptime;
	public MemoryLinux memory;
	public MapValue extra = new MapValue();
	public Cpu[] cores;
	public Cpu cpu;

	public short getPackType() {
		return 7;
	}
}
