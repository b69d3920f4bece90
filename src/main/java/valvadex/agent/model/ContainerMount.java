package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Maps a mount's Source and Destination paths from JSON and ignores other keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerMount {
	@JsonProperty("Source")
	public String source;
	@JsonProperty("Destination")
	public String destination;
}
