/*
 * Loads configuration and creates the agent's singletons, then loops forever, sleeping
 * count_interval before each cycle. A cycle gives a node pack to ContainerPodsV3, passes each
 * known container's inspect answer to the volume listener and runs the disk task. It then sends a
 * system base pack with its CPU and memory share, and last a counter pack. A failing cycle is
 * logged and the loop continues.
 */
package valvadex.agent;

import valvadex.agent.counter.task.ContainerPods;
import valvadex.agent.counter.task.ContainerPodsV3;
import valvadex.agent.counter.task.NodeDiskInfo;
import valvadex.agent.counter.task.facade.PodVolumeHelper;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.nodelog.container.ContainerLogSinkManager;
import valvadex.agent.scraper.ContainerPerfScraper;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.KubeNodePack;
import valvadex.lang.pack.sm.CpuLinux;
import valvadex.lang.pack.sm.SMBasePack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

/**
 * Starts the agent's threads, then runs one collection cycle every count_interval.
 */
public class Main {
	public static void main(String[] args) {
		Configure conf = Configure.getInstance();
		// Called first so the prefix and cgroup settings below come from loaded configuration.
		conf.waitForInit();
		ValvadexNodeHelper.setPrefix(conf.host_path_prefix);
		ValvadexNodeHelper.setCgroupVersion();
		// These getInstance calls only create the singletons up front; their results are not kept.
		TcpRequestMgr.getInstance();
		ContainerPerfScraper.getInstance();
		ContainerLogSinkManager.getInstance();

		ContainerPodsV3 containerPodsV3 = new ContainerPodsV3();
		NodeDiskInfo nodeDiskInfo = new NodeDiskInfo();
		while (true) {
			// The sleep comes before the cycle, so the first data goes out one interval after
			// start.
			ThreadUtil.sleep(conf.count_interval);
			try {
				cycle(containerPodsV3, nodeDiskInfo);
			} catch (Throwable t) {
				Logger.println("Main", "cycle " + t);
			}
		}
	}

	static void cycle(ContainerPodsV3 containerPodsV3, NodeDiskInfo nodeDiskInfo) throws Exception {
		SecurityMaster secu = SecurityMaster.getInstance();
		// One timestamp is shared by every pack of the cycle so they line up at the collector.
		long now = DateUtil.currentTime();
		KubeNodePack nodePack = new KubeNodePack();
		nodePack.pcode = secu.PCODE;
		nodePack.oid = secu.OID;
		nodePack.onode = Configure.getInstance().ONODE;
		nodePack.time = now;
		containerPodsV3.process(nodePack);

		for (ContainerSpec cs : ContainerPods.getContainerList()) {
			// A failing inspect is logged and skipped for that container only; the others are
			// still processed.
			try {
				PodVolumeHelper.getInstance().getContainerInfoListener().process(CAdvisorHelper.getInstance().inspectContainer(cs.id));
			} catch (Exception e) {
				Logger.println("Main", "inspect " + cs.id + " " + e.getMessage());
			}
		}
		nodeDiskInfo.process(now);

		SMBasePack pack = new SMBasePack();
		pack.pcode = secu.PCODE;
		pack.oid = secu.OID;
		pack.onode = Configure.getInstance().ONODE;
		pack.time = now;
		// Nothing is sent when populateBasePack returns false. cpu_pct is 100 minus idle, so idle
		// 35 records 65.
		if (ValvadexNodeHelper.getInstance().populateBasePack(pack, now)) {
			DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			CAdvisorHelper.getInstance().putPerfNode("cpu_pct", 100 - ((CpuLinux) pack.cpu).idle);
			CAdvisorHelper.getInstance().putPerfNode("mem_pct", pack.memory.pused);
		}

		CounterPack1 cp = new CounterPack1();
		cp.pcode = secu.PCODE;
		cp.oid = secu.OID;
		cp.time = now;
		// logSelf fills the counter pack before it is serialised, so the two steps cannot be
		// swapped.
		TcpRequestMgr.getInstance().logSelf(cp);
		DataPackSender.send(cp.oid, cp.getPackType(), DataOutputX.toBytes(cp));
	}
}
