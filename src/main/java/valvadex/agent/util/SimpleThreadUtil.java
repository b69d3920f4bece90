/*
 * Runs each task on its own new daemon thread.
 */
package valvadex.agent.util;

public class SimpleThreadUtil {
	public static void runAsync(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}
}
