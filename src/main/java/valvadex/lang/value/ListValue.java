/*
 * An ordered list of Values; the add overloads wrap a String or a long and return the list, so
 * calls can chain.
 */
package valvadex.lang.value;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListValue extends Value {
	public final List<Value> value = new ArrayList<Value>();

	public ListValue add(String v) {
		return add(v == null ? NullValue.value : new TextValue(v));
	}

	public ListValue add(long v) {
		return add(new LongValue(v));
	}

	public ListValue add(Value v) {
		// Null becomes NullValue, so writeData never meets a null element.
		value.add(v == null ? NullValue.value : v);
		return this;
	}

	public byte getValueType() {
		return LIST;
	}

	protected void writeData(DataOutputStream out) throws IOException {
		// The data is the count, then each element's own write.
		out.writeInt(value.size());
		for (Value v : value) {
			v.write(out);
		}
	}

	public String toString() {
		return value.toString();
	}
}
