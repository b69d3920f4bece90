package valvadex.agent;

import java.net.InetAddress;

import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 * The agent's identity: OID from the node name, else the host name; PCODE from Configure.
 */
public class SecurityMaster {
	private static SecurityMaster instance;

	/**
	 * Lazily built under the class lock, so every caller gets the same instance.
	 */
	public static synchronized SecurityMaster getInstance() {
		if (instance == null)
			instance = new SecurityMaster();
		return instance;
	}

	public int OID;
	public long PCODE;

	/**
	 * Both values are read once here, so later changes to Configure do not reach OID or PCODE.
	 */
	private SecurityMaster() {
		String name = Configure.getNodeName();
		if (StringUtil.isEmpty(name)) {
			try {
				name = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				// With no node name and no host name, every such agent hashes the same name.
				name = "localhost";
			}
		}
		OID = HashUtil.hash(name);
		PCODE = Configure.PCODE;
	}
}
