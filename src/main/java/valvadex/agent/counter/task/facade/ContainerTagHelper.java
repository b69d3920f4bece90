/*
 * Caches container tag maps for the whole process; onContainerTag fills the cache, and readers
 * look entries up by container id or pod UID. A tag map with a non-empty podUid is indexed under
 * both keys, and each index is capped at 3000 entries.
 */
package valvadex.agent.counter.task.facade;

import valvadex.lang.H1;
import valvadex.lang.value.MapValue;
import valvadex.util.StringKeyLinkedMap;

public class ContainerTagHelper {
	private static ContainerTagHelper instance;
	public static synchronized ContainerTagHelper getInstance() {
		if(instance == null)
			instance = new ContainerTagHelper();
		return instance;
	}
	
	private StringKeyLinkedMap<MapValue> containerTags = new StringKeyLinkedMap<MapValue>().setMax(3000);
	private StringKeyLinkedMap<MapValue> podUidTags = new StringKeyLinkedMap<MapValue>().setMax(3000);
	public void onContainerTag(String containerId, MapValue tags) {
		containerTags.put(containerId, tags);
		String podUid = tags.getText("podUid");
		// The same MapValue is stored under both keys; a later container with the same podUid
		// replaces the pod entry.
		if(podUid!=null&&podUid.length()>0)
			podUidTags.put(podUid, tags);
	}

	public boolean find(String containerId, H1<MapValue> h1) throws Exception {
		
		// An unknown id returns false without calling h1.
		if(containerTags.containsKey(containerId)){
			h1.process(containerTags.get(containerId));
			return true;
		}
		
		return false;
	}

	public MapValue findByPodUid(String podUid) {
		if (podUid == null || podUid.length()<1) {
			return null;
		} 
		
		return podUidTags.get(podUid);		
	}
}
