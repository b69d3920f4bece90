/*
 * Checks how parseKubeletVolumePath splits a kubelet pod path into the pod UID, the volume plugin
 * and the volume name, and that it returns null for other paths and for null.
 */
package valvadex.agent.counter.task.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import valvadex.lang.value.MapValue;

public class PodVolumeHelperTest {
	private static final String UID = "3f1c2a4e-8b7d-4c2e-9a61-5d0e7f9b1a23";

	private static String parsed(String path) {
		MapValue v = PodVolumeHelper.parseKubeletVolumePath(path);
		// The three fields are joined with spaces so that one string comparison checks all of
		// them; a null parse result gives null.
		return v == null ? null : v.getText("podUid") + " " + v.getText("volumePlugin") + " " + v.getText("volumeName");
	}

	@Test
	public void kubeletVolumePaths() {
		assertEquals(UID + " kubernetes.io~csi pvc-1", parsed("/var/lib/kubelet/pods/" + UID + "/volumes/kubernetes.io~csi/pvc-1/mount"));
		// Under volume-subpaths the plugin is reported as "volume-subpaths" and the name is the
		// next segment, "data"; the trailing "app/0" is ignored.
		assertEquals(UID + " volume-subpaths data", parsed("/var/lib/kubelet/pods/" + UID + "/volume-subpaths/data/app/0"));
		assertNull(parsed("/data/shop/uploads"));
		assertNull(parsed(null));
	}
}
