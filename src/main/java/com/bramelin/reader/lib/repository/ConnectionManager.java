package com.bramelin.reader.lib.repository;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Throttles HttpConnection requests: at most MAX_ACTIVE run at once, the rest wait in a FIFO queue.
 * Every run of an HttpConnection ends in didComplete (called again here, harmlessly, after run() returns
 * or throws), which starts the next waiting one.
 */
public class ConnectionManager {
	static final String TAG = "ConnectionManager";
	public static final int MAX_ACTIVE = 4;

	private static ConnectionManager instance;

	private final LinkedList<HttpConnection> queue = new LinkedList<HttpConnection>();
	private final ArrayList<HttpConnection> active = new ArrayList<HttpConnection>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) instance = new ConnectionManager();
		return instance;
	}

	public synchronized void push(HttpConnection connection) {
		queue.add(connection);
		startNext();
	}

	public synchronized void didComplete(HttpConnection connection) {
		active.remove(connection);
		startNext();
	}

	/**
	 * Drops the waiting requests; the running ones finish.
	 */
	public synchronized void clearQueue() {
		queue.clear();
	}

	private void startNext() {
		while (active.size() < MAX_ACTIVE && !queue.isEmpty()) {
			final HttpConnection next = queue.removeFirst();
			active.add(next);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						next.run();
					} finally {
						// run() reports didComplete itself; this frees the slot if it threw first.
						didComplete(next);
					}
				}
			}, TAG).start();
		}
	}
}
