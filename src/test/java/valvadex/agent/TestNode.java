package valvadex.agent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The example's containers and their stats answers in the served copy.
 */
public class TestNode {
	/**
	 * These name directories under helper/containers in the served copy.
	 */
	public static final String WEB = "4b5e57f6eb2f42b9039b3d1e13929295f231749c510cbe341cd68036d9af97e2";
	public static final String REPORT = "845e91831319e89c4d656bdb80c278ac09a7230d61e5dfd2e1b1fbb436ac8917";

	public static Path stats(String id) {
		return TestConf.EXAMPLE.resolve("helper/containers/" + id + "/stats.json");
	}

	/**
	 * Adds to counters of a container's stats answer: pairs of a path such as
	 * "cpu_stats.cpu_usage.total_usage" or "blkio_stats.io_serviced_recursive.0.value" and the amount.
	 */
	public static void grow(String id, Object... pathAndAmount) throws Exception {
		JSONObject st = new JSONObject(new String(Files.readAllBytes(stats(id))));
		for (int i = 0; i < pathAndAmount.length; i += 2) {
			String[] path = ((String) pathAndAmount[i]).split("\\.");
			Object at = st;
			// Walks every segment but the last. Numeric segments index arrays, and other segments
			// name object keys.
			for (int j = 0; j < path.length - 1; j++)
				at = at instanceof JSONArray ? ((JSONArray) at).get(Integer.parseInt(path[j])) : ((JSONObject) at).get(path[j]);
			JSONObject o = (JSONObject) at;
			String key = path[path.length - 1];
			// The last segment must name an existing number; the amount is added to it as a long.
			o.put(key, o.getLong(key) + ((Number) pathAndAmount[i + 1]).longValue());
		}
		// Writes the result back over the served copy.
		Files.write(stats(id), st.toString().getBytes());
	}
}
