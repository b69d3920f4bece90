/*
 * Pack type 3, carrying only the pack_dropped count besides the base fields.
 */
package valvadex.lang.pack;

public class CounterPack1 extends AbstractPack {
	public long pack_dropped;

	public short getPackType() {
		return 3;
	}
}
