package valvadex.agent.conf;

/**
 * The cipher for hidden and block-ciphered packets; null until a key is set.
 */
public class CypherConf {
	public interface Cypher {
		byte[] hide(byte[] b);

		byte[] encryptBlock(byte[] b);
	}

	/**
	 * Users must check for null before hiding or block-ciphering.
	 */
	public static Cypher cypher;
}
