/*
 * Produces one pack for the given time, or throws IOException.
 */
package valvadex.agent.counter.task;

import java.io.IOException;

import valvadex.lang.pack.AbstractPack;

public interface IGeneralProcessor {
	AbstractPack process(long time) throws IOException;
}
