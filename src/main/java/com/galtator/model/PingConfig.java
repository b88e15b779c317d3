package com.galtator.model;

/**
 * Timeout (milliseconds) and TTL of one probe.
 */
public class PingConfig {
	private int timeout = 1000;
	private int ttl = 128;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getTtl() {
		return ttl;
	}
}
