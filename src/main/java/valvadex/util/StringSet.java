/*
 * Insertion-ordered string set whose put and toArray lock the instance; toArray copies in
 * first-insertion order.
 */
package valvadex.util;

import java.util.LinkedHashSet;

public class StringSet {
	private final LinkedHashSet<String> set = new LinkedHashSet<String>();

	public synchronized void put(String s) {
		set.add(s);
	}

	public synchronized String[] toArray() {
		return set.toArray(new String[set.size()]);
	}
}
