/*
 * Sends a TextPack for each new type and hash pair, so a text goes out once while its pair stays
 * in a bounded memo. The TextTable constants each bind one type byte and forward to the shared
 * instance.
 */
package valvadex.agent.data;

import valvadex.agent.SecurityMaster;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TextPack;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;

/**
 * Sends a text pack once per type and hash, so the collector can name a hashed value.
 */
public class DataTextAgent {
	/**
	 * The texts of one type.
	 */
	public static class TextTable {
		private final byte type;

		TextTable(byte type) {
			this.type = type;
		}

		public void add(int hash, String text) {
			getInstance().add(type, hash, text);
		}
	}

	public static final TextTable NAMESPACE = new TextTable((byte) 11);
	public static final TextTable PODNAME = new TextTable((byte) 12);
	public static final TextTable REPLICASETNAME = new TextTable((byte) 13);
	public static final TextTable CONTAINER_ID = new TextTable((byte) 14);

	private static DataTextAgent instance;

	public static synchronized DataTextAgent getInstance() {
		if (instance == null)
			instance = new DataTextAgent();
		return instance;
	}

	/**
	 * Remembers sent type:hash keys, capped at 100000 entries by setMax.
	 */
	private final StringKeyLinkedMap<String> sent = new StringKeyLinkedMap<String>().setMax(100000);

	public void add(byte type, int hash, String text) {
		// put returns the previous value, so non-null means the pair was already sent. Type 12
		// with hash 77 gives key 12:77. A null text is never sent.
		if (text == null || sent.put(type + ":" + hash, text) != null)
			return;
		SecurityMaster secu = SecurityMaster.getInstance();
		TextPack p = new TextPack(type, hash, text);
		p.pcode = secu.PCODE;
		p.oid = secu.OID;
		p.time = DateUtil.currentTime();
		DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
	}
}
