/*
 * Groups the cpu, memory and io pressure sections of a stats JSON object, each bound to a
 * PressureValues and left null when absent.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PressureStats {
	public PressureStats() {
	}

    @JsonProperty("cpu")
	public PressureValues cpu;
    
    @JsonProperty("memory")
	public PressureValues memory;
    
    @JsonProperty("io")
	public PressureValues io;			
}
