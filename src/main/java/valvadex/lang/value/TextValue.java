/*
 * Text value written after its TEXT type byte as a four-byte length and then that many UTF-8
 * bytes.
 */
package valvadex.lang.value;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TextValue extends Value {
	public String value;

	public TextValue(String value) {
		this.value = value;
	}

	public byte getValueType() {
		return TEXT;
	}

	protected void writeData(DataOutputStream out) throws IOException {
		writeText(out, value);
	}

	static void writeText(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		// The length counts encoded bytes, not characters, so "é" writes 2; a null string throws
		// NullPointerException at getBytes.
		out.writeInt(b.length);
		out.write(b);
	}

	public String toString() {
		return value;
	}
}
