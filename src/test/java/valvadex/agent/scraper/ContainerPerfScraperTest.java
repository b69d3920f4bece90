/*
 * Runs ContainerPerfScraper over the example container stats and checks the metrics stored in the
 * CAdvisorHelper cache. Rate metrics need two passes: the first pass stores counters, and
 * TestNode.grow raises the web container's counters before the second. The other tests move away
 * or trim the report container's stats file and put it back in finally.
 */
package valvadex.agent.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.agent.TestNode.REPORT;
import static valvadex.agent.TestNode.WEB;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;

import valvadex.agent.TestConf;
import valvadex.agent.TestNode;
import valvadex.agent.util.CAdvisorHelper;

public class ContainerPerfScraperTest {
	private final CAdvisorHelper cache = CAdvisorHelper.getInstance();

	@Test
	public void twoPassesFillTheMetricsCacheFromTheSpecsAndTheStatsDeltas() throws Exception {
		TestConf.write("");
		ContainerPerfScraper scraper = new ContainerPerfScraper();
		// The first pass has no earlier counters, so the web container's cpu is 0.
		scraper.process();
		assertEquals(0f, cache.getPerfFloatContainerId(WEB, "cpu"), 0);

		// Container CPU use grows by 2e8 against system use of 4e9, and rx bytes and read bytes
		// each grow by 1000.
		TestNode.grow(WEB, "cpu_stats.cpu_usage.total_usage", 200000000L, "cpu_stats.system_cpu_usage", 4000000000L,
				"network_stats.rx_bytes", 1000, "blkio_stats.io_service_bytes_recursive.0.value", 1000);
		Thread.sleep(1000);
		scraper.process();

		// 200000000 / 4000000000 is 5%.
		assertEquals(5f, cache.getPerfFloatContainerId(WEB, "cpu"), 0.001);
		// 500m of 4 cores is 12.5% of the node; 5% of 4 cores against a 250m request is 80%.
		assertEquals(12.5f, cache.getPerfFloatContainerId(WEB, "cpuQuotaPercent"), 0.001);
		assertEquals(500f, cache.getPerfFloatContainerId(WEB, "cpuQuota"), 0.001);
		assertEquals(80f, cache.getPerfFloatContainerId(WEB, "cpuPerRequest"), 0.01);
		// The working set is the usage of 157286400 bytes less 20971520 bytes, and its percent is
		// taken against 268435456 bytes.
		assertEquals(157286400L - 20971520L, cache.getPerfLongContainerId(WEB, "memoryWorkingSet"));
		assertEquals(100f * (157286400L - 20971520L) / 268435456L, cache.getPerfFloatContainerId(WEB, "memoryWorkingSetPercent"), 0.001);
		float rxBitsPerSecond = cache.getPerfFloatContainerId(WEB, "network.rxBytes");
		// At least one second passed between the passes, so 1000 bytes give at most 8000 bits per
		// second.
		assertTrue("rx " + rxBitsPerSecond, rxBitsPerSecond > 0 && rxBitsPerSecond <= 8000);
		float readBytesPerSecond = cache.getPerfFloatContainerId(WEB, "ioServiceBytesRecursive.Read");
		// Read bytes are reported per second in bytes, so the bound is 1000.
		assertTrue("read " + readBytesPerSecond, readBytesPerSecond > 0 && readBytesPerSecond <= 1000);
		// tx bytes did not change, so their rate is zero.
		assertEquals(0f, cache.getPerfFloatContainerId(WEB, "network.txBytes"), 0);
		assertEquals(1200000L, cache.getPerfLongContainerId(WEB, "psiCpuSomeTotal"));
		assertEquals(4194304L, cache.getPerfLongContainerId(WEB, "memorySwap"));
		assertTrue(cache.internContainerMetrics(REPORT).containsKey("cpu"));
		// The report container gets a cpu metric but no memorySwap entry.
		assertTrue(!cache.internContainerMetrics(REPORT).containsKey("memorySwap"));
		// No cpu limit: the quota is the whole node.
		assertEquals(4000f, cache.getPerfFloatContainerId(REPORT, "cpuQuota"), 0.001);
		assertEquals(100f, cache.getPerfFloatContainerId(REPORT, "cpuQuotaPercent"), 0.001);
	}

	@Test
	public void aContainerWithoutStatsGetsZeroMetrics() throws Exception {
		TestConf.write("");
		Path stats = TestNode.stats(REPORT);
		Path away = stats.resolveSibling("away.json");
		Files.move(stats, away);
		try {
			// A value stored earlier must be replaced by zero, not left in place.
			cache.putPerf(REPORT, "memory", 1);
			new ContainerPerfScraper().process();
			assertEquals(0, cache.getPerfLongContainerId(REPORT, "memory"));
			assertEquals(0f, cache.getPerfFloatContainerId(REPORT, "cpu"), 0);
			// cpuRequest still comes through for a container whose stats file is missing.
			assertEquals(100, cache.getPerfLongContainerId(REPORT, "cpuRequest"));
		} finally {
			Files.move(away, stats);
		}
	}

	@Test
	public void aMemoryAnswerWithoutItsStatsBlockStillGivesMetrics() throws Exception {
		TestConf.write("");
		Path stats = TestNode.stats(REPORT);
		byte[] whole = Files.readAllBytes(stats);
		JSONObject st = new JSONObject(new String(whole));
		st.getJSONObject("memory_stats").remove("stats");
		Files.write(stats, st.toString().getBytes());
		try {
			new ContainerPerfScraper().process();
			// With memory_stats.stats removed, nothing is subtracted, so the working set equals
			// the memory usage of 67108864 bytes.
			assertEquals(67108864L, cache.getPerfLongContainerId(REPORT, "memoryWorkingSet"));
			assertEquals(67108864L, cache.getPerfLongContainerId(REPORT, "memory"));
		} finally {
			Files.write(stats, whole);
		}
	}
}
