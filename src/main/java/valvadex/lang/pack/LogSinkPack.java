package valvadex.lang.pack;

import valvadex.lang.value.MapValue;

/**
 * One log line with its category and tags.
 */
public class LogSinkPack extends AbstractPack {
	public String category;
	/**
	 * LogSenderThread adds the pod and container tags here.
	 */
	public MapValue tags = new MapValue();
	public String content;

	public short getPackType() {
		return 9;
	}
}
