/*
 * Builds and sends, on each run of process, one monitoring pack per container, one per pod and one
 * for the node, all stamped with the identity of the node pack passed in. It first loads
 * descriptions of the pods scheduled on this node. It then walks the container list and fills a
 * TagCountPack per container with cAdvisor cache metrics, spec fields, labels and Kubernetes owner
 * tags, keyed by container id. Micro agent entries then enrich matching container packs and record
 * their oid on the pod description, which must happen before the pod packs read it. Pod packs fold
 * their containers' metrics by sum or max, sendNodePerf sums every container of every pod into one
 * node pack, and each pack goes to a namespace project or to the agent's own oid, chosen by its
 * valvadex_project tag.
 */
package valvadex.agent.counter.task;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodStatus;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.facade.ContainerTagHelper;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.master.KubeMasterClient;
import valvadex.agent.micro.MicroAgentTable;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.ExceptionUtil;
import valvadex.agent.util.KubeApiHelper;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.pack.KubeNodePack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.LongValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

public class ContainerPodsV3 implements ICounterTask {

    private final StringKeyLinkedMap<Long[]> cpuPerfCache = new StringKeyLinkedMap<Long[]>().setMax(10000);
    /**
     * Public flag set to true once a run has sent its container packs; nothing in this class
     * resets it, and a run that returns early (feature off, failed pod lookup, no pods) leaves it
     * as it was.
     */
    public static boolean ContainerTagInitialized = false;

