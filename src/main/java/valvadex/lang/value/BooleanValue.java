/*
 * A boolean Value whose data is the one byte that writeBoolean writes: 1 for true, 0 for false.
 */
package valvadex.lang.value;

import java.io.DataOutputStream;
import java.io.IOException;

public class BooleanValue extends Value {
	public boolean value;

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public byte getValueType() {
		return BOOLEAN;
	}

	protected void writeData(DataOutputStream out) throws IOException {
		out.writeBoolean(value);
	}

	public String toString() {
		return String.valueOf(value);
	}
}
