/*
 * Wraps a Kubernetes V1Pod and derives the values the agent reports. Tags come from labels whose
 * keys Configure transforms, and container ids lose their runtime prefix. parse also counts ready
 * containers and stores the summed restart count as a field. The getters then read straight
 * through to the pod's metadata, status and spec, and the owner getters look only at the first
 * owner reference.
 */
package valvadex.agent.counter.task;

import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodStatus;

import java.util.Map;

import valvadex.agent.Configure;
import valvadex.lang.H2;
import valvadex.lang.value.MapValue;
import valvadex.util.StringEnumer;
import valvadex.util.StringSet;

/**
 * One pod of this node with its owner, containers and tags.
 */
public class PodDesc {
	private final V1Pod pod;
	private final MapValue tags = new MapValue();
	private final MapValue fields = new MapValue();
	private final StringSet containerIds = new StringSet();
	/**
	 * Stays zero until putMicroOid is called.
	 */
	private int microOid;
	private int readyCount;

	private PodDesc(V1Pod pod) {
		this.pod = pod;
	}

	/**
	 * null for a pod without metadata or status.
	 */
	public static PodDesc parse(V1Pod pod) {
		// Many getters dereference metadata or status without checks, so such pods are rejected
		// here.
		if (pod.getMetadata() == null || pod.getStatus() == null)
			return null;
		PodDesc d = new PodDesc(pod);
		Map<String, String> labels = pod.getMetadata().getLabels();
		if (labels != null) {
			for (Map.Entry<String, String> e : labels.entrySet()) {
				// A null transformed key drops that label.
				String key = Configure.getInstance().getTransformedKubeLabelKey(e.getKey());
				if (key != null)
					d.setTag(key, e.getValue());
			}
		}
		long restarts = 0;
		if (pod.getStatus().getContainerStatuses() != null) {
			for (V1ContainerStatus st : pod.getStatus().getContainerStatuses()) {
				if (st.getContainerID() != null)
					d.containerIds.put(toContainerId(st.getContainerID()));
				if (Boolean.TRUE.equals(st.getReady()))
					d.readyCount++;
				// A missing restart count counts as zero; counts 2, null and 1 give restart_count
				// 3.
				restarts += st.getRestartCount() == null ? 0 : st.getRestartCount();
			}
		}
		d.fields.put("restart_count", restarts);
		return d;
	}

	/**
	 * The container id without its runtime prefix: "containerd://abc" gives "abc".
	 */
	public static String toContainerId(String id) {
		// An id without a scheme comes back unchanged.
		int at = id.indexOf("://");
		return at < 0 ? id : id.substring(at + 3);
	}

	public String getPodUid() {
		return pod.getMetadata().getUid();
	}

	public String getName() {
		return pod.getMetadata().getName();
	}

	public String getNamespace() {
		return pod.getMetadata().getNamespace();
	}

	private V1OwnerReference getOwner() {
		// Only the first owner reference counts; a pod with no references yields null kind and
		// name.
		return pod.getMetadata().getOwnerReferences() == null || pod.getMetadata().getOwnerReferences().isEmpty() ? null
				: pod.getMetadata().getOwnerReferences().get(0);
	}

	public String getOwnerKind() {
		return getOwner() == null ? null : getOwner().getKind();
	}

	public String getOwnerName() {
		return getOwner() == null ? null : getOwner().getName();
	}

	public String getReplicaSetName() {
		// Null unless the first owner's kind is exactly ReplicaSet.
		return "ReplicaSet".equals(getOwnerKind()) ? getOwnerName() : null;
	}

	public void setTag(String key, String value) {
		tags.put(key, value);
	}

	/**
	 * Walks the tags in the MapValue's key order and hands each key with its text to the handler;
	 * a handler exception stops the walk.
	 */
	public void iterateTags(H2<String, String> h2) throws Exception {
		StringEnumer keys = tags.keys();
		while (keys.hasMoreElements()) {
			String k = keys.nextString();
			h2.process(k, tags.getText(k));
		}
	}

	public MapValue getTags() {
		return tags;
	}

	public MapValue getFields() {
		return fields;
	}

	public void putMicroOid(int oid) {
		microOid = oid;
	}

	public int getMicroOid() {
		return microOid;
	}

	public StringSet getContainerIds() {
		return containerIds;
	}

	public V1PodStatus getPodStatus() {
		return pod.getStatus();
	}

	public V1PodSpec getPodSpec() {
		return pod.getSpec();
	}

	public String getReason() {
		return pod.getStatus().getReason();
	}

	public String getMessage() {
		return pod.getStatus().getMessage();
	}

	public int getReadyCount() {
		return readyCount;
	}

	/**
	 * As kubectl shows it: Terminating, else the pod's reason, else a waiting or terminated
	 * container's reason, else the phase.
	 */
	public String getDisplayStatus() {
		// A deletion timestamp overrides every other status.
		if (pod.getMetadata().getDeletionTimestamp() != null)
			return "Terminating";
		if (getReason() != null)
			return getReason();
		if (pod.getStatus().getContainerStatuses() != null) {
			// The first container with a waiting or terminated reason decides. With containers
			// [running, waiting ImagePullBackOff], the result is ImagePullBackOff.
			for (V1ContainerStatus st : pod.getStatus().getContainerStatuses()) {
				if (st.getState() != null && st.getState().getWaiting() != null && st.getState().getWaiting().getReason() != null)
					return st.getState().getWaiting().getReason();
				if (st.getState() != null && st.getState().getTerminated() != null && st.getState().getTerminated().getReason() != null)
					return st.getState().getTerminated().getReason();
			}
		}
		// With no reason anywhere, the pod's phase is the answer.
		return pod.getStatus().getPhase();
	}
}
