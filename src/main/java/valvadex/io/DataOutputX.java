/*
 * Turns a long or a pack into a byte array for sending.
 */
package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import valvadex.lang.pack.AbstractPack;

public class DataOutputX {
	/**
	 * Eight bytes, big-endian.
	 */
	public static byte[] toBytes(long v) {
		return ByteBuffer.allocate(8).putLong(v).array();
	}

	/**
	 * The pack type as a short, then the pack's body.
	 */
	public static byte[] toBytes(AbstractPack pack) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			out.writeShort(pack.getPackType());
			pack.write(out);
		} catch (IOException e) {
			// An IOException is rethrown unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
		return bout.toByteArray();
	}
}
