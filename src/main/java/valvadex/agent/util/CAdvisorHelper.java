/*
 * One shared instance talks plain HTTP/1.0 to a unix socket and builds container stats from the
 * spec list that setContainerSpecCache keeps in ContainerPods. Container metrics sit in one
 * MapValue per container ID. Counter rates come from the last sample kept per container and key.
 * Node metrics sit in one MapValue that is read and written under its own lock.
 */
package valvadex.agent.util;

import io.kubernetes.client.custom.Quantity;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.ContainerPods;
import valvadex.agent.model.ContainerInfo;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.model.ContainerStat;
import valvadex.agent.model.NodeDiskPerf;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.LongValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.org.json.JSONArray;
import valvadex.util.StringKeyLinkedMap;

/**
 * Asks the node helper (HTTP over the unix socket of docker_socket) for container stats and
 * inspect answers and node disk and network data, and keeps the per-container metrics.
 */
public class CAdvisorHelper {
	private static CAdvisorHelper instance;

	public static synchronized CAdvisorHelper getInstance() {
		if (instance == null)
			instance = new CAdvisorHelper();
		return instance;
	}

	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * intern on an unknown ID makes and keeps an empty MapValue through create, so reads through
	 * the getPerf methods also add an entry.
	 */
	private final StringKeyLinkedMap<MapValue> containerMetrics = new StringKeyLinkedMap<MapValue>() {
		protected MapValue create(String containerId) {
			return new MapValue();
		}
	}.setMax(10000);
	/**
	 * The key is containerId + "/" + key, and the value is {last counter value, its time in ms}.
	 */
	private final StringKeyLinkedMap<long[]> lastValues = new StringKeyLinkedMap<long[]>().setMax(100000);
	private final MapValue nodeMetrics = new MapValue();

	/**
	 * The answer's body to GET path; an answer other than 200 is an IOException.
	 */
	String get(String path) throws IOException {
		String socket = Configure.getInstance().getDockerSocket();
		if (socket.startsWith("unix://"))
			socket = socket.substring("unix://".length());
		try (SocketChannel ch = SocketChannel.open(UnixDomainSocketAddress.of(socket))) {
			// HTTP/1.0 without keep-alive lets the server close after its answer, and that close
			// is what ends readAllBytes.
			ch.write(ByteBuffer.wrap(("GET " + path + " HTTP/1.0\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.UTF_8)));
			InputStream in = Channels.newInputStream(ch);
			String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			int head = answer.indexOf("\r\n\r\n");
			// Math.max keeps an answer with no CRLF from throwing here; its empty status then
			// fails the match.
			String status = answer.substring(0, Math.max(0, answer.indexOf("\r\n")));
			// Example: "HTTP/1.1 200 OK" passes, while "HTTP/1.1 404 Not Found" throws with that
			// status line.
			if (head < 0 || !status.matches("HTTP/\\S+ 200.*"))
				throw new IOException("GET " + path + ": " + status);
			return answer.substring(head + 4);
		}
	}

	public void setContainerSpecCache(List<ContainerSpec> specs) {
		ContainerPods.setContainerList(specs);
	}

	/**
	 * Each cached spec with its stats, or null stats when the node helper has none.
	 */
	public void listContainersExCache(H2<ContainerSpec, ContainerStat> h2) throws IOException {
		for (ContainerSpec cs : ContainerPods.getContainerList()) {
			ContainerStat st = null;
			try {
				// A failed fetch or JSON parse is logged, and the spec still goes to h2 with st
				// null.
				st = mapper.readValue(get("/containers/" + cs.id + "/stats?stream=false"), ContainerStat.class);
				// The stamp is the local receive time, not a time taken from the answer.
				st.timestamp = System.currentTimeMillis();
			} catch (IOException e) {
				Logger.println("CAdvisorHelper", "stats " + cs.id + " " + e.getMessage());
			}
			try {
				// Handler errors are logged per container, so the rest of the list is still
				// visited.
				h2.process(cs, st);
			} catch (Exception e) {
				Logger.println(getClass(), e);
			}
		}
	}

	public ContainerInfo inspectContainer(String containerId) throws IOException {
		return mapper.readValue(get("/containers/" + containerId + "/json"), ContainerInfo.class);
	}

	public JSONArray getDiskPerf() throws IOException {
		return new JSONArray(get(Configure.getInstance().cadvisorPrefix + "/disk"));
	}

	public JSONArray getTrafficPerf() throws IOException {
		return new JSONArray(get(Configure.getInstance().cadvisorPrefix + "/network"));
	}

	/**
	 * Hands on the node helper's diskperf entries; option is not used.
	 */
	public void getDiskPerfEx(int option, H1<NodeDiskPerf[]> h1) throws Exception {
		h1.process(mapper.readValue(get(Configure.getInstance().cadvisorPrefix + "/diskperf"), NodeDiskPerf[].class));
	}

	public MapValue internContainerMetrics(String containerId) {
		return containerMetrics.intern(containerId);
	}

	public void putPerf(String containerId, String key, Value value) {
		internContainerMetrics(containerId).put(key, value);
	}

	public void putPerf(String containerId, String key, long value) {
		putPerf(containerId, key, new LongValue(value));
	}

	/**
	 * Stores the per-second rate of a counter against its previous value; the first sample and a
	 * counter that went back give 0.
	 */
	public void putPerfTimeDiff(long now, String containerId, String key, long value) {
		// The new pair is stored before the check, so a counter that went back becomes the base
		// for the next sample.
		long[] last = lastValues.put(containerId + "/" + key, new long[] { value, now });
		float rate = 0;
		// now > last[1] keeps a repeated timestamp from dividing by zero. Example: last {1000,
		// 10000} and value 1500 at 12000 give 500 * 1000 / 2000 = 250 per second.
		if (last != null && now > last[1] && value >= last[0])
			rate = (value - last[0]) * 1000f / (now - last[1]);
		putPerf(containerId, key, new FloatValue(rate));
	}

	public long getPerfLongContainerId(String containerId, String key) {
		// A float reads as its truncated whole part, and a missing key reads as 0.
		return internContainerMetrics(containerId).getLong(key);
	}

	public int getPerfIntContainerId(String containerId, String key) {
		return (int) getPerfLongContainerId(containerId, key);
	}

	public char getPerfCharContainerId(String containerId, String key) {
		return (char) getPerfLongContainerId(containerId, key);
	}

	public float getPerfFloatContainerId(String containerId, String key) {
		return toFloat(internContainerMetrics(containerId).get(key));
	}

	/**
	 * Null, text and any other value type read as 0.
	 */
	private static float toFloat(Value v) {
		if (v instanceof FloatValue)
			return ((FloatValue) v).value;
		return v instanceof LongValue ? ((LongValue) v).value : 0;
	}

	public void putPerfNode(String key, float value) {
		// Only node metrics are locked; container metrics are read and written here without a
		// lock.
		synchronized (nodeMetrics) {
			nodeMetrics.put(key, value);
		}
	}

	public float getPerfFloatNode(String key) {
		synchronized (nodeMetrics) {
			return toFloat(nodeMetrics.get(key));
		}
	}

	/**
	 * "512Mi", "1G" or "1024" in bytes.
	 */
	public long parseMemory(String text) {
		// The Kubernetes Quantity parser does the work: "512Mi" gives 536870912 and "1G" gives
		// 1000000000. A fraction is cut, so "100m" gives 0.
		return new Quantity(text).getNumber().longValue();
	}
}
