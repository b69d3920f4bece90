/*
 * Turns alerts into level-30 EventPacks for the collector and drops repeats: a title sent less
 * than exception_alert_silent_time ago is ignored. The last send time per title lives in a bounded
 * map, and its size is reapplied from configuration on each recorded send.
 */
package valvadex.agent.exception;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.EventPack;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;

/**
 * Sends an EventPack per title, then stays silent on that title for exception_alert_silent_time.
 */
public class ExceptionAlert {
	private static ExceptionAlert instance;

	public static synchronized ExceptionAlert getInstance() {
		if (instance == null)
			instance = new ExceptionAlert();
		return instance;
	}

	private final Configure conf = Configure.getInstance();
	private final StringKeyLinkedMap<Long> lastSent = new StringKeyLinkedMap<Long>();

	public void alert(String title, String message) {
		long now = DateUtil.currentTime();
		// Check and record share one lock, so concurrent calls with the same title send once.
		synchronized (lastSent) {
			Long last = lastSent.get(title);
			// With a silent time of 60000 and a last send at 1000, a call at 30000 is dropped and
			// one at 61000 is sent.
			if (last != null && now - last < conf.exception_alert_silent_time)
				return;
			lastSent.setMax(conf.exception_alert_buffer_size).put(title, now);
		}
		EventPack e = new EventPack();
		e.level = 30;
		e.time = now;
		e.pcode = SecurityMaster.getInstance().PCODE;
		e.oid = SecurityMaster.getInstance().OID;
		e.status = 2;
		e.title = title;
		e.message = message;
		e.setUuid();
		DataPackSender.send(e.oid, e.getPackType(), DataOutputX.toBytes(e));
	}
}
