package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of the node helper's diskperf answer; the names are its JSON keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeDiskPerf {
	public String device;
	public String mountPoint;
	public String fileSystem;
	/**
	 * Boxed fields stay null when absent, except ReadIops and ReadBps, which start at 0.
	 */
	public Long available;
	public Long capacity;
	public Long free;
	public long usedSpace;
	public float availablePercent;
	public float usedPercent;
	public float freePercent;
	/**
	 * Without JsonProperty the field names must match the keys, case included.
	 */
	public Long InodeTotal;
	public Long InodeUsed;
	public float InodeUsedPercent;
	public int Blksize;
	public Float ReadIops = 0f;
	public Float ReadBps = 0f;
	public float WriteIops;
	public float WriteBps;
	public float QueueLength;
	public float IOPercent;
}
