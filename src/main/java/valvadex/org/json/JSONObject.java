package valvadex.org.json;

/**
 * The members of org.json's JSONObject that the agent reads.
 */
public class JSONObject {
	final org.json.JSONObject o;

	public JSONObject(org.json.JSONObject o) {
		this.o = o;
	}

	public String getString(String key) {
		return o.getString(key);
	}

	public long getLong(String key) {
		return o.getLong(key);
	}

	public JSONObject getJSONObject(String key) {
		// Makes a new wrapper on each call. A missing or non-object key throws org.json's
		// JSONException.
		return new JSONObject(o.getJSONObject(key));
	}
}
