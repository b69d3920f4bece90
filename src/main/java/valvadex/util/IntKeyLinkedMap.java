package valvadex.util;

/**
 * An int-keyed map in insertion order, bounded by setMax; intern stores what create makes.
 */
public class IntKeyLinkedMap<V> {
	private final LongKeyLinkedMap<V> table = new LongKeyLinkedMap<V>() {
		protected V create(long key) {
			// The int key widens to long and narrows back unchanged, so subclasses override
			// create(int).
			return IntKeyLinkedMap.this.create((int) key);
		}
	};

	public IntKeyLinkedMap<V> setMax(int max) {
		table.setMax(max);
		return this;
	}

	protected V create(int key) {
		return null;
	}

	public V intern(int key) {
		return table.intern(key);
	}
}
