/*
 * Set of int values boxed into a HashSet; put ignores duplicates.
 */
package valvadex.util;

import java.util.HashSet;

public class IntSet {
	private final HashSet<Integer> set = new HashSet<Integer>();

	public void put(int v) {
		set.add(v);
	}

	public boolean contains(int v) {
		return set.contains(v);
	}
}
