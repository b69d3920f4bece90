/*
 * A JSONException that code catching org.json's JSONException also catches.
 */
package valvadex.org.json;

public class JSONException extends org.json.JSONException {
	public JSONException(String message) {
		super(message);
	}
}
