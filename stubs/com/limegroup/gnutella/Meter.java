// Stand-in for the Gnutella core: counts the bytes of a transfer, for its bandwidth in KB/s.
package com.limegroup.gnutella;

public class Meter {
	private long start = System.currentTimeMillis();
	private long amount;

	public synchronized void add(int n) {
		amount += n;
	}

	public synchronized long getAmount() {
		return amount;
	}

	public long elapsed() {
		return System.currentTimeMillis() - start;
	}

	public synchronized float bandwidth() {
		return amount / 1.024f / Math.max(1, elapsed());
	}
}
