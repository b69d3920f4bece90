/*
 * Turns gathered disk metrics into per-pod volume tag packs of category "kube_pod_volume". Through
 * the listener, each running container's mount sources are stored in mountPointLookup with the
 * container's tags plus host and pod mount paths, but only if ContainerTagHelper already holds
 * tags for that container. When metrics arrive, onDiskPerfGather resolves tags for the mount
 * point, first from that lookup, otherwise by parsing a kubelet pod volume path and finding the
 * pod by UID. A mount point matched by neither is skipped. Resolved tags and metrics form a
 * TagCountPack, sent through the namespace helper or directly.
 */
package valvadex.agent.counter.task.facade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.model.ContainerInfo;
import valvadex.agent.model.ContainerMount;
import valvadex.agent.util.ExceptionUtil;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.util.StringKeyLinkedMap;

/**
 * host volume 사용량을 표시 할수 있는 tag 를 만들기 위한 helper
 * 
 * 두개의 method 를 기준으로 하나는 container mount 를 하나는 gather 되는
 * volume 정보와 substitution 해준다
 * 
 *
 */
public class PodVolumeHelper {
	private static final int MAX_VOLUMES = 3000;
	/**
	 * Matches paths ending "/pods/<36-char uid>/volumes/<plugin>/<name>" with an optional "/mount"
	 * and trailing slash; e.g.
	 * "/var/lib/kubelet/pods/a1b2c3d4-0000-1111-2222-333344445555/volumes/kubernetes.io~secret/token"
	 * gives plugin "kubernetes.io~secret" and name "token".
	 */
	private static final Pattern KUBELET_VOLUME_PATTERN = Pattern.compile("/pods/([0-9a-fA-F-]{36})/volumes/([^/]+)/([^/]+?)(?:/mount)?/?$");
	/**
	 * Subpath mounts "/pods/<uid>/volume-subpaths/<name>/<segment>/<digits>" take the volume name
	 * from the first segment after volume-subpaths.
	 */
	private static final Pattern KUBELET_VOLUME_SUBPATH_PATTERN = Pattern.compile("/pods/([0-9a-fA-F-]{36})/volume-subpaths/([^/]+)/[^/]+/\\d+/?$");

	private static PodVolumeHelper instance;
	public static synchronized PodVolumeHelper getInstance() {
		if(instance == null)
			instance = new PodVolumeHelper();
		return instance;
	}

	/**
	 * container 의 mount 가 시작될때 mount path 를 가지고 container 의 
	 * tags 를 lookup table 로 만들기 위한 method
	 */
	public H1<ContainerInfo> getContainerInfoListener() {
		final PodVolumeHelper helper = this;
		return new H1<ContainerInfo>() {
			@Override
			public void process(ContainerInfo info) throws Exception {
				// Containers not in the running state are ignored.
				if(info.state.running)
					helper.addContainerInfo(info);
			}
		};
	}

	Configure conf = Configure.getInstance();
	
	protected void addContainerInfo(final ContainerInfo c) {
		final PodVolumeHelper helper = this;
		// all mount point really gather in node disk, the should not be omitted
		for(final ContainerMount m: c.mounts){
			try {
				// If ContainerTagHelper holds no tags for this container, the handler is not
				// called and this mount is not recorded.
				ContainerTagHelper.getInstance().find(c.id, new H1<MapValue>() {
					@Override
					public void process(MapValue tags) throws Exception {
						// A fresh copy per mount gives each source path its own hostMountPath and
						// podMountPoint without altering the shared tag map.
						MapValue tagsThisTime = new MapValue();
						tagsThisTime.putAll(tags);
						tagsThisTime.put("hostMountPath", m.source);
						tagsThisTime.put("podMountPoint", m.destination);
						// Keyed by host source path; a later match needs the gathered mount point
						// string to be exactly equal.
						helper.mountPointLookup.put(m.source, tagsThisTime);
					}
				});
			} catch (Exception e) {
				ExceptionUtil.printStackTrace(e);
			}
		}
	}

	private StringKeyLinkedMap<MapValue> mountPointLookup = new StringKeyLinkedMap<MapValue>().setMax(MAX_VOLUMES);

