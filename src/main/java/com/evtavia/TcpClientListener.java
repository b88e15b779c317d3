/*
 * Callbacks run on TcpClient's thread, reporting setup, connect and disconnect outcomes.
 */
package com.evtavia;

public interface TcpClientListener
{
	/**
	 * reason is 0 after disconnect(), 1 after a heartbeat timeout, and 2 otherwise.
	 */
	void onDisconnected(String serverAddress, int reason);
	void onInitFailed();
	void onConnected(String serverAddress);
	void onConnectFailed(String serverAddress);
}