    /**
     * Runs one collection cycle in a fixed order: pod lookup, building container packs, micro
     * agent enrichment, sending container packs, pod packs, then the node pack. A failure in the
     * pod or node stage is logged and does not affect packs already sent.
     */
    @Override
    public void process(KubeNodePack nodePack) {
        // With container collection switched off the run sends nothing at all, including pod and
        // node packs.
        if (!Configure.getInstance().tagc_container_enabled) {
            return;
        }

        if (Configure.getInstance().debug) {
            Logger.println("TASK_TIME_START=" + DateUtil.currentTime());
        }

        StringKeyLinkedMap<PodDesc> podContainerLookup;
        try {
            // A failure while listing this node's pods aborts the whole run, since every later
            // stage depends on this lookup.
            podContainerLookup = getAllPodDesc();
        } catch (Exception e) {
            Logger.println(this.getClass(), e);
            return;
        }
        // No pods on this node means no container, pod or node packs this cycle.
        if (podContainerLookup.isEmpty()) return;

        // Falls back to 1 when the core count can't be read, so the millicore values below are
        // then scaled as for a single core.
        int cpuCoreCount = 1;
        try {
            cpuCoreCount = ValvadexNodeHelper.getInstance().GetCPUNum();
        } catch (IOException e) {
            ExceptionUtil.printStackTrace(e);
        }

        StringKeyLinkedMap<TagCountPack> table = new StringKeyLinkedMap<TagCountPack>();

        if (Configure.getInstance().debug) {
            Logger.println("TASK_TIME_ITERATE_CONTAINER_START=" + DateUtil.currentTime());
        }

        List<ContainerSpec> containerSpecList = ContainerPods.getContainerList();
        for (int i = 0; i < containerSpecList.size(); i++) {
            ContainerSpec containerSpec = containerSpecList.get(i);

            // Containers in a state the configuration excludes get no pack, so micro agent entries
            // for them find nothing to enrich.
            if (Configure.getInstance().isExcludedState(containerSpec.state)) {
                continue;
            }

            String id = containerSpec.id;
            // Namespace, pod name and id are all required; a null or empty one drops the
            // container, which also makes the valvadex_project tag set below non-empty for every
            // pack kept.
            if (containerSpec.namespace == null || containerSpec.namespace.length() < 1 || containerSpec.podname == null || containerSpec.podname.length() < 1 || id == null || id.length() < 1) continue;
            int id_hash = containerSpec.idhash;

            // Port lists go in as fields, while the container key and id are tags; the id tag is
            // what ContainerTagHelper is keyed on when sending.
            TagCountPack c = new TagCountPack();
            c.put("container_ports", containerSpec.containerPortList);
            c.put("container_port_names", containerSpec.containerPortNameList);
            c.put("container_host_ips", containerSpec.containerPortHostIPList);
            c.put("container_host_ports", containerSpec.containerPortHostPortList);
            c.put("container_port_protocols", containerSpec.containerPortProtocolList);
            c.putTag("containerKey", id_hash);
            c.putTag("containerId", id);

            if (Configure.getInstance().debug) {
                Logger.println("containerPort=" + containerSpec.containerPortList);
                Logger.println("containerPortName=" + containerSpec.containerPortNameList);
                Logger.println("containerPortHostIP=" + containerSpec.containerPortHostIPList);
                Logger.println("containerPortHostPorts=" + containerSpec.containerPortHostPortList);
                Logger.println("containerPortProtocols=" + containerSpec.containerPortProtocolList);
            }

            // Metrics are written before the spec values below, so a key written by both, such as
            // state, ends up with the spec value.
            containerPerf(id, c, cpuCoreCount);
            c.putTag("image", containerSpec.image);
            c.putTag("imageId", containerSpec.imageid);
            c.putTag("imageHash", containerSpec.imagehash);
            c.putTag("command", containerSpec.command);
            c.putTag("created", containerSpec.created);
            if (containerSpec.containerSoftware != null) {
                c.putTag("containerSoftware", containerSpec.containerSoftware);
            }

            c.put("status", containerSpec.status);
            c.put("kube_state", containerSpec.kube_state);
            c.put("cpu_limit_contained", String.valueOf(containerSpec.cpuLimitContained));
            c.put("cpu_request_contained", String.valueOf(containerSpec.cpuRequestContained));
            c.put("memory_limit_contained", String.valueOf(containerSpec.memoryLimitContained));
            c.put("memory_request_contained", String.valueOf(containerSpec.memoryRequestContained));
            c.put("ephemeral_storage_limit_contained", String.valueOf(containerSpec.ephemeralStorageLimitContained));
            c.put("ephemeral_storage_request_contained", String.valueOf(containerSpec.ephemeralStorageRequestContained));

            // GPU 리소스 정보
            StringBuilder gpuLimitBuilder = new StringBuilder();
            StringBuilder gpuRequestBuilder = new StringBuilder();
            // Each GPU resource becomes key=value, with ", " between entries; entries a=1 and b=2
            // give "a=1, b=2". A null or empty map leaves the builders empty, and then neither gpu
            // field is written.
            if (containerSpec.gpuResources != null && !containerSpec.gpuResources.isEmpty()) {
                boolean first = true;
                for (String key : containerSpec.gpuResources.keySet()) {
                    String value = containerSpec.gpuResources.get(key);
                    if (!first) {
                        gpuLimitBuilder.append(", ");
                        gpuRequestBuilder.append(", ");
                    }
                    gpuLimitBuilder.append(key).append("=").append(value);
                    gpuRequestBuilder.append(key).append("=").append(value);
                    first = false;
                }
            }

            if (gpuLimitBuilder.length() > 0) {
                c.put("gpuLimit", gpuLimitBuilder.toString());
                c.put("gpuRequest", gpuRequestBuilder.toString());
            }

            if (containerSpec.kubeConState != null) {
                c.put("kube_con_state", containerSpec.kubeConState);
            }
            if (containerSpec.kubeConStateReason != null) {
                c.put("kube_con_state_reason", containerSpec.kubeConStateReason);
            }
            if (containerSpec.kubeLastConState != null) {
                c.put("kube_last_con_state", containerSpec.kubeLastConState);
            }
            if (containerSpec.kubeLastConStateReason != null) {
                c.put("kube_last_con_state_reason", containerSpec.kubeLastConStateReason);
            }
            // Zero means no last-state time was recorded, so the field is left out rather than
            // sent as 0.
            if (containerSpec.kubeLastConStarted != 0) {
                c.put("kube_last_con_started", containerSpec.kubeLastConStarted);
            }
            if (containerSpec.kubeLastConFinished != 0) {
                c.put("kube_last_con_finished", containerSpec.kubeLastConFinished);
            }

            // Overwrites the state value containerPerf took from the cAdvisor cache, so the pack
            // carries the spec's state.
            c.put("state", containerSpec.state);
            c.put("ready", containerSpec.ready);

            Configure conf = Configure.getInstance();
            final String[] labelKey = containerSpec.labels.keyArray();
            // Each label key is renamed through the configuration; a null result drops the label,
            // and the value is always the one stored under the original key.
            for (String label : labelKey) {
                String value = containerSpec.labels.get(label);

                label = conf.getTransformedKubeLabelKey(label);
                if (label != null) {
                    c.putTag(label, value);
                }
            }

            // Phase is a tag, so it can be used to group containers by pod phase.
            c.putTag("phase", containerSpec.podPhase);

            String podname = containerSpec.podname;
            String ns = containerSpec.namespace;

            // Each hash is registered with its text in DataTextAgent, so the numeric hash tags
            // sent in the pack can be turned back into the namespace or pod name.
            if (StringUtil.isNotEmpty(ns)) {
                int ns_hash = HashUtil.hash(ns);
                DataTextAgent.NAMESPACE.add(ns_hash, ns);

                c.putTag("namespace", ns);
                c.putTag("namespaceHash", ns_hash);
            }

            if (StringUtil.isNotEmpty(podname)) {
                int podHash = HashUtil.hash(podname);
                c.putTag("podHash", podHash);
                c.putTag("podName", podname);
                DataTextAgent.PODNAME.add(podHash, podname);

                // The pod lookup is keyed by pod name only, not by namespace and name.
                PodDesc podinfo = podContainerLookup.get(podname);
                String ownerKind = null;
                String ownerName = null;

                if (podinfo != null) {
                    String podUid = podinfo.getPodUid();
                    // Owner kind and name are taken only when the pod is found and has a uid, so
                    // without a uid the container gets no Job or CronJob tags.
                    if (podUid != null) {
                        ownerKind = podinfo.getOwnerKind();
                        ownerName = podinfo.getOwnerName();
                        c.putTag("podUid", podUid);
                    }
                }

                if (conf.debug) {
                    Logger.println("CgroupCheck", "isCgroupVersion()=" + ValvadexNodeHelper.getCgroupVersion());
                }

                // The ReplicaSet is resolved from the pod name, then its parent is looked up; the
                // callback tags the parent under both case forms of its kind, e.g. kind Deployment
                // named web gives deployment=web and Deployment=web.
                String replicasetName = KubeMasterClient.getInstance().getReplicasetByPod(podname);
                if (StringUtil.isNotEmpty(replicasetName)) {
                    int replicasetHash = HashUtil.hash(replicasetName);
                    c.putTag("replicaSetHash", replicasetHash);
                    c.putTag("replicaSetName", replicasetName);
                    DataTextAgent.REPLICASETNAME.add(replicasetHash, replicasetName);

                    if (StringUtil.isNotEmpty(ns)) {
                        // A failing parent lookup is only printed; the container pack is still
                        // built and sent.
                        try {
                            KubeMasterClient.getInstance().getParentByReplicaset(ns, replicasetName, new H2<String, String>() {
                                @Override
                                public void process(String kind, String name) throws Exception {
                                    c.putTag(StringUtil.lowerFirst(kind), name);
                                    c.putTag(StringUtil.upperFirst(kind), name);
                                }
                            });
                        } catch (Exception e) {
                            ExceptionUtil.printStackTrace(e);
                        }
                    }

                }

                // Looked up separately from the ReplicaSet, so a pod can carry either tag or both.
                String replicationcontrollerName = KubeMasterClient.getInstance().getReplicationcontrollerByPod(podname);
                if (StringUtil.isNotEmpty(replicationcontrollerName)) {
                    c.putTag("ReplicationController", replicationcontrollerName);
                }

                // Only a Job owner, compared ignoring case, is handled: the Job name is tagged,
                // and a parent reported by getParentByJob becomes the CronJob tag.
                if (ownerName != null && ownerKind != null) {
                    if (ownerKind.equalsIgnoreCase("job")) {
                        c.putTag("Job", ownerName);

                        try {
                            KubeMasterClient.getInstance().getParentByJob(ns, ownerName, new H1<String>() {
                                @Override
                                public void process(String parentName) throws Exception {
                                    c.putTag("CronJob", parentName);
                                }
                            });
                        } catch (Exception e) {
                            ExceptionUtil.printStackTrace(e);
                        }
                    }
                }
            }

            c.tags.put("valvadex_project", containerSpec.namespace);

            // Only the first entry of names is used as the name tag.
            if (containerSpec.names != null && containerSpec.names.size() > 0) {
                c.putTag("name", containerSpec.names.getFirst().value);
            }

            // Packs are keyed by container id, so a repeated id would replace the earlier pack.
            table.put(id, c);
        }

        if (Configure.getInstance().debug) {
            Logger.println("TASK_TIME_ITERATE_CONTAINER_END=" + DateUtil.currentTime());
        }

        // Second pass: micro agent entries are matched to container packs by container id.
        List<MapValue> list = MicroAgentTable.getInstance().getList();

        for (MapValue m : list) {
            int micro_oid = m.getInt("oid");
            String podname = m.getText("pod_name");

            String oname = m.getText("oname");
            int okind = m.getInt("okind");
            String okindName = m.getText("okind_name");
            int onode = m.getInt("onode");
            String onodeName = m.getText("onode_name");

            String container_id = m.getText("container_id");

            // Entries without a container id are skipped; for the rest the id hash is registered
            // in both text tables even when no container pack matches it.
            if (container_id == null) continue;

            int cont_id_hash = HashUtil.hash(container_id);
            DataTextAgent.CONTAINER_ID.add(cont_id_hash, container_id);
            ProjectNamespaceHelper.CONTAINER_ID.add(cont_id_hash, container_id);

            TagCountPack c = table.get(container_id);
            // Only containers packed above in this cycle are enriched.
            if (c == null) continue;

            // The onode tags set here are replaced by the node pack's onode in the send loop, and
            // onodeName is replaced only when that onode is this agent's own.
            c.okind = okind;
            c.putTag("okind", okind);
            c.putTag("okindName", okindName);

            c.putTag("onode", onode);
            c.putTag("onodeName", onodeName);
            c.putTag("oname", oname);
            c.putTag("microOid", micro_oid);

            // Recording the micro oid on the pod description is what lets sendPodPerf tag the pod
            // pack with microOid, so this loop has to finish before pod packs are built.
            if (StringUtil.isNotEmpty(podname) && podContainerLookup.containsKey(podname)) {
                podContainerLookup.get(podname).putMicroOid(micro_oid);
            }
        }

        Enumeration<TagCountPack> en = table.values();

        if (Configure.getInstance().debug) {
            Logger.println("TASK_TIME_SEND_CONTAINER_START=" + DateUtil.currentTime());
        }

        while (en.hasMoreElements()) {
            TagCountPack t = en.nextElement();

            // Read before stamping; the send route depends only on this tag.
            String ns = t.getTagString("valvadex_project");

            // Header fields and time come from the node pack, so all container packs of one run
            // share a timestamp.
            t.pcode = nodePack.pcode;
            t.oid = nodePack.oid;
            t.time = nodePack.time;
            t.onode = nodePack.onode;
            t.putTag("onode", nodePack.onode);

            if (nodePack.onode == Configure.getInstance().ONODE) {
                t.putTag("onodeName", Configure.getInstance().ONODE_NAME);
            }

            t.category = "container";
            t.putTag("agentPcode", nodePack.pcode);
            t.putTag("agentOid", nodePack.oid);

            // The final tag map is handed to ContainerTagHelper with the container id just before
            // serialization, after all tags above have been set.
            if (t.tags.containsKey("containerId")) {
                ContainerTagHelper.getInstance().onContainerTag(t.tags.getText("containerId"), t.tags);
            }

            // Namespaces registered as projects get the pack through ProjectNamespaceHelper; all
            // others are serialized and sent under the agent's oid.
            if (ns != null && !ns.isEmpty() && ProjectNamespaceHelper.getInstance().isNamespaceProject(ns)) {
                ProjectNamespaceHelper.getInstance().addNamespace(ns);
                ProjectNamespaceHelper.getInstance().send(ns, t);
            } else {
                DataPackSender.send(t.oid, t.getPackType(), DataOutputX.toBytes(t));
            }

        }

        // Set after all container packs of this run have been sent, even when no container
        // qualified.
        ContainerTagInitialized = true;

        if (Configure.getInstance().debug) {
            Logger.println("TASK_TIME_SEND_CONTAINER_END=" + DateUtil.currentTime());
        }

        if (Configure.getInstance().debug) {
            Logger.println("TASK_TIME_SEND_POD_START=" + DateUtil.currentTime());
        }

        // pod : container = 1 : n 맵을 이용하여 통계를 생성한다.
        try {
            // Each pod pack is stamped like the container packs and routed by its valvadex_project
            // tag, which sendPodPerf sets to the pod's namespace.
            sendPodPerf(podContainerLookup, new H1<TagCountPack>() {
                @Override
                public void process(TagCountPack t) throws Exception {

                    String ns = t.getTagString("valvadex_project");

                    t.pcode = nodePack.pcode;
                    t.oid = nodePack.oid;
                    t.time = nodePack.time;
                    t.onode = nodePack.onode;
                    t.putTag("onode", nodePack.onode);
                    if (nodePack.onode == Configure.getInstance().ONODE) {
                        t.putTag("onodeName", Configure.getInstance().ONODE_NAME);
                    }

                    t.category = "kube_pod";
                    t.putTag("agentPcode", nodePack.pcode);
                    t.putTag("agentOid", nodePack.oid);

                    if (StringUtil.isNotEmpty(ns) && ProjectNamespaceHelper.getInstance().isNamespaceProject(ns)) {
                        ProjectNamespaceHelper.getInstance().addNamespace(ns);
                        ProjectNamespaceHelper.getInstance().send(ns, t);
                    } else {
                        DataPackSender.send(t.oid, t.getPackType(), DataOutputX.toBytes(t));
                    }

                }
            });
        } catch (IOException e) {
            // Only an IOException escaping sendPodPerf lands here, such as a failed core count
            // read that stops all pod packs; a failure sending one pod is logged inside
            // sendPodPerf and the other pods still go out.
            Logger.println(this.getClass(), e);
        }

        if (Configure.getInstance().debug) {
            Logger.println("TASK_TIME_SEND_POD_END=" + DateUtil.currentTime());
        }

        // node
        try {
            // The node pack is built from scratch around the summed fields and carries the cgroup
            // mode and PSI availability as tags.
            sendNodePerf(podContainerLookup, new H1<MapValue>() {
                @Override
                public void process(MapValue fields) throws Exception {
                    TagCountPack t = new TagCountPack();

                    t.pcode = nodePack.pcode;
                    t.oid = nodePack.oid;
                    // Unlike container and pod packs, the time is read from the clock when the
                    // node pack is built.
                    t.time = DateUtil.currentTime();
                    t.onode = nodePack.onode;
                    t.putTag("onode", nodePack.onode);
                    if (nodePack.onode == Configure.getInstance().ONODE) {
                        t.putTag("onodeName", Configure.getInstance().ONODE_NAME);
                    }

                    t.category = "kube_node_perf";
                    t.putTag("agentPcode", nodePack.pcode);
                    t.putTag("agentOid", nodePack.oid);
                    t.putTag("cgroup_version", ValvadexNodeHelper.getCgroupMode());
                    t.putTag("psi_available", ValvadexNodeHelper.getPsiAvailable());
                    t.fields = fields;

                    // No valvadex_project tag is ever set on this pack, so it always goes down the
                    // agent-oid path.
                    String ns = t.getTagString("valvadex_project");

                    if (ns != null && !ns.isEmpty() && ProjectNamespaceHelper.getInstance().isNamespaceProject(ns)) {
                        ProjectNamespaceHelper.getInstance().addNamespace(ns);
                        ProjectNamespaceHelper.getInstance().send(ns, t);
                    } else {
                        DataPackSender.send(t.oid, t.getPackType(), DataOutputX.toBytes(t));
                    }

                }
            });
        } catch (Exception e) {
            Logger.println(this.getClass(), e);
        }
    }

