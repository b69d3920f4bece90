/*
 * Holds the node agent's settings as public fields, loaded from a properties file and refreshed in
 * the background. getInstance creates the single instance, loads the file once and passes it to
 * ConfThread.valvadex. It also starts the instance as a daemon thread whose run loop calls reload
 * every five seconds. reload does nothing while the file's modification time is unchanged;
 * otherwise it replaces the property table, has accessKey re-read every key into its field, then
 * calls ConfObserver.run. The typed getters and the ignore/namespace checks read the current table
 * on each call, so they always see the latest load.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Properties;

import valvadex.agent.conf.ConfLog;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfThread;
import valvadex.agent.model.ContainerStateConstants;
import valvadex.agent.util.ExceptionUtil;
import valvadex.lang.H2;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.LinkedSet;
import valvadex.util.StrMatch;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class Configure extends Thread {
	public static long PCODE;
	/**
	 * True only when the "native" system property equals "true" ignoring case; an absent property
	 * reads as "false".
	 */
	public static boolean DIRECT_MEMORY_USED = "true".equalsIgnoreCase(System.getProperty("native", "false"));
	
	private static Configure instance = null;
	/**
	 * Field names skipped by getKeyValueInfo; "property" is the raw table itself, not a single
	 * setting.
	 */
	private static HashSet<String> ignoreSet = new HashSet();
	static {
		ignoreSet.add("property");
	}

	Configure() {
	}

	/**
	 * Synchronized so concurrent first callers share one instance. Any Throwable from the first
	 * reload is swallowed, so the instance still starts with its field initializers and the thread
	 * retries every five seconds.
	 */
	public static final synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			try {
				instance.reload();
			} catch (Throwable t) {
			}
			// setDaemon has to come before start, because Thread rejects it once the thread is
			// alive.
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	/**
	 * Once a reload reads shutdown as true, accessKey returns at its first line on every later
	 * reload, so no field changes after that.
	 */
	public boolean shutdown = false;
	public boolean enabled = true;

	public String accessKey = "";
	public long accessKeyHash = 0;
	public int cypher_level = 128;
	public int encrypt_level = 2;

	public String[] valvadex_server_host = { "127.0.0.1" };
	public int valvadex_server_port = 6600;
	public int tcp_so_timeout = 60000;
	public int tcp_socket_timeout_for_master = 30000;
	/**
	 * After any reload this holds the "tcp_connection_timeout" key or 3000, so 5000 shows only
	 * before the first reload and in getKeyValueInfo's default column.
	 */
	public int tcp_connection_timeout = 5000;
	public int net_send_max_bytes = 5242880;
	public int net_send_queue1_size = 256;
	public int net_send_queue2_size = 512;
	
	/** 네트워크 장애시 로컬 버퍼 활성화 */
	public boolean net_send_buffer_enabled = true;
	/** 버퍼 보관 시간 (분) */
	public int net_send_buffer_minutes = 15;
	/** 버퍼 최대 크기 (MB) */
	public int net_send_buffer_max_mb = 64;
	public int node_listen_port = 6600;
	public int net_receive_max_bytes_for_master = 256 * 1024 * 1024;
	public int queue_common_size = 100000;
	public int data_recv_buffer = 10485760;
	public int net_so_timeout = 30000;
	public int net_so_backlog = 3000;
	public int queue_noway_size = 10000;
	public boolean net_so_reuseaddr = true;
	public long time_sync_interval_ms = 3600000;
	public int text_reset = 0;
	public int stat_interval = 30000;

	public int count_interval = 5000;
	public int collect_interval = 5000;
	public boolean collect_container_last_log = true;
	public boolean log_filter_enabled = false;
	public boolean log_parser_containerd_std_enabled = false;
	public StringLinkedSet log_filter_allow_list;
	public StringLinkedSet log_filter_deny_list;
	public boolean collect_apiserver_metric_by_leader = false;
	public boolean get_apm_container_id_using_valvadex = true;
	public boolean debug;
	public boolean collect_kube_node_process_metric_enabled;
	public boolean collect_conntrack_enabled= true;
	public boolean tagc_container_enabled = true;
	public int reset_label = 0;
	
	public long volume_usage_cache_time = 300000;
	public boolean gpuEnabled;
	public boolean valvadex_sys_log_runtime_enabled = true;
	public long exception_alert_silent_time = 300000;
	public int exception_alert_buffer_size = 1000;
	
	public Properties property = new Properties();
	public boolean debug_master_client;

	public String master_agent_host;
	public int master_agent_port;

	public String confbase_agent_host;
	public int confbase_agent_port;

	public String cadvisorPrefix;

	public long panic_manager_init_time = 90000;
	public boolean is_panic_enabled = false;
	/**
	 * After any reload this comes from "panic_manager_shutdown_threshold" with a default of 11;
	 * the initializer value appears only before the first reload and as the reported default.
	 */
	public int panic_manager_shutdown_threshold = 10*1000;
	public boolean debug_system_status = false;

	public StringLinkedSet excludedNicPrefixes;
	
	public boolean helper_embedded = true;
    public boolean nodeperf_childproject_enabled = true;

    public boolean valvadex_server_agent_enabled = true;
	public String valvadex_server_agent_path = "/usr/valvadex/infra/conf/valvadex.conf";


	public int pod_query_limit = 100;


	public boolean isNodePerfGolangMode = false;

	public boolean kicEnabled;
	public int max_container_count = 500;

	public boolean kube_label_prefix_enabled;
	public String kube_label_prefix;
	public StringLinkedSet kube_label_keys;
	public StringLinkedSet kube_label_exclude_keys;

	/**
	 * Cached by getPropertyFile together with home.
	 */
	File propFile = null;
	String home = ".";

	private String docker_socket;
	private long last_load_time = -1;
	private boolean running = true;
	/**
	 * Starts at 0 or 1 depending on clock parity, so the first host chosen by
	 * getValvadexServerHost can differ between process starts.
	 */
	private int inx = (int) (System.currentTimeMillis() % 2);
	/**
	 * Built as a new set in accessKey and then assigned, never edited in place.
	 */
	private IntSet excludedStateSet;
	/**
	 * Volatile so a thread spinning in waitForInit sees the write made by the reload thread.
	 */
	private volatile boolean CONFIG_INITED;

    public boolean collect_foreign_project = false;

	public String host_path_prefix = "/rootfs";
	public String kubelet_root_dir = "";
	public String container_log_path = "";
	public String valvadex_server_agent_pcode = "";

	/**
	 * A missing file has lastModified 0, which differs from the initial -1, so the first call
	 * loads an empty table and every field takes its key default. After that it returns false
	 * until the file appears. A load exception is logged, and whatever temp holds is still
	 * installed.
	 */
	public synchronized boolean reload() {
		File file = getPropertyFile();
		if (file.lastModified() == last_load_time) {
			return false;
		}
		last_load_time = file.lastModified();

		Properties temp = new Properties();
		if (file.canRead()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				temp.load(in);
			} catch (Exception e) {
				Logger.println(this.getClass(), e);
			} finally {
				FileUtil.close(in);
			}
		}
		property = ConfigValueUtil.replaceSysProp(temp);
		accessKey();
		ConfObserver.run();
		return true;
	}

	/**
	 * The file name comes from "valvadex.config", default "valvadex.node.conf", trimmed and
	 * resolved under home.
	 */
	public File getPropertyFile() {
		// Resolves the path again while home is still ".", so a "valvadex.home" system property set
		// later is picked up.
		if (propFile == null || ".".equals(home)) {
			home = System.getProperty("valvadex.home", ".");
			String s = System.getProperty("valvadex.config", "valvadex.node.conf");
			propFile = new File(home, s.trim());
		}
		return propFile;
	}

	/**
	 * Reads every setting from property into its field, not only the key, and ends by handing this
	 * object to ConfLog and ConfLogSink.
	 */
	private void accessKey() {
		if (shutdown) {
			return;
		}
		shutdown = getBoolean("shutdown", false);

		// Reads "enabled" first and falls back to "valvadex.enabled", then to true. A true shutdown
		// forces enabled to false whatever either key says.
		enabled = !shutdown && getBoolean("enabled", getBoolean("valvadex.enabled", true));

		// Later keys win. "accesskey" overrides "valvadex.server.access_key", which overrides
		// "license", and each missing key keeps the previous value.
		accessKey = getValue("license", "");
		accessKey = getValue("valvadex.server.access_key", accessKey);
		accessKey = getValue("accesskey", accessKey);

		this.accessKeyHash = accessKey == null ? 0 : HashUtil.accessKeyHash64(accessKey);

		cypher_level = getInt("cypher_level", 128);
		// Rounds down to a multiple of 128: 200 gives 128, 100 gives 0, 256 stays 256.
		cypher_level = (cypher_level / 128) * 128;

		StringLinkedSet set = getStringSet("valvadex.server.host", "127.0.0.1", "/:,");
		valvadex_server_port = getInt("valvadex.server.port", 6600);

		if (set == null || set.size() == 0) {
			valvadex_server_host = new String[] { "127.0.0.1" };
		} else {
			valvadex_server_host = set.getArray();
		}

		// The node name comes from "valvadex.onode", then the NODE_NAME environment variable, then
		// NODE_IP. ONODE stays 0 when all three are empty or missing.
		ONODE_NAME = getValue("valvadex.onode");
		if (ONODE_NAME == null) {
			ONODE_NAME = System.getenv("NODE_NAME");
		}
		if (ONODE_NAME == null) {
			ONODE_NAME = System.getenv("NODE_IP");
		}
		// ONODE is 0 whenever the chosen name is empty or all three sources were missing.
		ONODE = StringUtil.isEmpty(ONODE_NAME) ? 0 : HashUtil.hash(ONODE_NAME);
		
		tcp_connection_timeout = getInt("tcp_connection_timeout", 3000);
		tcp_so_timeout = getInt("tcp_so_timeout", 60000);
		net_send_max_bytes = getInt("net_send_max_bytes", 5242880);
		net_send_queue1_size = getInt("net_send_queue1_size", 256);
		net_send_queue2_size = getInt("net_send_queue2_size", 512);
		
		// Both queue sizes have a floor of 10: a configured 5 becomes 10.
		if (net_send_queue1_size < 10) {
			net_send_queue1_size = 10;
		}
		if (net_send_queue2_size < 10) {
			net_send_queue2_size = 10;
		}
		
		// Network failure local buffer configuration
		net_send_buffer_enabled = getBoolean("net_send_buffer_enabled", true);
		net_send_buffer_minutes = getInt("net_send_buffer_minutes", 15);
		// Negative buffer minutes or megabytes are raised to 0.
		if (net_send_buffer_minutes < 0) {
			net_send_buffer_minutes = 0;
		}
		net_send_buffer_max_mb = getInt("net_send_buffer_max_mb", 64);
		if (net_send_buffer_max_mb < 0) {
			net_send_buffer_max_mb = 0;
		}
		node_listen_port = getInt("node_listen_port", 6600);
		encrypt_level = getInt("encrypt_level", 2);
		text_reset = getInt("text_reset", 0);
		time_sync_interval_ms = getLong("time_sync_interval_ms", 3600000);


		// Set before the remaining keys are read, so waitForInit can return while the fields below
		// still hold values from before this reload.
		CONFIG_INITED = true;
		docker_socket = getValue("docker_socket", "unix:///var/run/docker.sock");
		debug = getBoolean("debug", false);

		volume_usage_cache_time = getLong("volume_usage_cache_time", 5 * 60 * 1000L);
		tagc_container_enabled = getBoolean("tagc_container_enabled", true);
		reset_label = getInt("reset_label", 0);

		master_agent_host = getValue("master_agent_host", "valvadex-master-agent.valvadex-monitoring");
		master_agent_port = getInt("master_agent_port", 6600);

		confbase_agent_host = getValue("confbase_agent_host", "valvadex-master-agent.valvadex-monitoring");
		confbase_agent_port = getInt("confbase_agent_port", 6800);

		cadvisorPrefix = getValue("cadvisor_prefix", "/data/agent/node");

		panic_manager_init_time = getInt("panic_manager_init_time", 90000);
		is_panic_enabled = getBoolean("panic_manager_enabled", false);
		panic_manager_shutdown_threshold = getInt("panic_manager_shutdown_threshold", 11);
		debug_system_status = getBoolean("debug_system_status", false);

		IntSet excludedStateSet = new IntSet();
		StringLinkedSet excludeStateTokens = getStringSet("exclude_state", "", ",");
		// getStringSet never returns null, so elements() is safe here even when "exclude_state" is
		// absent.
		StringEnumer excludeEnumer = excludeStateTokens.elements();
		while (excludeEnumer.hasMoreElements()) {
			String state = excludeEnumer.nextString();
			// Each token is turned into a state code by ContainerStateConstants.parseInt, and that
			// code is the value isExcludedState later tests.
			excludedStateSet.put(ContainerStateConstants.parseInt(state));
		}
		this.excludedStateSet = excludedStateSet;

		excludedNicPrefixes = getStringSet("exclude_nic_prefix", "veth,lxc", ",");

		log_filter_enabled = getBoolean("log_filter_enabled", false);
		log_parser_containerd_std_enabled = getBoolean("log_parser_containerd_std_enabled", false);
		log_filter_allow_list = getStringSet("log_filter_allow_list", "", ",");
		log_filter_deny_list = getStringSet("log_filter_deny_list", "", ",");

		gpuEnabled = getBoolean("gpu_enabled", false);

		helper_embedded = getBoolean("helper_embedded", true);
        nodeperf_childproject_enabled = getBoolean("nodeperf_childproject_enabled", true);
		debug_master_client = getBoolean("debug_master_client", false);

		pod_query_limit = getInt("pod_query_limit", 100);

		isNodePerfGolangMode = getBoolean("node_perf_golang_mode", false);

		kicEnabled = getBoolean("kic_enabled", false);
		max_container_count = getInt("max_container_count", 500);


		kube_label_prefix_enabled = getBoolean("kube_label_prefix_enabled", false);
		kube_label_prefix = getValue("kube_label_prefix", "valvadex_kube_label_");

		kube_label_keys = getStringSet("kube_label_keys", "" ,",");
		kube_label_exclude_keys = getStringSet("kube_label_exclude_keys", "" , ",");

		// Kept within 5000 to 30000 and rounded down to a 5000 step: 7300 gives 5000, 12000 gives
		// 10000, 3000 gives the default 5000, 45000 gives 30000.
		count_interval = getLimitedValueTrim("count_interval", 5000, 5000, 30000, 5000);
		collect_interval = getLimitedValueTrim("collect_interval", 5000, 5000, 30000, 5000);
		collect_container_last_log = getBoolean("collect_container_last_log", true);

		collect_apiserver_metric_by_leader = getBoolean("collect_apiserver_metric_by_leader", false);
		collect_kube_node_process_metric_enabled = getBoolean("collect_kube_node_process_metric_enabled", true);
		collect_conntrack_enabled = getBoolean("collect_conntrack_enabled", true);

		get_apm_container_id_using_valvadex = getBoolean("get_apm_container_id_using_valvadex", true);

		tcp_socket_timeout_for_master = getInt("tcp_socket_timeout_for_master", 30000);
		net_receive_max_bytes_for_master = getInt("net_receive_max_bytes_for_master", 256 * 1024 * 1024);

		exception_alert_silent_time = getLong("exception_alert_silent_time", 5 * 60 * 1000L);
		exception_alert_buffer_size = getInt("exception_alert_buffer_size", 1000);

		valvadex_sys_log_runtime_enabled = getBoolean("valvadex_sys_log_runtime_enabled", true);

		collect_foreign_project = getBoolean("collect_foreign_project", false);

        // valvadex server agent
		valvadex_server_agent_enabled = getBoolean("valvadex_server_agent_enabled", true);
		valvadex_server_agent_path = getValue("valvadex_server_agent_path", "/usr/valvadex/infra/conf/valvadex.conf");
		valvadex_server_agent_pcode = getValue("valvadex_server_agent_pcode", "");

		host_path_prefix = getValue("host_path_prefix", "/rootfs");
		kubelet_root_dir = getValue("kubelet_root_dir", "");
		container_log_path = getValue("container_log_path", "");

		ConfLog.apply(this);
		ConfLogSink.apply(this);
	}

	/**
	 * Values below limitLow return defaultValue, values above limitHigh return limitHigh, and
	 * neither of these is rounded; only in-range values are rounded down to a multiple of trim,
	 * which must be nonzero.
	 */
	private int getLimitedValueTrim(String confKey, int defaultValue, int limitLow, int limitHigh, int trim) {
		int value =  getInt(confKey, defaultValue);
		if (value < limitLow) {
			System.out.println("node configure : Since it is less than the minimum limit, the default value is used. confKey=" + confKey + ",confValue=" + value + ",defaultValue="+ defaultValue +",limitLow=" + limitLow);
			return defaultValue;
		} else if ( value > limitHigh) {
			System.out.println("node configure: Since it is greater than the maximum limit, we use the maximum value. confKey=" + confKey + ",confValue=" + value + ",defaultValue="+ defaultValue +",limitHigh=" + limitHigh);
			return limitHigh;
		}
		return value / trim * trim;
	}

	/**
	 * Trims each token and drops empty ones. Any Throwable leaves the set as built so far, so the
	 * result is never null and may be empty.
	 */
	public StringLinkedSet getStringSet(String key, String defaultValue, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		try {
			String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						set.put(x);
					}
				}
			}
		} catch (Throwable e) {
		}
		return set;
	}

	/**
	 * def applies only when the key is absent; a present but blank value is returned trimmed, not
	 * replaced by def.
	 */
	public String getValue(String key, String def) {
		return StringUtil.trim(property.getProperty(key, def));
	}

	/**
	 * The value is trimmed first, so " 30 " parses to 30; an absent key or a non-integer such as
	 * "5,000" yields def.
	 */
	public int getInt(String key, int def) {
		try {
			String v = getValue(key);
			if (v == null) {
				return def;
			}
			return Integer.parseInt(v);
		} catch (Exception e) {
			return def;
		}
	}

	public long getLong(String key, long def) {
		try {
			String v = getValue(key);
			if (v == null) {
				return def;
			}
			return Long.parseLong(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Boolean.parseBoolean is true only for "true" ignoring case, so a present value such as "yes"
	 * or "1" gives false rather than def.
	 */
	public boolean getBoolean(String key, boolean def) {
		try {
			String v = getValue(key);
			if (v == null) {
				return def;
			}
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			return def;
		}
	}

	public String getValue(String key) {
		return StringUtil.trim(property.getProperty(key));
	}


	public static String getNodeIp() {
		return System.getenv("NODE_IP");
	}

	public static String getNodeName() {
		return System.getenv("NODE_NAME");
	}

	/**
	 * Resolves the local host's address through InetAddress and throws UnknownHostException when
	 * that lookup fails.
	 */
	public static String getNodeAgentIp() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostAddress();
	}

	public static String getSysPrefix() {
		return System.getenv("HOST_PREFIX");
	}

	@Override
	public void run() {
		// Sleeps before each reload, so the first reload from this loop runs about five seconds
		// after start; errors are swallowed so the loop keeps going.
		while (running) {
			ThreadUtil.sleep(5000);
			try {
				reload();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Rewrites the passed array in place.
	 */
	private void replace(String s[], char c, char d) {
		for (int i = 0; i < s.length; i++) {
			s[i] = s[i].replace(c, d);
		}
	}

	/**
	 * Both set in accessKey from the node-name lookup chain.
	 */
	public int ONODE;
	public String ONODE_NAME;

	/**
	 * Polls every 5 ms with no timeout and ignores interrupts; it returns only after an accessKey
	 * pass has reached the CONFIG_INITED line.
	 */
	public void waitForInit() {
		while (CONFIG_INITED == false) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}

	public StrMatch[] getStrMatchArray(String key, String defaultValue, String deli) {
		String v = getValue(key, defaultValue);
		// An empty or absent value returns a zero-length array without tokenizing.
		if (v == null || v.length() == 0) {
			return new StrMatch[0];
		}
		LinkedSet<StrMatch> set = new LinkedSet<StrMatch>();
		try {
			String[] vv = StringUtil.tokenizer(v, deli);
			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						set.put(new StrMatch(x));
					}
				}
			}
		} catch (Throwable e) {
		}

		// Tokens are trimmed, blanks dropped, and each kept one becomes a StrMatch, in insertion
		// order; a failure partway keeps the matches built so far.
		return set.getArray(new StrMatch[set.size()]);
	}

	public char getChar(String key, char def) {
		String s = StringUtil.trim(property.getProperty(key));
		// Returns the first character of the trimmed value; an absent or blank value gives def.
		return s == null || s.length() == 0 ? def : s.charAt(0);
	}

	/**
	 * The result is never below min, including when def is used: "-3" with min 0 gives 0, and a
	 * non-integer gives max(def, min).
	 */
	public int getInt(String key, int def, int min) {
		try {
			String v = getValue(key);
			if (v != null) {
				return Math.max(Integer.parseInt(v), min);
			}
		} catch (Exception e) {
		}
		return Math.max(def, min);
	}

	/**
	 * Each token is parsed separately, so one bad token is skipped without losing the others.
	 */
	public IntSet getIntSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
		if (vv != null) {
			for (String x : vv) {
				try {
					int xx = Integer.parseInt(StringUtil.trimToEmpty(x));
					set.put(xx);
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	/**
	 * A token whose hash is 0 is not stored, so 0 can never be a member.
	 */
	public IntSet getStringHashSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
		if (vv != null) {
			for (String x : vv) {
				try {
					int xx = HashUtil.hash(StringUtil.trimToEmpty(x));
					if (xx != 0) {
						set.put(xx);
					}
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	private IntSet getStringHashCodeSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		try {
			String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
			int len = vv == null ? 0 : vv.length;
			for (int i = 0; i < len; i++) {
				set.put(vv[i].hashCode());
			}
		} catch (Exception e) {
		}
		return set;
	}

	/**
	 * Reads the whole file as text in the platform default charset; any error, including a missing
	 * file, gives null.
	 */
	public String loadText() {
		File file = getPropertyFile();
		InputStream fin = null;
		try {
			fin = new FileInputStream(file);
			byte[] buff = FileUtil.readAll(fin);
			return new String(buff);
		} catch (Exception e) {
			return null;
		} finally {
			FileUtil.close(fin);
		}
	}

	/**
	 * Overwrites the whole file in the platform default charset; a null text or an I/O error gives
	 * false. Writing changes the modification time, which is what reload compares.
	 */
	public boolean saveText(String text) {
		File file = getPropertyFile();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(text.getBytes());
			return true;
		} catch (Exception e) {
		} finally {
			FileUtil.close(out);
		}
		return false;
	}

	public MapValue getKeyValueInfo() {
		// A fresh Configure that is never started or reloaded keeps its field initializers, so it
		// supplies the default column.
		StringKeyLinkedMap<Object> map = ConfigValueUtil.getConfigDefault(new Configure());
		StringKeyLinkedMap<Object> value = ConfigValueUtil.getConfigDefault(this);

		MapValue m = new MapValue();
		// Three parallel lists: entry i of key, value and default all describe the same field, in
		// the default map's key order.
		ListValue nameList = m.newList("key");
		ListValue valueList = m.newList("value");
		ListValue defList = m.newList("default");

		StringEnumer enu = map.keys();
		while (enu.hasMoreElements()) {
			String key = enu.nextString();
			if (ignoreSet.contains(key)) {
				continue;
			}
			nameList.add(key);
			valueList.add(ConfigValueUtil.toValue(value.get(key)));
			defList.add(ConfigValueUtil.toValue(map.get(key)));
		}
		return m;
	}

	/**
	 * Advances inx before reading, round-robin: with two hosts and inx 0 it returns hosts[1], then
	 * hosts[0], then hosts[1].
	 */
	public String getValvadexServerHost() {
		String[] hosts = valvadex_server_host;
		if (hosts == null || hosts.length == 0) {
			return "127.0.0.1";
		}
		try {
			inx = (inx + 1) % hosts.length;
			return hosts[inx];
		} catch (Exception e) {
		}
		return hosts[0];
	}

	public String getDockerSocket() {
		return docker_socket;
	}

	public boolean isImageIgnorable(String image) {
		// The set is rebuilt from "imageignore" on every call, so a reloaded value applies at
		// once. Entries are trimmed but the image argument is not, and matching is by hash.
		IntSet images = toHashSet("imageignore", "");
		int key = HashUtil.hash(image);
		return key != 0 && images.contains(key);
	}

	/**
	 * Trims each comma-separated token, skips blanks and stores its hash.
	 */
	private IntSet toHashSet(String key, String def) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, def), ",");
		if (vv != null) {
			for (String x : vv) {
				try {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						int xx = HashUtil.hash(x);
						set.put(xx);
					}
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	public boolean isCommandIgnorable(String command) {
		IntSet images = toHashSet("commandignore", "");
		int key = HashUtil.hash(command);
		return key != 0 && images.contains(key);
	}


	public boolean isNamespaceBasic(String ns) {
		// With no "basic_namespace" key, kube-system, kube-public and valvadex-monitoring count as
		// basic.
		IntSet nss = toHashSet("basic_namespace", "kube-system,kube-public,valvadex-monitoring");
		int key = HashUtil.hash(ns);
		return key != 0 && nss.contains(key);
	}


	/**
	 * The byte is widened to int for the lookup; before the first accessKey pass the set is null
	 * and this returns false.
	 */
	public boolean isExcludedState(byte state) {
		if (excludedStateSet != null) {
			return excludedStateSet.contains(state);
		}
		return false;
	}

    /**
     * Hands every key starting with prefix, with its value, to h2.process in the table's iteration
     * order. An exception from one callback is ignored, so the remaining entries are still
     * visited.
     */
    public void searchPrefix(String prefix, H2<String, String> h2) {
		if (property != null) {
			property.forEach((k, v) -> {
				if (((String) k).startsWith(prefix)) {
					try {
						h2.process((String) k, (String) v);
					} catch (Exception e) {
                        ExceptionUtil.ignore(e);
					}
				}
			});
		}
    }


	/**
	 * The allow list applies only when it is non-empty, and the exclude list is checked after it.
	 * With no allow list, exclude {"a"} and the default prefix enabled, "app" gives
	 * "valvadex_kube_label_app" and "a" gives null.
	 */
	public String getTransformedKubeLabelKey(String key) {
		if (kube_label_keys != null && kube_label_keys.size() > 0 && !kube_label_keys.contains(key)) {
			return null;
		}

		if (kube_label_exclude_keys != null && kube_label_exclude_keys.contains(key)) {
			return null;
		}

		if (kube_label_prefix_enabled) {
			return kube_label_prefix + key;
		}

		return key;
	}
	
}
