/*
 * Wraps an org.json array so that iteration hands out object elements as this package's JSONObject
 * and passes other elements through unchanged.
 */
package valvadex.org.json;

import java.util.Iterator;

/**
 * org.json's JSONArray whose object elements come out as valvadex JSONObjects.
 */
public class JSONArray {
	final org.json.JSONArray a;

	public JSONArray(String text) {
		a = new org.json.JSONArray(text);
	}

	public Iterator<Object> iterator() {
		final Iterator<Object> it = a.iterator();
		return new Iterator<Object>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public Object next() {
				Object o = it.next();
				// A new wrapper is made on each call, so one element read twice gives two distinct
				// wrappers.
				return o instanceof org.json.JSONObject ? new JSONObject((org.json.JSONObject) o) : o;
			}
		};
	}
}
