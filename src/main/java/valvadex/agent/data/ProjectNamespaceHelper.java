/*
 * Routes packs for namespaces configured as projects. It reads namespace_project settings from
 * Configure, overwrites the pack's pcode and queues the pack one-way through TcpRequestMgr with
 * the access key's 64-bit hash. Namespaces must first be registered with addNamespace before the
 * broadcast send and addText reach them. Texts go out once per namespace, type and hash while they
 * stay in a bounded memo.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.TextPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;

/**
 * A namespace is a project when the settings hold namespace_project.<namespace>.pcode; its packs
 * go one-way under that pcode and the hash of namespace_project.<namespace>.accesskey.
 */
public class ProjectNamespaceHelper {
	/**
	 * This CONTAINER_ID table sends its texts to every registered namespace project instead of
	 * through the shared DataTextAgent.
	 */
	public static final DataTextAgent.TextTable CONTAINER_ID = new DataTextAgent.TextTable((byte) 14) {
		public void add(int hash, String text) {
			getInstance().addText((byte) 14, hash, text);
		}
	};

	private static ProjectNamespaceHelper instance;

	public static synchronized ProjectNamespaceHelper getInstance() {
		if (instance == null)
			instance = new ProjectNamespaceHelper();
		return instance;
	}

	private final StringLinkedSet namespaces = new StringLinkedSet();
	private final StringKeyLinkedMap<String> sentText = new StringKeyLinkedMap<String>().setMax(100000);

	private String getValue(String ns, String key) {
		return Configure.getInstance().getValue("namespace_project." + ns + "." + key);
	}

	public boolean isNamespaceProject(String ns) {
		return getValue(ns, "pcode") != null;
	}

	public void addNamespace(String ns) {
		namespaces.put(ns);
	}

	public boolean send(String ns, AbstractPack pack) {
		// Returns false without sending when the namespace is null or has no pcode setting.
		if (ns == null || !isNamespaceProject(ns))
			return false;
		String accessKey = getValue(ns, "accesskey");
		// The pcode setting must parse as a long, or NumberFormatException reaches the caller.
		pack.pcode = Long.parseLong(getValue(ns, "pcode"));
		// A missing accesskey is hashed as an empty string rather than passed on as null.
		TcpRequestMgr.getInstance().add((byte) 4, true, pack.pcode, pack.getPackType(), DataOutputX.toBytes(pack),
				HashUtil.accessKeyHash64(accessKey == null ? "" : accessKey));
		return true;
	}

	/**
	 * Copies the pack to every namespace project seen so far.
	 */
	public void send(AbstractPack pack) {
		// Registered namespaces without a pcode are skipped inside send.
		for (String ns : namespaces.getArray())
			send(ns, pack);
	}

	public void addText(byte type, int hash, String text) {
		if (text == null)
			return;
		for (String ns : namespaces.getArray()) {
			// The key joins namespace, type and hash, as in prod:14:99, so each project gets a
			// text once.
			if (sentText.put(ns + ":" + type + ":" + hash, text) != null)
				continue;
			TextPack p = new TextPack(type, hash, text);
			p.time = DateUtil.currentTime();
			send(ns, p);
		}
	}
}
