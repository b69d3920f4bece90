package valvadex.agent.counter.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static valvadex.agent.TestNode.REPORT;
import static valvadex.agent.TestNode.WEB;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.TestCollector;
import valvadex.agent.TestCollector.Frame;
import valvadex.agent.TestConf;
import valvadex.agent.scraper.TestScrape;
import valvadex.lang.pack.KubeNodePack;

public class ContainerPodsV3Test {
	/**
	 * Runs a scrape and one process; the packs by category and container id or pod name.
	 */
	static Map<String, Frame> cycle(Configure conf) throws Exception {
		TestCollector c = TestConf.collector();
		// Scrapes once before process, in that order.
		TestScrape.once();
		KubeNodePack node = new KubeNodePack();
		// Checked later: pcode 5 comes back as the agentPcode tag and oid 9 on the container
		// frame.
		node.pcode = 5;
		node.oid = 9;
		node.onode = conf.ONODE;
		node.time = System.currentTimeMillis();
		// Frames left from earlier sends are cleared, so only this cycle's packs are read.
		c.frames.clear();
		new ContainerPodsV3().process(node);

		// Type 4 packs are keyed by their text and type 6 packs by category plus containerId or
		// podName; frames of other categories are skipped.
		Map<String, Frame> packs = new HashMap<String, Frame>();
		// packs may come in any order; once the node pack has come, read on until none comes for 3 s
		for (Frame f; (f = c.next(x -> x.packType == 6 || x.packType == 4, packs.containsKey("kube_node_perf") ? 3000 : 10000)) != null;) {
			Map<String, Object> tags = f.map("tags");
			if (f.packType == 4)
				packs.put("text/" + f.body.get("text"), f);
			else if ("container".equals(f.body.get("category")))
				packs.put("container/" + tags.get("containerId"), f);
			else if ("kube_pod".equals(f.body.get("category")))
				packs.put("kube_pod/" + tags.get("podName"), f);
			else if ("kube_node_perf".equals(f.body.get("category")))
				packs.put("kube_node_perf", f);
		}
		return packs;
	}

	@Test
	public void processSendsContainerPodAndNodePacks() throws Exception {
		// Empty settings exclude no state, so every container pack is expected.
		Map<String, Frame> packs = cycle(TestConf.write(""));

		Frame web = packs.get("container/" + WEB);
		assertEquals(9, web.oid);
		Map<String, Object> tags = web.map("tags");
		assertEquals("shop", tags.get("namespace"));
		assertEquals("web-7d9f8-abcde", tags.get("podName"));
		assertEquals("web-7d9f8", tags.get("replicaSetName"));
		// The deployment is expected as both a capitalized and a lower-case tag.
		assertEquals("web", tags.get("Deployment"));
		assertEquals("web", tags.get("deployment"));
		assertEquals("web", tags.get("app"));
		assertEquals("nginx:1.25", tags.get("image"));
		assertEquals("containerd", tags.get("containerSoftware"));
		assertEquals("web", tags.get("name"));
		assertEquals(5L, tags.get("agentPcode"));
		Map<String, Object> fields = web.map("fields");
		// cpu_quota decodes as a float and the limits as longs, from type codes 3 and 2.
		assertEquals(500f, fields.get("cpu_quota"));
		assertEquals(268435456L, fields.get("mem_limit"));
		assertEquals(114L, fields.get("state"));
		assertEquals(Arrays.asList(80L), fields.get("container_ports"));
		assertEquals("true", fields.get("cpu_limit_contained"));

		Map<String, Object> report = packs.get("container/" + REPORT).map("tags");
		// The cron job's container carries Job and CronJob tags and no replica set.
		assertEquals("report-28500000", report.get("Job"));
		assertEquals("report", report.get("CronJob"));
		assertNull(report.get("replicaSetName"));
		assertEquals("nvidia.com/gpu=1", packs.get("container/" + REPORT).map("fields").get("gpuLimit"));

		Map<String, Object> pod = packs.get("kube_pod/web-7d9f8-abcde").map("fields");
		assertEquals(1L, pod.get("ReadyCount"));
		assertEquals("True", pod.get("ConditionReadyStatus"));
		assertEquals("Running", pod.get("kube_display_status"));
		assertEquals(268435456L, pod.get("memory_limit"));
		assertEquals(Arrays.asList("nvidia.com/gpu"), packs.get("kube_pod/report-28500000-xyz12").map("fields").get("gpu_limit_types"));
		assertEquals("report", packs.get("kube_pod/report-28500000-xyz12").map("tags").get("CronJob"));

		Map<String, Object> node = packs.get("kube_node_perf").map("fields");
		assertEquals(4500L, node.get("cpuLimit"));
		// Node totals are sums: memory 268435456 plus 134217728 bytes, and cpu requests 250 plus
		// 100.
		assertEquals(268435456L + 134217728L, node.get("memoryLimit"));
		assertEquals(250L + 100L, node.get("cpuRequest"));
		assertTrue(node.containsKey("psi_cpu_some_total"));
		assertTrue(node.containsKey("conntrack_count"));
		// A text pack for the shop namespace is expected as well.
		assertNotNull(packs.get("text/shop"));
	}

	@Test
	public void excludedStatesSendNoContainerPacks() throws Exception {
		// Excluding running drops the running web container, but the node pack still comes.
		Map<String, Frame> packs = cycle(TestConf.write("exclude_state=running\n"));
		assertNull(packs.get("container/" + WEB));
		assertNotNull(packs.get("kube_node_perf"));
		// Rewrites empty settings so later tests see no excluded state.
		TestConf.write("");
	}
}
