/*
 * One shared client reads the cluster through the CoreV1, AppsV1 and BatchV1 APIs. Pod reads go
 * through iterateAllPods, which follows continue tokens page by page, or through
 * iterateAllPodsCache, which keeps one list per field selector for collect_interval.
 * getAllContainerSpec asks for this node's pods that way and turns each container with both a spec
 * and a started status into a ContainerSpec via toSpec.
 */
package valvadex.agent.util;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerPort;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1ReplicaSet;
import io.kubernetes.client.util.ClientBuilder;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.counter.task.PodDesc;
import valvadex.agent.model.ContainerSpec;
import valvadex.lang.H1;
import valvadex.util.HashUtil;

/**
 * Reads nodes, pods and ReplicaSets from the Kubernetes API (KUBECONFIG, ~/.kube/config or
 * in-cluster).
 */
public class KubeApiHelper {
	private static KubeApiHelper instance;

	public static synchronized KubeApiHelper getInstance() {
		if (instance == null) {
			try {
				// On failure instance stays null, so each later call tries to build the client
				// again.
				instance = new KubeApiHelper(ClientBuilder.standard().build());
			} catch (IOException e) {
				throw new IllegalStateException("kubernetes client: " + e.getMessage(), e);
			}
		}
		return instance;
	}

	final CoreV1Api core;
	final AppsV1Api apps;
	final BatchV1Api batch;

	KubeApiHelper(ApiClient client) {
		core = new CoreV1Api(client);
		apps = new AppsV1Api(client);
		batch = new BatchV1Api(client);
	}

	public AppsV1Api apps() {
		return apps;
	}

	public BatchV1Api batch() {
		return batch;
	}

	public V1Node getNode(String name) throws ApiException {
		return core.readNode(name).execute();
	}

