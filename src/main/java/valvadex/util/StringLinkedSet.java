package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Strings in insertion order.
 */
public class StringLinkedSet implements Iterable<String> {
	public static class Entry {
		public final String value;

		Entry(String value) {
			this.value = value;
		}
	}

	private final LinkedHashSet<String> set = new LinkedHashSet<String>();

	/**
	 * Returns this so puts can be chained; adding a string already present keeps its place.
	 */
	public synchronized StringLinkedSet put(String s) {
		set.add(s);
		return this;
	}

	public synchronized int size() {
		return set.size();
	}

	public synchronized boolean contains(String s) {
		return set.contains(s);
	}

	/**
	 * A copy in first-insertion order.
	 */
	public synchronized String[] getArray() {
		return set.toArray(new String[set.size()]);
	}

	/**
	 * First-inserted string wrapped in an Entry, or null when the set is empty.
	 */
	public synchronized Entry getFirst() {
		return set.isEmpty() ? null : new Entry(set.iterator().next());
	}

	/**
	 * Walks an array copied at call time, so later puts neither show up nor break a walk in
	 * progress.
	 */
	public Iterator<String> iterator() {
		return java.util.Arrays.asList(getArray()).iterator();
	}

	public StringEnumer elements() {
		final Iterator<String> it = iterator();
		return new StringEnumer() {
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			public String nextString() {
				return it.next();
			}
		};
	}
}
