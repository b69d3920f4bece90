/*
 * Pack type 6, holding a category, a tag map and a field map. The put methods write fields and
 * putTag writes tags, each replacing any value under the same key.
 */
package valvadex.lang.pack;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

public class TagCountPack extends AbstractPack {
	public int okind;
	public String category;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	public short getPackType() {
		return 6;
	}

	/**
	 * Null when the tag is missing or not text.
	 */
	public String getTagString(String key) {
		return tags.getText(key);
	}

	public void putTag(String key, String value) {
		tags.put(key, value);
	}

	public void putTag(String key, long value) {
		tags.put(key, value);
	}

	public void put(String key, String value) {
		fields.put(key, value);
	}

	public void put(String key, long value) {
		fields.put(key, value);
	}

	public void put(String key, float value) {
		fields.put(key, value);
	}

	public void put(String key, Value value) {
		fields.put(key, value);
	}
}