    /**
     * Collects a description of each pod scheduled on this node from the pods cache, keyed by pod
     * name. The field selector spec.nodeName=<node name> limits the iteration to this node; null
     * pods and pods that PodDesc.parse returns null for are left out, and a later pod with the
     * same name replaces an earlier one.
     */
    private StringKeyLinkedMap<PodDesc> getAllPodDesc() throws IOException, Exception {
        final StringKeyLinkedMap<PodDesc> podDescs = new StringKeyLinkedMap<PodDesc>();
        String fieldSelector = "spec.nodeName=" + Configure.getNodeName();

        KubeApiHelper.getInstance().iterateAllPodsCache(fieldSelector, new H1<V1Pod>() {

            @Override
            public void process(V1Pod pod) throws Exception {
                if (pod == null)
                    return;

                PodDesc podDesc = PodDesc.parse(pod);
                if (null != podDesc)
                    podDescs.put(podDesc.getName(), podDesc);
            }

        });

        return podDescs;
    }

    /**
     * Sums request, limit and usage values over every container id of every pod in the lookup and
     * hands one field map to the consumer. An exception from the core count read or from the
     * consumer reaches the caller.
     */
    private void sendNodePerf(StringKeyLinkedMap<PodDesc> podContainerLookup, H1<MapValue> consumer) throws Exception {

        int cpuCoreCount = ValvadexNodeHelper.getInstance().GetCPUNum();
        long cpuRequest = 0;
        long memoryRequest = 0;
        long cpuLimit = 0;
        long memoryLimit = 0;

        float cpuTotal = 0;
        long memTotal = 0;

        // Only container ids listed by the pod descriptions are counted.
        for (String podname : podContainerLookup.keyArray()) {
            StringSet containerids = podContainerLookup.get(podname).getContainerIds();

            for (String containerid : containerids.toArray()) {
                cpuRequest = cpuRequest + CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "cpuRequest");
                memoryRequest = memoryRequest + CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryRequest");
                // The float cpuQuota (millicores) is truncated to a long for each container before
                // it is summed, so fractional parts are lost container by container.
                cpuLimit = cpuLimit + (long) CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpuQuota");
                memoryLimit = memoryLimit + CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "limit");

                cpuTotal = cpuTotal + CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpu");
                memTotal = memTotal + CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memory");

            }
        }

        MapValue fields = new MapValue();

        // Uses the same scale as per container: cpuTotal 25 on 4 cores gives 25 × 4 × 10 = 1000,
        // and with cpuLimit 2000 the ratio below is 1000 / 2000 × 100 = 50. A zero limit or
        // request gives 0 instead of a division by zero.
        float cpuTotalMillis = cpuTotal * cpuCoreCount * 10.0f;
        float cpuPerLimit = cpuLimit > 0 ? (cpuTotalMillis / cpuLimit * 100) : 0;
        fields.put("cpuPerLimit", new FloatValue(cpuPerLimit));
        fields.put("cpuTotal", cpuTotalMillis);
        fields.put("cpuLimit", cpuLimit);

        // The float cast keeps the fraction: memTotal 512 against memoryLimit 1024 gives 50, where
        // long division would give 0.
        float memoryPerLimit = memoryLimit > 0 ? ((float) memTotal / memoryLimit * 100) : 0;
        fields.put("memoryPerLimit", new FloatValue(memoryPerLimit));
        fields.put("memoryLimit", memoryLimit);
        fields.put("memTotal", memTotal);

        float cpuPerRequest = cpuRequest > 0 ? (cpuTotalMillis / cpuRequest * 100) : 0;
        fields.put("cpuPerRequest", new FloatValue(cpuPerRequest));
        fields.put("cpuRequest", cpuRequest);

        float memoryPerRequest = memoryRequest > 0 ? ((float) memTotal / memoryRequest * 100) : 0;
        fields.put("memoryPerRequest", new FloatValue(memoryPerRequest));
        fields.put("memoryRequest", memoryRequest);


        // 노드 단위 PSI. 없으면 null.
        MapValue psi = ValvadexNodeHelper.getNodePsiPerf();
        // PSI keys are merged into the same map, so a PSI key equal to an earlier key would
        // replace that value.
        if (psi != null) fields.putAll(psi);

        // conntrack 지표는 collect_conntrack_enabled 일 때만 수집한다.
        if (Configure.getInstance().collect_conntrack_enabled) {
            MapValue conntrack = ValvadexNodeHelper.getNodeConntrackPerf();
            if (conntrack != null) fields.putAll(conntrack);
        }

        // Called once per run with the whole node summary.
        consumer.process(fields);

    }

    /**
     * Builds one pack per pod in the lookup and passes each to the consumer. Tags come from the
     * pod description, its conditions and its ReplicaSet and Job owners. Container metrics are
     * folded per key by NumberAggr sums, PSI by max and swap by sum, GPU requests and limits come
     * from the pod spec, and the ratios are derived once all sums are complete.
     */
    private void sendPodPerf(StringKeyLinkedMap<PodDesc> podContainerLookup, final H1<TagCountPack> consumer) throws IOException {

        // An IOException here ends the method before any pod pack is built.
        int cpuCoreCount = ValvadexNodeHelper.getInstance().GetCPUNum();

        for (final String podname : podContainerLookup.keyArray()) {
            // ContainerId 합산 구조
            final StringKeyLinkedMap<NumberAggr> fields = new StringKeyLinkedMap<NumberAggr>() {
                @Override
                protected NumberAggr create(String key) {
                    return new NumberAggr();
                }
            };

            PodDesc podDesc = podContainerLookup.get(podname);
            String ns = podDesc.getNamespace();
            String reason = podDesc.getReason();
            String message = podDesc.getMessage();
            final StringSet containerids = podDesc.getContainerIds();

            final TagCountPack tagCountPack = new TagCountPack();
            tagCountPack.putTag("podUid", podDesc.getPodUid());
            tagCountPack.put("kube_display_status", podDesc.getDisplayStatus());
            tagCountPack.put("reason", reason);
            tagCountPack.put("message", message);
            tagCountPack.put("ReadyCount", podDesc.getReadyCount());

            // Condition Status
            V1PodStatus podStatus = podDesc.getPodStatus();
            // Each condition becomes fields named after its type, e.g. type Ready gives
            // ConditionReadyStatus and ConditionReadyReason, written even when null; the message
            // field is added only when the message is non-null.
            if (podStatus.getConditions() != null) {
                for (V1PodCondition podCondition : podStatus.getConditions()) {
                    String conditionType = podCondition.getType();
                    String conditionStatus = podCondition.getStatus();
                    String conditionReason = podCondition.getReason();
                    String conditionMessage = podCondition.getMessage();

                    String conditionStatusKey = "Condition" + conditionType + "Status";
                    tagCountPack.put(conditionStatusKey, conditionStatus);

                    String conditionReasonKey = "Condition" + conditionType + "Reason";
                    tagCountPack.put(conditionReasonKey, conditionReason);

                    if (conditionMessage != null) {
                        String conditionMessageKey = "Condition" + conditionType + "Message";
                        tagCountPack.put(conditionMessageKey, conditionMessage);
                    }
                }
            }

            // Replicaset
            String replicasetName = KubeMasterClient.getInstance().getReplicasetByPod(podname);
            // As for container packs, the ReplicaSet's parent is tagged under both case forms of
            // its kind; a failed lookup is printed and the pod pack is still sent.
            if (StringUtil.isNotEmpty(replicasetName)) {
                int replicasetHash = HashUtil.hash(replicasetName);
                tagCountPack.putTag("replicaSetHash", replicasetHash);
                tagCountPack.putTag("replicasetName", replicasetName);

                try {
                    KubeMasterClient.getInstance().getParentByReplicaset(ns, replicasetName, new H2<String, String>() {
                        @Override
                        public void process(String kind, String name) throws Exception {
                            tagCountPack.putTag(StringUtil.lowerFirst(kind), name);
                            tagCountPack.putTag(StringUtil.upperFirst(kind), name);
                        }
                    });
                } catch (Exception e) {
                    ExceptionUtil.printStackTrace(e);
                }
            }

            // CronJob
            String ownerKind = podDesc.getOwnerKind();
            String ownerName = podDesc.getOwnerName();
            if (ownerName != null && ownerKind != null) {
                // A Job owner is tagged, and the Job's parent, when getParentByJob reports one,
                // becomes the CronJob tag.
                if (ownerKind.equalsIgnoreCase("job")) {
                    tagCountPack.putTag("Job", ownerName);

                    try {
                        KubeMasterClient.getInstance().getParentByJob(ns, ownerName, new H1<String>() {

                            @Override
                            public void process(String parentName) throws Exception {
                                tagCountPack.putTag("CronJob", parentName);
                            }
                        });
                    } catch (Exception e) {
                        ExceptionUtil.printStackTrace(e);
                    }
                }
            }

            tagCountPack.putTag("name", podname);
            tagCountPack.putTag("podName", podname);
            tagCountPack.putTag("microOid", podDesc.getMicroOid());
            tagCountPack.putTag("namespace", ns);
            // valvadex_project decides later whether the pack goes to a namespace project or to the
            // agent's own oid.
            tagCountPack.putTag("valvadex_project", podContainerLookup.get(podname).getNamespace());

            // Tags and fields from the pod description are copied after the ones set above, so an
            // equal key takes the description's value.
            if (podDesc.getTags() != null) {
                tagCountPack.tags.putAll(podDesc.getTags());
            }

            if (podDesc.getFields() != null) {
                tagCountPack.fields.putAll(podDesc.getFields());
            }

            // Plain sums used for the derived ratios below, starting from zero for each pod.
            long cpuRequest = 0;
            long memoryRequest = 0;
            float cpuQuotaPercent = 0;
            long memoryLimit = 0;

            // 파드 단위 PSI = 컨테이너 PSI 값의 최대치.
            MapValue podPsi = new MapValue(); // 키: PSI_KEYS 의 tag 키 (e.g. psi_cpu_some_total)

            // 파드 단위 swap = 컨테이너 swap 의 합.
            // mem_swap 은 memorySwap 값이 있는 컨테이너가 하나라도 있을 때만 내보낸다.
            boolean podSwapSeen = false;
            long podSwap = 0;

            // A pod with no container ids adds no keys to fields, so its pack gets no metric
            // fields and no derived ratios, only tags, status and condition values.
            for (String containerid : containerids.toArray()) {
                // 컨테이너 PSI 를 파드 단위로 max-집계 (값은 컨테이너 캐시 Long 필드).
                mergePodPsiMax(podPsi, containerid);
                // 컨테이너 swap 합산 (값은 컨테이너 캐시 Long 필드).
                MapValue conMetrics = CAdvisorHelper.getInstance().internContainerMetrics(containerid);
                if (conMetrics.containsKey("memorySwap")) {
                    podSwapSeen = true;
                    podSwap += conMetrics.getLong("memorySwap");
                }
                // Each intern call adds this container's value to a running per-key total;
                // cpu_total values of 12.5 and 7.5 from two containers give 20.
                fields.intern("cpu_throttledperiods").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "throttled_periods"));
                fields.intern("cpu_throttledtime").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "throttled_time"));

                fields.intern("cpu_total").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpu"));
                fields.intern("cpu_user").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "user"));
                fields.intern("cpu_sys").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "sys"));
                fields.intern("cpu_quota_percent").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpuQuotaPercent"));
                fields.intern("con_cpu_limit_total").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "cpuQuota"));

                fields.intern("con_mem_alloc_fail_total_count").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "failcnt"));
                fields.intern("con_ready_cnt").add(CAdvisorHelper.getInstance().getPerfIntContainerId(containerid, "ready"));

                // Request and limit sums are also kept in plain longs and a float here for the
                // ratio calculations, apart from the cpu_request and memory_request aggregates.
                cpuRequest = cpuRequest + CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "cpuRequest");
                memoryRequest = memoryRequest + CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryRequest");
                cpuQuotaPercent = cpuQuotaPercent + CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpuQuotaPercent");

                memoryLimit = memoryLimit + CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "limit");

                fields.intern("cpu_request").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpuRequest"));
                fields.intern("memory_request").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "memoryRequest"));

                long mem_usage = CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memory");
                fields.intern("mem_usage").add(mem_usage);
                long mem_rss = CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryTotalRss");
                fields.intern("mem_totalrss").add(mem_rss);
                fields.intern("mem_totalcache").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryTotalCache"));
                fields.intern("mem_totalpgfault").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryTotalPgfault"));
                fields.intern("mem_totalunevictable").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryTotalUnevictable"));

                fields.intern("mem_working_set").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryWorkingSet"));

                fields.intern("blkio_riops").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "ioServicedRecursive.Read"));
                fields.intern("blkio_wiops").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "ioServicedRecursive.Write"));
                fields.intern("blkio_rbps").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "ioServiceBytesRecursive.Read"));
                fields.intern("blkio_wbps").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "ioServiceBytesRecursive.Write"));

                fields.intern("network_rbps").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.rxBytes"));
                fields.intern("network_riops").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.rxPackets"));
                fields.intern("network_rerror").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.rxErrors"));
                fields.intern("network_rdropped").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.rxDropped"));

                fields.intern("network_wbps").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.txBytes"));
                fields.intern("network_wiops").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.txPackets"));
                fields.intern("network_werror").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.txErrors"));
                fields.intern("network_wdropped").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.txDropped"));
            }

            // Keys come out in the order they were first interned; the derived values are computed
            // when cpu_total or mem_working_set is reached, which is after every container has
            // been added.
            for (String k : fields.keyArray()) {
                Value v = fields.get(k).asValue();
                tagCountPack.put(k, v);
                if ("cpu_total".equals(k)) {
                    // The cast relies on cpu_total having been fed float values; mem_working_set
                    // below is fed long values and is read as a LongValue.
                    float podCpuTotal = ((FloatValue) v).value;
                    // Pod cpu_total 20 on 4 cores gives 20 × 4 × 10 = 800; with a summed
                    // cpuRequest of 400, cpu_per_request is 800 / 400 × 100 = 200, which is not
                    // capped.
                    float cpuTotalMillis = podCpuTotal * cpuCoreCount * 10.0f;
                    tagCountPack.put("cpu_total_millis", cpuTotalMillis);
                    tagCountPack.put("cpu_total_milli", cpuTotalMillis);

                    float cpuPerRequest = cpuRequest > 0 ? (cpuTotalMillis / cpuRequest * 100) : 0;
                    tagCountPack.put("cpu_per_request", cpuPerRequest);

                    // Ratio of summed cpu to summed quota percent, capped at 100: total 30 against
                    // quota percent 60 gives 50, while 90 against 60 gives 150 and is capped to
                    // 100. A zero quota percent gives 0.
                    float cpuPerLimit = (cpuQuotaPercent > 0) ? ((podCpuTotal / cpuQuotaPercent) * 100) : 0;
                    cpuPerLimit = Math.min(100, cpuPerLimit);
                    tagCountPack.put("cpu_per_limit", cpuPerLimit);
                }
                if ("mem_working_set".equals(k)) {
                    // memory_per_limit and memory_per_request are based on working set, not
                    // mem_usage.
                    long mem_working_set = ((LongValue) v).value;

                    // Working set 300 against limit 600 gives 50; a zero limit or request gives 0.
                    // The limit and request sums are written next to their ratios.
                    float memoryPerLimit = memoryLimit > 0 ? ((float) mem_working_set / memoryLimit * 100) : 0;
                    tagCountPack.put("memory_per_limit", memoryPerLimit);
                    tagCountPack.put("memory_limit", memoryLimit);

                    float memoryPerRequest = memoryRequest > 0 ? ((float) mem_working_set / memoryRequest * 100) : 0;
                    tagCountPack.put("memory_per_request", memoryPerRequest);
                    tagCountPack.put("memory_request", memoryRequest);

                }
            }

            // Only PSI keys seen on at least one container are written.
            if (!podPsi.isEmpty()) {
                tagCountPack.fields.putAll(podPsi);
            }

            // 파드 swap 합계(추적된 컨테이너 존재 시에만)
            if (podSwapSeen) {
                tagCountPack.put("mem_swap", podSwap);
            }

            // GPU
            final V1PodSpec gpuPodSpec = podDesc.getPodSpec();
            // Only the spec's regular containers are read; requests and limits are summed per
            // resource key into two separate maps.
            if (gpuPodSpec != null && gpuPodSpec.getContainers() != null) {
                LinkedHashMap<String, Long> gpuRequestByType = new LinkedHashMap<String, Long>();
                LinkedHashMap<String, Long> gpuLimitByType = new LinkedHashMap<String, Long>();

                for (V1Container gpuContainer : gpuPodSpec.getContainers()) {
                    if (gpuContainer.getResources() == null) continue;
                    accumulateGpuByType(gpuContainer.getResources().getRequests(), gpuRequestByType);
                    accumulateGpuByType(gpuContainer.getResources().getLimits(), gpuLimitByType);
                }

                putGpuFields(tagCountPack, gpuRequestByType, "gpu_request_types", "gpu_request_counts");
                putGpuFields(tagCountPack, gpuLimitByType, "gpu_limit_types", "gpu_limit_counts");
            }

            // A failing consumer is logged for this pod and the loop goes on with the next pod.
            try {
                consumer.process(tagCountPack);
            } catch (Exception e) {
                Logger.println(this.getClass(), e);
            }
        }
    }

    // 컨테이너의 requests/limits Map 을 순회해 nvidia.com/gpu 및 nvidia.com/mig-* GPU 리소스를 종류별로 누적.
    private void accumulateGpuByType(Map<String, Quantity> resources, LinkedHashMap<String, Long> acc) {
        // For example, two containers asking 1 and 2 of nvidia.com/gpu leave 3 under that key; a
        // null map adds nothing.
        if (resources == null) return;
        for (String resKey : resources.keySet()) {
            if (!resKey.equals("nvidia.com/gpu") && !resKey.startsWith("nvidia.com/mig-")) continue;
            // Quantity's number is cut to a long, so a fractional quantity loses its fraction.
            long v = resources.get(resKey).getNumber().longValue();
            Long prev = acc.get(resKey);
            acc.put(resKey, (prev == null ? 0L : prev) + v);
        }
    }

    // gpu_*_types(key) + gpu_*_counts(count) ListValue 를 합산된 pack 에 기록. 빈 Map 이면 skip.
    private void putGpuFields(TagCountPack pack, LinkedHashMap<String, Long> acc, String typeListKey, String countListKey) {
        // The two lists are parallel: acc keeps insertion order, so position i in the types list
        // and in the counts list refer to the same resource, e.g. [nvidia.com/gpu] and [3].
        if (acc.isEmpty()) return;
        ListValue types = new ListValue();
        ListValue counts = new ListValue();
        for (String resKey : acc.keySet()) {
            types.add(resKey);
            counts.add(acc.get(resKey).longValue());
        }
        pack.put(typeListKey, types);
        pack.put(countListKey, counts);
    }

    /**
     * Fills one container pack from the cAdvisor cache for the given id, plus node cpu and memory
     * percentages that are the same in every container pack of the run. cpuCoreCount only scales
     * the millicore fields.
     */
    private void containerPerf(String cont_name, TagCountPack c, int cpuCoreCount) {
        c.put("cpu_throttledperiods", CAdvisorHelper.getInstance().getPerfLongContainerId(cont_name, "throttled_periods"));
        c.put("cpu_throttledtime", CAdvisorHelper.getInstance().getPerfLongContainerId(cont_name, "throttled_time"));

        c.put("cpu_total", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "cpu"));
        c.put("cpu_quota_percent", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "cpuQuotaPercent"));

        c.put("cpu_user", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "user"));
        c.put("cpu_sys", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "sys"));

        // Same scale as for pod and node: cpu 12.5 on 4 cores gives 12.5 × 4 × 10 = 500.
        c.put("cpu_total_milli", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "cpu") * cpuCoreCount * 10.0f);
        c.put("cpu_user_milli", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "user") * cpuCoreCount * 10.0f);
        c.put("cpu_sys_milli", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "sys") * cpuCoreCount * 10.0f);

        c.put("mem_failcnt", CAdvisorHelper.getInstance().getPerfLongContainerId(cont_name, "failcnt"));

        long mem_limit = CAdvisorHelper.getInstance().getPerfLongContainerId(cont_name, "limit");
        long mem_usage = CAdvisorHelper.getInstance().getPerfLongContainerId(cont_name, "memory");

        c.put("mem_limit", mem_limit);
        c.put("mem_maxusage", CAdvisorHelper.getInstance().getPerfLongContainerId(cont_name, "maxUsage"));
        c.put("mem_usage", mem_usage);

        long mem_rss = CAdvisorHelper.getInstance().getPerfLongContainerId(cont_name, "memoryTotalRss");
        float mem_rsspercent = 0;
        // Percent of the memory limit, left at 0 without a positive limit: rss 256 against limit
        // 1024 gives 25.
        if (mem_limit > 0) mem_rsspercent = (float) mem_rss / mem_limit * 100;

        c.put("mem_totalrss", mem_rss);
        c.put("mem_totalrss_percent", mem_rsspercent);

        c.put("mem_totalcache", CAdvisorHelper.getInstance().getPerfLongContainerId(cont_name, "memoryTotalCache"));
        c.put("mem_totalpgfault", CAdvisorHelper.getInstance().getPerfLongContainerId(cont_name, "memoryTotalPgfault"));
        c.put("mem_totalunevictable", CAdvisorHelper.getInstance().getPerfLongContainerId(cont_name, "memoryTotalUnevictable"));

        long inactiveFile = CAdvisorHelper.getInstance().getPerfLongContainerId(cont_name, "inactiveFile");
        c.put("mem_inactivefile", inactiveFile);

        long mem_working_set = CAdvisorHelper.getInstance().getPerfLongContainerId(cont_name, "memoryWorkingSet");
        float mem_working_set_percent = 0;
        // Working set against limit, left at 0 without a positive limit; mem_percent below carries
        // the same value.
        if (mem_limit > 0) mem_working_set_percent = (float) mem_working_set / mem_limit * 100;

        c.put("mem_working_set", mem_working_set);
        c.put("mem_working_set_percent", mem_working_set_percent);
        c.put("mem_percent", mem_working_set_percent);

        c.put("blkio_riops", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "ioServicedRecursive.Read"));
        c.put("blkio_wiops", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "ioServicedRecursive.Write"));
        c.put("blkio_rbps", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "ioServiceBytesRecursive.Read"));
        c.put("blkio_wbps", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "ioServiceBytesRecursive.Write"));

        c.put("network_rbps", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "network.rxBytes"));
        c.put("network_riops", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "network.rxPackets"));
        c.put("network_rerror", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "network.rxErrors"));
        c.put("network_rdropped", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "network.rxDropped"));

        c.put("network_wbps", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "network.txBytes"));
        c.put("network_wiops", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "network.txPackets"));
        c.put("network_werror", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "network.txErrors"));
        c.put("network_wdropped", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "network.txDropped"));

        c.put("restart_count", CAdvisorHelper.getInstance().getPerfIntContainerId(cont_name, "restartcnt"));

        c.put("cpu_quota", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "cpuQuota"));


        // This state value is overwritten in process by the spec's state.
        c.put("state", CAdvisorHelper.getInstance().getPerfCharContainerId(cont_name, "state"));
        c.put("cpu_per_quota", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "cpuPerQuota"));
        c.put("cpu_per_request", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "cpuPerRequest"));
        c.put("mem_per_request", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "memoryPerRequest"));

        // Node-wide percentages, identical in every container pack of the run.
        c.put("node_cpu", CAdvisorHelper.getInstance().getPerfFloatNode("cpu_pct"));
        c.put("node_mem", CAdvisorHelper.getInstance().getPerfFloatNode("mem_pct"));

        c.put("cpu_request", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "cpuRequest"));
        c.put("mem_request", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "memoryRequest"));
        c.put("ephemeral_storage_request", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "ephemeralStorageRequest"));
        c.put("ephemeral_storage_limit", CAdvisorHelper.getInstance().getPerfFloatContainerId(cont_name, "ephemeralStorageLimit"));

        // 컨테이너 PSI: 캐시에 있는 키만 PSI_KEYS 의 tag 키로 기록.
        putPsiFields(c, cont_name, "psi");

        // swap: "memorySwap" Long 필드가 있을 때만 단일 필드 추출
        final MapValue conMetrics = CAdvisorHelper.getInstance().internContainerMetrics(cont_name);
        if (conMetrics.containsKey("memorySwap")) {
            c.put("mem_swap", conMetrics.getLong("memorySwap"));
        }
    }

    // cpu/mem/io 의 some/full total. 캐시 키가 없으면 skip.
    // {캐시 키 접미사, tag 키}
    private static final String[][] PSI_KEYS = {
        {"CpuSomeTotal", "psi_cpu_some_total"}, {"CpuFullTotal", "psi_cpu_full_total"},
        {"MemSomeTotal", "psi_mem_some_total"}, {"MemFullTotal", "psi_mem_full_total"},
        {"IoSomeTotal",  "psi_io_some_total"},  {"IoFullTotal",  "psi_io_full_total"},
    };

    /**
     * Copies each PSI value cached under cachePrefix plus suffix into the pack under its tag key,
     * e.g. prefix psi with CpuSomeTotal reads psiCpuSomeTotal and writes psi_cpu_some_total.
     * Missing keys are left out, not written as 0.
     */
    private void putPsiFields(TagCountPack pack, String containerid, String cachePrefix) {
        final MapValue metrics = CAdvisorHelper.getInstance().internContainerMetrics(containerid);
        for (String[] key : PSI_KEYS) {
            if (metrics.containsKey(cachePrefix + key[0])) {
                pack.put(key[1], metrics.getLong(cachePrefix + key[0]));
            }
        }
    }

    // 컨테이너 PSI 를 파드 단위로 max-집계. 결과는 PSI_KEYS 의 tag 키로 기록.
    // Pod-level PSI is taken from the per-container metrics cache under the "podPsi" prefix,
    // not "psi". Each tag key keeps the largest value seen across the pod's containers. The
    // first container that has a key seeds it, so a pod with no PSI data leaves acc empty.
    private void mergePodPsiMax(MapValue acc, String containerid) {
        final MapValue metrics = CAdvisorHelper.getInstance().internContainerMetrics(containerid);
        for (String[] key : PSI_KEYS) {
            if (!metrics.containsKey("podPsi" + key[0])) continue;
            long v = metrics.getLong("podPsi" + key[0]);
            // Containers reporting 5 and 9 for the same key leave 9, in either order.
            if (!acc.containsKey(key[1]) || v > acc.getLong(key[1])) {
                acc.put(key[1], v);
            }
        }
    }

}
