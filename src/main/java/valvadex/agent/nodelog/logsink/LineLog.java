package valvadex.agent.nodelog.logsink;

import valvadex.lang.value.MapValue;

/**
 * One line of a container's log with where it came from.
 */
public class LineLog {
	public String category;
	public String pod;
	public String containerid;
	public String namespace;
	public String containerName;
	public String line;
	public long time;
	/**
	 * Extra tags; LogSenderThread puts them after its fixed tags, so one of the same name replaces
	 * pod, namespace, containerId or containerName.
	 */
	public final MapValue tags = new MapValue();

	public void setTag(String key, String value) {
		tags.put(key, value);
	}
}
