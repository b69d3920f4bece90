package valvadex.lang.pack;

/**
 * Names the text behind a hash of the given type.
 */
public class TextPack extends AbstractPack {
	public byte xtype;
	public int hash;
	public String text;

	public TextPack(byte xtype, int hash, String text) {
		this.xtype = xtype;
		this.hash = hash;
		this.text = text;
	}

	public short getPackType() {
		// Type 4, the first two bytes written by DataOutputX.toBytes.
		return 4;
	}
}
