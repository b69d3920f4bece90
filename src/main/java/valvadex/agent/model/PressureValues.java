/*
 * Holds the some_total and full_total counters of one pressure section; as primitive longs they
 * read 0 when absent.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PressureValues {
	public PressureValues() {
	
	}
	
	@JsonProperty("some_total")
	public long someTotal;
	
	@JsonProperty("full_total")
	public long fullTotal;
}
