/*
 * A float Value whose data is the four-byte IEEE 754 form that writeFloat writes.
 */
package valvadex.lang.value;

import java.io.DataOutputStream;
import java.io.IOException;

public class FloatValue extends Value {
	public float value;

	public FloatValue(float value) {
		this.value = value;
	}

	public byte getValueType() {
		return FLOAT;
	}

	protected void writeData(DataOutputStream out) throws IOException {
		out.writeFloat(value);
	}

	public String toString() {
		return String.valueOf(value);
	}
}
