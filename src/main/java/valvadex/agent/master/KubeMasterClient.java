package valvadex.agent.master;

import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1ReplicaSet;

import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.KubeApiHelper;
import valvadex.lang.H1;
import valvadex.lang.H2;

/**
 * Owners of this node's pods, ReplicaSets and Jobs, through the Kubernetes API.
 */
public class KubeMasterClient {
	private static KubeMasterClient instance;

	public static synchronized KubeMasterClient getInstance() {
		if (instance == null)
			instance = new KubeMasterClient();
		return instance;
	}

	public String getReplicasetByPod(String podName) {
		return getPodOwner(podName, "ReplicaSet");
	}

	public String getReplicationcontrollerByPod(String podName) {
		return getPodOwner(podName, "ReplicationController");
	}

	/**
	 * The name of the owner of the given kind of this node's pod of that name, or null.
	 */
	private String getPodOwner(final String podName, final String kind) {
		// An array holds the result because the callback cannot assign a local variable.
		final String[] owner = new String[1];
		try {
			// Only pods on this node are scanned, through the cache rather than a live list.
			KubeApiHelper.getInstance().iterateAllPodsCache("spec.nodeName=" + Configure.getNodeName(), new H1<V1Pod>() {
				public void process(V1Pod pod) {
					// If several pods share the name, the last one scanned decides.
					if (podName.equals(pod.getMetadata().getName()))
						owner[0] = ownerName(pod.getMetadata().getOwnerReferences(), kind);
				}
			});
		} catch (Exception e) {
			// Failures are logged and give null, the same as a pod with no such owner.
			Logger.println("KubeMasterClient", "pod owner " + podName + " " + e);
		}
		return owner[0];
	}

	private static String ownerName(List<V1OwnerReference> refs, String kind) {
		// The first reference of the kind is used, and a null list gives null.
		if (refs != null) {
			for (V1OwnerReference r : refs) {
				if (kind.equals(r.getKind()))
					return r.getName();
			}
		}
		return null;
	}

	/**
	 * Hands on the kind and name of each owner of the ReplicaSet, such as its Deployment.
	 */
	public void getParentByReplicaset(String ns, String rsName, H2<String, String> h2) throws Exception {
		// API failures reach the caller. A ReplicaSet without owners hands on nothing.
		V1ReplicaSet rs = KubeApiHelper.getInstance().apps().readNamespacedReplicaSet(rsName, ns).execute();
		if (rs.getMetadata().getOwnerReferences() != null) {
			for (V1OwnerReference r : rs.getMetadata().getOwnerReferences())
				h2.process(r.getKind(), r.getName());
		}
	}

	/**
	 * Hands on the name of the Job's CronJob, if it has one.
	 */
	public void getParentByJob(String ns, String jobName, H1<String> h1) throws Exception {
		V1Job job = KubeApiHelper.getInstance().batch().readNamespacedJob(jobName, ns).execute();
		// A Job without a CronJob owner hands on nothing.
		String cronJob = ownerName(job.getMetadata().getOwnerReferences(), "CronJob");
		if (cronJob != null)
			h1.process(cronJob);
	}
}
