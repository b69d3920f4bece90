package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A long-keyed map in insertion order, bounded by setMax; intern stores what create makes.
 */
public class LongKeyLinkedMap<V> {
	private final LinkedHashMap<Long, V> table = new LinkedHashMap<Long, V>();
	private int max;

	public LongKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	protected V create(long key) {
		return null;
	}

	public synchronized V intern(long key) {
		V v = table.get(key);
		// Only non-null results of create are stored, so a key whose create returns null is
		// retried on every call.
		if (v == null && (v = create(key)) != null) {
			table.put(key, v);
			Iterator<Long> it = table.keySet().iterator();
			// A max of 0 or less leaves the map unbounded. Otherwise the oldest insertions go
			// first.
			while (max > 0 && table.size() > max) {
				it.next();
				it.remove();
			}
		}
		return v;
	}
}
