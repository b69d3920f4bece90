package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * An int-keyed map in insertion order, bounded by setMax; intern stores what create makes.
 */
public class IntKeyLinkedMap<V> {
	private final LinkedHashMap<Integer, V> table = new LinkedHashMap<Integer, V>();
	private int max;

	public IntKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	protected V create(int key) {
		return null;
	}

	public synchronized V intern(int key) {
		V v = table.get(key);
		if (v == null && (v = create(key)) != null) {
			table.put(key, v);
			Iterator<Integer> it = table.keySet().iterator();
			while (max > 0 && table.size() > max) {
				it.next();
				it.remove();
			}
		}
		return v;
	}
}
