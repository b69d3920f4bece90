/*
 * Lazily created singleton that queues outgoing packs for the Sender threads. add uses the queue's
 * first lane and addProfile the second. When a put fails, the item goes to the offline buffer if
 * it is enabled and accepts the item; otherwise it counts as dropped. The constructor starts one
 * Receiver and two Senders and registers an observer that re-applies queue and buffer limits on
 * config change.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.OfflineSendBuffer;
import valvadex.util.RequestDoubleQueue;

public class TcpRequestMgr {
	private static TcpRequestMgr instance;

	public static synchronized TcpRequestMgr getInstance() {
		if (instance == null)
			instance = new TcpRequestMgr();
		return instance;
	}

	/**
	 * One pending send; flag selects the Sender path, and only the overload that takes them fills
	 * pcode and licenseHash.
	 */
	static class Data {
		byte flag;
		int oid;
		short packType;
		byte[] pack;
		public boolean flush;
		long pcode;
		long licenseHash;
	}

	protected Configure conf = Configure.getInstance();
	protected RequestDoubleQueue<Data> queue = new RequestDoubleQueue<Data>(conf.net_send_queue1_size, conf.net_send_queue2_size);
	public final OfflineSendBuffer<Data> offlineBuffer = new OfflineSendBuffer<Data>(bufferRetainMs(conf), bufferMaxBytes(conf));
	public long sendDropped;
	public long seq = 1;
	public long returnSeq = 0;
	public long sendBytes;
	public long sendPack;

	public void add(byte flag, boolean flush, int oid, short packType, byte[] p) {
		Data d = new Data();
		d.flag = flag;
		d.oid = oid;
		d.packType = packType;
		d.pack = p;
		d.flush = flush;
		boolean ok = queue.put1(d);
		if (!ok) {
			onQueueFull(d);
		}
	}

	public void addProfile(byte flag, boolean flush, int oid, short packType, byte[] p) {
		Data d = new Data();
		d.flag = flag;
		d.oid = oid;
		d.packType = packType;
		d.pack = p;
		d.flush = flush;
		boolean ok = queue.put2(d);
		if (!ok) {
			onQueueFull(d);
		}
	}

	private void onQueueFull(Data d) {
		if (conf.net_send_buffer_enabled) {
			// A null pack counts as size 0 against the buffer's byte limit.
			int size = d.pack == null ? 0 : d.pack.length;
			if (offlineBuffer.add(d, size, System.currentTimeMillis()))
				return; // 버퍼에 보관 -- 복구되면 재전송.
		}
		sendDropped++;
	}

	private static long bufferRetainMs(Configure conf) {
		// Converts minutes to milliseconds, so 5 gives 300000; the result is 0 when buffering is
		// disabled.
		return conf.net_send_buffer_enabled ? conf.net_send_buffer_minutes * 60L * 1000L : 0L;
	}

	private static long bufferMaxBytes(Configure conf) {
		// Converts megabytes to bytes, so 10 gives 10485760; the result is 0 when buffering is
		// disabled.
		return conf.net_send_buffer_enabled ? conf.net_send_buffer_max_mb * 1024L * 1024L : 0L;
	}

	public void logSelf(CounterPack1 cp) {
		// The reported count adds queue drops to the buffer's age and capacity drops, and
		// sendDropped is not reset here, unlike the two send counters.
		cp.pack_dropped = sendDropped + offlineBuffer.getDroppedByAge() + offlineBuffer.getDroppedByCapacity();
		sendBytes = 0;
		sendPack = 0;
	}

	public TcpRequestMgr() {
		receiver.start();
		sender.start();
		sender2.start();
		ConfThread.valvadex(receiver);
		ConfThread.valvadex(sender);
		ConfThread.valvadex(sender2);

		queue.setCapacity(conf.net_send_queue1_size, conf.net_send_queue2_size);
		ConfObserver.add("TcpRequestMgr", new Runnable() {
			public void run() {
				queue.setCapacity(conf.net_send_queue1_size, conf.net_send_queue2_size);
				offlineBuffer.setLimit(bufferRetainMs(conf), bufferMaxBytes(conf));
			}
		});
	}

	/**
	 * Java runs instance field initializers before the constructor body, so these threads already
	 * exist when the constructor starts them.
	 */
	final Thread sender = new Sender();
	final Thread sender2 = new Sender();
	final Thread receiver = new Receiver();

	/**
	 * Items built here leave oid at 0 and carry pcode and licenseHash, which Sender's flag 4
	 * one-way send reads.
	 */
	public void add(byte flag, boolean flush, long pcode, short packType, byte[] p, long licenseHash) {
		Data d = new Data();
		d.flag = flag;
		d.pcode = pcode;
		d.packType = packType;
		d.pack = p;
		d.flush = flush;
		d.licenseHash = licenseHash;
		boolean ok = queue.put1(d);
		if (!ok) {
			onQueueFull(d);
		}
	}
}
