package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Maps one JSON entry with its major and minor numbers, the op name into operation, and a value
 * that may stay null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockDeviceMetric {
	@JsonProperty("major")
	public long major;

	@JsonProperty("minor")
	public long minor;

	@JsonProperty("op")
	public String operation;

	@JsonProperty("value")
	public Long value;
}
