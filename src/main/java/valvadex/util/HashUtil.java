package valvadex.util;

import java.nio.charset.StandardCharsets;

public class HashUtil {
	/**
	 * 32-bit hash of the text; 0 for null or empty.
	 */
	public static int hash(String s) {
		return s == null ? 0 : s.hashCode();
	}

	/**
	 * 64-bit FNV-1a over the UTF-8 bytes.
	 */
	public static long accessKeyHash64(String s) {
		// These are the standard 64-bit FNV offset basis and prime. A null s throws.
		long h = 0xcbf29ce484222325L;
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			h ^= (b & 0xff);
			h *= 0x100000001b3L;
		}
		return h;
	}
}
