package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Binds the cpu_stats JSON: usage totals, the system total and throttling counters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CpuStats {
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CpuUsage {
		/**
		 * Boxed, so an absent total_usage stays null rather than reading as zero.
		 */
		@JsonProperty("total_usage")
		public Long totalUsage;
		@JsonProperty("usage_in_usermode")
		public long usageUsermode;
		@JsonProperty("usage_in_kernelmode")
		public long usageKernelmode;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ThrottlingData {
		@JsonProperty("throttled_periods")
		public long throttledPeriods;
		@JsonProperty("throttled_time")
		public long throttledTime;
	}

	/**
	 * Stays null when cpu_usage is absent.
	 */
	@JsonProperty("cpu_usage")
	public CpuUsage cpuUsage;

	@JsonProperty("system_cpu_usage")
	public Long systemCpuUsage;

	/**
	 * Starts non-null, so a missing throttling_data reads as zero counters.
	 */
	@JsonProperty("throttling_data")
	public ThrottlingData throttlingData = new ThrottlingData();
}
