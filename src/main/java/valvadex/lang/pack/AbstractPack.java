package valvadex.lang.pack;

import java.io.DataOutputStream;
import java.io.IOException;

import valvadex.lang.conf.ConfigValueUtil;

/**
 * A pack's body is all its public fields written as one MapValue.
 */
public abstract class AbstractPack {
	public long pcode;
	public int oid;
	public int onode;
	public long time;

	public abstract short getPackType();

	public void write(DataOutputStream out) throws IOException {
		// Every public field, a subclass's and these four, is written; a new public field changes
		// what is sent.
		ConfigValueUtil.toValue(this).write(out);
	}
}
