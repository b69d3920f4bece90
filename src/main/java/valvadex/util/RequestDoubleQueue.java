/*
 * Producers call put1 or put2 and consumers block in get; every public method locks the instance,
 * so notifyAll in put wakes getters waiting on the same monitor.
 */
package valvadex.util;

import java.util.LinkedList;

/**
 * Two bounded queues; put1 and put2 refuse when theirs is full, get takes from queue 1 first.
 */
public class RequestDoubleQueue<V> {
	private final LinkedList<V> queue1 = new LinkedList<V>();
	private final LinkedList<V> queue2 = new LinkedList<V>();
	private int capacity1;
	private int capacity2;

	public RequestDoubleQueue(int capacity1, int capacity2) {
		setCapacity(capacity1, capacity2);
	}

	public synchronized void setCapacity(int capacity1, int capacity2) {
		this.capacity1 = capacity1;
		this.capacity2 = capacity2;
	}

	public synchronized boolean put1(V v) {
		return put(queue1, capacity1, v);
	}

	public synchronized boolean put2(V v) {
		return put(queue2, capacity2, v);
	}

	private boolean put(LinkedList<V> q, int capacity, V v) {
		// A capacity of zero or less makes every put on that queue refuse.
		if (q.size() >= capacity)
			return false;
		q.add(v);
		notifyAll();
		return true;
	}

	public synchronized V get(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (queue1.isEmpty() && queue2.isEmpty()) {
			// The wait left is recomputed after each wakeup, so early wakeups do not stretch the
			// total: timeout 1000, woken after 400 with both empty, waits 600 more.
			long wait = end - System.currentTimeMillis();
			// A timeout of zero or less returns null at once when both queues are empty.
			if (wait <= 0)
				return null;
			try {
				wait(wait);
			} catch (InterruptedException e) {
				// Interruption returns null just as a timeout does.
				return null;
			}
		}
		// Queue 2 is served only while queue 1 is empty.
		return queue1.isEmpty() ? queue2.removeFirst() : queue1.removeFirst();
	}
}
