/*
 * A single daemon thread, made and started on the first getInstance call, drains a queue of log
 * lines and turns each into a LogSinkPack sent through DataPackSender. Any thread may call add,
 * while only this thread builds and sends packs.
 */
package valvadex.agent.nodelog.logsink;

import java.util.concurrent.LinkedBlockingQueue;

import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.LogSinkPack;

/**
 * Sends each log line as a log pack; lines over logsink_queue_size waiting are dropped.
 */
public class LogSenderThread extends Thread {
	private static LogSenderThread instance;

	public static synchronized LogSenderThread getInstance() {
		if (instance == null) {
			instance = new LogSenderThread();
			instance.setName("ValvaDex-LogSender");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private final LinkedBlockingQueue<LineLog> queue = new LinkedBlockingQueue<LineLog>();

	public void add(LineLog log) {
		if (queue.size() < ConfLogSink.logsink_queue_size)
			queue.offer(log);
	}

	public void run() {
		while (true) {
			try {
				// An interrupt is swallowed and the loop waits for the next line.
				send(queue.take());
			} catch (InterruptedException e) {
			}
		}
	}

	private void send(LineLog log) {
		SecurityMaster secu = SecurityMaster.getInstance();
		LogSinkPack p = new LogSinkPack();
		p.pcode = secu.PCODE;
		p.oid = secu.OID;
		p.time = log.time;
		p.category = log.category;
		p.tags.put("pod", log.pod);
		p.tags.put("namespace", log.namespace);
		p.tags.put("containerId", log.containerid);
		p.tags.put("containerName", log.containerName);
		// These are added after the four fixed tags, so a line tag with the same key replaces one
		// of them.
		p.tags.putAll(log.tags);
		// The cut counts chars: with logsink_line_size 1000, a 1500-char line keeps its first
		// 1000.
		p.content = log.line.length() > ConfLogSink.logsink_line_size ? log.line.substring(0, ConfLogSink.logsink_line_size) : log.line;
		DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
	}
}
