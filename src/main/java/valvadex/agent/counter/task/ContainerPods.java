package valvadex.agent.counter.task;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.model.ContainerSpec;

/**
 * The specs of this node's containers from the last scrape.
 */
public class ContainerPods {
	/**
	 * volatile, so readers see the list set by the last setContainerList.
	 */
	private static volatile List<ContainerSpec> containerList = new ArrayList<ContainerSpec>();

	public static void setContainerList(List<ContainerSpec> list) {
		// The reference is stored as given; later changes made by the caller show through it.
		containerList = list;
	}

	public static List<ContainerSpec> getContainerList() {
		return containerList;
	}

	/**
	 * Leaves out excluded states and, when log_filter_enabled, namespaces outside
	 * log_filter_allow_list (if it has any) or inside log_filter_deny_list.
	 */
	public static List<ContainerSpec> getFilteredContainerList() {
		Configure conf = Configure.getInstance();
		List<ContainerSpec> out = new ArrayList<ContainerSpec>();
		for (ContainerSpec cs : containerList) {
			if (conf.isExcludedState(cs.state))
				continue;
			// An empty allow list lets every namespace pass. The deny list still applies, so a
			// namespace in both lists is left out.
			if (conf.log_filter_enabled && ((conf.log_filter_allow_list.size() > 0 && !conf.log_filter_allow_list.contains(cs.namespace))
					|| conf.log_filter_deny_list.contains(cs.namespace)))
				continue;
			out.add(cs);
		}
		return out;
	}
}
