/*
 * Binds memory counters from the total_ keys of a stats object: inactive file, rss, cache, page
 * faults and unevictable. Absent keys stay zero.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Stats {
	@JsonProperty("total_inactive_file")
	public long inactiveFile;
	@JsonProperty("total_rss")
	public long totalRss;
	@JsonProperty("total_cache")
	public long totalCache;
	@JsonProperty("total_pgfault")
	public long totalPgfault;
	@JsonProperty("total_unevictable")
	public long totalUnevictable;
}
