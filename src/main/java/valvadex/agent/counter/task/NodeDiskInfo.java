/*
 * Collects node disk metrics on a background thread and forwards them in two forms. process
 * schedules the work and returns null at once, so callers never get a pack from it. The worker
 * reads the agent's oid, pcode and node id, then asks CAdvisorHelper for disk metrics. For each
 * batch, the handler first builds one SMDiskPack holding a Disk per device and sends it,
 * registering the device, mount point and file system names as hashed text. It then passes each
 * entry to PodVolumeHelper to build per-volume tag packs. diskIOMap is a bounded nested cache
 * keyed by pcode, oid and name.
 */
package valvadex.agent.counter.task;

import java.io.IOException;
import java.util.ArrayList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.facade.PodVolumeHelper;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.model.NodeDiskPerf;
import valvadex.agent.model.NodeDiskStats;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.ExceptionUtil;
import valvadex.agent.util.SimpleThreadUtil;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.sm.Disk;
import valvadex.lang.pack.sm.SMDiskPack;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public class NodeDiskInfo implements IGeneralProcessor {

	@Override
	public AbstractPack process(long time) throws IOException {
		SimpleThreadUtil.runAsync(new Runnable(){
			@Override
			public void run() {
				// The identifiers are read once per run, so every pack built from this batch
				// carries the same oid, pcode and onode.
				SecurityMaster secu = SecurityMaster.getInstance();
				final int oid = secu.OID;
				final long pcode = secu.PCODE;
				final int onode = Configure.getInstance().ONODE;
				
				try {
					CAdvisorHelper.getInstance().getDiskPerfEx(0, new H1<NodeDiskPerf[]>(){
						@Override
						public void process(NodeDiskPerf[] perfs) throws Exception {
							// The node-level disk pack is built and sent before the per-volume
							// packs for the same entries.
							sendDiskPerf(perfs);
							sendPodVolPerf(perfs);
						}

						private void sendPodVolPerf(NodeDiskPerf[] perfs) {
							if(Configure.getInstance().debug)
								Logger.green("sendPodVolPerf", "start");
							// A failure on one entry is printed, and the loop moves on to the next
							// entry.
							for(NodeDiskPerf nodeDiskPerf: perfs) {							
								PodVolumeHelper helper = PodVolumeHelper.getInstance();
								try {
									// Boxed Long fields are passed through unchanged;
									// onDiskPerfGather unboxes them only once tags for the mount
									// point are found.
									helper.onDiskPerfGather(time, nodeDiskPerf.device, nodeDiskPerf.mountPoint
											,nodeDiskPerf.fileSystem, nodeDiskPerf.available, nodeDiskPerf.capacity
											,nodeDiskPerf.availablePercent, nodeDiskPerf.usedSpace, nodeDiskPerf.usedPercent
											,nodeDiskPerf.free, nodeDiskPerf.freePercent, nodeDiskPerf.InodeTotal
											,nodeDiskPerf.InodeUsed, nodeDiskPerf.InodeUsedPercent);
								} catch (Exception e) {
									ExceptionUtil.printStackTrace(e);
								}
							}
						}
						
						private void sendDiskPerf(NodeDiskPerf[] perfs) {
							SMDiskPack p = new SMDiskPack();
							p.pcode = pcode;
							p.oid = oid;
							p.onode = onode;
							p.time = time;
							p.os = 9;
							ArrayList<Disk> disks = new ArrayList<Disk>();
							
							for(NodeDiskPerf nodeDiskPerf: perfs) {
								try {
									Disk d = new Disk();
									d.count = 1;
									// Names travel as integer hashes, and each hash is registered
									// with its original text in both the text agent and the
									// namespace helper.
									d.deviceId = HashUtil.hash(nodeDiskPerf.device);
									DataTextAgent.getInstance().add((byte) 21, d.deviceId, nodeDiskPerf.device);
									ProjectNamespaceHelper.getInstance().addText((byte) 21, d.deviceId, nodeDiskPerf.device);
									
									d.mountPoint = HashUtil.hash(nodeDiskPerf.mountPoint);
									DataTextAgent.getInstance().add((byte) 22, d.mountPoint, nodeDiskPerf.mountPoint);
									ProjectNamespaceHelper.getInstance().addText((byte) 22, d.mountPoint, nodeDiskPerf.mountPoint);

									d.fileSystem = HashUtil.hash(nodeDiskPerf.fileSystem);
									DataTextAgent.getInstance().add((byte) 23, d.fileSystem, nodeDiskPerf.fileSystem);
									ProjectNamespaceHelper.getInstance().addText((byte) 23, d.fileSystem, nodeDiskPerf.fileSystem);

									d.freeSpace = nodeDiskPerf.available;
									d.totalSpace = nodeDiskPerf.capacity;
									d.freePercent = nodeDiskPerf.availablePercent;

									d.usedSpace = nodeDiskPerf.usedSpace;
									d.usedPercent = nodeDiskPerf.usedPercent;
			
									d.blksize = nodeDiskPerf.Blksize;
									// A null ReadIops or ReadBps throws here; the catch below then
									// drops this disk from the pack.
									d.readIops = nodeDiskPerf.ReadIops.floatValue();
									d.writeIops = nodeDiskPerf.WriteIops;
									d.queueLength = nodeDiskPerf.QueueLength;
									d.readBps = nodeDiskPerf.ReadBps.floatValue();
									d.writeBps = nodeDiskPerf.WriteBps;
									d.ioPercent = nodeDiskPerf.IOPercent;
									
									d.inodeTotal = nodeDiskPerf.InodeTotal;
									d.inodeUsed = nodeDiskPerf.InodeUsed;
									d.inodeUsedPercent = nodeDiskPerf.InodeUsedPercent;
									
									disks.add(d);
								} catch (Exception e) {
									if(Configure.getInstance().debug)
										Logger.red("error=" + e.getMessage());
								}
							}
							// With zero usable disks, an empty array is set and the pack is still
							// sent.
							Disk[] diskArray = new Disk[disks.size()];
							p.disks = disks.toArray(diskArray);
							DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
							// When child-project node perf is enabled, the same pack is also
							// routed through the namespace helper.
							if (Configure.getInstance().nodeperf_childproject_enabled) {
								ProjectNamespaceHelper.getInstance().send(p);
							}
						}

					});
				} catch(Exception e) {
					// Errors from getDiskPerfEx are logged only in debug mode; this.getClass()
					// here is the anonymous Runnable's class.
					if(Configure.getInstance().debug)
						Logger.println(this.getClass(), e);
				}
			}
		});
		// Returns null because sending happens inside the async worker, not through the return
		// value.
		return null;
	}
	
	/**
	 * Three-level cache from pcode to oid to name to NodeDiskStats, capped at 2000 oids per pcode
	 * and 10000 names per oid; no cap is set on the outer level here.
	 */
	LongKeyLinkedMap<IntKeyLinkedMap<StringKeyLinkedMap<NodeDiskStats>>> diskIOMap = new LongKeyLinkedMap<IntKeyLinkedMap<StringKeyLinkedMap<NodeDiskStats>>>(){
		protected IntKeyLinkedMap<StringKeyLinkedMap<NodeDiskStats>> create(long pcode) {
			IntKeyLinkedMap<StringKeyLinkedMap<NodeDiskStats>> pcodeMap = new IntKeyLinkedMap<StringKeyLinkedMap<NodeDiskStats>>() {
				@Override
				protected StringKeyLinkedMap<NodeDiskStats> create(int oid) {
					StringKeyLinkedMap<NodeDiskStats> diskMap = new StringKeyLinkedMap<NodeDiskStats>();
					diskMap.setMax(10000);
					return diskMap;
				}
			};
			pcodeMap.setMax(2000);
			return pcodeMap;
		}
	};
}
