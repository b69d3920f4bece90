/*
 * Tails the stdout log files of the containers on this node and forwards each new line to the log
 * sender. A daemon thread first loads every pod on this node, tagged with the owner of its replica
 * set, then wakes every ten seconds while log sinking is enabled. On each pass it looks up each
 * filtered container, locates its log file through up to three fallbacks, reads the lines added
 * since the last pass and tags them with pod, container and owner data. Container info and file
 * traces are cached by key, so reading resumes where the previous pass stopped.
 */
package valvadex.agent.nodelog.container;

import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1ReplicaSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.counter.task.ContainerPods;
import valvadex.agent.counter.task.PodDesc;
import valvadex.agent.model.ContainerInfo;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.nodelog.logsink.LineLog;
import valvadex.agent.nodelog.logsink.LogSenderThread;
import valvadex.agent.nodelog.logsink.SimpleFileTrace;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.ExceptionUtil;
import valvadex.agent.util.KubeApiHelper;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.org.json.JSONException;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * Lazily created singleton thread; callers should go through getInstance, which also starts it.
 */
public class ContainerLogSinkManager extends Thread {
	/**
	 * Category set on every line read from a container log.
	 */
	protected static final String CONTAINER_LOG_CATEGORY = "containerStdout";

	private static ContainerLogSinkManager instance;
	/**
	 * Synchronized so that concurrent first calls create, initialise and start only one thread;
	 * init runs before start so both lookups exist when run begins.
	 */
	public static final synchronized ContainerLogSinkManager getInstance() {
		if (instance == null) {
			instance = new ContainerLogSinkManager();
			instance.init();

			instance.setName("ValvaDex-Container-Logsync");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * One trace per resolved log path, kept across passes so each pass reads only the lines added
	 * since the last one.
	 */
	protected StringKeyLinkedMap<SimpleFileTrace> traceLookup;
	/**
	 * Pod descriptions keyed by pod UID; stays null if the first load fails, and is rebuilt
	 * whenever a container's pod is missing.
	 */
	private StringKeyLinkedMap<PodDesc> allPodDesc;
	private StringKeyLinkedMap<ContainerInfo> containerInfoLookup;

	private void init() {
		// Container info is fetched from cAdvisor on first lookup of a container id; a JSON or IO
		// failure yields null, which the scan treats as "skip this container".
		containerInfoLookup = new StringKeyLinkedMap<ContainerInfo>() {
			@Override
			protected ContainerInfo create(String cid) {
				try {
					return CAdvisorHelper.getInstance().inspectContainer(cid);
				} catch (JSONException | IOException e) {
					return null;
				}
			}
		};

		traceLookup = new StringKeyLinkedMap<SimpleFileTrace>() {
			@Override
			protected SimpleFileTrace create(String logpath) {
				return new SimpleFileTrace(logpath);
			}
		};
	}

	@Override
	public void run() {

		Configure conf = Configure.getInstance();
		// Configuration must be ready before the node name and path settings are read below.
		conf.waitForInit();

		//populate pod desc
		try {
			// A failed first load is only logged; the scan loop retries it when a pod is not
			// found.
			populateAllPodDesc();
		} catch (IOException e1) {
			ExceptionUtil.printStackTrace(e1);
		}catch (Exception e1) {
			ExceptionUtil.printStackTrace(e1);
		}

		while (true) {

			if (ConfLogSink.logsink_enabled) {
				findNewAllContainersLog(new H1<LineLog>() {

					@Override
					public void process(LineLog log) throws Exception {
						LogSenderThread.getInstance().add(log);
					}
				});
			}

			try {
				// Fixed ten-second pause between passes; an interrupt only cuts the pause short
				// and the loop continues.
				sleep(10000);
			} catch (InterruptedException e) {
				ExceptionUtil.ignore(e);
			}
		}

	}

	private void populateAllPodDesc() throws IOException,Exception {
		StringKeyLinkedMap<StringKeyLinkedMap<ReplicaSetParent>> allReplicaParent = getAllReplicaParent();
		allPodDesc = getAllPodDesc(allReplicaParent);
	}

	private StringKeyLinkedMap<StringKeyLinkedMap<ReplicaSetParent>> getAllReplicaParent() throws IOException {

		// Namespace to replica set name to owner; intern on a namespace creates its inner map on
		// first use.
		final StringKeyLinkedMap<StringKeyLinkedMap<ReplicaSetParent>> allReplicaParent = new StringKeyLinkedMap<StringKeyLinkedMap<ReplicaSetParent>>() {

			@Override
			protected StringKeyLinkedMap<ReplicaSetParent> create(String ns) {
				return new StringKeyLinkedMap<>();
			}
		};

		KubeApiHelper.getInstance().listReplicas(new H1<V1ReplicaSet>() {
			@Override
			public void process(V1ReplicaSet t) throws Exception {
				V1ObjectMeta m = t.getMetadata();
				String ns = m.getNamespace();

				// Replica sets with no owner references are left out, so their pods get no owner
				// tag.
				if (m.getOwnerReferences() == null || m.getOwnerReferences().size() < 1)
					return;

				for (V1OwnerReference r : m.getOwnerReferences()) {
					String parentName = r.getName();
					String parentKind = r.getKind();
					// Keyed by the replica set's own name, so with several owner references each
					// put uses the same key.
					allReplicaParent.intern(ns).put(m.getName(), new ReplicaSetParent(m.getName(), parentName, parentKind));
				}
			}
		});
		return allReplicaParent;
	}

	private StringKeyLinkedMap<PodDesc> getAllPodDesc(StringKeyLinkedMap<StringKeyLinkedMap<ReplicaSetParent>> allReplicaParent)
			throws IOException, Exception {
		final StringKeyLinkedMap<PodDesc> podDescs = new StringKeyLinkedMap<>();
		// Restricts the listing to pods scheduled on this agent's node.
		String fieldSelector = "spec.nodeName=" + Configure.getNodeName();
		KubeApiHelper.getInstance().iterateAllPods(fieldSelector, new H1<V1Pod>() {

			@Override
			public void process(V1Pod pod) throws Exception {
				if (pod == null)
					return;
				PodDesc podDesc = PodDesc.parse(pod);
				if (null != podDesc) {
					podDescs.put(podDesc.getPodUid(), podDesc);
					// intern creates an empty map for an unseen namespace, so get simply returns
					// null there instead of failing.
					ReplicaSetParent rsp = allReplicaParent.intern(podDesc.getNamespace()).get(podDesc.getReplicaSetName());

					if (null != rsp) {
						// Tags the pod with its replica set owner, for example kind Deployment and
						// the deployment's name.
						podDesc.setTag(rsp.parentKind, rsp.parentName);
					}
				}

			}
		});

		return podDescs;
	}

	/**
	 * Plain holder for one replica set and the kind and name of its owner.
	 */
	public static class ReplicaSetParent {
		public String replicaSetName;
		public String parentName;
		public String parentKind;

		public ReplicaSetParent(String replicaSetName, String parentName, String parentKind) {
			this.replicaSetName = replicaSetName;
			this.parentName = parentName;
			this.parentKind = parentKind;
		}
	}

	private void findNewAllContainersLog(H1<LineLog> sink) {

		// Works on a copy of the filtered container list.
		List<ContainerSpec> allContainers = new ArrayList<>();
		allContainers.addAll(ContainerPods.getFilteredContainerList());

		for (ContainerSpec cs : allContainers) {

			ContainerInfo ci = containerInfoLookup.intern(cs.id);
			if (ci == null)
				continue;

			// An unknown pod UID usually means a pod started after the last load, so the whole
			// node's pod list is fetched again.
			if (allPodDesc == null || allPodDesc.containsKey(cs.podUid) == false) {
				try {
					populateAllPodDesc();
				} catch (IOException e) {
					ExceptionUtil.printStackTrace(e);
				}catch (Exception e) {
					ExceptionUtil.printStackTrace(e);
				}
			}

			final PodDesc poddesc = allPodDesc != null ? allPodDesc.get(cs.podUid) : null;

			// The host filesystem is reached through the system prefix; with prefix "/host" and
			// log path "/var/log/pods/ns_p_uid/c/0.log" this gives
			// "/host//var/log/pods/ns_p_uid/c/0.log".
			String logPath = new StringBuffer()
				.append(Configure.getSysPrefix()).append("/")
				.append(ci.logPath)
				.toString();

			// Each resolver returns its input unchanged when that path already exists, so a later
			// step only acts if the earlier ones found nothing.
			logPath = resolveWithContainerLogPath(logPath, ci);
			logPath = resolveWithKubeletRootDir(logPath, cs, ci);
			logPath = resolveLogPath(logPath);

			if (new File(logPath).exists() == false) {
				continue;
			}

			SimpleFileTrace trace = getFileTrace(logPath);
			if (trace == null)
				continue;

			final File f = new File(logPath);
			// Drops the cached trace when the path is not a regular file, for example a directory,
			// so a fresh trace is made if a file appears there later.
			if (f.isFile() == false || f.exists() == false) {
				traceLookup.remove(logPath);
				continue;
			}

			// if rotated.
			if (!Objects.equals(trace.getFileKey(),
				trace.getCurrentFileKey())) {
				trace.updateRotatedTrace();
			}

			trace.getMore(new H1<LineLog>() {
				@Override
				public void process(LineLog lineLog) throws Exception {
					lineLog.category = CONTAINER_LOG_CATEGORY;
					lineLog.pod = cs.podname;
					lineLog.containerid = cs.id;
					lineLog.namespace = cs.namespace;

					if (poddesc != null) {
						poddesc.iterateTags(new H2<String, String>() {
							@Override
							public void process(String k, String v) throws Exception {
								// Tag keys get their first letter lowercased before being set on
								// the line.
								k = StringUtil.lowerFirst(k);
								lineLog.setTag(k, v);
							}
						});
					}
					// The first of the container's names is used as its container name.
					if (cs.names.size() > 0)
						lineLog.containerName = cs.names.getFirst().value;

					sink.process(lineLog);
				}

			});

		}
	}

	/**
	 * Swaps the "/var/log/pods/" part of the container's log path for the configured
	 * container_log_path under the system prefix. With "/data/pods/" trimmed to "data/pods" and
	 * prefix "/host", "/var/log/pods/ns_x/c/0.log" becomes "/host/data/pods/ns_x/c/0.log". The
	 * result is used only if that file exists; any exception keeps the input path.
	 */
	private String resolveWithContainerLogPath(String logPath, ContainerInfo ci) {
		try {
			File f = new File(logPath);
			if (f.exists()) {
				return logPath;
			}
			String containerLogPath = Configure.getInstance().container_log_path;
			if (containerLogPath == null || containerLogPath.isEmpty()) {
				return logPath;
			}
			// Only apply for Kubernetes pod log layout (/var/log/pods/...)
			if (ci.logPath == null || ci.logPath.contains("/var/log/pods/") == false) {
				return logPath;
			}

			// Normalize slashes
			while (containerLogPath.startsWith("/")) {
				containerLogPath = containerLogPath.substring(1);
			}
			while (containerLogPath.endsWith("/")) {
				containerLogPath = containerLogPath.substring(0, containerLogPath.length() - 1);
			}
			if (containerLogPath.isEmpty()) {
				return logPath;
			}
			String sysPrefix = Configure.getSysPrefix();
			if (sysPrefix == null) {
				sysPrefix = "";
			}
			String replaced = ci.logPath.replace("/var/log/pods/", "/" + containerLogPath + "/");
			String altPath = sysPrefix + (replaced.startsWith("/") ? "" : "/") + replaced;
			File alt = new File(altPath);
			if (alt.exists()) {
				debugLogsink("Resolved log path via container_log_path: " + logPath + " -> " + altPath);
				return altPath;
			}
			return logPath;
		} catch (Exception e) {
			debugLogsink("Failed to resolve log path via container_log_path: " + logPath + " : " + e.getMessage());
			return logPath;
		}
	}

	/**
	 * Builds prefix/kubelet_root_dir/pods/podUid/containerName/fileName, where the file name is
	 * the last part of the container's log path. With root "/var/lib/kubelet/", prefix "/host" and
	 * file "0.log" this gives "/host/var/lib/kubelet/pods/<uid>/<name>/0.log". Any exception, such
	 * as a null log path, leaves the input unchanged.
	 */
	private String resolveWithKubeletRootDir(String logPath, ContainerSpec cs, ContainerInfo ci) {
		try {
			File f = new File(logPath);
			if (f.exists()) {
				return logPath;
			}
			String kubeletRootDir = Configure.getInstance().kubelet_root_dir;
			if (kubeletRootDir == null || kubeletRootDir.isEmpty()) {
				return logPath;
			}
			// Normalize slashes
			while (kubeletRootDir.startsWith("/")) {
				kubeletRootDir = kubeletRootDir.substring(1);
			}
			while (kubeletRootDir.endsWith("/")) {
				kubeletRootDir = kubeletRootDir.substring(0, kubeletRootDir.length() - 1);
			}
			if (kubeletRootDir.isEmpty()) {
				return logPath;
			}

			String sysPrefix = Configure.getSysPrefix();
			if (sysPrefix == null) {
				sysPrefix = "";
			}

			// container name from ContainerSpec
			String containerName = null;
			if (cs.names != null && cs.names.size() > 0) {
				containerName = cs.names.getFirst().value;
			}
			if (containerName == null || containerName.isEmpty()) {
				return logPath;
			}

			// keep filename same as ci.logPath (e.g., 0.log / 1.log)
			String logFileName = Paths.get(ci.logPath).getFileName().toString();

			String altPath = new StringBuffer()
				.append(sysPrefix).append("/")
				.append(kubeletRootDir).append("/pods/")
				.append(cs.podUid).append("/")
				.append(containerName).append("/")
				.append(logFileName)
				.toString();

			File alt = new File(altPath);
			if (alt.exists()) {
				debugLogsink("Resolved log path via kubelet_root_dir: " + logPath + " -> " + altPath);
				return altPath;
			}
			return logPath;
		} catch (Exception e) {
			debugLogsink("Failed to resolve log path via kubelet_root_dir: " + logPath + " : " + e.getMessage());
			return logPath;
		}
	}

	/**
	 * File.exists follows links, so a link whose absolute target exists only under the system
	 * prefix looks missing. Up to ten hops are followed: absolute targets are re-rooted under the
	 * prefix, relative ones resolved against the link's directory. The final path is returned only
	 * if it exists.
	 */
	private String resolveLogPath(String logPath) {
		try {
			File f = new File(logPath);
			if (f.exists()) {
				return logPath;
			}
			String sysPrefix = Configure.getSysPrefix();
			if (sysPrefix == null || sysPrefix.isEmpty()) {
				return logPath;
			}
			Path path = Paths.get(logPath);
			// Resolve symlink chain under sysPrefix
			for (int i = 0; i < 10; i++) {
				if (Files.isSymbolicLink(path) == false) {
					break;
				}
				Path target = Files.readSymbolicLink(path);
				if (target.isAbsolute()) {
					path = Paths.get(sysPrefix, target.toString());
				} else {
					path = path.getParent().resolve(target);
				}
			}
			String resolved = path.toString();
			if (new File(resolved).exists()) {
				debugLogsink("Resolved log path: " + logPath + " -> " + resolved);
				return resolved;
			}
			return logPath;
		} catch (Exception e) {
			debugLogsink("Failed to resolve log path: " + logPath + " : " + e.getMessage());
			return logPath;
		}
	}

	/**
	 * Creates a trace the first time a path is seen and returns the cached one afterwards.
	 */
	private SimpleFileTrace getFileTrace(String logPath) {
		return traceLookup.intern(logPath);
	}

	/**
	 * Messages are printed only while debug_logsink_enabled is set.
	 */
	private void debugLogsink(String message) {
		if (ConfLogSink.debug_logsink_enabled) {
			Logger.println("LogSink ", message);
		}
	}

}
