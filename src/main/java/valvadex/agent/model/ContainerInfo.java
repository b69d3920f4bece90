/*
 * Binds the parts of an inspect answer the agent uses: the id, log path, running flag and mounts.
 * Other keys are ignored.
 */
package valvadex.agent.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What the node helper's inspect answer tells of one container.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerInfo {
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class State {
		@JsonProperty("Running")
		public boolean running;
	}

	@JsonProperty("Id")
	public String id;
	@JsonProperty("LogPath")
	public String logPath;
	/**
	 * State and Mounts start non-null, so an answer without these keys still gives running false
	 * and an empty mount list.
	 */
	@JsonProperty("State")
	public State state = new State();
	@JsonProperty("Mounts")
	public List<ContainerMount> mounts = new ArrayList<ContainerMount>();
}
