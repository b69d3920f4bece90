/*
 * Holds values in arrival order until they are sent, bounded by both age and total byte size.
 * Before appending, add drops expired head entries, then evicts the oldest entries until the byte
 * total fits. Before removing the oldest entry, poll also drops expired heads. Every public method
 * synchronizes on the instance.
 */
package valvadex.util;

import java.util.LinkedList;

public class OfflineSendBuffer<V> {
	private static class Entry<V> {
		final V value;
		final int bytes;
		final long time;

		Entry(V value, int bytes, long time) {
			this.value = value;
			this.bytes = bytes;
			this.time = time;
		}
	}

	private final LinkedList<Entry<V>> list = new LinkedList<Entry<V>>();
	private long retainMs;
	private long maxBytes;
	private long bytes;
	private long droppedByAge;
	private long droppedByCapacity;
	private long buffered;

	public OfflineSendBuffer(long retainMs, long maxBytes) {
		this.setLimit(retainMs, maxBytes);
	}

	public synchronized void setLimit(long retainMs, long maxBytes) {
		// Negative limits become zero, and a zero limit makes add refuse every value.
		this.retainMs = retainMs < 0 ? 0 : retainMs;
		this.maxBytes = maxBytes < 0 ? 0 : maxBytes;
	}

	public synchronized boolean add(V value, int size, long now) {
		if (value == null || retainMs <= 0 || maxBytes <= 0) {
			return false;
		}
		// A negative size counts as zero bytes.
		int len = size < 0 ? 0 : size;
		// A value larger than the whole budget is rejected and counted as a capacity drop, without
		// evicting anything.
		if (len > maxBytes) {
			droppedByCapacity++;
			return false;
		}
		evictExpired(now);
		list.addLast(new Entry<V>(value, len, now));
		bytes += len;
		buffered++;
		evictOverCapacity();
		return true;
	}

	public synchronized V poll(long now) {
		evictExpired(now);
		if (list.isEmpty()) {
			return null;
		}
		Entry<V> e = list.removeFirst();
		bytes -= e.bytes;
		return e.value;
	}

	private void evictExpired(long now) {
		while (!list.isEmpty()) {
			Entry<V> head = list.getFirst();
			// Only the head is checked, which assumes entries were added with nondecreasing now
			// values. With retainMs 1000, an entry added at 500 expires once now reaches 1500.
			if (now - head.time < retainMs) {
				break;
			}
			list.removeFirst();
			bytes -= head.bytes;
			droppedByAge++;
		}
	}

	private void evictOverCapacity() {
		while (bytes > maxBytes && !list.isEmpty()) {
			Entry<V> head = list.removeFirst();
			bytes -= head.bytes;
			droppedByCapacity++;
		}
	}

	public synchronized boolean isEmpty() {
		return list.isEmpty();
	}

	public synchronized int size() {
		return list.size();
	}

	public synchronized long getBytes() {
		return bytes;
	}

	public synchronized long getDroppedByAge() {
		return droppedByAge;
	}

	public synchronized long getDroppedByCapacity() {
		return droppedByCapacity;
	}

	public synchronized long getBuffered() {
		return buffered;
	}

	public synchronized void clear() {
		// The drop and buffered counters are kept.
		list.clear();
		bytes = 0;
	}
}
