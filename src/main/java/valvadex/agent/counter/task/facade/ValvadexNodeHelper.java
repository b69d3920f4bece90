/*
 * Collects host resource metrics for a Kubernetes node agent: CPU, memory, disk, network,
 * conntrack and PSI. Most values come from /proc and /sys under a configurable path prefix, and
 * some disk and traffic counters come through CAdvisorHelper. A lazily created singleton keeps the
 * previous raw CPU, disk-IO and NIC counter snapshots. Each rate method reads new counters, stores
 * them as the next baseline and derives per-second rates or percentages from the difference, so
 * the first call after start yields no rates. Static setters record node facts (container runtime,
 * allocatable memory, cgroup version) taken from Kubernetes node and container objects or from the
 * filesystem, and setPrefix must run before the prefix-based readers. Results go out as MapValue
 * maps keyed by device, or by filling SMBasePack, Disk and Network objects handed to H1 consumers.
 */
package valvadex.agent.counter.task.facade;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1NodeStatus;
import io.kubernetes.client.openapi.models.V1NodeSystemInfo;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.ExceptionUtil;
import valvadex.agent.util.KubeApiHelper;
import valvadex.lang.H1;
import valvadex.lang.pack.sm.Cpu;
import valvadex.lang.pack.sm.CpuLinux;
import valvadex.lang.pack.sm.Disk;
import valvadex.lang.pack.sm.MemoryLinux;
import valvadex.lang.pack.sm.Network;
import valvadex.lang.pack.sm.SMBasePack;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.MapValue;
import valvadex.org.json.JSONArray;
import valvadex.org.json.JSONObject;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

/**
 * Instance fields carry the previous counter snapshots, so the rate methods must be called on the
 * one instance from getInstance(). Static fields hold node-wide facts shared by all callers.
 */
public class ValvadexNodeHelper {

	/**
	 * Milliseconds per second; copied into millitimes, which turns per-millisecond deltas into
	 * per-second rates.
	 */
	private final static int millistime = 1000;

	/**
	 * Filled by readValvadexServiceAccountToken with the token file's text, or set to null when
	 * that read returns null.
	 */
	public static String valvadexToken = null;
	/**
	 * Cached number of individual CPUs from GetCPUNum; once set, later calls return it without
	 * rereading /proc/stat.
	 */
	public static Integer cpuCount = null;
	private static ValvadexNodeHelper instance = null;
	/**
	 * Root path joined in front of most /proc and /sys paths here; it must be set through
	 * setPrefix before those readers run.
	 */
	private static String prefix;
	/**
	 * Runtime name parsed by setContainerRuntime from the node's containerRuntimeVersion; stays
	 * null until then.
	 */
	private static String containerRuntime;
	/**
	 * Node allocatable memory as parsed by CAdvisorHelper; while it is 0, the working-set
	 * percentage in populateBasePackMem is taken against MemTotal instead.
	 */
	private static long allocatableMemory;
	private static String clientInstallTargetContainerRuntime = null;
	/**
	 * Holds "v1" or "v2" once setCgroupVersion has run.
	 */
	private static String cgroupVersion;

	/**
	 * Filesystem types that getDiskPerfEx reports; a mount of any other type is skipped. Only the
	 * keys are consulted.
	 */
	private HashMap<String, Boolean> filesystems;
	/**
	 * Last /proc/stat snapshot, shared by getCpuPerf and populateBasePackCpu, so each computes its
	 * rates against whichever of the two ran last.
	 */
	private CpuStatRaw[] lastRawCPUStats;
	/**
	 * Per-device disk counters from the last getDiskPerf call, keyed by cAdvisor device name.
	 */
	private HashMap<String, DiskIORaw> lastDiskIOMap = null;
	/**
	 * Per-interface counters from the last run of either getNetworkPerf overload; both read and
	 * replace it.
	 */
	private HashMap<String, NicTrafficRaw> lastTrafficMap;
	/**
	 * Scale factor 1000: a count delta divided by a millisecond interval and multiplied by this
	 * gives a per-second rate.
	 */
	private static long millitimes = millistime;
	/**
	 * Node object cached after the first successful fetch in populateBasePackMem; while it is
	 * null, each call fetches again.
	 */
	private static V1Node v1Node;

	private ValvadexNodeHelper() {
		init();
	}

	private void init() {
		// Each entry maps a type name to true; getDiskPerfEx only checks whether the key is
		// present.
		this.filesystems = new HashMap<>();
		this.filesystems.put("btrfs", true);
		this.filesystems.put("ext2", true);
		this.filesystems.put("ext3", true);
		this.filesystems.put("ext4", true);
		this.filesystems.put("reiser", true);
		this.filesystems.put("xfs", true);
		this.filesystems.put("ffs", true);
		this.filesystems.put("ufs", true);
		this.filesystems.put("jfs", true);
		this.filesystems.put("jfs2", true);
		this.filesystems.put("vxfs", true);
		this.filesystems.put("hfs", true);
		this.filesystems.put("ntfs", true);
		this.filesystems.put("fat32", true);
		this.filesystems.put("zfs", true);
		this.filesystems.put("refs", true);
		this.filesystems.put("nfs", true);
		this.filesystems.put("nfs2", true);
		this.filesystems.put("nfs3", true);
		this.filesystems.put("nfs4", true);
		this.filesystems.put("cifs", true);
		this.filesystems.put("ocfs2", true);
	}

	/**
	 * Lazily creates the single instance. It is synchronized so that concurrent first callers
	 * cannot build two instances, each with its own baselines.
	 */
	public synchronized static ValvadexNodeHelper getInstance() {
		if (instance == null)
			instance = new ValvadexNodeHelper();

		return instance;
	}

	/**
	 * Takes the node's status.allocatable "memory" quantity, renders it with its suffix (for
	 * example 16Gi) and stores the value parsed by CAdvisorHelper.parseMemory. Nothing changes
	 * when status or allocatable is null.
	 */
	public static void setAllocatableMemory(V1Node v1Node) {
		V1NodeStatus workerNodeStatus = v1Node.getStatus();
		if (workerNodeStatus != null && workerNodeStatus.getAllocatable() != null) {
			Map<String, Quantity> at = workerNodeStatus.getAllocatable();
			ValvadexNodeHelper.allocatableMemory = CAdvisorHelper.getInstance().parseMemory(at.get("memory").toSuffixedString());
		}
	}

	public static String getContainerRuntime() {
		return containerRuntime;
	}

	public static void setContainerRuntime(V1Node v1Node) {
		V1NodeStatus v1NodeStatus = v1Node.getStatus();
		if (v1NodeStatus != null && v1NodeStatus.getNodeInfo() != null) {
			V1NodeSystemInfo nodeInfo = v1NodeStatus.getNodeInfo();
			if (nodeInfo.getContainerRuntimeVersion() != null) {
				String containerRuntimeVersion = nodeInfo.getContainerRuntimeVersion();
				String[] containerRuntimeToken = StringUtil.split(containerRuntimeVersion, "://");
				if (containerRuntimeToken.length == 2) {
					containerRuntime = containerRuntimeToken[0];
				}
			}
		}
	}

	public static String getClientInstallTargetContainerRuntime() {
		return clientInstallTargetContainerRuntime;
	}

	/**
	 * Later matching mounts overwrite earlier ones, so the last volume mount whose name contains
	 * domainsocket decides the value. When no mount matches, or the container has another name,
	 * the previous value stays.
	 */
	public static void setClientInstallTargetContainerRuntime(V1Container v1c) {
		// Only the "valvadex-node-helper" container is examined. The runtime is taken from the part
		// of a volume-mount name before "domainsocket". When the name has text on both sides of
		// "domainsocket", the value becomes "error".
		if (v1c.getName().equalsIgnoreCase("valvadex-node-helper") && v1c.getVolumeMounts() != null) {
			for (V1VolumeMount volumeMount : v1c.getVolumeMounts()) {
				String volumeMountName = volumeMount.getName();
				if (volumeMountName.contains("domainsocket")) {
					String[] containerRuntime = StringUtil.split(volumeMountName, "domainsocket");
					if (containerRuntime.length == 1) {
						clientInstallTargetContainerRuntime = containerRuntime[0];
					} else {
						clientInstallTargetContainerRuntime = "error";
					}
				}
			}
		}
	}

	public static String getCgroupVersion() {
		return cgroupVersion;
	}

