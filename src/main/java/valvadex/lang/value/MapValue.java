/*
 * Keeps a LinkedHashMap of Values. Typed put overloads wrap their arguments, and typed getters
 * fall back to a default instead of failing. writeData writes the entries in the order they were
 * first put.
 */
package valvadex.lang.value;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.util.StringEnumer;

/**
 * Text keys to values in insertion order; a null put is kept as a NullValue.
 */
public class MapValue extends Value {
	public final Map<String, Value> table = new LinkedHashMap<String, Value>();

	public MapValue put(String key, String value) {
		return put(key, value == null ? NullValue.value : new TextValue(value));
	}

	public MapValue put(String key, long value) {
		return put(key, new LongValue(value));
	}

	public MapValue put(String key, float value) {
		return put(key, new FloatValue(value));
	}

	public MapValue put(String key, Value value) {
		table.put(key, value == null ? NullValue.value : value);
		return this;
	}

	public void putAll(MapValue other) {
		// Entries of other overwrite the same keys here and share its Value objects.
		table.putAll(other.table);
	}

	public boolean containsKey(String key) {
		return table.containsKey(key);
	}

	public boolean isEmpty() {
		return table.isEmpty();
	}

	public Value get(String key) {
		return table.get(key);
	}

	public String getText(String key) {
		Value v = table.get(key);
		// A missing key, or any value that is not text, gives null.
		return v instanceof TextValue ? ((TextValue) v).value : null;
	}

	public int getInt(String key) {
		return (int) getLong(key);
	}

	public long getLong(String key) {
		Value v = table.get(key);
		if (v instanceof LongValue)
			return ((LongValue) v).value;
		if (v instanceof FloatValue)
			return (long) ((FloatValue) v).value;
		return 0;
	}

	public ListValue newList(String key) {
		ListValue list = new ListValue();
		// Replaces any value under key; the caller fills the returned list.
		put(key, list);
		return list;
	}

	public StringEnumer keys() {
		// Walks the live key set, so putting a new key during the walk makes the next nextString
		// call throw ConcurrentModificationException.
		final Iterator<String> it = table.keySet().iterator();
		return new StringEnumer() {
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			public String nextString() {
				return it.next();
			}
		};
	}

	public byte getValueType() {
		return MAP;
	}

	protected void writeData(DataOutputStream out) throws IOException {
		// The entry count comes first, then each key as text and its value, in insertion order.
		out.writeInt(table.size());
		for (Map.Entry<String, Value> e : table.entrySet()) {
			TextValue.writeText(out, e.getKey());
			e.getValue().write(out);
		}
	}

	public String toString() {
		return table.toString();
	}
}
