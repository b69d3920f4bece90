package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Binds the snake_case counters for received and sent bytes, packets, drops and errors. Absent
 * keys leave a field at zero, and unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerNetworkStats {
	@JsonProperty("rx_bytes")
	public long rxBytes;
	@JsonProperty("tx_bytes")
	public long txBytes;
	@JsonProperty("rx_packets")
	public long rxPackets;
	@JsonProperty("tx_packets")
	public long txPackets;
	@JsonProperty("rx_dropped")
	public long rxDropped;
	@JsonProperty("rx_errors")
	public long rxErrors;
	@JsonProperty("tx_dropped")
	public long txDropped;
	@JsonProperty("tx_errors")
	public long txErrors;
}
