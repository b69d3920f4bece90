package valvadex.agent.micro;

import java.util.ArrayList;
import java.util.List;

import valvadex.lang.value.MapValue;

/**
 * Rows of the micro agents known to this node, by oid; their listener is outside this program.
 */
public class MicroAgentTable {
	private static MicroAgentTable instance;

	public static synchronized MicroAgentTable getInstance() {
		if (instance == null)
			instance = new MicroAgentTable();
		return instance;
	}

	private final List<MapValue> rows = new ArrayList<MapValue>();

	public synchronized List<MapValue> getList() {
		// Returns a copy, so callers can iterate it without the lock while rows change.
		return new ArrayList<MapValue>(rows);
	}
}
