/*
 * Base of the wire values: each subclass gives its type code and writes its own data, and write
 * puts the code byte in front so a reader can switch on it.
 */
package valvadex.lang.value;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A typed value written as one type byte followed by its data.
 */
public abstract class Value {
	/**
	 * Readers decode by these numbers, as TestCollector.value does, so a code must match on both
	 * sides.
	 */
	public static final byte NULL = 0;
	public static final byte BOOLEAN = 1;
	public static final byte LONG = 2;
	public static final byte FLOAT = 3;
	public static final byte TEXT = 4;
	public static final byte LIST = 5;
	public static final byte MAP = 6;

	public abstract byte getValueType();

	protected abstract void writeData(DataOutputStream out) throws IOException;

	public void write(DataOutputStream out) throws IOException {
		out.writeByte(getValueType());
		writeData(out);
	}
}
