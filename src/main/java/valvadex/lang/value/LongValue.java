/*
 * A long Value whose data is the eight big-endian bytes that writeLong writes.
 */
package valvadex.lang.value;

import java.io.DataOutputStream;
import java.io.IOException;

public class LongValue extends Value {
	public long value;

	public LongValue(long value) {
		this.value = value;
	}

	public byte getValueType() {
		return LONG;
	}

	protected void writeData(DataOutputStream out) throws IOException {
		out.writeLong(value);
	}

	public String toString() {
		return String.valueOf(value);
	}
}
