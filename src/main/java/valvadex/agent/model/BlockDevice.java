/*
 * Holds two sets of blkio counters for one device, one for reads and one for writes, each summing
 * values by key.
 */
package valvadex.agent.model;

/**
 * Read and write blkio counters of one device.
 */
public class BlockDevice {
	public static class IoCounters {
		public long ioMergedRecursive;
		public long ioQueueRecursive;
		public long ioServiceBytesRecursive;
		public long ioServicedRecursive;
		public long ioServiceTimeRecursive;
		public long ioTimeRecursive;
		public long ioWaitTimeRecursive;

		/**
		 * Adds the value under the field named by its blkio_stats key.
		 */
		public void add(String key, Long value) {
			// Unknown keys are ignored, and a null value throws NullPointerException on unboxing.
			// Repeated keys add up: io_serviced_recursive entries of 3 and 4 give 7.
			if ("io_merged_recursive".equals(key))
				ioMergedRecursive += value;
			else if ("io_queue_recursive".equals(key))
				ioQueueRecursive += value;
			else if ("io_service_bytes_recursive".equals(key))
				ioServiceBytesRecursive += value;
			else if ("io_serviced_recursive".equals(key))
				ioServicedRecursive += value;
			else if ("io_service_time_recursive".equals(key))
				ioServiceTimeRecursive += value;
			else if ("io_time_recursive".equals(key))
				ioTimeRecursive += value;
			else if ("io_wait_time_recursive".equals(key))
				ioWaitTimeRecursive += value;
		}
	}

	public final IoCounters read = new IoCounters();
	public final IoCounters write = new IoCounters();
}
