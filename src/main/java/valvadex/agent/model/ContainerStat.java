/*
 * Binds one container stats JSON document through Jackson, skipping unknown keys, and derives a
 * block I/O total from it. getTotalBlkio first regroups the raw per-stat lists into blkio, with
 * one BlockDevice per major:minor device. It then sums every device's read and write fields into
 * one new BlockDevice.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import valvadex.util.StringKeyLinkedMap;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ContainerStat {
	
	@JsonProperty("blkio_stats")
	public Map<String,List<BlockDeviceMetric>> blkioStats;
	/**
	 * getTotalBlkio replaces this map on each call, so it holds only the latest regrouping and
	 * does not accumulate across calls.
	 */
	public StringKeyLinkedMap<BlockDevice>  blkio; 
	@JsonProperty("cpu_stats")
	public CpuStats cpustats;
	
	@JsonProperty("precpu_stats")
	public CpuStats precpustats;
	
	@JsonProperty("memory_stats")
	public MemStats memstats;
	
	@JsonProperty("network_stats")
	public ContainerNetworkStats network;
	
	@JsonProperty("read")
	public String read;
	
	@JsonProperty("preread")
	public String preread;
	
	@JsonProperty("pids_stats")
	public PidsStats pidstat; 
	
	/**
	 * The boxed numprocs reads null when its key is missing, while the primitive restartcnt reads
	 * 0.
	 */
	@JsonProperty("num_procs")
	public Integer numprocs;
		
	@JsonProperty("restart_count")
	public long restartcnt;

	@JsonProperty("pressure_stats")
	public PressureStats pressure;
	
	@JsonProperty("pod_pressure_stats")
	public PressureStats podPressure;

	public long timestamp;
	

	public BlockDevice getTotalBlkio() {
		// The overridden create gives the map a fresh BlockDevice for a device id it does not yet
		// hold.
		blkio = new StringKeyLinkedMap<BlockDevice>() {
			protected BlockDevice create(String key) {
				return new BlockDevice();
			}};

		if(blkioStats!=null) {
			for(String key : blkioStats.keySet()) {
				if(blkioStats.get(key)!=null) {
					for(BlockDeviceMetric m : blkioStats.get(key)) {
						// Entries without a value are skipped, and operations other than Read and
						// Write are ignored. The blkioStats key is passed to add along with the
						// value.
						if(m.value == null) continue;
						// For example, major 8 and minor 16 give device id 8:16, so every stat
						// list for that device lands in one entry.
						String deviceid = m.major+":"+m.minor;
						if("Read".equals(m.operation))
							blkio.intern(deviceid).read.add(key, m.value);
						else if("Write".equals(m.operation))
							blkio.intern(deviceid).write.add(key, m.value);
					}
				}
			}
		}
		
		BlockDevice total = new BlockDevice();
		BlockDevice bd = null;
		
		// Sums devices field by field: read bytes of 100 on 8:0 and 200 on 8:16 give
		// total.read.ioServiceBytesRecursive of 300.
		for(String key : blkio.keyArray()) {
			bd = blkio.get(key);
			
			total.read.ioMergedRecursive += bd.read.ioMergedRecursive;
			total.read.ioQueueRecursive += bd.read.ioQueueRecursive;
			total.read.ioServiceBytesRecursive += bd.read.ioServiceBytesRecursive;
			total.read.ioServicedRecursive += bd.read.ioServicedRecursive;
			total.read.ioServiceTimeRecursive += bd.read.ioServiceTimeRecursive;
			total.read.ioTimeRecursive += bd.read.ioTimeRecursive;
			total.read.ioWaitTimeRecursive += bd.read.ioWaitTimeRecursive;
			
			total.write.ioMergedRecursive += bd.write.ioMergedRecursive;
			total.write.ioQueueRecursive += bd.write.ioQueueRecursive;
			total.write.ioServiceBytesRecursive += bd.write.ioServiceBytesRecursive;
			total.write.ioServicedRecursive += bd.write.ioServicedRecursive;
			total.write.ioServiceTimeRecursive += bd.write.ioServiceTimeRecursive;
			total.write.ioTimeRecursive += bd.write.ioTimeRecursive;
			total.write.ioWaitTimeRecursive += bd.write.ioWaitTimeRecursive;
		}
		
		return total;
 			
	}
}