	/**
	 * Reads /proc/filesystems directly, without the prefix, and stores v2 when any line mentions
	 * cgroup2, meaning the kernel lists cgroup2 as a supported filesystem. If the file cannot be
	 * read, the stack trace is printed and v1 is stored.
	 */
	public static void setCgroupVersion() {
		File fileSystems = new File("/proc/filesystems");
		boolean foundCgroupV2 = false;

		try (BufferedReader reader = new BufferedReader(new FileReader(fileSystems))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains("cgroup2")) {
					foundCgroupV2 = true;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		cgroupVersion = foundCgroupV2 ? "v2" : "v1";
	}

	/**
	 * Cache for getCgroupMode; null means not computed yet.
	 */
	private static String cgroupMode = null;

	/**
	 * Computed once and cached. cgroup.controllers at the cgroup root means unified, a "unified"
	 * subdirectory means hybrid, the root alone means legacy, and nothing at all means unknown.
	 * The check uses the prefix current at the first call, so later setPrefix calls do not change
	 * the cached answer; an exception is logged and leaves unknown.
	 */
	public static String getCgroupMode() {
		if (cgroupMode == null) {
			String mode = "unknown";
			try {
				Path cgroupRoot = Paths.get(getPrefix(), "sys/fs/cgroup");
				if (Files.exists(cgroupRoot.resolve("cgroup.controllers"))) {
					mode = "unified"; // V2 only
				} else if (Files.exists(cgroupRoot.resolve("unified"))) {
					mode = "hybrid"; // V1 + V2
				} else if (Files.exists(cgroupRoot)) {
					mode = "legacy"; // V1 only
				}
			} catch (Exception e) {
				Logger.println(ValvadexNodeHelper.class, e);
			}
			cgroupMode = mode;
		}
		return cgroupMode;
	}

	/* PSI (Pressure Stall Information) availability flag */
	private static volatile String psiAvailable = "false";

	public static String getPsiAvailable() {
		return psiAvailable;
	}

	/**
	 * Node-level PSI stall times for CPU, Memory, IO. Returns monotonic stall
	 * totals from /proc/pressure/{cpu,memory,io} total= fields. null if none
	 * readable.
	 */
	public static MapValue getNodePsiPerf() {
		MapValue fields = new MapValue();
		boolean readable = false;
		// Uses |= rather than || so all three files are read even after one of them succeeds.
		readable |= readNodePsiFile("cpu", "psi_cpu", fields);
		readable |= readNodePsiFile("memory", "psi_mem", fields);
		readable |= readNodePsiFile("io", "psi_io", fields);
		// When no file yielded a total, the flag goes false and the method returns null rather
		// than an empty map.
		if (!readable) {
			psiAvailable = "false";
			return null;
		}

		// psiAvailable: true only if at least one PSI field has nonzero total.
		long sum = 0;
		// Adds every stored total. For example, psi_cpu_some_total=0 and psi_io_full_total=0 give
		// a sum of 0 and the flag "false" even though the files exist.
		StringEnumer keys = fields.keys();
		while (keys.hasMoreElements()) {
			sum += fields.getLong(keys.nextString());
		}
		psiAvailable = (sum > 0) ? "true" : "false";
		return fields;
	}

	/**
	 * Parses prefix/proc/pressure/<resource>; for cpu, a line such as "some avg10=0.00 avg60=0.00
	 * avg300=0.00 total=12345" adds psi_cpu_some_total=12345. Returns true when at least one
	 * total= value was stored and false for a missing file. A read or parse error is logged only
	 * in debug mode, and totals parsed before it stay in the map.
	 */
	private static boolean readNodePsiFile(String resource, String fieldPrefix, MapValue fields) {
		File file = Paths.get(getPrefix(), "proc", "pressure", resource).toFile();
		if (!file.exists())
			return false;
		boolean parsed = false;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] words = line.trim().split("[ \t]+");
				if (words.length >= 2 && ("some".equals(words[0]) || "full".equals(words[0]))) {
					for (int i = 1; i < words.length; i++) {
						if (words[i].startsWith("total=")) {
							long total = Long.parseLong(words[i].substring("total=".length()));
							fields.put(fieldPrefix + "_" + words[0] + "_total", total);
							parsed = true;
						}
					}
				}
			}
		} catch (Exception e) {
			if (Configure.getInstance().debug) {
				Logger.println(ValvadexNodeHelper.class, e);
			}
		} finally {
			FileUtil.close(reader);
		}
		return parsed;
	}

	/**
	 * Node-level conntrack table usage. Reads host conntrack stats and max.
	 * Returns conntrack_count + conntrack_max + conntrack_pct.
	 */
	public static MapValue getNodeConntrackPerf() {
		// A negative count means the stat file is missing, has no entries header or no parsable
		// data line, so no map is produced.
		long count = readConntrackCount();
		if (count < 0) {
			return null;
		}

		MapValue fields = new MapValue();
		fields.put("conntrack_count", count);

		long max = readConntrackMax();
		// The max is optional: if it is absent or not positive, only conntrack_count is sent. For
		// example, a count of 1000 and a max of 262144 give a conntrack_pct of about 0.38.
		if (max > 0) {
			fields.put("conntrack_max", max);
			fields.put("conntrack_pct", new FloatValue((float) count / max * 100f));
		}

		return fields;
	}

	/**
	 * Reads the conntrack stat file of PID 1 under the prefix. The first line must be a header
	 * starting with "entries", and only the first data line after it is parsed; every failure path
	 * returns -1.
	 */
	private static long readConntrackCount() {
		File file = Paths.get(getPrefix(), "proc", "1", "net", "stat", "nf_conntrack").toFile();
		if (!file.exists())
			return -1;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String header = reader.readLine();
			if (header == null)
				return -1;
			if (!header.trim().startsWith("entries"))
				return -1;
			String dataLine = reader.readLine();
			return parseConntrackEntries(dataLine);
		} catch (Exception e) {
			if (Configure.getInstance().debug) {
				Logger.println(ValvadexNodeHelper.class, e);
			}
		} finally {
			FileUtil.close(reader);
		}
		return -1;
	}

	// the entries column is hexadecimal
	static long parseConntrackEntries(String dataLine) {
		if (dataLine == null)
			return -1;
		String[] words = dataLine.trim().split("[ \t]+");
		if (words[0].isEmpty())
			return -1;
		try {
			return Long.parseLong(words[0], 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The file holds one decimal number, and trimming removes the trailing newline. A null from
	 * FileUtil.readAll or a non-numeric value gives -1.
	 */
	private static long readConntrackMax() {
		byte[] raw = FileUtil.readAll(Paths.get(getPrefix(), "proc", "sys", "net", "netfilter", "nf_conntrack_max").toFile());
		if (raw == null)
			return -1;
		try {
			return Long.parseLong(new String(raw, StandardCharsets.UTF_8).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Builds per-CPU percentage maps keyed by device name (cpu, cpu0, cpu1, ...) from the
	 * difference between this /proc/stat snapshot and the stored one. The first call has no stored
	 * snapshot, so it saves the baseline and returns null. Because the interval is divided by 1000
	 * and counters are taken as 100 ticks per second, now must be in milliseconds for the
	 * percentages to come out right.
	 */
	public MapValue getCpuPerf(long now) throws FileNotFoundException, IOException {
		Path filepath = Paths.get(getPrefix(), "proc", "stat");
		File file = filepath.toFile();
		if (file == null || !file.exists())
			return null;

		int cpuNum = GetCPUNum();
		// One slot for the aggregate cpu line plus one per individual CPU, as counted by
		// GetCPUNum.
		CpuStatRaw[] rawCPUStats = new CpuStatRaw[cpuNum + 1];

		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			int i = 0;
			String line;
			while ((line = br.readLine()) != null) {
				String[] words = line.trim().split("[ \t\r\n]+");
				// Only lines starting with "cpu" are parsed. Columns 1 to 8 are cumulative user,
				// nice, system, idle, iowait, irq, softirq and steal ticks.
				if (words == null || words[0] == null || words[0].startsWith("cpu") == false) {
					i++;
					continue;
				}

				rawCPUStats[i] = new CpuStatRaw();
				rawCPUStats[i].timestamp = now;
				rawCPUStats[i].device = words[0];
				rawCPUStats[i].user = Long.parseLong(words[1]);
				rawCPUStats[i].nice = Long.parseLong(words[2]);
				rawCPUStats[i].system = Long.parseLong(words[3]);
				rawCPUStats[i].idle = Long.parseLong(words[4]);
				rawCPUStats[i].iowait = Long.parseLong(words[5]);
				rawCPUStats[i].irq = Long.parseLong(words[6]);
				rawCPUStats[i].softirq = Long.parseLong(words[7]);
				rawCPUStats[i].steal = Long.parseLong(words[8]);
				i++;
			}
		} finally {
			br.close();
		}

		// loadavg from /proc/loadavg
		Path loadpath = Paths.get(getPrefix(), "proc", "loadavg");
		// The first three space-separated fields of loadavg are the 1, 5 and 15 minute load
		// averages. The same three values go into every CPU's map.
		byte[] loadavgBytes = Files.readAllBytes(loadpath);
		String loadavg = new String(loadavgBytes);
		String[] loadavgstokens = StringUtil.split(loadavg, " ");
		ArrayList<Float> loads = new ArrayList<Float>();
		for (int i = 0; i < 3; i++) {
			loads.add(Float.parseFloat(loadavgstokens[i]));
		}

		// Counters are converted at 100 ticks per second.
		final long scClkTck = 100;
		LinuxCPUStat[] cpuStats = new LinuxCPUStat[cpuNum + 1];
		// The old snapshot is fetched before the new one replaces it, so the baseline advances
		// even on the call that returns null.
		CpuStatRaw[] rawCPUStats2 = getLastCpuRaw();
		setLastCpuRaw(rawCPUStats);

		MapValue allCpuPerf = new MapValue();

		if (rawCPUStats2 != null) {
			int i = 0;
			for (CpuStatRaw rawCPUStat : rawCPUStats) {
				// cpuNum divides only the aggregate line at index 0; from the first per-core line
				// on it is 1, so a fully busy core reads 100. Example: aggregate user up by 200
				// ticks over 2000 ms on 4 CPUs gives 100 * 200 / 100 / 2 / 4 = 25.
				if (i > 0)
					cpuNum = 1;
				float timediff = rawCPUStat.timestamp - rawCPUStats2[i].timestamp;
				cpuStats[i] = new LinuxCPUStat();
				cpuStats[i].device = rawCPUStat.device;
				cpuStats[i].user = 100f * (rawCPUStat.user - rawCPUStats2[i].user) / scClkTck / (timediff / 1000f) / cpuNum;
				// A negative delta, such as after a counter reset, is clamped to 0; the same clamp
				// follows each field below.
				if (cpuStats[i].user < 0)
					cpuStats[i].user = 0;
				cpuStats[i].nice = 100f * (rawCPUStat.nice - rawCPUStats2[i].nice) / scClkTck / (timediff / 1000f) / cpuNum;
				if (cpuStats[i].nice < 0)
					cpuStats[i].nice = 0;
				cpuStats[i].system = 100f * (rawCPUStat.system - rawCPUStats2[i].system) / scClkTck / (timediff / 1000f) / cpuNum;
				if (cpuStats[i].system < 0)
					cpuStats[i].system = 0;
				cpuStats[i].idle = 100f * (rawCPUStat.idle - rawCPUStats2[i].idle) / scClkTck / (timediff / 1000f) / cpuNum;
				if (cpuStats[i].idle < 0)
					cpuStats[i].idle = 0;
				cpuStats[i].iowait = 100f * (rawCPUStat.iowait - rawCPUStats2[i].iowait) / scClkTck / (timediff / 1000f) / cpuNum;
				if (cpuStats[i].iowait < 0)
					cpuStats[i].iowait = 0;
				cpuStats[i].irq = 100f * (rawCPUStat.irq - rawCPUStats2[i].irq) / scClkTck / (timediff / 1000f) / cpuNum;
				if (cpuStats[i].irq < 0)
					cpuStats[i].irq = 0;
				cpuStats[i].softirq = 100f * (rawCPUStat.softirq - rawCPUStats2[i].softirq) / scClkTck / (timediff / 1000f)
						/ cpuNum;
				if (cpuStats[i].softirq < 0)
					cpuStats[i].softirq = 0;
				cpuStats[i].steal = 100f * (rawCPUStat.steal - rawCPUStats2[i].steal) / scClkTck / (timediff / 1000f) / cpuNum;
				if (cpuStats[i].steal < 0)
					cpuStats[i].steal = 0;

				if (loads.size() == 3) {
					cpuStats[i].load1 = loads.get(0);
					cpuStats[i].load5 = loads.get(1);
					cpuStats[i].load15 = loads.get(2);
				}

				MapValue cpuPerf = new MapValue();
				cpuPerf.put("cpu_device", cpuStats[i].device);
				cpuPerf.put("cpu_user", cpuStats[i].user);
				cpuPerf.put("cpu_nice", cpuStats[i].nice);
				cpuPerf.put("cpu_system", cpuStats[i].system);
				cpuPerf.put("cpu_idle", cpuStats[i].idle);
				cpuPerf.put("cpu_iowait", cpuStats[i].iowait);
				cpuPerf.put("cpu_irq", cpuStats[i].irq);
				cpuPerf.put("cpu_softirq", cpuStats[i].softirq);
				cpuPerf.put("cpu_steal", cpuStats[i].steal);
				cpuPerf.put("cpu_loadl", cpuStats[i].load1);
				cpuPerf.put("cpu_load5", cpuStats[i].load5);
				cpuPerf.put("cpu_load15", cpuStats[i].load15);
				i++;
				allCpuPerf.put(rawCPUStat.device, cpuPerf);
			}
			// A map is returned only when a baseline existed; otherwise control falls through to
			// the null below.
			return allCpuPerf;
		}
		return null;
	}

	private CpuStatRaw[] getLastCpuRaw() {
		return lastRawCPUStats;
	}

	private void setLastCpuRaw(CpuStatRaw[] rawCPUStats) {
		lastRawCPUStats = rawCPUStats;
	}

	/**
	 * Counts lines starting with "cpu" in /proc/stat and subtracts one for the aggregate line: cpu
	 * plus cpu0 to cpu3 gives 5 - 1 = 4. A missing file or no cpu lines gives 1. The result is
	 * cached in the static cpuCount, so the first call fixes it for the process.
	 */
	public int GetCPUNum() throws IOException {
		if (cpuCount == null) {
			Path linkpath = Paths.get(getPrefix(), "proc", "stat");
			int cpuNum = 1;
			if (linkpath.toFile().exists()) {
				byte[] statBytes = Files.readAllBytes(linkpath);
				if (statBytes == null)
					throw new IOException(" GetCPUNum exception illegal " + linkpath);
				int cpu = 0;
				for (String line : StringUtil.split(new String(statBytes), "\n")) {
					if (line.startsWith("cpu"))
						cpu++;
				}
				if (cpu > 0)
					cpuNum = cpu - 1;
			}
			cpuCount = cpuNum;
		}
		return cpuCount;
	}

	public static String getPrefix() {
		return prefix;
	}

	/**
	 * Must be called before any prefix-based reader. getCgroupMode caches its result from the
	 * prefix it sees first.
	 */
	public static void setPrefix(String prefix) {
		ValvadexNodeHelper.prefix = prefix;
	}

	/**
	 * Loads the pod's service account token file into valvadexToken. The bytes are decoded with
	 * the platform default charset and not trimmed, so any trailing newline is kept; a null read
	 * result clears the field.
	 */
	private void readValvadexServiceAccountToken() {
		String tokenFilePath = "/var/run/secrets/kubernetes.io/serviceaccount/token";
		byte[] tokenByte = FileUtil.readAll(new File(tokenFilePath));

		if (tokenByte == null) {
			valvadexToken = null;
		} else {
			String token = new String(tokenByte);
			valvadexToken = token;
		}
	}

	/**
	 * Parses /proc/meminfo into a flat map of byte values, copying only the eight listed labels
	 * and converting each with toBytes. Labels match case-insensitively, including their colon.
	 * Returns null when the file is missing.
	 */
	public MapValue getMemoryPerf(long time) throws FileNotFoundException, IOException {
		Path filepath = Paths.get(getPrefix(), "proc", "meminfo");
		File file = filepath.toFile();

		if (file == null || file.exists() == false)
			return null;

		MapValue memperf = new MapValue();
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				String[] words = line.trim().split("[ \t\r\n]+");
				if (words != null && words.length >= 2) {
					// Each line with at least two fields has its second field parsed as a number.
					// The unit in words[2] is read only for the matched labels, so "MemTotal:
					// 16384 kB" stores 16384 * 1024 = 16777216.
					long longValue = Long.parseLong(words[1]);

					if ("memtotal:".equals(words[0].toLowerCase())) {
						memperf.put("mem_total", longValue * toBytes(words[2]));
					} else if ("memfree:".equals(words[0].toLowerCase())) {
						memperf.put("mem_free", longValue * toBytes(words[2]));
					} else if ("memavailable:".equals(words[0].toLowerCase())) {
						memperf.put("mem_available", longValue * toBytes(words[2]));
					} else if ("buffers:".equals(words[0].toLowerCase())) {
						memperf.put("mem_buffers", longValue * toBytes(words[2]));
					} else if ("cached:".equals(words[0].toLowerCase())) {
						memperf.put("mem_cached", longValue * toBytes(words[2]));
					} else if ("shmem:".equals(words[0].toLowerCase())) {
						memperf.put("mem_shared", longValue * toBytes(words[2]));
					} else if ("swaptotal:".equals(words[0].toLowerCase())) {
						memperf.put("mem_swapTotal", longValue * toBytes(words[2]));
					} else if ("swapfree:".equals(words[0].toLowerCase())) {
						memperf.put("mem_swapFree", longValue * toBytes(words[2]));
					}
				}
			}
		} finally {
			br.close();
		}

		return memperf;
	}

	/**
	 * Binary multipliers for tb, gb, mb and kb, matched case-insensitively. Any other unit counts
	 * as bytes with factor 1.
	 */
	private long toBytes(String unit) {
		long ret;
		if ("tb".equals(unit.toLowerCase())) {
			ret = 1024L * 1024 * 1024 * 1024;
		} else if ("gb".equals(unit.toLowerCase())) {
			ret = 1024L * 1024 * 1024;
		} else if ("mb".equals(unit.toLowerCase())) {
			ret = 1024L * 1024;
		} else if ("kb".equals(unit.toLowerCase())) {
			ret = 1024L;
		} else {
			ret = 1;
		}
		return ret;
	}

	/**
	 * Turns the cAdvisor disk list into per-device maps of space and IO rates. Capacity and Free
	 * give the space figures. The DiskStats counters are stored as the new baseline and
	 * differenced against the previous call's entry for the same device, so a device seen for the
	 * first time reports zero rates. time is treated as nanoseconds, since each rate is multiplied
	 * by 1E09 to give a per-second value.
	 */
	public MapValue getDiskPerf(long time) throws IOException {
		// Sector counts from DiskStats are converted to bytes at 512 bytes per sector.
		long sectorSize = 512;

		MapValue diskperfmap = new MapValue();

		JSONArray diskPerf = CAdvisorHelper.getInstance().getDiskPerf();

		HashMap<String, DiskIORaw> diskIOMap = new HashMap();

		HashMap<String, DiskIORaw> diskIOMap2 = getLastIOMap();

		Iterator<Object> iterator = diskPerf.iterator();
		while (iterator.hasNext()) {
			JSONObject diskPerfRaw = (JSONObject) iterator.next();

			String deviceId = diskPerfRaw.getString("Device");
			// Entries with a blank name and overlay devices are left out.
			if (deviceId == null || deviceId.length() < 1 || deviceId.startsWith("overlay"))
				continue;
			DiskPerf diskQuota = new DiskPerf();

			diskQuota.mountPoint = deviceId;
			diskQuota.deviceId = deviceId;
			diskQuota.fileSystem = "";

			diskQuota.totalSpace = diskPerfRaw.getLong("Capacity");
			diskQuota.usedSpace = diskQuota.totalSpace - diskPerfRaw.getLong("Free");
			// Capacity is the base for both percentages: a Capacity of 100 GB with 25 GB Free
			// gives usedSpace 75 GB, usedPercent 75 and freePercent 25.
			diskQuota.usedPercent = (diskQuota.usedSpace * 100f) / diskQuota.totalSpace;
			diskQuota.freeSpace = diskPerfRaw.getLong("Free");
			diskQuota.freePercent = (diskQuota.freeSpace * 100f) / diskQuota.totalSpace;

			JSONObject diskStatRaw = diskPerfRaw.getJSONObject("DiskStats");

			DiskIORaw diskIORaw = new DiskIORaw();
			diskIORaw.timestamp = time;
			diskIORaw.readIoCount = diskStatRaw.getLong("ReadsCompleted");
			diskIORaw.readIoByteCount = diskStatRaw.getLong("SectorsRead");
			diskIORaw.readIoByteCount *= sectorSize;

			diskIORaw.writeIoCount = diskStatRaw.getLong("WritesCompleted");
			diskIORaw.writeIoByteCount = diskStatRaw.getLong("SectorsWritten");
			diskIORaw.writeIoByteCount *= sectorSize;
			diskIORaw.ioMillis = diskStatRaw.getLong("IoTime");
			diskIORaw.avgQSize = diskStatRaw.getLong("WeightedIoTime");
			// Nanoseconds divided by 1E07 give hundredths of a second, the unit the queue-length
			// formula below expects.
			diskIORaw.guestjiff = time / 10000000L;
			diskIOMap.put(deviceId, diskIORaw);

			MapValue diskperf = new MapValue();

			double readIops = 0;
			double writeIops = 0;
			double readBps = 0;
			double writeBps = 0;
			float ioPercent = 0;
			float queueLength = 0;

			if (diskIOMap2 != null && diskIOMap2.containsKey(deviceId)) {
				DiskIORaw diskIORaw2 = diskIOMap2.get(deviceId);
				// Example: 500 more completed reads over 2E09 ns gives 500 / 2E09 * 1E09 = 250
				// reads per second. The write and byte rates follow the same pattern.
				readIops = ((double) (diskIORaw.readIoCount - diskIORaw2.readIoCount)) / ((double) (diskIORaw.timestamp - diskIORaw2.timestamp))
						* 1E09;
				writeIops = ((double) (diskIORaw.writeIoCount - diskIORaw2.writeIoCount)) / ((double) (diskIORaw.timestamp - diskIORaw2.timestamp))
						* 1E09;
				readBps = ((double) (diskIORaw.readIoByteCount - diskIORaw2.readIoByteCount)) / ((double) (diskIORaw.timestamp - diskIORaw2.timestamp))
						* 1E09;
				writeBps = ((double) (diskIORaw.writeIoByteCount - diskIORaw2.writeIoByteCount)) / ((double) (diskIORaw.timestamp - diskIORaw2.timestamp))
						* 1E09;

				// IoTime counts busy milliseconds; multiplying by 1E06 converts them to
				// nanoseconds to match the interval, and by 100 turns the ratio into a percent.
				// 1000 busy ms over 2 s gives 50.
				ioPercent = (float) (((double) (diskIORaw.ioMillis - diskIORaw2.ioMillis)) / ((double) (diskIORaw.timestamp - diskIORaw2.timestamp))
						* 1E06 * 100D);

				// WeightedIoTime is in milliseconds and guestjiff in jiffies of 1/100 s (the
				// timestamp in nanoseconds / 1E07), so this gives the average queue length.
				queueLength = (float) (((double) (diskIORaw.avgQSize - diskIORaw2.avgQSize))
						/ ((double) (diskIORaw.guestjiff - diskIORaw2.guestjiff)) * 100D / 1000D);
			}

			// Devices without a baseline keep zero rates and queue length. Example for the queue
			// formula above: WeightedIoTime up by 4000 ms with guestjiff up by 200 (2 s) gives
			// 4000 / 200 * 100 / 1000 = 2.
			diskperf.put("blksize", diskQuota.blksize);
			diskperf.put("deviceId", diskQuota.deviceId);
			diskperf.put("fileSystem", diskQuota.fileSystem);
			diskperf.put("freePercent", diskQuota.freePercent);
			diskperf.put("freeSpace", diskQuota.freeSpace);
			diskperf.put("mountPoint", diskQuota.mountPoint);
			diskperf.put("queueLength", queueLength);
			diskperf.put("totalSpace", diskQuota.totalSpace);
			diskperf.put("usedPercent", diskQuota.usedPercent);
			diskperf.put("usedSpace", diskQuota.usedSpace);
			diskperf.put("ioPercent", ioPercent);
			diskperf.put("readBps", (float) readBps);
			diskperf.put("readIops", (float) readIops);
			diskperf.put("writeBps", (float) writeBps);
			diskperf.put("writeIops", (float) writeIops);

			diskperfmap.put(deviceId, diskperf);
		} // end while

		// The new map replaces the old one entirely, so a device absent from this sample loses its
		// baseline.
		setLastIOMap(diskIOMap);
		return diskperfmap;

	}

	private HashMap<String, DiskIORaw> getLastIOMap() {
		return lastDiskIOMap;
	}

	private void setLastIOMap(HashMap<String, DiskIORaw> diskIOMap) {
		lastDiskIOMap = diskIOMap;
	}

	/**
	 * Per-interface rates from cAdvisor traffic counters; interfaces whose names start with veth
	 * are skipped. timestamp is expected in milliseconds, since each delta is scaled by millitimes
	 * to a per-second value. An interface appears in the result only from its second sample on,
	 * and its ip is sent as an empty string.
	 */
	public MapValue getNetworkPerf(long timestamp) throws IOException {
		JSONArray networkPerfs = CAdvisorHelper.getInstance().getTrafficPerf();
		MapValue netPerfMap = new MapValue();

		HashMap<String, NicTrafficRaw> nicTrafficMap = new HashMap();
		HashMap<String, NicTrafficRaw> nicTrafficMap2 = getLastTrafficMap();
		Iterator<Object> iterator = networkPerfs.iterator();

		while (iterator.hasNext()) {
			JSONObject netPerf = (JSONObject) iterator.next();
			String deviceID = netPerf.getString("name");

			if (deviceID.startsWith("veth"))
				continue;

			NicTrafficRaw nicTrafficRaw = new NicTrafficRaw();
			nicTrafficRaw.timestamp = timestamp;
			nicTrafficRaw.readByteCount = netPerf.getLong("rx_bytes");
			nicTrafficRaw.readCount = netPerf.getLong("rx_packets");
			nicTrafficRaw.readErrorCount = netPerf.getLong("rx_errors");
			nicTrafficRaw.readDroppedCount = netPerf.getLong("rx_dropped");
			nicTrafficRaw.writeByteCount = netPerf.getLong("tx_bytes");
			nicTrafficRaw.writeCount = netPerf.getLong("tx_packets");
			nicTrafficRaw.writeErrorCount = netPerf.getLong("tx_errors");
			nicTrafficRaw.writeDroppedCount = netPerf.getLong("tx_dropped");

			nicTrafficMap.put(deviceID, nicTrafficRaw);

			if (nicTrafficMap2 != null && nicTrafficMap2.containsKey(deviceID)) {
				NicTrafficRaw last = nicTrafficMap2.get(deviceID);
				// Bytes become bits per second: 125000 bytes over 1000 ms gives 125000 / 1000 *
				// 1000 * 8 = 1000000. Packet, drop and error rates omit the factor 8.
				float trafficIn = (float) ((double) (nicTrafficRaw.readByteCount - last.readByteCount) / (double) (timestamp - last.timestamp) * millitimes
						* 8D);
				float trafficOut = (float) ((double) (nicTrafficRaw.writeByteCount - last.writeByteCount) / (double) (timestamp - last.timestamp) * millitimes
						* 8D);
				float packetIn = (float) ((double) (nicTrafficRaw.readCount - last.readCount) / (double) (timestamp - last.timestamp) * millitimes);
				float packetOut = (float) ((double) (nicTrafficRaw.writeCount - last.writeCount) / (double) (timestamp - last.timestamp) * millitimes);
				float droppedIn = (float) ((double) (nicTrafficRaw.readDroppedCount - last.readDroppedCount) / (double) (timestamp - last.timestamp) * millitimes);
				float droppedOut = (float) ((double) (nicTrafficRaw.writeDroppedCount - last.writeDroppedCount) / (double) (timestamp - last.timestamp) * millitimes);
				float errorIn = (float) ((double) (nicTrafficRaw.readErrorCount - last.readErrorCount) / (double) (timestamp - last.timestamp) * millitimes);
				float errorOut = (float) ((double) (nicTrafficRaw.writeErrorCount - last.writeErrorCount) / (double) (timestamp - last.timestamp) * millitimes);

				MapValue traffic = new MapValue();
				traffic.put("deviceId", deviceID);
				traffic.put("trafficIn", trafficIn);
				traffic.put("trafficOut", trafficOut);
				traffic.put("packetIn", packetIn);
				traffic.put("packetOut", packetOut);
				traffic.put("droppedIn", droppedIn);
				traffic.put("droppedOut", droppedOut);
				traffic.put("errorIn", errorIn);
				traffic.put("errorOut", errorOut);
				traffic.put("ip", "");
				traffic.put("hwAddr", netPerf.getString("macaddr"));

				netPerfMap.put(deviceID, traffic);
			}

		}
		// The consumer-based getNetworkPerf overload shares lastTrafficMap, so alternating the two
		// makes each difference against the other's snapshot.
		setLastTrafficMap(nicTrafficMap);

		return netPerfMap;
	}

	private HashMap<String, NicTrafficRaw> getLastTrafficMap() {
		return lastTrafficMap;
	}

	private void setLastTrafficMap(HashMap<String, NicTrafficRaw> nicTrafficMap) {
		lastTrafficMap = nicTrafficMap;
	}

	/**
	 * Fills uptime, CPU and memory in the pack, CPU before memory. The result is true only when
	 * both succeed, so the first call, which has no CPU baseline, returns false even though memory
	 * has been filled.
	 */
	public boolean populateBasePack(SMBasePack basePack, long now) throws IOException {
		if (Configure.getInstance().debug) {
			Logger.println("ValvadexNodeHelper", "populateBasePack start now=" + now);
		}
		basePack.uptime = getOSUptime();

		boolean cpuPerfValid = populateBasePackCpu(basePack, now);
		boolean memPerfValid = populateBasePackMem(basePack, now);
		if (Configure.getInstance().debug) {
			Logger.println("ValvadexNodeHelper", "populateBasePack end cpuPerfValid=" + cpuPerfValid + ", memPerfValid=" + memPerfValid);
		}
		return cpuPerfValid & memPerfValid;
	}

	/**
	 * 
	 * @return os uptime in seconds
	 * @throws IOException
	 */
	public long getOSUptime() throws IOException {
		Path uptimePath = Paths.get(getPrefix(), "proc", "uptime");
		byte[] uptimeBytes = Files.readAllBytes(uptimePath);

		// The first field of uptime is seconds with a fraction; "12345.67 98765.43" gives 12345,
		// because the cast truncates.
		return (long) Float.parseFloat(new String(uptimeBytes).split(" +")[0]);
	}

	/**
	 * Fetches the node once to learn allocatable memory, then fills a MemoryLinux from
	 * /proc/meminfo. Finally, when the root cgroup's working set can be read, it overrides
	 * available, pused and pavailable. Returns false only when meminfo is missing; a failed node
	 * lookup is only logged.
	 */
	private boolean populateBasePackMem(SMBasePack basePack, long now) throws NumberFormatException, IOException {
		if (v1Node == null) {
			try {
				v1Node = KubeApiHelper.getInstance().getNode(Configure.getNodeName());
				setAllocatableMemory(v1Node);
			} catch (Exception e) {
				Logger.println("getNodeError=" + e.getMessage());
			}
		}

		Path filepath = Paths.get(getPrefix(), "proc", "meminfo");
		File file = filepath.toFile();

		if (file == null || file.exists() == false)
			return false;

		MemoryLinux memoryLinux = new MemoryLinux();
		// The pack receives the object before parsing, so any field whose label is not found stays
		// 0.
		basePack.memory = memoryLinux;

		List<String> lines = Files.readAllLines(filepath);
		long swapFree = 0;
		long sReclaimable = 0;

		for (String line : lines) {
			String[] words = line.trim().split("[ \t\r\n]+");
			if (words != null && words.length >= 2) {
				long longValue = Long.parseLong(words[1]);

				if ("memtotal:".equals(words[0].toLowerCase())) {
					memoryLinux.total = longValue * toBytes(words[2]);
				} else if ("memfree:".equals(words[0].toLowerCase())) {
					memoryLinux.free = longValue * toBytes(words[2]);
				} else if ("memavailable:".equals(words[0].toLowerCase())) {
					memoryLinux.available = longValue * toBytes(words[2]);
					basePack.extra.put("os_memory_available", memoryLinux.available);
				} else if ("buffers:".equals(words[0].toLowerCase())) {
					memoryLinux.buffers = longValue * toBytes(words[2]);
				} else if ("cached:".equals(words[0].toLowerCase())) {
					memoryLinux.cached = longValue * toBytes(words[2]);
				} else if ("sreclaimable:".equals(words[0].toLowerCase())) {
					sReclaimable = longValue * toBytes(words[2]);
					basePack.extra.put("os_memory_sReclaimable", sReclaimable);
				} else if ("shmem:".equals(words[0].toLowerCase())) {
					memoryLinux.shared = longValue * toBytes(words[2]);
				} else if ("swaptotal:".equals(words[0].toLowerCase())) {
					memoryLinux.swaptotal = longValue * toBytes(words[2]);
				} else if ("swapfree:".equals(words[0].toLowerCase())) {
					swapFree = longValue * toBytes(words[2]);
				}
			}
		}

		// First estimate of used: total minus buffers, cache and free, then less SReclaimable when
		// present, never below 0. Example: total 16000, free 4000, buffers 1000, cached 5000 and
		// SReclaimable 500 give 16000 - 10000 - 500 = 5500.
		memoryLinux.used = Math.max(0, memoryLinux.total - (memoryLinux.buffers + memoryLinux.cached + memoryLinux.free));
		if (sReclaimable > 0L) {
			memoryLinux.used = Math.max(0L, memoryLinux.used - sReclaimable);
		}
		memoryLinux.pused = (memoryLinux.total > 0) ? Math.max(0f, memoryLinux.used * 100f / memoryLinux.total) : 0f;
		if (Float.isNaN(memoryLinux.pused) || Float.isInfinite(memoryLinux.pused))
			memoryLinux.pused = 0f;
		memoryLinux.swapused = Math.max(0, memoryLinux.swaptotal - swapFree);
		if (memoryLinux.swaptotal > 0) {
			memoryLinux.swappused = Math.max(0f, memoryLinux.swapused * 100f / memoryLinux.swaptotal);
			if (Float.isNaN(memoryLinux.swappused) || Float.isInfinite(memoryLinux.swappused))
				memoryLinux.swappused = 0f;
		}
		// When MemAvailable is present it replaces the estimate with used = total - available. For
		// example, total 16000 and available 9000 give used 7000 and pused 43.75.
		if (memoryLinux.available > 0) {
			memoryLinux.used = Math.max(0, memoryLinux.total - memoryLinux.available);
			memoryLinux.pused = (memoryLinux.total > 0) ? Math.max(0f, memoryLinux.used * 100f / memoryLinux.total) : 0f;
			if (Float.isNaN(memoryLinux.pused) || Float.isInfinite(memoryLinux.pused))
				memoryLinux.pused = 0f;
		}
		memoryLinux.pavailable = (memoryLinux.total > 0) ? Math.max(0f, memoryLinux.available * 100f / memoryLinux.total) : 0f;
		if (Float.isNaN(memoryLinux.pavailable) || Float.isInfinite(memoryLinux.pavailable))
			memoryLinux.pavailable = 0f;
		// These extra values are recorded before the working-set step, so they still reflect
		// meminfo even when the consumer below changes pused.
		basePack.extra.put("os_memory_used", memoryLinux.used);
		basePack.extra.put("os_memory_pused", memoryLinux.pused);
		try {
			// Working set of the root cgroup: available becomes total minus working set, and pused
			// is taken against node allocatable memory when known, otherwise against MemTotal.
			// Example: a 4 GiB working set with 15 GiB allocatable gives a pused of about 26.7.
			// Errors here are printed and do not change the return value.
			populateCgroupWorkingSet("/", new H1<Long>() {
				@Override
				public void process(Long workingSet) throws Exception {
					memoryLinux.available = Math.max(0, memoryLinux.total - workingSet);
					if (ValvadexNodeHelper.allocatableMemory > 0) {
						memoryLinux.pused = Math.max(0f, 100f * workingSet / ValvadexNodeHelper.allocatableMemory);
					} else {
						memoryLinux.pused = (memoryLinux.total > 0) ? Math.max(0f, 100f * workingSet / memoryLinux.total) : 0f;
					}
					if (Float.isNaN(memoryLinux.pused) || Float.isInfinite(memoryLinux.pused))
						memoryLinux.pused = 0f;
					memoryLinux.pavailable = (memoryLinux.total > 0) ? Math.max(0f, 100f * memoryLinux.available / memoryLinux.total) : 0f;
					if (Float.isNaN(memoryLinux.pavailable) || Float.isInfinite(memoryLinux.pavailable))
						memoryLinux.pavailable = 0f;
				}
			});
		} catch (Exception e) {
			ExceptionUtil.printStackTrace(e);
		}
		return true;
	}

	/**
	 * Working set is memory usage minus inactive file pages for the cgroup at prefix. Usage comes
	 * from the v1 memory/memory.usage_in_bytes file, or else the v2 memory.current file, and
	 * memory.stat is looked up in the same two places. If either file is missing, the method
	 * returns without calling the consumer.
	 */
	private void populateCgroupWorkingSet(String prefix, H1<Long> consumer) throws Exception {
		Path memUsageFilePath = Paths.get(ValvadexNodeHelper.getPrefix(), "/sys/fs/cgroup", prefix, "memory", "memory.usage_in_bytes");
		long memUsageInBytes = -1;
		if (Files.exists(memUsageFilePath)) {
			memUsageInBytes = Long.parseLong(new String(Files.readAllBytes(memUsageFilePath)).trim());
		} else {
			memUsageFilePath = Paths.get(ValvadexNodeHelper.getPrefix(), "/sys/fs/cgroup", prefix, "memory.current");
			if (Files.exists(memUsageFilePath)) {
				memUsageInBytes = Long.parseLong(new String(Files.readAllBytes(memUsageFilePath)).trim());
			} else {
				if (Configure.getInstance().debug) {
					Logger.println("cannot found memory usage path// use other path");
				}
			}
		}
		if (memUsageInBytes < 0) {
			if (Configure.getInstance().debug) {
				Logger.println("memUsageInBytes=" + memUsageInBytes);
			}
			return;
		}
		Path statfilepath = Paths.get(ValvadexNodeHelper.getPrefix(), "/sys/fs/cgroup", prefix, "memory", "memory.stat");
		if (Files.exists(statfilepath) == false) {
			statfilepath = Paths.get(ValvadexNodeHelper.getPrefix(), "/sys/fs/cgroup", prefix, "memory.stat");
			if (Files.exists(statfilepath) == false) {
				if (Configure.getInstance().debug) {
					Logger.println("cannot found memory path=" + statfilepath);
				}
				return;
			}
		}
		List<String> lines = Files.readAllLines(statfilepath);
		// The consumer runs once per line naming total_inactive_file or inactive_file, so when
		// both appear the later line's result is the one left in place. Example: usage 6 GiB with
		// inactive_file 2 GiB gives a 4 GiB working set.
		for (String line : lines) {
			String[] words = line.trim().split("[ ]+");
			if (words != null && words.length >= 2 && ("total_inactive_file".equalsIgnoreCase(words[0]) || "inactive_file".equalsIgnoreCase(words[0]))) {
				long totalInactiveFile = Long.parseLong(words[1].trim());
				long workingSet = memUsageInBytes - totalInactiveFile;
				consumer.process(workingSet);
			}
		}
	}

	/**
	 * Uses the same snapshot differencing as getCpuPerf but writes CpuLinux objects: the aggregate
	 * line goes to basePack.cpu and per-CPU lines go to basePack.cores in file order. Returns
	 * false on a missing file and on the first call, which only stores the baseline; the pack's
	 * CPU fields are then left unset.
	 */
	private boolean populateBasePackCpu(SMBasePack basePack, long now) throws IOException {
		Path filepath = Paths.get(ValvadexNodeHelper.getPrefix(), "proc", "stat");
		File file = filepath.toFile();

		if (file == null || file.exists() == false)
			return false;

		int cpuNum = GetCPUNum();
		CpuStatRaw[] rawCPUStats = new CpuStatRaw[cpuNum + 1];

		List<String> lines = Files.readAllLines(filepath);
		int i = 0;

		// Here non-cpu lines do not advance i, so cpu lines fill the slots from 0 in file order.
		for (String line : lines) {
			String[] words = line.trim().split("[ \t\r\n]+");
			if (words == null || words[0] == null || words[0].startsWith("cpu") == false)
				continue;

			rawCPUStats[i] = new CpuStatRaw();
			rawCPUStats[i].timestamp = now;
			rawCPUStats[i].device = words[0];
			rawCPUStats[i].user = Long.parseLong(words[1]);
			rawCPUStats[i].nice = Long.parseLong(words[2]);
			rawCPUStats[i].system = Long.parseLong(words[3]);
			rawCPUStats[i].idle = Long.parseLong(words[4]);
			rawCPUStats[i].iowait = Long.parseLong(words[5]);
			rawCPUStats[i].irq = Long.parseLong(words[6]);
			rawCPUStats[i].softirq = Long.parseLong(words[7]);
			rawCPUStats[i].steal = Long.parseLong(words[8]);
			i++;
		}

		// loadavg from /proc/loadavg
		Path loadpath = Paths.get(ValvadexNodeHelper.getPrefix(), "proc", "loadavg");

		byte[] loadavgBytes = Files.readAllBytes(loadpath);
		String loadavg = new String(loadavgBytes);
		String[] loadavgstokens = StringUtil.split(loadavg, " ");
		ArrayList<Float> loads = new ArrayList<Float>();
		// i is reused as the loop index and is reset to 0 before the per-CPU loop below.
		for (i = 0; i < 3; i++) {
			loads.add(Float.parseFloat(loadavgstokens[i]));
		}

		final long scClkTck = 100;
		CpuStatRaw[] rawCPUStats2 = getLastCpuRaw();
		setLastCpuRaw(rawCPUStats);

		if (rawCPUStats2 != null) {
			i = 0;
			int j = 0;
			basePack.cores = new Cpu[cpuNum];
			for (CpuStatRaw rawCPUStat : rawCPUStats) {
				if (i > 0)
					cpuNum = 1;
				float timediff = rawCPUStat.timestamp - rawCPUStats2[i].timestamp;
				// A zero or negative interval, such as two calls with the same now, is treated as
				// 1000 ms so that the divisor stays positive.
				if (timediff <= 0f)
					timediff = 1000f;

				String device = rawCPUStat.device;
				float user = 0;
				// Ticks per second times seconds times CPU count: 100 * 2 * 4 = 800, so a user
				// delta of 200 ticks gives 25.
				float cpuDivisor = scClkTck * (timediff / 1000f) * cpuNum;
				user = cpuDivisor > 0f ? 100f * (rawCPUStat.user - rawCPUStats2[i].user) / cpuDivisor : 0f;

				// Negative, NaN or infinite results become 0, so each field stored in the pack is
				// a finite, non-negative number.
				if (user < 0 || Float.isNaN(user) || Float.isInfinite(user))
					user = 0;
				float nice = cpuDivisor > 0f ? 100f * (rawCPUStat.nice - rawCPUStats2[i].nice) / cpuDivisor : 0f;
				if (nice < 0 || Float.isNaN(nice) || Float.isInfinite(nice))
					nice = 0;
				float system = cpuDivisor > 0f ? 100f * (rawCPUStat.system - rawCPUStats2[i].system) / cpuDivisor : 0f;
				if (system < 0 || Float.isNaN(system) || Float.isInfinite(system))
					system = 0;
				float idle = cpuDivisor > 0f ? 100f * (rawCPUStat.idle - rawCPUStats2[i].idle) / cpuDivisor : 0f;
				if (idle < 0 || Float.isNaN(idle) || Float.isInfinite(idle))
					idle = 0;
				float iowait = cpuDivisor > 0f ? 100f * (rawCPUStat.iowait - rawCPUStats2[i].iowait) / cpuDivisor : 0f;
				if (iowait < 0 || Float.isNaN(iowait) || Float.isInfinite(iowait))
					iowait = 0;
				float irq = cpuDivisor > 0f ? 100f * (rawCPUStat.irq - rawCPUStats2[i].irq) / cpuDivisor : 0f;
				if (irq < 0 || Float.isNaN(irq) || Float.isInfinite(irq))
					irq = 0;
				float softirq = cpuDivisor > 0f ? 100f * (rawCPUStat.softirq - rawCPUStats2[i].softirq) / cpuDivisor : 0f;
				if (softirq < 0 || Float.isNaN(softirq) || Float.isInfinite(softirq))
					softirq = 0;
				float steal = cpuDivisor > 0f ? 100f * (rawCPUStat.steal - rawCPUStats2[i].steal) / cpuDivisor : 0f;
				if (steal < 0 || Float.isNaN(steal) || Float.isInfinite(steal))
					steal = 0;

				float load1 = 0f;
				float load5 = 0f;
				float load15 = 0f;

				if (loads.size() == 3) {
					load1 = loads.get(0);
					load5 = loads.get(1);
					load15 = loads.get(2);
				}
				CpuLinux cpu = new CpuLinux();
				cpu.idle = idle;
				cpu.iowait = iowait;
				cpu.irq = irq;
				cpu.load1 = load1;
				cpu.load15 = load15;
				cpu.load5 = load5;
				cpu.nice = nice;
				cpu.softirq = softirq;
				cpu.steal = steal;
				cpu.sys = system;
				cpu.usr = user;

				// Only the device named exactly "cpu" becomes the aggregate. Per-CPU entries go
				// into cores up to its length, and any beyond that are dropped.
				if ("cpu".equals(device)) {
					basePack.cpu = cpu;
				} else if (j < basePack.cores.length) {
					basePack.cores[j++] = cpu;
				}
				i++;
			}
			// Fallback: if aggregate 'cpu' not present, compute from core averages
			if (basePack.cpu == null && basePack.cores != null && basePack.cores.length > 0) {
				int cnt = 0;
				float usr = 0, sys = 0, idle = 0, nice = 0, irq = 0, softirq = 0, steal = 0, iowait = 0;
				float load1 = 0, load5 = 0, load15 = 0;
				for (Cpu core : basePack.cores) {
					// Null slots fail the instanceof test and are skipped, so cnt counts only the
					// filled cores.
					if (core instanceof CpuLinux) {
						CpuLinux c = (CpuLinux) core;
						if (c == null)
							continue;
						usr += c.usr;
						sys += c.sys;
						idle += c.idle;
						nice += c.nice;
						irq += c.irq;
						softirq += c.softirq;
						steal += c.steal;
						iowait += c.iowait;
						load1 += c.load1;
						load5 += c.load5;
						load15 += c.load15;
						cnt++;
					}
				}
				// Each field is the plain mean over the counted cores; two cores with usr 20 and
				// 60 give usr 40.
				if (cnt > 0) {
					CpuLinux agg = new CpuLinux();
					agg.usr = usr / cnt;
					agg.sys = sys / cnt;
					agg.idle = idle / cnt;
					agg.nice = nice / cnt;
					agg.irq = irq / cnt;
					agg.softirq = softirq / cnt;
					agg.steal = steal / cnt;
					agg.iowait = iowait / cnt;
					agg.load1 = load1 / cnt;
					agg.load5 = load5 / cnt;
					agg.load15 = load15 / cnt;
					if (agg.usr < 0 || Float.isNaN(agg.usr) || Float.isInfinite(agg.usr))
						agg.usr = 0;
					if (agg.sys < 0 || Float.isNaN(agg.sys) || Float.isInfinite(agg.sys))
						agg.sys = 0;
					if (agg.idle < 0 || Float.isNaN(agg.idle) || Float.isInfinite(agg.idle))
						agg.idle = 0;
					if (agg.nice < 0 || Float.isNaN(agg.nice) || Float.isInfinite(agg.nice))
						agg.nice = 0;
					if (agg.irq < 0 || Float.isNaN(agg.irq) || Float.isInfinite(agg.irq))
						agg.irq = 0;
					if (agg.softirq < 0 || Float.isNaN(agg.softirq) || Float.isInfinite(agg.softirq))
						agg.softirq = 0;
					if (agg.steal < 0 || Float.isNaN(agg.steal) || Float.isInfinite(agg.steal))
						agg.steal = 0;
					if (agg.iowait < 0 || Float.isNaN(agg.iowait) || Float.isInfinite(agg.iowait))
						agg.iowait = 0;
					if (agg.load1 < 0 || Float.isNaN(agg.load1) || Float.isInfinite(agg.load1))
						agg.load1 = 0;
					if (agg.load5 < 0 || Float.isNaN(agg.load5) || Float.isInfinite(agg.load5))
						agg.load5 = 0;
					if (agg.load15 < 0 || Float.isNaN(agg.load15) || Float.isInfinite(agg.load15))
						agg.load15 = 0;
					basePack.cpu = agg;
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * Returns 512 for every device; the argument is not read.
	 */
	public double getSectorSize(String device) {
		return 512;
	}

	/**
	 * Returns the text after the colon of the first "model name" line in cpuinfo, or an empty
	 * string.
	 */
	public String getCpuType() {
		Path procfile = Paths.get(getPrefix(), "proc", "cpuinfo");
		return searchProcFile(procfile.toString(), "model name");
	}

	/**
	 * Scans src line by line and returns the trimmed second colon-separated token of the first
	 * line starting with prefix. A missing file, a read error or no match gives an empty string.
	 * Errors are logged, and the reader is closed in finally.
	 */
	public String searchProcFile(String src, String prefix) {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(src));
		} catch (FileNotFoundException e) {
			Logger.println(this.getClass(), e);
			return "";
		}

		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line != null && line.startsWith(prefix)) {
					String[] tokens = StringUtil.split(line, ":");
					if (tokens != null && tokens.length > 1)
						return StringUtil.trim(tokens[1]);
				}
			}
		} catch (IOException e) {
			Logger.println(this.getClass(), e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				Logger.println(this.getClass(), e);
			}
		}
		return "";

	}

	/**
	 * Returns MemTotal as a decimal byte string, so "16384 kB" becomes 16777216. Units kb, mb and
	 * gb are converted and any other unit keeps the number as is; fewer than two tokens gives an
	 * empty string.
	 */
	public String getOSMemory() {
		Path filepath = Paths.get(getPrefix(), "proc", "meminfo");
		String memorySizeWord = searchProcFile(filepath.toString(), "MemTotal");

		String[] tokens = StringUtils.split(memorySizeWord, " ");
		if (tokens != null && tokens.length > 1) {
			long memorySize = Long.parseLong(tokens[0]);
			String unit = tokens[1];
			if ("kb".equals(unit.toLowerCase())) {
				memorySize = memorySize * 1024;
			} else if ("mb".equals(unit.toLowerCase())) {
				memorySize = memorySize * 1024 * 1024;
			} else if ("gb".equals(unit.toLowerCase())) {
				memorySize = memorySize * 1024 * 1024 * 1024;
			}

			return Long.toString(memorySize);
		}
		return "";
	}

	/**
	 * Reads PID 1's net/dev under Configure.getSysPrefix() rather than getPrefix(). Each interface
	 * not excluded by isVirtualDevice is stored as the next baseline. From its second sample on, a
	 * Network with per-second rates and a hashed name is handed to consumer, and the name text is
	 * registered under that hash.
	 */
	public void getNetworkPerf(H1<Network> consumer) throws Exception {
		Path netdev = Paths.get(Configure.getSysPrefix(), "proc", "1", "net", "dev");
		// One timestamp serves all interfaces in this read. Rates scale by millitimes, which
		// yields per-second values when DateUtil.systime() is in milliseconds.
		long timestamp = DateUtil.systime();

		HashMap<String, NicTrafficRaw> nicTrafficMap = new HashMap<String, NicTrafficRaw>();
		HashMap<String, NicTrafficRaw> lastNicTrafficMap = getLastTrafficMap();

		// A mutable holder, because the anonymous class cannot reassign a local variable.
		final SimpleCounter counter = new SimpleCounter();
		FileUtil.readLines(netdev, new H1<String>() {

			@Override
			public void process(String line) throws Exception {
				// The first two lines are headers and are skipped.
				if (counter.counter++ < 2)
					return;

				// Replacing ':' with a space separates the name from the first counter even when
				// no space follows the colon. After that, fields 1 to 4 are received bytes,
				// packets, errors and drops, and fields 9 to 12 are the same for transmit.
				line = StringUtil.replace(line, ":", " ");
				line = line.trim();

				String[] words = line.split("[ ]+");
				String deviceId = words[0];

				if (isVirtualDevice(deviceId)) {
					return;
				}

				long readByteCount = Long.parseLong(words[1]);
				long readCount = Long.parseLong(words[2]);
				long readErrorCount = Long.parseLong(words[3]);
				long readDroppedCount = Long.parseLong(words[4]);
				long writeByteCount = Long.parseLong(words[9]);
				long writeCount = Long.parseLong(words[10]);
				long writeErrorCount = Long.parseLong(words[11]);
				long writeDroppedCount = Long.parseLong(words[12]);

				NicTrafficRaw nicTrafficRaw = new NicTrafficRaw();
				nicTrafficRaw.timestamp = timestamp;
				nicTrafficRaw.readByteCount = readByteCount;
				nicTrafficRaw.readCount = readCount;
				nicTrafficRaw.readErrorCount = readErrorCount;
				nicTrafficRaw.readDroppedCount = readDroppedCount;
				nicTrafficRaw.writeByteCount = writeByteCount;
				nicTrafficRaw.writeCount = writeCount;
				nicTrafficRaw.writeErrorCount = writeErrorCount;
				nicTrafficRaw.writeDroppedCount = writeDroppedCount;

				nicTrafficMap.put(deviceId, nicTrafficRaw);
				if (lastNicTrafficMap != null && lastNicTrafficMap.containsKey(deviceId)) {
					NicTrafficRaw last = lastNicTrafficMap.get(deviceId);
					float trafficIn = (float) ((double) (nicTrafficRaw.readByteCount - last.readByteCount) / (double) (timestamp - last.timestamp) * millitimes
							* 8D);
					float trafficOut = (float) ((double) (nicTrafficRaw.writeByteCount - last.writeByteCount) / (double) (timestamp - last.timestamp) * millitimes
							* 8D);
					float packetIn = (float) ((double) (nicTrafficRaw.readCount - last.readCount) / (double) (timestamp - last.timestamp) * millitimes);
					float packetOut = (float) ((double) (nicTrafficRaw.writeCount - last.writeCount) / (double) (timestamp - last.timestamp) * millitimes);
					float droppedIn = (float) ((double) (nicTrafficRaw.readDroppedCount - last.readDroppedCount) / (double) (timestamp - last.timestamp) * millitimes);
					float droppedOut = (float) ((double) (nicTrafficRaw.writeDroppedCount - last.writeDroppedCount) / (double) (timestamp - last.timestamp)
							* millitimes);
					float errorIn = (float) ((double) (nicTrafficRaw.readErrorCount - last.readErrorCount) / (double) (timestamp - last.timestamp) * millitimes);
					float errorOut = (float) ((double) (nicTrafficRaw.writeErrorCount - last.writeErrorCount) / (double) (timestamp - last.timestamp) * millitimes);

					Network network = new Network();
					network.desc = HashUtil.hash(deviceId);
					// The interface name text is filed under its hash with code 24 in both
					// DataTextAgent and ProjectNamespaceHelper.
					DataTextAgent.getInstance().add((byte) 24, network.desc, deviceId);

					ProjectNamespaceHelper.getInstance().addText((byte) 24, network.desc, deviceId);

					network.droppedIn = droppedIn;
					network.droppedOut = droppedOut;
					network.errorIn = errorIn;
					network.errorOut = errorOut;
					network.packetIn = packetIn;
					network.packetOut = packetOut;
					network.trafficIn = trafficIn;
					network.trafficOut = trafficOut;

					consumer.process(network);
				}
			}
		});

		setLastTrafficMap(nicTrafficMap);
	}

	/**
	 * True when deviceId starts with any comma-separated prefix from host.nic.exclude, with "veth"
	 * passed as the default. With "veth,docker", both veth1a2b and docker0 are skipped.
	 */
	protected boolean isVirtualDevice(String deviceId) {
		StringLinkedSet excludeNics = Configure.getInstance().getStringSet("host.nic.exclude", "veth", ",");
		StringEnumer elems = excludeNics.elements();
		while (elems.hasMoreElements()) {
			String nicExclude = elems.nextString();
			if (deviceId.startsWith(nicExclude))
				return true;
		}

		return false;
	}

	/**
	 * Walks PID 1's mountinfo under Configure.getSysPrefix(). It keeps the first line seen for
	 * each mount source whose filesystem type is listed in filesystems and which does not sit on a
	 * parent mount at the same path. For each kept line it hands a Disk with hashed names and
	 * space figures to consumer, and only disks with a positive total size are reported.
	 */
	public void getDiskPerfEx(H1<Disk> consumer) throws Exception {
		Path diskstats = Paths.get(Configure.getSysPrefix(), "proc", "1", "mountinfo");

		StringKeyLinkedMap<Boolean> deviceFilter = new StringKeyLinkedMap<Boolean>();
		StringKeyLinkedMap<String> mountFilter = new StringKeyLinkedMap<String>();

		FileUtil.readLines(diskstats, new H1<String>() {
			@Override
			public void process(String line) throws Exception {
				String[] words = line.split("[ ]+");
				if (words == null || words.length < 1)
					return;

				// The optional fields from index 6 end at "-", which the fs type and the source
				// follow.
				int sep = 6;
				while (!"-".equals(words[sep]))
					sep++;
				// Example line: "36 35 98:0 /mnt1 /mnt2 rw,noatime master:1 - ext3 /dev/root rw"
				// gives sep 7, type ext3 and source /dev/root. Fields 0, 1 and 4 give mount id 36,
				// parent 35 and mount point /mnt2.
				String filesystem = words[sep + 1];
				String mountSource = words[sep + 2];
				String mountId = words[0];
				String parentMountId = words[1];
				String mountPoint = words[4];

				String deviceID = parseDeviceIdByUUID(mountSource) ;

				// The source is marked as seen before the type filter runs, so any later line with
				// the same source is dropped whatever its type, including bind mounts of an
				// already seen device.
				if (deviceFilter.containsKey(deviceID))
					return;
				deviceFilter.put(deviceID, true);

				// 1. filter by filesystem type
				if (!filesystems.containsKey(filesystem))
					return;

				// Only mounts of listed types are recorded. The next check skips a mount whose
				// parent was recorded with the same mount point, a mount stacked on the same path.
				mountFilter.put(mountId, mountPoint);

				// 3. filter the child mountpoint
				if (mountFilter.containsKey(parentMountId) && mountPoint.equals(mountFilter.get(parentMountId)))
					return;

				Disk diskQuotas = new Disk();

				// Names travel as hashes. Codes 22, 21 and 23 register the mount point, device and
				// filesystem texts under those hashes in both registries.
				diskQuotas.mountPoint = HashUtil.hash(mountPoint);
				DataTextAgent.getInstance().add((byte) 22, diskQuotas.mountPoint, mountPoint);
				ProjectNamespaceHelper.getInstance().addText((byte) 22, diskQuotas.mountPoint, mountPoint);
				diskQuotas.deviceId = HashUtil.hash(deviceID);
				DataTextAgent.getInstance().add((byte) 21, diskQuotas.deviceId, deviceID);
				ProjectNamespaceHelper.getInstance().addText((byte) 21, diskQuotas.deviceId, deviceID);

				diskQuotas.fileSystem = HashUtil.hash(filesystem);
				DataTextAgent.getInstance().add((byte) 23, diskQuotas.fileSystem, filesystem);

				ProjectNamespaceHelper.getInstance().addText((byte) 23, diskQuotas.fileSystem, filesystem);

				// The plain mount point is tried first, then the same path under the sys prefix;
				// when both exist, the second overwrites the first. Example: 100 GB total with 40
				// GB free gives freePercent 40 and usedPercent 60.
				for (String mountPointFix : new String[] { mountPoint, Configure.getSysPrefix() + mountPoint }) {
					File mountPointFile = new File(mountPointFix);
					if (mountPointFile.exists()) {
						diskQuotas.totalSpace = mountPointFile.getTotalSpace();
						diskQuotas.freeSpace = mountPointFile.getFreeSpace();
						diskQuotas.freePercent = (diskQuotas.freeSpace * 100f) / diskQuotas.totalSpace;
						diskQuotas.usedSpace = diskQuotas.totalSpace - diskQuotas.freeSpace;
						diskQuotas.usedPercent = 100f - diskQuotas.freePercent;
					}
				}

				// File.getTotalSpace returns 0 for a path that does not exist, so when neither
				// candidate path existed nothing is reported.
				if (diskQuotas.totalSpace > 0) {
					consumer.process(diskQuotas);
				}

			}
		
			// Returns the mount source unchanged, and that string serves as the device id.
			private String parseDeviceIdByUUID(String mountSource) {
				return mountSource;
			}
		});
	}

	/**
	 * Plain holder of per-interface network rate fields with package access.
	 */
	public static class NetworkPerformance {
		String desc;
		int[] ip;
		String hwAddr;
		float trafficIn;
		float trafficOut;
		float packetIn;
		float packetOut;
		float errorOut;
		float errorIn;
		float droppedOut;
		float droppedIn;
		int trafficInAcct;
		int trafficOutAcct;

	}

    /**
     * Mutable int box used as the header-line counter inside the anonymous reader in
     * getNetworkPerf.
     */
    protected static class SimpleCounter {
        int counter = 0;
        public SimpleCounter() {
        }
    }

	/**
	 * One /proc/stat cpu line: cumulative tick counters plus the now value passed in for that
	 * sample.
	 */
	class CpuStatRaw {
		public long timestamp;
		public String device;
		public long user;
		public long nice;
		public long system;
		public long idle;
		public long iowait;
		public long irq;
		public long softirq;
		public long steal;
		public long load1;
		public long load5;
		public long load15;
	}

	/**
	 * Per-CPU percentages and load averages computed by getCpuPerf before they are copied into a
	 * MapValue.
	 */
	class LinuxCPUStat {
		String device;
		float user;
		float nice;
		float system;
		float idle;
		float iowait;
		float irq;
		float softirq;
		float steal;
		float load1;
		float load5;
		float load15;
	}

	/**
	 * Per-device space figures built in getDiskPerf. Only deviceId, mountPoint, fileSystem,
	 * blksize and the space values are copied from it into the output map.
	 */
	class DiskPerf {
		public String deviceId;
		public String mountPoint;
		public String fileSystem;
		public long freeSpace;
		public long usedSpace;
		public float freePercent;
		public float usedPercent;
		public long totalSpace;
		public int blksize;
		public double readIops;
		public double writeIops;
		public double readBps;
		public double writeBps;
		public double ioPercent;
		public float queueLength;
	}

	/**
	 * Cumulative cAdvisor disk counters for one device at one sample. Byte counts are sectors
	 * times 512, and avgQSize holds the cumulative WeightedIoTime in milliseconds.
	 */
	class DiskIORaw {
		public String deviceID;
		public long readIoCount;
		public long readIoByteCount;
		public long writeIoCount;
		public long writeIoByteCount;
		public long timestamp;
		public long ioMillis;
		public long avgQSize;
		public long guestjiff;
	}

	/**
	 * Cumulative counters for one interface at one sample. Rates come from differencing two of
	 * these taken at different timestamps.
	 */
	class NicTrafficRaw {
		public String deviceID;
		public long readCount;
		public long readByteCount;
		public long readDroppedCount;
		public long readErrorCount;
		public long writeCount;
		public long writeByteCount;
		public long writeDroppedCount;
		public long writeErrorCount;

		public long timestamp;
	}

}
