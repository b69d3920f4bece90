/*
 * Every five seconds a daemon thread refreshes the container spec cache from KubeApiHelper and
 * then walks each container spec together with its stats from CAdvisorHelper. For each container
 * it records requests, limits, CPU, memory, pressure, block I/O and network figures through
 * putPerf and putPerfTimeDiff. CPU percentages come from the change since the previous sample,
 * which is kept in cpuPerfCache, so a container's first pass reports 0. A container with no usable
 * CPU stats gets zeroed metrics instead. An exception in a pass is logged, and the loop goes on to
 * the next pass.
 */
package valvadex.agent.scraper;

import java.io.IOException;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.model.BlockDevice;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.model.ContainerStat;
import valvadex.agent.model.PressureStats;
import valvadex.agent.model.PressureValues;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.KubeApiHelper;
import valvadex.lang.H2;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.LongValue;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class ContainerPerfScraper extends Thread {
	private static ContainerPerfScraper containerPerfScraper;

	/**
	 * Lazily creates and starts the single collector thread. Because the method is synchronized,
	 * concurrent first callers cannot start two threads. As a daemon, the thread does not keep the
	 * JVM alive.
	 */
	public synchronized static ContainerPerfScraper getInstance() {
		if (containerPerfScraper == null) {
			containerPerfScraper = new ContainerPerfScraper();
			containerPerfScraper.setDaemon(true);
			containerPerfScraper.start();
		}

		return containerPerfScraper;
	}

	@Override
	public void run() {
		Configure.getInstance();

		while (true) {
			try {
				// The sleep comes before each pass, so the first collection runs about five
				// seconds after start. Any exception is caught inside the loop, so one bad pass
				// never ends the thread.
				ThreadUtil.sleep(1000 * 5);
				process();
			} catch (Exception e) {
				Logger.println("AllPodCollector", "error=" + e.getMessage());
			}
		}
	}

	protected void process() throws Exception {
		collectContainerPerf();
	}

	/**
	 * Holds the previous cumulative CPU reading for each key "containerid-metric" as {cpu,
	 * systemCpu}. There are three keys per running container (total, user, sys), and setMax bounds
	 * the map at 10000 entries.
	 */
	private final StringKeyLinkedMap<Long[]> cpuPerfCache = new StringKeyLinkedMap<Long[]>().setMax(10000);


	private void collectContainerPerf() throws IOException {
		// Taken once per pass, so every container's time-diff counters in this pass share the same
		// timestamp.
		final long now = DateUtil.currentTime();

		// The spec cache is replaced before the listing below, so the listing works from the specs
		// fetched in this pass.
		CAdvisorHelper.getInstance().setContainerSpecCache(KubeApiHelper.getInstance().getAllContainerSpec());

		// The node's core count converts between a percentage of the whole node and cores or
		// millicores in the quota and request ratios below.
		final int cpuCoreCount = ValvadexNodeHelper.getInstance().GetCPUNum();

		CAdvisorHelper.getInstance().listContainersExCache(new H2<ContainerSpec, ContainerStat>() {
			public void process(ContainerSpec cs, ContainerStat st) throws Exception {
				
				// A container without a spec is skipped entirely. Missing stats are handled
				// further down.
				if (cs == null) {
				    return;
				}
				final String containerid = cs.id;

				//cpu, memory, ephemeral storage request and limit
				CAdvisorHelper.getInstance().putPerf(containerid, "cpuRequest", new LongValue(cs.cpuRequest ));
				CAdvisorHelper.getInstance().putPerf(containerid, "memoryRequest", new LongValue(cs.memRequest));
				CAdvisorHelper.getInstance().putPerf(containerid, "ephemeralStorageRequest", new LongValue(cs.ephemeralStorageRequest));
				
				// These limits are published for every container. When stats exist, cpuQuota is
				// overwritten below with the derived millicore quota and limit with the raw
				// memLimit.
				CAdvisorHelper.getInstance().putPerf(containerid, "cpuQuota", new LongValue(cs.cpuLimit ));
				CAdvisorHelper.getInstance().putPerf(containerid, "limit", new LongValue(cs.memLimit));
				CAdvisorHelper.getInstance().putPerf(containerid, "ephemeralStorageLimit", new LongValue(cs.ephemeralStorageLimit));
				if (st != null) {
					CAdvisorHelper.getInstance().putPerf(containerid, "restartcnt", st.restartcnt);
				}
				
				//Check for cpu stats
				if (st == null || st.cpustats == null || st.cpustats.cpuUsage == null || st.cpustats.cpuUsage.totalUsage == null || st.cpustats.systemCpuUsage == null)
				{
					//log error
					if (Configure.getInstance().debug) {
						// This message only builds in debug mode and names the first missing field
						// on each branch of the stats path.
						StringBuilder sb = new StringBuilder();
						sb.append("Container Stats Missing: ");
						if (st == null ) {
							sb.append("st is null ");
						} else {
							if (st.cpustats == null) {
								sb.append("cpustats is null ");
							} else {
								if (st.cpustats.cpuUsage == null) {
									sb.append("cpuUsage is null ");
								} else
									if (st.cpustats.cpuUsage.totalUsage == null) {
										sb.append("totalUsage is null ");
									}

								if (st.cpustats.systemCpuUsage == null) {
									sb.append("systemCpuUsage is null ");
								}
							}
						}


						Logger.println("CPS076", sb.toString() + "cid=" + containerid);
					}
					// Zero defaults keep these metrics present when there are no stats. The return
					// below skips the rest, so state, ready, cpuperiod and the time-diff counters
					// are not written for such a container.
					try {
						//no usable stats found for cpu, so just set defaults for now
						CAdvisorHelper.getInstance().putPerf(containerid, "cpu", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "user", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "sys", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "cpuPerQuota", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "cpuPerRequest", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "memoryPerRequest", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "cpuQuotaPercent", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "throttled_periods", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "throttled_time", 0);
						
						CAdvisorHelper.getInstance().putPerf(containerid, "memory", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "failcnt", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "maxUsage", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "inactiveFile", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalRss", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalCache", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalPgfault", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalUnevictable", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "memoryPerRequest", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "memoryWorkingSet", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "memoryWorkingSetPercent", 0);
						
						CAdvisorHelper.getInstance().putPerf(containerid, "network.rxDropped", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "network.rxErrors", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "network.txDropped", 0);
						CAdvisorHelper.getInstance().putPerf(containerid, "network.txErrors", 0);
						return;

					}catch (Exception ex) {
						Logger.println(this.getClass(), ex);
					}
				}

				//Found cpu stats to continue
				try {
					// cpuquota in lower case holds the raw limit. It is a separate key from the
					// derived cpuQuota written below.
					CAdvisorHelper.getInstance().putPerf(containerid, "cpuperiod", cs.cpuperiod);
					CAdvisorHelper.getInstance().putPerf(containerid, "cpuquota", cs.cpuLimit);


					CAdvisorHelper.getInstance().putPerf(containerid, "state", cs.state);
					CAdvisorHelper.getInstance().putPerf(containerid, "ready", cs.ready);

					// cpuQuotaPercent is the share of the whole node the container may use, with
					// 100 meaning all cores. cpuQuota is in millicores and defaults to cores ×
					// 1000.
					float cpuQuotaPercent = 100f;
					//update node quota if no period, no quota is set
					final float MILLI_CORE_RATIO = cpuCoreCount * 1000 ;
					float cpuQuota = MILLI_CORE_RATIO;
					
					// With a limit and a period, the limit is read as time per period. For
					// example, limit 50000, period 100000 and 4 cores give a percent of 100 × 0.5
					// / 4 = 12.5 and a quota of 500 millicores.
					if(cs.cpuLimit > 0 && cs.cpuperiod > 0) {
						cpuQuotaPercent *= (float)cs.cpuLimit / cs.cpuperiod / cpuCoreCount;
						cpuQuota = ((float) cs.cpuLimit / cs.cpuperiod) * 1000;
					} else if(cs.cpuperiod == 0 && cs.cpuLimit > 0 && cs.cpuLimit < MILLI_CORE_RATIO) {
						cpuQuotaPercent *= cs.cpuLimit / MILLI_CORE_RATIO;
						cpuQuota = cs.cpuLimit;
					}
					
					// Converts the percent back to cores. For example, 12.5 × 4 / 100 = 0.5 cores.
					// With no limit the result equals cpuCoreCount.
					CAdvisorHelper.getInstance().putPerf(containerid, "cpuCore", new FloatValue(cpuQuotaPercent * cpuCoreCount / 100 ));
					CAdvisorHelper.getInstance().putPerf(containerid, "cpuQuota", new FloatValue(cpuQuota));
					CAdvisorHelper.getInstance().putPerf(containerid, "restartcnt", new LongValue(st.restartcnt));

					//If container has running state
					if (cs.state == 114) {

						// Each call keeps its own baseline under a separate key. The results are
						// the change in that counter as a percentage of the change in system CPU
						// time.
						float totalCpu = calcCpuUsage(containerid, "total", st.cpustats.cpuUsage.totalUsage, st.cpustats.systemCpuUsage);
						float userCpu = calcCpuUsage(containerid, "user", st.cpustats.cpuUsage.usageUsermode , st.cpustats.systemCpuUsage);
						float sysCpu = calcCpuUsage(containerid, "sys", st.cpustats.cpuUsage.usageKernelmode, st.cpustats.systemCpuUsage);

						// Working set is usage less inactive file cache. A missing usage or stats
						// block counts as 0.
						long mem_working_set = ((st.memstats.usage != null) ? st.memstats.usage : 0)
								- ((st.memstats.stats != null) ? st.memstats.stats.inactiveFile : 0);

						CAdvisorHelper.getInstance().putPerf(containerid, "cpu", new FloatValue(totalCpu));
						CAdvisorHelper.getInstance().putPerf(containerid, "user", new FloatValue(userCpu));
						CAdvisorHelper.getInstance().putPerf(containerid, "sys", new FloatValue(sysCpu));

						// Measures usage against the allowed share and caps it at 100. For
						// example, totalCpu 10 with a cpuQuotaPercent of 12.5 gives 80.
						float cpuPerQuota = 100 * totalCpu / cpuQuotaPercent;
						
						cpuPerQuota = Math.min(cpuPerQuota, 100f);
						
						CAdvisorHelper.getInstance().putPerf(containerid, "cpuPerQuota", new FloatValue(cpuPerQuota));

						float cpuPerRequest = 0f;
						// totalCpu is a percentage of the node, so multiplying by cores gives a
						// percentage of one core, and the ×10 turns that into millicores. For
						// example, 4 cores at 10 percent gives 400m; against a 200m request that
						// is 200. The result is capped at 100 only when the request equals the
						// limit.
						if(cs.cpuRequest > 0) {
							//core 단위 환산 필요함 요청이 m 단위이기 때문에 10x 추가
							cpuPerRequest = 100 * (totalCpu * cpuCoreCount * 10) / ((float) cs.cpuRequest) ;							
							if(cs.cpuRequest == cs.cpuLimit)
								cpuPerRequest = Math.min(cpuPerRequest, 100f);
						}
						CAdvisorHelper.getInstance().putPerf(containerid, "cpuPerRequest", new FloatValue(cpuPerRequest));
				

						// Working set against the memory request. For example, a working set of
						// 300 with a request of 600 gives 50. Without a request the result stays
						// 0.
						float memoryPerRequest = 0f;
						if(cs.memRequest > 0) {
							memoryPerRequest = 100f * ((float) mem_working_set) / cs.memRequest;
						}
						CAdvisorHelper.getInstance().putPerf(containerid, "memoryPerRequest", new FloatValue(memoryPerRequest));
						CAdvisorHelper.getInstance().putPerf(containerid, "cpuQuotaPercent", new FloatValue(cpuQuotaPercent));
					
						CAdvisorHelper.getInstance().putPerf(containerid, "throttled_periods", new FloatValue(st.cpustats.throttlingData.throttledPeriods));
						CAdvisorHelper.getInstance().putPerf(containerid, "throttled_time", new FloatValue(st.cpustats.throttlingData.throttledTime));
						
						
						// Container and pod pressure are stored under separate psi and podPsi key
						// prefixes. A null pressure block writes nothing.
						putPsiPerf(containerid, "psi", st.pressure);
						putPsiPerf(containerid, "podPsi", st.podPressure);
						
						// Swap is only published when reported, so containers without it get no
						// memorySwap key at all.
						if(st.memstats.swapUsage != null) {
							CAdvisorHelper.getInstance().putPerf(containerid, "memorySwap", st.memstats.swapUsage);
						}
						CAdvisorHelper.getInstance().putPerf(containerid, "memory", st.memstats.usage);
						CAdvisorHelper.getInstance().putPerf(containerid, "failcnt", st.memstats.failcnt);
						CAdvisorHelper.getInstance().putPerf(containerid, "limit", cs.memLimit);
						CAdvisorHelper.getInstance().putPerf(containerid, "maxUsage", st.memstats.maxusage);

						if(st.memstats.stats != null) {
							CAdvisorHelper.getInstance().putPerf(containerid, "inactiveFile", st.memstats.stats.inactiveFile);
							CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalRss", st.memstats.stats.totalRss);
							CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalCache", st.memstats.stats.totalCache);
							CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalPgfault", st.memstats.stats.totalPgfault);
							CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalUnevictable", st.memstats.stats.totalUnevictable);
							memoryPerRequest = 0f;
							if(cs.memRequest > 0) {
								memoryPerRequest = 100f * ((float) mem_working_set) / cs.memRequest;
							}
							CAdvisorHelper.getInstance().putPerf(containerid, "memoryPerRequest", new FloatValue(memoryPerRequest));
						}

						// This uses the limit reported in the stats rather than the spec's
						// memLimit. A null or zero limit leaves the percentage at 0.
						float mem_working_set_percent = 0f;
						if(st.memstats.limit != null && st.memstats.limit > 0) {
							mem_working_set_percent = 100f * (float) mem_working_set / st.memstats.limit;
						}
						CAdvisorHelper.getInstance().putPerf(containerid, "memoryWorkingSet", new LongValue(mem_working_set));
						CAdvisorHelper.getInstance().putPerf(containerid, "memoryWorkingSetPercent", new FloatValue(mem_working_set_percent));

						// blkio 합계를 조회
						BlockDevice blkio = st.getTotalBlkio();
						// Cumulative read/write counts and bytes summed over block devices are
						// handed over with the pass timestamp for differencing between passes.
						CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "ioServicedRecursive.Read", blkio.read.ioServicedRecursive);
						CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "ioServicedRecursive.Write", blkio.write.ioServicedRecursive);
						CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "ioServiceBytesRecursive.Read", blkio.read.ioServiceBytesRecursive);
						CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "ioServiceBytesRecursive.Write", blkio.write.ioServiceBytesRecursive);

						if (st.network != null) {
							// Byte counters are multiplied by 8 to give bits before differencing.
							// Dropped and error counts are published as they stand.
							CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "network.rxBytes", st.network.rxBytes * 8l);
							CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "network.rxPackets", st.network.rxPackets);
							CAdvisorHelper.getInstance().putPerf(containerid, "network.rxDropped", st.network.rxDropped);
							CAdvisorHelper.getInstance().putPerf(containerid, "network.rxErrors", st.network.rxErrors);
							CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "network.txBytes", st.network.txBytes * 8l);
							CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "network.txPackets", st.network.txPackets);
							CAdvisorHelper.getInstance().putPerf(containerid, "network.txDropped", st.network.txDropped);
							CAdvisorHelper.getInstance().putPerf(containerid, "network.txErrors", st.network.txErrors);
						}

					}
				} catch (Exception ex) {
					Logger.println(this.getClass(), ex);
				}

			}

			// On the first sample for a key, this stores a baseline and returns 0. Later it
			// returns 100 × cpuDelta / systemDelta. For example, cpu going from 1,000,000 to
			// 1,050,000 while system goes from 10,000,000 to 11,000,000 gives 5. If either delta
			// is zero or negative, as after a counter reset, the new readings replace the baseline
			// and 0 is returned.
			private float calcCpuUsage(String containerid, String metric, long cpu, long systemCpuUsage) {
				final String key = containerid + "-" + metric;
				if (cpuPerfCache.containsKey(key)) {
					long precpu = cpuPerfCache.get(key)[0];
					long systemcpudiff = 0;
					long cpudelta = 0;
					long presystemcpuUsage = cpuPerfCache.get(key)[1];

					//calculation for system value
					systemcpudiff = systemCpuUsage - presystemcpuUsage;
					//calculation for cpu value
					cpudelta = cpu - precpu;
					//value cannot be negative
					if (systemcpudiff > 0 && cpudelta > 0) {
						cpuPerfCache.put(key, new Long[] { cpu, systemCpuUsage });
						return (100 * ((float) cpudelta) / ((float) systemcpudiff));
					}
				}
				//saves current value for future calculation and no value to return
				cpuPerfCache.put(key, new Long[] { cpu, systemCpuUsage });
				return  0;
			}
		});
	}

	/**
	 * Writes cumulative some/full totals for CPU, memory and I/O, producing keys such as
	 * psiCpuSomeTotal or podPsiIoFullTotal. A null block is skipped.
	 */
	private void putPsiPerf(String containerid, String keyPrefix, PressureStats ps) {
		if (ps == null) return;
		putPsiValues(containerid, keyPrefix + "Cpu", ps.cpu);
		putPsiValues(containerid, keyPrefix + "Mem", ps.memory);
		putPsiValues(containerid, keyPrefix + "Io", ps.io);
	}
	
	/**
	 * A null PressureValues writes nothing, so absent resources leave no keys rather than zeros.
	 */
	private void putPsiValues(String containerid, String key, PressureValues pv) {
		if (pv == null) return;
		CAdvisorHelper.getInstance().putPerf(containerid, key + "SomeTotal", new LongValue(pv.someTotal));
		CAdvisorHelper.getInstance().putPerf(containerid, key + "FullTotal", new LongValue(pv.fullTotal));
	}
}
