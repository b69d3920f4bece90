/*
 * Set kept in first-insertion order; getArray returns the elements in that order.
 */
package valvadex.util;

import java.util.LinkedHashSet;

public class LinkedSet<V> {
	private final LinkedHashSet<V> set = new LinkedHashSet<V>();

	public void put(V v) {
		set.add(v);
	}

	public int size() {
		return set.size();
	}

	public V[] getArray(V[] a) {
		return set.toArray(a);
	}
}
