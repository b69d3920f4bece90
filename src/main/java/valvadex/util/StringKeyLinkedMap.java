/*
 * Every map operation locks the instance; keys, values and entries copy the contents under that
 * lock, so a caller can walk the copy while others change the map.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map in insertion order; with setMax the oldest entry goes when a new one is over the limit.
 * intern stores what create makes for a missing key.
 */
public class StringKeyLinkedMap<V> {
	/**
	 * Snapshot entry that carries only the value, not its key.
	 */
	public static class StringKeyLinkedEntry<V> {
		private final V value;

		StringKeyLinkedEntry(V value) {
			this.value = value;
		}

		public V getValue() {
			return value;
		}
	}

	private final LinkedHashMap<String, V> table = new LinkedHashMap<String, V>();
	private int max;

	public StringKeyLinkedMap() {
	}

	public StringKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	protected V create(String key) {
		return null;
	}

	/**
	 * A created value goes through put, so it counts toward the limit and can push out the oldest
	 * entry.
	 */
	public synchronized V intern(String key) {
		V v = table.get(key);
		// A key mapped to null counts as missing, so create runs again for it.
		if (v == null) {
			v = create(key);
			if (v != null)
				put(key, v);
		}
		return v;
	}

	public synchronized V get(String key) {
		return table.get(key);
	}

	public synchronized V put(String key, V value) {
		// Replacing a present key keeps its first position, since LinkedHashMap orders by first
		// insertion.
		V old = table.put(key, value);
		// A max of zero or less means no limit; with max 2 holding a and b, putting c drops a and
		// leaves b, c.
		if (max > 0) {
			Iterator<String> it = table.keySet().iterator();
			while (table.size() > max) {
				it.next();
				it.remove();
			}
		}
		return old;
	}

	public synchronized V remove(String key) {
		return table.remove(key);
	}

	public synchronized boolean containsKey(String key) {
		return table.containsKey(key);
	}

	public synchronized boolean isEmpty() {
		return table.isEmpty();
	}

	public synchronized String[] keyArray() {
		return table.keySet().toArray(new String[table.size()]);
	}

	/**
	 * Not locked itself, but keyArray is, so the enumer walks an array copied when keys was
	 * called.
	 */
	public StringEnumer keys() {
		final String[] keys = keyArray();
		return new StringEnumer() {
			int i;

			public boolean hasMoreElements() {
				return i < keys.length;
			}

			public String nextString() {
				return keys[i++];
			}
		};
	}

	/**
	 * The values are copied into a list, so later changes do not show in the enumeration.
	 */
	public synchronized Enumeration<V> values() {
		return Collections.enumeration(new ArrayList<V>(table.values()));
	}

	public synchronized Enumeration<StringKeyLinkedEntry<V>> entries() {
		List<StringKeyLinkedEntry<V>> list = new ArrayList<StringKeyLinkedEntry<V>>();
		for (V v : table.values())
			list.add(new StringKeyLinkedEntry<V>(v));
		return Collections.enumeration(list);
	}
}