	public void listReplicas(H1<V1ReplicaSet> h1) throws IOException {
		try {
			// Any failure, including one from the handler, comes out as an IOException.
			for (V1ReplicaSet rs : apps.listReplicaSetForAllNamespaces().execute().getItems())
				h1.process(rs);
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Lists the pods in pages of pod_query_limit.
	 */
	public void iterateAllPods(String fieldSelector, H1<V1Pod> h1) throws Exception {
		String next = null;
		do {
			// Each page holds at most pod_query_limit pods; the first request sends a null
			// continue token.
			V1PodList list = core.listPodForAllNamespaces().fieldSelector(fieldSelector).limit(Configure.getInstance().pod_query_limit)._continue(next)
					.execute();
			for (V1Pod pod : list.getItems())
				h1.process(pod);
			// A null or empty token ends the loop after the last page.
			next = list.getMetadata() == null ? null : list.getMetadata().getContinue();
		} while (next != null && next.length() > 0);
	}

	/**
	 * Both maps are keyed by field selector, written together and guarded by the podCache lock;
	 * entries are replaced but never removed.
	 */
	private final Map<String, List<V1Pod>> podCache = new LinkedHashMap<String, List<V1Pod>>();
	private final Map<String, Long> podCacheTime = new LinkedHashMap<String, Long>();

	/**
	 * As iterateAllPods, from a list kept for collect_interval.
	 */
	public void iterateAllPodsCache(String fieldSelector, H1<V1Pod> h1) throws Exception {
		List<V1Pod> pods;
		// The lock is held across the remote listing, so concurrent callers for any selector wait
		// instead of listing twice.
		synchronized (podCache) {
			Long time = podCacheTime.get(fieldSelector);
			pods = podCache.get(fieldSelector);
			// time is only null when pods is, since both are put together. Example: with
			// collect_interval 5000 and a list made at t=0, a call at 4999 reuses it and a call at
			// 5000 lists again.
			if (pods == null || System.currentTimeMillis() - time >= Configure.getInstance().collect_interval) {
				// The list is filled apart from the cache, so a failed listing throws and leaves
				// the old list in place.
				final List<V1Pod> fresh = new ArrayList<V1Pod>();
				iterateAllPods(fieldSelector, new H1<V1Pod>() {
					public void process(V1Pod pod) {
						fresh.add(pod);
					}
				});
				pods = fresh;
				podCache.put(fieldSelector, pods);
				podCacheTime.put(fieldSelector, System.currentTimeMillis());
			}
		}
		// The handler runs after the lock is released, on a list that later refreshes replace
		// rather than change.
		for (V1Pod pod : pods)
			h1.process(pod);
	}

	/**
	 * A spec per started container of this node's pods.
	 */
	public List<ContainerSpec> getAllContainerSpec() throws IOException {
		final List<ContainerSpec> specs = new ArrayList<ContainerSpec>();
		try {
			iterateAllPodsCache("spec.nodeName=" + Configure.getNodeName(), new H1<V1Pod>() {
				public void process(V1Pod pod) {
					// Pods lacking a spec, a status or container statuses give no specs.
					if (pod.getSpec() == null || pod.getStatus() == null || pod.getStatus().getContainerStatuses() == null)
						return;
					for (V1ContainerStatus st : pod.getStatus().getContainerStatuses()) {
						for (V1Container c : pod.getSpec().getContainers()) {
							// A status and a container are paired by name; a status without a
							// container ID gives no spec.
							if (c.getName().equals(st.getName()) && st.getContainerID() != null)
								specs.add(toSpec(pod, c, st));
						}
					}
				}
			});
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		return specs;
	}

	static ContainerSpec toSpec(V1Pod pod, V1Container c, V1ContainerStatus st) {
		ContainerSpec cs = new ContainerSpec();
		cs.id = PodDesc.toContainerId(st.getContainerID());
		int at = st.getContainerID().indexOf("://");
		cs.containerSoftware = at < 0 ? null : st.getContainerID().substring(0, at);
		cs.idhash = HashUtil.hash(cs.id);
		cs.podUid = pod.getMetadata().getUid();
		cs.podname = pod.getMetadata().getName();
		cs.namespace = pod.getMetadata().getNamespace();
		cs.podPhase = pod.getStatus().getPhase();
		cs.status = cs.podPhase;
		cs.names.put(c.getName());
		if (pod.getMetadata().getLabels() != null) {
			for (Map.Entry<String, String> e : pod.getMetadata().getLabels().entrySet())
				cs.labels.put(e.getKey(), e.getValue());
		}
		cs.image = c.getImage();
		cs.imageid = st.getImageID();
		// Example: "repo@sha256:ab12" gives imagehash "sha256:ab12"; an image ID without '@' gives
		// null.
		cs.imagehash = st.getImageID() != null && st.getImageID().contains("@") ? st.getImageID().substring(st.getImageID().indexOf('@') + 1) : null;
		cs.command = c.getCommand() == null ? null : String.join(" ", c.getCommand());
		// A missing creation timestamp becomes the text "null".
		cs.created = String.valueOf(pod.getMetadata().getCreationTimestamp());
		// A null ready counts as not ready.
		cs.ready = Boolean.TRUE.equals(st.getReady()) ? 1 : 0;

		String[] state = stateOf(st.getState());
		cs.kubeConState = state[0];
		cs.kubeConStateReason = state[1];
		cs.kube_state = state[0];
		// The byte is the state's first letter ('r', 'w' or 't'), or 'u' when no state is set.
		cs.state = state[0] == null ? (byte) 'u' : (byte) state[0].charAt(0);
		if (st.getLastState() != null) {
			String[] last = stateOf(st.getLastState());
			cs.kubeLastConState = last[0];
			cs.kubeLastConStateReason = last[1];
			// Start and finish times are only set from a terminated last state; a null time gives
			// 0.
			if (st.getLastState().getTerminated() != null) {
				cs.kubeLastConStarted = toMillis(st.getLastState().getTerminated().getStartedAt());
				cs.kubeLastConFinished = toMillis(st.getLastState().getTerminated().getFinishedAt());
			}
		}

		Map<String, Quantity> requests = c.getResources() == null ? null : c.getResources().getRequests();
		Map<String, Quantity> limits = c.getResources() == null ? null : c.getResources().getLimits();
		// The Contained flags tell a missing entry from one set to zero, since the numbers below
		// are 0 in both cases.
		cs.cpuRequestContained = requests != null && requests.containsKey("cpu");
		cs.memoryRequestContained = requests != null && requests.containsKey("memory");
		cs.ephemeralStorageRequestContained = requests != null && requests.containsKey("ephemeral-storage");
		cs.cpuLimitContained = limits != null && limits.containsKey("cpu");
		cs.memoryLimitContained = limits != null && limits.containsKey("memory");
		cs.ephemeralStorageLimitContained = limits != null && limits.containsKey("ephemeral-storage");
		cs.cpuRequest = millicores(requests);
		cs.memRequest = bytes(requests, "memory");
		cs.ephemeralStorageRequest = bytes(requests, "ephemeral-storage");
		cs.cpuLimit = millicores(limits);
		cs.memLimit = bytes(limits, "memory");
		cs.ephemeralStorageLimit = bytes(limits, "ephemeral-storage");
		if (limits != null) {
			for (Map.Entry<String, Quantity> e : limits.entrySet()) {
				// Only limits whose key starts with "nvidia.com/" are copied, as suffixed text
				// such as "1"; the map is created here only when one matches.
				if (e.getKey().startsWith("nvidia.com/")) {
					if (cs.gpuResources == null)
						cs.gpuResources = new LinkedHashMap<String, String>();
					cs.gpuResources.put(e.getKey(), e.getValue().toSuffixedString());
				}
			}
		}

		if (c.getPorts() != null) {
			for (V1ContainerPort p : c.getPorts()) {
				// The five port lists stay parallel, with one entry per port at the same index; a
				// null host port is stored as 0.
				cs.containerPortList.add(p.getContainerPort());
				cs.containerPortNameList.add(p.getName());
				cs.containerPortHostIPList.add(p.getHostIP());
				cs.containerPortHostPortList.add(p.getHostPort() == null ? 0 : p.getHostPort());
				cs.containerPortProtocolList.add(p.getProtocol());
			}
		}
		return cs;
	}

	/**
	 * The state's name (running, waiting or terminated) and its reason.
	 */
	private static String[] stateOf(V1ContainerState s) {
		if (s == null)
			return new String[2];
		// States are checked in the order running, waiting, terminated, and the first one set
		// wins; no state gives two nulls.
		if (s.getRunning() != null)
			return new String[] { "running", null };
		if (s.getWaiting() != null)
			return new String[] { "waiting", s.getWaiting().getReason() };
		if (s.getTerminated() != null)
			return new String[] { "terminated", s.getTerminated().getReason() };
		return new String[2];
	}

	private static long toMillis(OffsetDateTime t) {
		return t == null ? 0 : t.toInstant().toEpochMilli();
	}

	private static long millicores(Map<String, Quantity> m) {
		Quantity q = m == null ? null : m.get("cpu");
		// Example: "500m" gives 500 and "2" gives 2000; anything below a millicore is cut.
		return q == null ? 0 : q.getNumber().movePointRight(3).longValue();
	}

	private static long bytes(Map<String, Quantity> m, String key) {
		Quantity q = m == null ? null : m.get(key);
		// Example: "1Gi" gives 1073741824; a fraction of a byte is cut.
		return q == null ? 0 : q.getNumber().longValue();
	}
}
