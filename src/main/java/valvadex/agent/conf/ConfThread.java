/*
 * Keeps a shared list of threads; valvadex adds to it under the class lock.
 */
package valvadex.agent.conf;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent's long-running threads.
 */
public class ConfThread {
	public static final List<Thread> threads = new ArrayList<Thread>();

	public static synchronized void valvadex(Thread t) {
		threads.add(t);
	}
}
