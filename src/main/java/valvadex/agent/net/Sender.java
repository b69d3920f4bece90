/*
 * Runs as a daemon thread that drains the TcpRequestMgr singleton onto the TcpSession. Each pass
 * waits for an open session and takes an offline-buffer item before a live-queue item. It sends a
 * time sync (flag -2) once the interval has passed, then sends the pack one-way, plain, or
 * cipher-transformed. Finally it adds to the manager's byte and pack counters.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.exception.ExceptionAlert;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.EventPack;
import valvadex.net.NetFlag;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class Sender extends Thread {
	/**
	 * This is static, so every Sender thread shares one sync clock, and a sync by either thread
	 * restarts the interval for both.
	 */
	static long last_time_sync = 0;
	Configure conf = Configure.getInstance();

	public Sender() {
		setDaemon(true);
	}

	public void run() {
		SecurityMaster secu = SecurityMaster.getInstance();
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		TcpSession tcpSession = TcpSession.getInstance();

		tcpSession.send(secu.OID, (byte) -2, true, DataOutputX.toBytes(DateUtil.currentTime()));

		int cypher_level = conf.cypher_level;
		TcpRequestMgr.Data data = null;
		while (true) {
			if (tcpSession.isOpen() == false) {
				ThreadUtil.sleep(100);
				continue;
			}
			data = mgr.offlineBuffer.poll(System.currentTimeMillis());
			if (data == null) {
				data = mgr.queue.get(1000);
				if (data == null) {
					continue;
				}
			}
			// A change in cypher_level closes the session, so later passes wait until it is open
			// again before sending under the new level.
			if (cypher_level != conf.cypher_level) {
				cypher_level = conf.cypher_level;
				tcpSession.close();
				continue;
			}

			int len = 0;
			try {
				long now = System.currentTimeMillis();
				if (now > last_time_sync + conf.time_sync_interval_ms) {
					last_time_sync = now;
					tcpSession.send(secu.OID, (byte) -2, true, DataOutputX.toBytes(DateUtil.currentTime()));
				}

				// Flag 4 items carry pcode and licenseHash instead of oid, and they skip
				// encryption and the byte counters.
				if (data.flag == 4) {
					tcpSession.sendOneWay(data.pcode, data.licenseHash, data.pack, data.flush);
					continue;
				}
				if (conf.cypher_level == 0) {
					byte[] b = data.pack;
					tcpSession.send(data.oid, data.flag, data.flush, b);
					len = b.length;
				} else {
					// Mask 1 applies hide to the raw pack. Mask 2 first pads to blocks of
					// cypher_level/8 bytes; for example, level 128 gives 16.
					switch (NetFlag.getSecureMask(data.flag)) {
					case 1:
						if (CypherConf.cypher != null) {
							byte[] b = data.pack;
							b = CypherConf.cypher.hide(b);
							tcpSession.send(data.oid, data.flag, data.flush, b);
							len = b.length;
						}
						break;
					case 2:
						if (CypherConf.cypher != null) {
							byte[] b = fill(data.pack, conf.cypher_level / 8);
							b = CypherConf.cypher.encryptBlock(b);
							tcpSession.send(data.oid, data.flag, data.flush, b);
							len = b.length;
						}
						break;
					default:
						byte[] b = data.pack;
						tcpSession.send(data.oid, data.flag, data.flush, b);
						len = b.length;
					}
				}

				// An item over net_send_max_bytes has already been sent by this point; it raises
				// an alert and is left out of sendBytes and sendPack.
				if (len > conf.net_send_max_bytes) {
					String message = "Too big data - pcode=" + data.pcode + "; +oid=" + data.oid + ";PackType=" + data.packType + ";len=" + len + ";";
					ExceptionAlert.getInstance().alert("NEW_OVERFLOW", message);
					continue;
				}
				mgr.sendBytes += len;
				mgr.sendPack++;
			} catch (Throwable t) {
				Logger.println("A117", 10, t);
			}
		}
	}

	/**
	 * Zero-pads src to a multiple of fmtLen. For example, 20 bytes with fmtLen 16 leave remainder
	 * 4 and give a 32-byte copy, while an exact multiple returns the same array. fmtLen must be
	 * nonzero, or the modulo throws ArithmeticException.
	 */
	private static byte[] fill(byte[] src, int fmtLen) {
		int remainder = src.length % fmtLen;
		if (remainder == 0) {
			return src;
		} else {
			byte[] dest = new byte[src.length + fmtLen - remainder];
			System.arraycopy(src, 0, dest, 0, src.length);
			return dest;
		}
	}

	private void errorOverflow(int oid, String message) {
		EventPack e = new EventPack();
		e.level = 30;
		e.time = DateUtil.currentTime();
		e.pcode = SecurityMaster.getInstance().PCODE;
		e.oid = oid;
		e.status = 2;
		e.title = "NEW_OVERFLOW";
		e.message = message;
		e.setUuid();
		DataPackSender.send(e.oid, e.getPackType(), DataOutputX.toBytes(e));
	}

}
