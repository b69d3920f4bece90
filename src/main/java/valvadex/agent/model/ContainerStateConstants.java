package valvadex.agent.model;

/**
 * Container states as the byte ContainerSpec.state holds: the first letter of the state's name
 * (running is 'r', 114).
 */
public class ContainerStateConstants {
	/**
	 * A state's name ("running", "Waiting"...) gives its first letter; a number stays as it is.
	 */
	public static int parseInt(String state) {
		// The state must hold at least one non-blank character.
		String s = state.trim().toLowerCase();
		// "12" gives 12, while "Running" gives 'r', 114.
		return Character.isDigit(s.charAt(0)) ? Integer.parseInt(s) : s.charAt(0);
	}
}
