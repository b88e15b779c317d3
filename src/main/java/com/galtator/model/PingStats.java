/*
 * Immutable summary of a ping run, built once from totals the caller gathered; only the average
 * and the packet-loss flag are worked out here.
 */
package com.galtator.model;

import java.net.InetAddress;

public class PingStats {
	private final InetAddress address;
	private final long pingCount;
	private final long packetsLost;
	private final float averageTime;
	private final float minTime;
	private final float maxTime;
	private final boolean hasPacketLoss;

	public PingStats(InetAddress address, long pingCount, long packetsLost, float totalTime, float minTime, float maxTime) {
		this.address = address;
		this.pingCount = pingCount;
		this.packetsLost = packetsLost;
		// Float division: a total of 30.0 over 3 pings gives 10.0, and a pingCount of 0 gives NaN
		// or Infinity instead of an exception.
		this.averageTime = totalTime / pingCount;
		this.minTime = minTime;
		this.maxTime = maxTime;
		this.hasPacketLoss = packetsLost > 0;
	}

	@Override
	public String toString() {
		return "PingStats{ia=" + this.address + ", noPings=" + this.pingCount + ", packetsLost=" + this.packetsLost + ", averageTimeTaken=" + this.averageTime + ", minTimeTaken=" + this.minTime + ", maxTimeTaken=" + this.maxTime + '}';
	}
}
