/*
 * Binds a container memory stats JSON object; its Long fields stay null when their key is absent,
 * so a missing reading differs from zero.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MemStats {
	
	@JsonProperty("usage")
	public Long usage;
	
	@JsonProperty("max_usage")
	public Long maxusage;
	
	@JsonProperty("stats")
	public Stats stats;
	
	@JsonProperty("limit")
	public Long limit;
	
	@JsonProperty("swap_usage")
	public Long swapUsage;
	
	@JsonProperty("failcnt")
	public Long failcnt;
	
	
	
}
