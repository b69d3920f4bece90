/*
 * Drives ValvadexNodeHelper over fake /proc and /sys files. setUp points the helper's path prefix
 * at a temp folder and tearDown points it back at the example root, so each static reader sees
 * only what the test wrote. Rate figures for CPU, network and disk need two calls on one instance,
 * because the first call only stores a sample. fresh builds a new instance each time so that
 * samples left by earlier tests don't count. The network, mountinfo and helper-answer tests
 * overwrite files in the example copy and restore their bytes in finally.
 */
package valvadex.agent.counter.task.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.TestCollector;
import valvadex.agent.TestConf;
import valvadex.lang.pack.sm.CpuLinux;
import valvadex.lang.pack.sm.Disk;
import valvadex.lang.pack.sm.MemoryLinux;
import valvadex.lang.pack.sm.Network;
import valvadex.lang.pack.sm.SMBasePack;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;

/**
 * Node host metrics over a root in a temp dir (4 cores: the count is kept for the JVM) and /proc/1 of the example copy.
 */
public class ValvadexNodeHelperTest {
	/**
	 * The meminfo values are in kB, so 16777216 kB is 16 GiB and compares directly with multiples
	 * of this constant.
	 */
	static final long GIB = 1L << 30;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Path root;

	@Before
	public void setUp() throws Exception {
		TestConf.write("");
		root = tmp.getRoot().toPath();
		// setUp writes an empty configuration and then points every later read at the fresh temp
		// folder.
		ValvadexNodeHelper.setPrefix(root.toString());
	}

	@After
	public void tearDown() {
		// The prefix is set back to the example root so that tests run later read the shared
		// fixture again.
		ValvadexNodeHelper.setPrefix(TestConf.EXAMPLE.resolve("root").toString());
	}

	/** usr, sys and idle of cpu, cpu0..cpu3. */
	static String stat(long... v) {
		String s = "";
		// Each triple becomes one line: i = 0 gives the aggregate "cpu" line and i = 3, 6, ...
		// give cpu0, cpu1, ... (i / 3 - 1). The fields are user, nice 0, system, idle and six
		// zeros; for example, stat(1000, 500, 8000) gives "cpu 1000 0 500 8000 0 0 0 0 0 0".
		for (int i = 0; i < v.length; i += 3)
			s += (i == 0 ? "cpu " : "cpu" + (i / 3 - 1)) + " " + v[i] + " 0 " + v[i + 1] + " " + v[i + 2] + " 0 0 0 0 0 0\n";
		// A non-cpu line follows the cpu lines, as it does in the kernel's file.
		return s + "intr 0\n";
	}

	void put(String path, String text) throws Exception {
		Path p = root.resolve(path);
		// Missing parent directories are created first, so any nested path under the root can be
		// written in one call.
		Files.write(Files.createDirectories(p.getParent()).resolve(p.getFileName()), text.getBytes());
	}

	void base(String meminfo) throws Exception {
		// The four cores' 250/125/2000 ticks add up to the aggregate line's 1000/500/8000.
		put("proc/stat", stat(1000, 500, 8000, 250, 125, 2000, 250, 125, 2000, 250, 125, 2000, 250, 125, 2000));
		put("proc/loadavg", "0.50 0.40 0.30 1/100 123\n");
		// The uptime's fraction is dropped, and the test expects 3600 s.
		put("proc/uptime", "3600.99 100.00\n");
		put("proc/meminfo", meminfo);
	}

