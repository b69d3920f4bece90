/*
 * Pack type 5, holding only the base pack fields.
 */
package valvadex.lang.pack;

public class KubeNodePack extends AbstractPack {
	public short getPackType() {
		return 5;
	}
}
