/*
 * Holds one container's identity, pod, labels, image, state, resource requests and limits,
 * Kubernetes container-state details and port lists.
 */
package valvadex.agent.model;

import java.util.Map;

import valvadex.lang.value.ListValue;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;

/**
 * One container of a pod on this node, as the Kubernetes API describes it.
 */
public class ContainerSpec {
	/**
	 * Main passes this id to CAdvisorHelper.inspectContainer each cycle.
	 */
	public String id;
	public int idhash;
	public String podUid;
	public String podname;
	/**
	 * ContainerPods checks this against the log filter allow and deny lists when
	 * log_filter_enabled is set.
	 */
	public String namespace;
	public String podPhase;
	public StringLinkedSet names = new StringLinkedSet();
	public StringKeyLinkedMap<String> labels = new StringKeyLinkedMap<String>();
	public String image;
	public String imageid;
	public String imagehash;
	public String command;
	public String created;
	public String status;
	public String kube_state;
	/**
	 * Passed to Configure.isExcludedState when ContainerPods filters the list;
	 * ContainerStateConstants.parseInt maps a state name to its first letter, as running to 114.
	 */
	public byte state;
	public int ready;
	public String containerSoftware;

	public long cpuRequest;
	public long memRequest;
	public long ephemeralStorageRequest;
	public long cpuLimit;
	public long memLimit;
	public long ephemeralStorageLimit;
	public long cpuperiod;
	public boolean cpuLimitContained;
	public boolean cpuRequestContained;
	public boolean memoryLimitContained;
	public boolean memoryRequestContained;
	public boolean ephemeralStorageLimitContained;
	public boolean ephemeralStorageRequestContained;
	public Map<String, String> gpuResources;

	public String kubeConState;
	public String kubeConStateReason;
	public String kubeLastConState;
	public String kubeLastConStateReason;
	public long kubeLastConStarted;
	public long kubeLastConFinished;

	public ListValue containerPortList = new ListValue();
	public ListValue containerPortNameList = new ListValue();
	public ListValue containerPortHostIPList = new ListValue();
	public ListValue containerPortHostPortList = new ListValue();
	public ListValue containerPortProtocolList = new ListValue();
}
