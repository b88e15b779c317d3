/*
 * Probes one address and returns a PingResult, first through SystemPing and, if that throws
 * anything other than an interruption, through InetAddress.isReachable. An interruption is not
 * retried; it comes back as an unreachable result whose error is "Interrupted".
 */
package com.galtator.model;

import java.io.IOException;
import java.net.InetAddress;

public class PingProbe {
	public static PingResult ping(InetAddress address, PingConfig config) {
		try {
			return pingViaSystem(address, config);
		} catch (InterruptedException e) {
			PingResult r = new PingResult(address);
			r.reachable = false;
			r.error = "Interrupted";
			return r;
		} catch (Exception e) {
			// Fall back to InetAddress reachability when the system ping fails
			return pingByReachability(address, config);
		}
	}

	public static PingResult pingViaSystem(InetAddress address, PingConfig config) throws IOException, InterruptedException {
		return SystemPing.ping(address, config);
	}

	public static PingResult pingByReachability(InetAddress address, PingConfig config) {
		PingResult result = new PingResult(address);
		// A null address returns at once as unreachable, with error left null and timeTaken at 0.
		if (address == null) {
			result.reachable = false;
			return result;
		}

		try {
			long timeBefore = System.nanoTime();
			// A null NetworkInterface lets Java use any interface; the configured TTL and timeout
			// are passed through unchanged.
			boolean reachable = address.isReachable(null, config.getTtl(), config.getTimeout());
			// Nanoseconds become milliseconds: 2,500,000 ns elapsed gives 2.5.
			result.timeTaken = (System.nanoTime() - timeBefore) / 1000000.0F;
			result.reachable = reachable;
			if (!reachable) {
				result.error = "Timed Out";
			}
			return result;
		} catch (IOException e) {
			result.reachable = false;
			result.error = "IOException: " + e.getMessage();
			return result;
		}
	}

}
