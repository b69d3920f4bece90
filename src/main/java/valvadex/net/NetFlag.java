package valvadex.net;

public class NetFlag {
	/**
	 * 1 hides the payload, 2 block-ciphers it.
	 */
	public static int getSecureMask(byte flag) {
		// Keeps only the low two bits, so a flag of 7 gives 3.
		return flag & 3;
	}
}
