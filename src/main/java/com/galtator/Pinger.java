package com.galtator;

import com.galtator.model.PingConfig;
import com.galtator.model.PingProbe;
import com.galtator.model.PingResult;
import com.galtator.model.PingStats;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Pings one host on a background thread, reporting each probe to a PingListener and then one
 * summary. Set options before startPing, because the worker thread reads them.
 */
public class Pinger {
	private String host = null;
	private InetAddress address;
	private final PingConfig config;

	/**
	 * Millisecond interval between pings. Defaults to 0.
	 */
	private int interval = 0;
	/**
	 * Number of times to ping. Defaults to 1.
	 */
	private int count = 1;

	private volatile boolean cancelled = false;

	private Pinger() {
		config = new PingConfig();
	}

	/**
	 * This is the only way to build a Pinger. The host is resolved later, on the worker thread, so
	 * an unknown host is reported through onError rather than thrown here.
	 */
	public static Pinger create(String host) {
		Pinger pinger = new Pinger();
		pinger.setHost(host);
		return pinger;
	}

	/**
	 * Resolves at most once and then reuses the cached address. The lookup may block, so it runs
	 * only on the worker thread.
	 */
	private void resolveAddress() throws UnknownHostException {
		if (address == null) {
			if (host != null) {
				address = InetAddress.getByName(host);
			}
		}
	}

	private void setHost(String host) {
		this.host = host;
	}

	/**
	 * Sets how long (in milliseconds) to wait for echo before timing out.
	 *
	 * @param millis milliseconds to wait for a reply
	 * @return Pinger object for chainable calls
	 */
	public Pinger setTimeout(int millis) {
		if (millis < 0) {
			throw new IllegalArgumentException("Times cannot be less than 0");
		}
		this.config.setTimeout(millis);
		return this;
	}


	/**
	 * Executes the ping along with all configuration set on this Pinger instance.
	 * Results are delivered via the specified PingListener.
	 *
	 * @param listener interface to collect PingResult objects
	 * @return Pinger object for chainable calls
	 */
	public Pinger startPing(final PingListener listener) {
		cancelled = false;
		// Each call starts its own thread, and every listener callback arrives on that thread, not
		// the caller's.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					resolveAddress();
				} catch (UnknownHostException e) {
					if (listener != null) listener.onError(e);
					return;
				}
				if (address == null) {
					if (listener != null) listener.onError(new NullPointerException("Address is null"));
					return;
				}

				// When count is 0 the loop runs until cancel(). loops then goes negative, and the
				// condition ignores it.
				int loops = count;
				// -1 means no reply has succeeded yet. If every probe fails, the stats report -1
				// for both min and max.
				float minTime = -1;
				float maxTime = -1;
				float totalTime = 0;
				long noPings = 0;
				long packetsLost = 0;
				while (loops > 0 || count == 0) {
					PingResult pingResult = PingProbe.ping(address, config);
					if (listener != null) listener.onPingResult(pingResult);
					noPings++;
					if (pingResult.hasError()) {
						packetsLost++;
					} else {
						float timeTaken = pingResult.getTimeTaken();
						totalTime += timeTaken;

						if (maxTime == -1 || timeTaken > maxTime) maxTime = timeTaken;
						if (minTime == -1 || timeTaken < minTime) minTime = timeTaken;
					}
					loops--;

					// This is checked after the probe is counted, so the last result is still part
					// of the stats.
					if (cancelled){
						break;
					}
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (listener != null) {
					listener.onStats(new PingStats(address, noPings, packetsLost, totalTime, minTime, maxTime));
				}
			}
		}).start();


		return this;
	}



	/**
	 * Sets the number of times to run ping. Executes until cancel() when 0.
	 *
	 * @param count count
	 * @return Pinger object for chainable calls
	 */
	public Pinger setCount(int count) {
		if (count < 0) {
			throw new IllegalArgumentException("Times cannot be less than 0");
		}
		this.count = count;
		return this;
	}


	/**
	 * Stops the run after the probe in progress; its stats are still reported.
	 */
	public void cancel() {
		cancelled = true;
	}

	public interface PingListener {
		void onPingResult(PingResult pingResult);

		void onStats(PingStats stats);

		void onError(Exception e);
	}
}
