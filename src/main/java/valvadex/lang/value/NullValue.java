/*
 * Null value with one shared instance, written as the NULL type byte and nothing after it.
 */
package valvadex.lang.value;

import java.io.DataOutputStream;

public class NullValue extends Value {
	public static final NullValue value = new NullValue();

	public byte getValueType() {
		return NULL;
	}

	protected void writeData(DataOutputStream out) {
	}

	public String toString() {
		return "null";
	}
}