	public void onDiskPerfGather(final long timestamp, final String device, final String mountPoint, final String fileSystem, final Long available, final Long capacity,
			final float availablePercent, final long usedSpace, final float usedPercent, final Long free, final float freePercent,
			final Long inodeTotal, final Long inodeUsed, final float inodeUsedPercent) throws Exception {
			
		if (Configure.getInstance().debug)
			Logger.println("onDiskPerfGather", 
					"device="+ device+"\n"
				+ "mountPoint=" + mountPoint+"\n"
				+ "fileSystem=" + fileSystem+"\n"
				+ "available="+ available+"\n"
				+ "capacity=" + capacity+"\n"
				+ "");
		// Parsed before the lookup, so volumeName and volumePlugin are added even when the tags
		// come from mountPointLookup.
		final MapValue volumeInfo = parseKubeletVolumePath(mountPoint);
		populateTagCountPack(mountPoint, volumeInfo, new H1<MapValue>() {
			@Override
			public void process(MapValue tags) throws Exception {
				if (Configure.getInstance().debug)
					Logger.println("onDiskPerfGather.process", 
							"device="+ device+"\n"
						+ "mountPoint=" + mountPoint+"\n"
						+ "fileSystem=" + fileSystem+"\n"
						+ "available="+ available+"\n"
						+ "capacity=" + capacity+"\n"
						+ "");

				TagCountPack p = new TagCountPack();
				p.tags.putAll(tags);
				p.tags.put("hostDevice", device);
				p.tags.put("hostFileSystem", fileSystem);
				
				// A hostMountPath taken from the lookup is kept; the gathered mount point fills it
				// only when it is absent.
				if(!p.tags.containsKey("hostMountPath"))
					p.tags.put("hostMountPath", mountPoint);

				if (volumeInfo != null) {
					p.tags.put("volumeName", volumeInfo.getText("volumeName"));
					p.tags.put("volumePlugin", volumeInfo.getText("volumePlugin"));
				}

				// available, capacity, free and the inode counts are unboxed here, so a null among
				// them throws out of onDiskPerfGather.
				p.put("available", available.longValue());
				p.put("capacity", capacity.longValue());
				p.put("availablePercent", availablePercent);
				p.put("usedSpace", usedSpace);
				p.put("usedPercent", usedPercent);
				
				p.put("free", free.longValue());
				p.put("freePercent", freePercent);

				p.put("totalInode", inodeTotal.longValue());
				p.put("usedInode", inodeUsed.longValue());
				p.put("usedInodePercent", inodeUsedPercent);

				p.time = timestamp;
				sendPack(p);
			}
		});
	}

	protected static MapValue parseKubeletVolumePath(String mountPoint) {
		if (mountPoint == null) {
			return null;
		}
		
		Matcher m = KUBELET_VOLUME_PATTERN.matcher(mountPoint);
		// find() rather than matches(), so any prefix before "/pods/" is accepted while $ anchors
		// the end.
		if (m.find()) {
			MapValue v = new MapValue();
			v.put("podUid", m.group(1));
			v.put("volumePlugin", m.group(2));
			v.put("volumeName", m.group(3));
			return v;
		}
		
		m = KUBELET_VOLUME_SUBPATH_PATTERN.matcher(mountPoint);
		if (m.find()) {
			MapValue v = new MapValue();
			v.put("podUid", m.group(1));
			v.put("volumePlugin", "volume-subpaths");
			v.put("volumeName", m.group(2));
			return v;
		}
		
		return null;
	}
	
	/**
	 * gather 시점에 container 정보를 얻어오기위한 method
	 */
	private void populateTagCountPack(String mountPoint, MapValue volumeInfo, H1<MapValue> h1) throws Exception {
		// An exactly recorded mount takes precedence over the pod-UID fallback.
		if(mountPointLookup.containsKey(mountPoint)) {
			h1.process(mountPointLookup.get(mountPoint));
		} else if (volumeInfo != null) {						
			MapValue podTags = ContainerTagHelper.getInstance().findByPodUid(volumeInfo.getText("podUid"));
			if(podTags != null) {
				MapValue tagsThisTime = new MapValue();
				tagsThisTime.putAll(podTags);
				// Fallback tags get only hostMountPath; no pod mount point is known on this path.
				tagsThisTime.put("hostMountPath", mountPoint);
				h1.process(tagsThisTime);
			} else {
				if(conf.debug)
					Logger.println("populateTagCountPack", "pod not found with uid " + volumeInfo.getText("podUid") + " for mount point " + mountPoint);
			}
		} else {
			if (conf.debug)
				Logger.println("populateTagCountPack", "container not found with mount point " + mountPoint);
		}
	}

	private void sendPack(TagCountPack p) {
		SecurityMaster secu = SecurityMaster.getInstance();
		p.oid = secu.OID;
		p.pcode = secu.PCODE;
		p.onode = Configure.getInstance().ONODE;
		p.category = "kube_pod_volume";

		// Routing depends on the namespace tag.
		String namespace = p.tags.get("namespace").toString();

		// Sends directly through DataPackSender only when the namespace helper returns false.
		if (!ProjectNamespaceHelper.getInstance().send(namespace, p)) {
			DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
		}
	}
	
}