	/** The last samples live in the shared instance. */
	static ValvadexNodeHelper fresh() throws Exception {
		// The constructor is private, so reflection makes each instance start without a stored
		// sample.
		Constructor<ValvadexNodeHelper> c = ValvadexNodeHelper.class.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	@Test
	public void populateBasePackReportsCpuMemoryAndUptimeFromTwoSamples() throws Exception {
		base("MemTotal: 16777216 kB\nMemFree: 4194304 kB\nMemAvailable: 10485760 kB\nBuffers: 1048576 kB\nCached: 2097152 kB\n"
				+ "SReclaimable: 524288 kB\n");
		put("sys/fs/cgroup/memory.current", "3221225472\n");
		put("sys/fs/cgroup/memory.stat", "anon 1073741824\nfile 2147483648\ninactive_file 1073741824\n");
		ValvadexNodeHelper h = fresh();
		// With no earlier sample there is nothing to rate yet, so the first call at 100000 ms
		// returns false.
		assertFalse(h.populateBasePack(new SMBasePack(), 100000));
		// The deltas since the first sample are usr 500, sys 250 and idle 1250 (2000 ticks) in
		// total; core0 gets 200/100/200, and cores 1 to 3 get 100/50/350 each.
		put("proc/stat", stat(1500, 750, 9250, 450, 225, 2200, 350, 175, 2350, 350, 175, 2350, 350, 175, 2350));
		SMBasePack p = new SMBasePack();
		assertTrue(h.populateBasePack(p, 105000));

		// the total: 2000 ticks over 5 s on 4 cores; each core: 500 ticks over 5 s
		CpuLinux cpu = (CpuLinux) p.cpu;
		// usr 500 of the 2000 ticks is 25%, sys 250 is 12.5% and idle 1250 is 62.5%.
		assertEquals(25f, cpu.usr, 1e-4);
		assertEquals(12.5f, cpu.sys, 1e-4);
		assertEquals(62.5f, cpu.idle, 1e-4);
		// load1 is the first field of loadavg as written, not a rate.
		assertEquals(0.5f, cpu.load1, 0);
		assertEquals(4, p.cores.length);
		// core0's usr is 200 of its 500 ticks, 40%; core3's idle is 350 of 500, 70%.
		assertEquals(40f, ((CpuLinux) p.cores[0]).usr, 1e-4);
		assertEquals(70f, ((CpuLinux) p.cores[3]).idle, 1e-4);
		assertEquals(3600, p.uptime);

		// used = 16 - 10 GiB available; working set 3 - 1 GiB: available from total, pused of the 8Gi allocatable
		MemoryLinux m = p.memory;
		assertEquals(16 * GIB, m.total);
		// The working set is memory.current 3 GiB less inactive_file 1 GiB, which is 2 GiB, so
		// available is 16 - 2 = 14 GiB.
		assertEquals(6 * GIB, m.used);
		assertEquals(14 * GIB, m.available);
		// 2 GiB of the 8 GiB allocatable is 25%, and 14 of 16 GiB is 87.5%.
		assertEquals(25f, m.pused, 1e-4);
		assertEquals(87.5f, m.pavailable, 1e-4);
		// The extra map keeps the host's own figures: 6 of 16 GiB used is 37.5%, and 10 GiB is
		// MemAvailable.
		assertEquals(37.5f, ((FloatValue) p.extra.get("os_memory_pused")).value, 1e-4);
		assertEquals(10 * GIB, p.extra.getLong("os_memory_available"));
	}

	@Test
	public void cpuRatesClampBackwardCountersAndTakeASecondForARepeatedTime() throws Exception {
		base("MemTotal: 8388608 kB\n");
		ValvadexNodeHelper h = fresh();
		// Both samples use time 100000, so the second rate is taken over one second.
		h.populateBasePack(new SMBasePack(), 100000);
		// Total usr drops by 50 and sys rises by 100; core0 likewise loses 50 usr and gains 100
		// sys.
		put("proc/stat", stat(950, 600, 8000, 200, 225, 2000, 250, 125, 2000, 250, 125, 2000, 250, 125, 2000));
		SMBasePack p = new SMBasePack();
		// A repeated time still gives rates, because one second is used in place of the zero gap.
		assertTrue(h.populateBasePack(p, 100000));
		CpuLinux cpu = (CpuLinux) p.cpu, cpu0 = (CpuLinux) p.cores[0];
		// A counter that went back is clamped to zero rather than made negative.
		assertEquals(0f, cpu.usr, 0);
		// 100 sys ticks in that one second over 4 cores give 25%, and on core0 alone they give
		// 100%.
		assertEquals(25f, cpu.sys, 1e-4);
		assertEquals(0f, cpu0.usr, 0);
		assertEquals(100f, cpu0.sys, 1e-4);
	}

	@Test
	public void withoutMemAvailableOrCgroupTheLegacyMeminfoFiguresStay() throws Exception {
		base("MemTotal: 8388608 kB\nMemFree: 1048576 kB\nBuffers: 524288 kB\nCached: 2097152 kB\nSReclaimable: 524288 kB\n"
				+ "SwapTotal: 2097152 kB\nSwapFree: 1572864 kB\n");
		SMBasePack p = new SMBasePack();
		// This is the first call on a new instance, so no CPU rates come yet and the result is
		// false.
		assertFalse(fresh().populateBasePack(p, 100000));
		// used is 8 GiB total less 1 free, 0.5 buffers, 2 cached and 0.5 SReclaimable, which is 4
		// GiB, half of the total.
		assertEquals(4 * GIB, p.memory.used);
		assertEquals(50f, p.memory.pused, 1e-4);
		assertEquals(0, p.memory.available);
		// SwapFree is 1.5 of 2 GiB, so 0.5 GiB, or 25%, is used.
		assertEquals(25f, p.memory.swappused, 1e-4);
		// Without MemAvailable the extra map gets no os_memory_available entry.
		assertFalse(p.extra.containsKey("os_memory_available"));
	}

	@Test
	public void psiTotalsAndAvailability() throws Exception {
		String zero = "some avg10=0.00 avg60=0.00 avg300=0.00 total=0\nfull avg10=0.00 avg60=0.00 avg300=0.00 total=0\n";
		// Only the cpu "some" total is nonzero; the memory file has every total at zero.
		put("proc/pressure/cpu", zero.replaceFirst("total=0", "total=1500"));
		put("proc/pressure/memory", zero);
		MapValue psi = ValvadexNodeHelper.getNodePsiPerf();
		assertEquals(1500L, psi.getLong("psi_cpu_some_total"));
		assertEquals(4, ((Map<?, ?>) TestCollector.decode(psi)).size());
		// Availability is reported as the text "true" or "false".
		assertEquals("true", ValvadexNodeHelper.getPsiAvailable());
		put("proc/pressure/cpu", zero);
		ValvadexNodeHelper.getNodePsiPerf();
		// Once the cpu total is zero too, the next read reports PSI as unavailable.
		assertEquals("false", ValvadexNodeHelper.getPsiAvailable());
	}

	@Test
	public void conntrackCountIsHexAndPctNeedsTheMax() throws Exception {
		// The entries column is hexadecimal: 00008000 is 32768. The two per-CPU lines repeat the
		// same count and are not added together.
		put("proc/1/net/stat/nf_conntrack", "entries  searched found\n00008000  00000000 00000001\n00008000  00000000 00000002\n");
		put("proc/sys/net/netfilter/nf_conntrack_max", "131072\n");
		MapValue ct = ValvadexNodeHelper.getNodeConntrackPerf();
		assertEquals(32768L, ct.getLong("conntrack_count"));
		assertEquals(131072L, ct.getLong("conntrack_max"));
		// 32768 of the 131072 maximum is 25%.
		assertEquals(25f, ((FloatValue) ct.get("conntrack_pct")).value, 1e-4);
		Files.delete(root.resolve("proc/sys/net/netfilter/nf_conntrack_max"));
		ct = ValvadexNodeHelper.getNodeConntrackPerf();
		// Without nf_conntrack_max, neither the max nor the percentage is put in the map.
		assertEquals("{conntrack_count=32768}", String.valueOf(ct.table));
	}

	static String netdev(long rxBytes, long rxPackets, long txBytes) {
		String s = "Inter-|   Receive |  Transmit\n face |bytes    packets errs drop|bytes    packets\n";
		for (String dev : new String[] { "lo", "eth0", "veth1a2b" })
			s += String.format("%8s: %d %d 0 0 0 0 0 0 %d %d 0 0 0 0 0 0\n", dev, rxBytes, rxPackets, txBytes, rxPackets);
		return s;
	}

	@Test
	public void networkRatesComeFromTwoReadsOfNetDevUnderHostPrefix() throws Exception {
		Path dev = TestConf.EXAMPLE.resolve("root/proc/1/net/dev");
		byte[] old = Files.readAllBytes(dev);
		try {
			ValvadexNodeHelper h = fresh();
			Map<Integer, Network> seen = new HashMap<>();
			Files.write(dev, netdev(5000000, 4000, 3000000).getBytes());
			long t0 = System.currentTimeMillis();
			// The first read only stores the counters, so no Network is reported.
			h.getNetworkPerf(n -> seen.put(n.desc, n));
			long t1 = System.currentTimeMillis();
			assertTrue(seen.isEmpty());
			Thread.sleep(200);
			// The second read sees 1,000,000 more bytes in, 500,000 more out and 1000 more packets
			// on each interface.
			Files.write(dev, netdev(6000000, 5000, 3500000).getBytes());
			long t2 = System.currentTimeMillis();
			h.getNetworkPerf(n -> seen.put(n.desc, n));
			long t3 = System.currentTimeMillis();

			// 1,000,000 bytes in, 500,000 out and 1000 packets over the time between the reads
			Network eth0 = seen.get(HashUtil.hash("eth0"));
			// trafficIn is in bits per second: 8e6 bits over the gap between the reads. That gap
			// lies between t2 - t1 and t3 - t0 ms, which gives the two bounds.
			assertTrue(eth0.trafficIn >= 8e9f / (t3 - t0) * .9999f && eth0.trafficIn <= 8e9f / (t2 - t1) * 1.0001f);
			assertEquals(eth0.trafficIn / 2, eth0.trafficOut, eth0.trafficIn * 1e-5f);
			// 1000 packets against 8e6 bits makes packetIn equal to trafficIn / 8000.
			assertEquals(eth0.trafficIn / 8000, eth0.packetIn, eth0.packetIn * 1e-5f);
			assertEquals(0f, eth0.droppedIn, 0);
			// veth interfaces are left out even though they carry traffic.
			assertFalse(seen.containsKey(HashUtil.hash("veth1a2b")));
		} finally {
			Files.write(dev, old);
		}
	}

	@Test
	public void mountinfoKeepsTheFirstMountOfEachRealFilesystemThatExists() throws Exception {
		Path mi = TestConf.EXAMPLE.resolve("root/proc/1/mountinfo");
		byte[] old = Files.readAllBytes(mi);
		String data = tmp.newFolder("data").getPath();
		try {
			// The lines are: root ext4 on 8:1, tmpfs at /run, overlay at /tmp, a second mount of
			// 8:1 at /tmp, xfs at an existing temp folder, and ext4 at a path that doesn't exist.
			Files.write(mi, ("29 1 8:1 / / rw shared:1 - ext4 /dev/sda1 rw\n30 29 0:25 / /run rw shared:5 - tmpfs tmpfs rw\n"
					+ "31 29 0:40 / /tmp rw - overlay overlay rw\n32 29 8:1 /tmp /tmp rw shared:1 - ext4 /dev/sda1 rw\n33 29 8:16 / "
					+ data + " rw - xfs /dev/sdb rw\n34 29 8:32 / /no/such/dir rw - ext4 /dev/sdc rw\n").getBytes());
			Map<Integer, Disk> disks = new HashMap<>();
			fresh().getDiskPerfEx(d -> disks.put(d.mountPoint, d));
			// Only "/" and the temp folder remain; tmpfs, overlay, the repeated 8:1 mount and the
			// missing directory are dropped. Keys are mount-point hashes.
			assertEquals(new HashSet<>(Arrays.asList(HashUtil.hash("/"), HashUtil.hash(data))), disks.keySet());
			Disk d = disks.get(HashUtil.hash("/"));
			assertEquals(HashUtil.hash("ext4"), d.fileSystem);
			assertEquals(HashUtil.hash("/dev/sda1"), d.deviceId);
			// usedSpace is derived as totalSpace minus freeSpace.
			assertEquals(d.totalSpace - d.freeSpace, d.usedSpace);
		} finally {
			Files.write(mi, old);
		}
	}

	@Test
	public void nodeHelperDiskAndNetworkAnswersGiveRatesFromTheSecondCall() throws Exception {
		Path net = TestConf.EXAMPLE.resolve("helper/data/agent/node/network.json");
		Path disk = TestConf.EXAMPLE.resolve("helper/data/agent/node/disk.json");
		byte[] netWas = Files.readAllBytes(net), diskWas = Files.readAllBytes(disk);
		try {
			ValvadexNodeHelper h = fresh();
			assertTrue(h.getNetworkPerf(1000L).isEmpty());
			// The first answer has no earlier sample, so its rates are zero.
			assertEquals(0f, ((FloatValue) ((MapValue) h.getDiskPerf(1000000000L).get("/dev/sda1")).get("readIops")).value, 0);
			org.json.JSONArray n = new org.json.JSONArray(new String(netWas));
			// rx_bytes rises by 125000 bytes, which is 1,000,000 bits.
			n.getJSONObject(0).put("rx_bytes", n.getJSONObject(0).getLong("rx_bytes") + 125000);
			Files.write(net, n.toString().getBytes());
			org.json.JSONArray d = new org.json.JSONArray(new String(diskWas));
			org.json.JSONObject stats = d.getJSONObject(0).getJSONObject("DiskStats");
			// 50 more reads and 500 more weighted I/O time units feed the disk rates.
			stats.put("ReadsCompleted", stats.getLong("ReadsCompleted") + 50);
			stats.put("WeightedIoTime", stats.getLong("WeightedIoTime") + 500);
			Files.write(disk, d.toString().getBytes());

			MapValue eth0 = (MapValue) h.getNetworkPerf(2000L).get("eth0");
			// 1,000,000 bits over the 1000 to 2000 gap of one second.
			assertEquals(1000000f, ((FloatValue) eth0.get("trafficIn")).value, 0.1);
			assertEquals("02:42:ac:11:00:02", eth0.getText("hwAddr"));
			MapValue sda1 = (MapValue) h.getDiskPerf(2000000000L).get("/dev/sda1");
			// The disk times 1e9 and 2e9 are one second apart, so 50 reads give 50 IOPS, and 500
			// weighted ms over 1000 ms give a queue length of 0.5.
			assertEquals(50f, ((FloatValue) sda1.get("readIops")).value, 0.001);
			assertEquals(0.5f, ((FloatValue) sda1.get("queueLength")).value, 0.001);
			assertEquals(40f, ((FloatValue) sda1.get("usedPercent")).value, 0.001);
		} finally {
			Files.write(net, netWas);
			Files.write(disk, diskWas);
		}
	}
}
