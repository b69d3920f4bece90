/*
 * Runs one NodeDiskInfo pass at time 1000 and checks that it sends a disk pack (type 8) and one
 * kube_pod_volume pack (type 6) for each pod volume. Before the pass, a ContainerPodsV3Test cycle
 * runs over an empty configuration, and the web container's inspect answer goes to the
 * PodVolumeHelper listener, so the volume mounts are known when process runs. Clearing the
 * collector's frames afterwards leaves only the packs from this pass.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static valvadex.agent.TestNode.WEB;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import valvadex.agent.TestCollector;
import valvadex.agent.TestCollector.Frame;
import valvadex.agent.TestConf;
import valvadex.agent.counter.task.facade.PodVolumeHelper;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.util.HashUtil;

public class NodeDiskInfoTest {
	@Test
	public void processSendsTheDiskPackAndAVolumePackPerPodVolume() throws Exception {
		ContainerPodsV3Test.cycle(TestConf.write(""));
		PodVolumeHelper.getInstance().getContainerInfoListener().process(CAdvisorHelper.getInstance().inspectContainer(WEB));
		TestCollector c = TestConf.collector();
		c.frames.clear();
		new NodeDiskInfo().process(1000L);

		// the disk pack and the volume packs come in any order
		Frame disk = null;
		Map<String, Frame> volumes = new HashMap<String, Frame>();
		// The wait is 10 s until the disk pack has come and 3 s after that, so the loop ends after
		// the first quiet gap. Volume packs are keyed by their hostMountPath tag, and type 6 packs
		// of any other category are skipped.
		for (Frame f; (f = c.next(x -> x.packType == 8 || x.packType == 6, disk == null ? 10000 : 3000)) != null;) {
			if (f.packType == 8)
				disk = f;
			else if ("kube_pod_volume".equals(f.body.get("category")))
				volumes.put((String) f.map("tags").get("hostMountPath"), f);
		}
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> disks = (List<Map<String, Object>>) disk.body.get("disks");
		assertEquals(3, disks.size());
		// The third disk's deviceId and mountPoint are sent as hashes of the device path and the
		// mount path, not as text.
		assertEquals((long) HashUtil.hash("/dev/sdb1"), disks.get(2).get("deviceId"));
		assertEquals((long) HashUtil.hash("/data/shop/uploads"), disks.get(2).get("mountPoint"));
		assertEquals(536870912000L, disks.get(2).get("totalSpace"));
		assertEquals(3.0f, disks.get(2).get("readIops"));

		assertEquals(2, volumes.size());
		// The host root "/" is not a pod volume, so no volume pack is keyed by it.
		assertNull(volumes.get("/"));
		Frame uploads = volumes.get("/data/shop/uploads");
		assertEquals("kube_pod_volume", uploads.body.get("category"));
		assertEquals("/uploads", uploads.map("tags").get("podMountPoint"));
		assertEquals("web-7d9f8-abcde", uploads.map("tags").get("podName"));
		assertEquals(429496729600L, uploads.map("fields").get("available"));
		assertEquals(1000L, uploads.body.get("time"));
		// This is an emptyDir volume under the kubelet pods directory, so its volume name and
		// plugin come from the path segments.
		Map<String, Object> cache = volumes.get("/var/lib/kubelet/pods/3f1c2a4e-8b7d-4c2e-9a61-5d0e7f9b1a23/volumes/kubernetes.io~empty-dir/cache").map("tags");
		assertEquals("cache", cache.get("volumeName"));
		assertEquals("kubernetes.io~empty-dir", cache.get("volumePlugin"));
		assertEquals("shop", cache.get("namespace"));
	}
}
