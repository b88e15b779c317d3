/*
 * Implements FrameHandler over one nonblocking TCP connection, driven by a selector loop on its
 * own thread. connect() starts that thread and waits until setup has finished or failed.
 * ConnectHandler then completes the connection and attaches a ReadHandler, which reassembles
 * length-prefixed frames and passes each payload to the DataListener. An optional heartbeat thread
 * sends empty frames and stops the client when nothing has been read for 30 seconds. Each stop
 * records a reason code that onDisconnected() later receives, and disconnect() closes the selector
 * and channel and joins the thread.
 */
package com.evtavia;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TcpClient extends FrameHandler implements Runnable
{
	private static final String TAG = "TcpClient";
	private static final int MSG_HEADER_LEN = 4;
	private static final int MSG_MAX_LEN = 1024 * 1024; //1M
	private static final int TCP_HEARTBEAT_INTERVAL = 500; //500ms
	/**
	 * In seconds; it is multiplied by 1000 where it is compared with lastActiveTime.
	 */
	private static final int TCP_HEARTBEAT_TIMEOUT = 30; //30s
	private static final int CLIENT_POLL_TIMEOUT = 3000; //3s
	private final Object writeLock;
	private final Object startLock;
	private final Object stateLock;
	private String host;
	private int port;
	private SocketChannel channel;
	private Thread thread;
	private TcpClientListener clientListener;
	/**
	 * Set by the client thread once setup has finished, whether it succeeded or failed; connect()
	 * and disconnect() wait on it.
	 */
	private volatile boolean ready; 
	private volatile boolean connected;
	private volatile boolean heartbeatEnabled;
	private volatile boolean heartbeatSendEnabled;
	/**
	 * Reason codes set in this class: 0 from disconnect(), 1 on heartbeat timeout, 2 on read
	 * failure, loop exception or heartbeat write failure, and 2 as the default.
	 */
	private int disconnectReason;
	private final AtomicBoolean stopRequested;
	/**
	 * Refreshed when the connection completes and on every read that returns data; writes do not
	 * refresh it.
	 */
	private volatile long lastActiveTime;
	private ByteBuffer writeBuffer;
	private ByteBuffer heartbeatBuffer;
	private Selector selector;

	public TcpClient(String host, int port)
	{
		this.disconnectReason = 2;
		this.stopRequested = new AtomicBoolean(false);
		this.heartbeatEnabled = true;
		this.heartbeatSendEnabled = true;
		this.stateLock = new Object();
		this.writeLock = new Object();
		this.startLock = new Object();
		this.host = host;
		this.port = port;
		// One buffer sized for the largest frame is reused by every write, so write() is synchronized.
		this.writeBuffer = ByteBuffer.allocateDirect(MSG_MAX_LEN);
		this.heartbeatBuffer = ByteBuffer.allocateDirect(MSG_HEADER_LEN);
	}

	/**
	 * Only the first stop records its reason; later calls find stopRequested already set and keep
	 * the earlier code.
	 */
	private void stop(int reason)
	{
		synchronized (stateLock)
		{
			if (!stopRequested.get())
			{
				disconnectReason = reason;
				stopRequested.set(true);
			}
		}
	}

	// A zero-length frame serves as the heartbeat
	private int sendHeartbeat()
	{
		// Returns -3 if the write throws and 0 otherwise, including when not connected; only the
		// negative result makes the heartbeat thread stop the client.
		if (connected)
		{
			try
			{
				heartbeatBuffer.clear();
	            // Calling Integer.reverseBytes before putInt writes the value little-endian into a
	            // big-endian ByteBuffer; for 0 the bytes are the same either way.
	            heartbeatBuffer.putInt(Integer.reverseBytes(0));
	            heartbeatBuffer.flip();
	            int rsize = heartbeatBuffer.limit();
	            // writeLock keeps a heartbeat frame from being written in the middle of a data
	            // frame from write().
	            synchronized (writeLock)
	            {
	            	 while (rsize > 0)
	 	            {
	 	                // A nonblocking channel may accept only part of the bytes or none, so the
	 	                // loop retries with 1 ms pauses until the whole frame has been written.
	 	                int written = channel.write(heartbeatBuffer);
	 	                if (written > 0)
	 	                {
	 	                	rsize -= written;
	 	                }
	 	                else
	 	                {
	 	                	try
	 						{
	 							Thread.sleep(1);
	 						} 
	 	                	catch (InterruptedException e)
	 						{
	 							e.printStackTrace();
	 						}
	 	                }
	 	            }
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "write data error...");
				e.printStackTrace();
				return -3;
			}
		}
		else
		{
			Log.w(TAG, "wait...");
		}
		return 0;
	}
	
	// Frame layout: 4-byte little-endian length followed by the payload
	public synchronized int write(byte[] data, int offset, int length, String address)
	{
		if (connected)
		{
			try
			{
				writeBuffer.clear();
			    // Example: for a 10-byte payload the header bytes are 0A 00 00 00, and the frame
			    // written is 14 bytes.
			    writeBuffer.putInt(Integer.reverseBytes(length));
			    if(length > MSG_MAX_LEN - MSG_HEADER_LEN)
			    {
			    	Log.e(TAG, "发送数据超过最大限制");
			    	return 0;
			    }
			    if(length > 0)
			    {
			    	writeBuffer.put(data, offset, length);
			    }
			    writeBuffer.flip();
			    int rsize = writeBuffer.limit();
			    synchronized (writeLock)
			    {
			    	 while (rsize > 0)
			 	    {
			 	        int written = channel.write(writeBuffer);
			 	        if (written > 0)
			 	        {
			 	        	rsize -= written;
			 	        }
			 	        else
			 	        {
			 	        	try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
			 	        }
			 	    }
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "write data error...");
				e.printStackTrace();
				return -3;
			}
		}
		else
		{
			return 0;
		}
		
		return length;
	}

	public void setClientListener(TcpClientListener listener)
	{
		this.clientListener = listener;
	}

	@Override
	public void dispatch(byte[] data, int offset, int length,
			List<String> targetAddresses, List<String> failedTargets)
	{
		// Ignores targetAddresses and writes once to the connected peer; failedTargets is left
		// untouched, so deliver() counts a non-empty list as success.
		write(data,offset,length,null);
	}

	/**
	 * run() reads this flag once at start, so a later call does not stop a heartbeat thread that
	 * is already running.
	 */
	public void disableHeartbeat()
	{
		heartbeatEnabled = false;
	}

	/**
	 * The heartbeat thread still checks the 30-second read timeout but no longer sends empty
	 * frames.
	 */
	public void disableHeartbeatSend()
	{
		heartbeatSendEnabled = false;
	}

	/**
	 * Does nothing while a thread exists, so disconnect() must clear it first. Blocks in 50 ms
	 * steps until run() sets ready or a stop is requested. ready follows the connection attempt,
	 * not its completion, so isConnected() may still be false when this returns.
	 */
	public void connect()
	{
		synchronized (startLock)
		{
			if (thread == null)
			{
				stopRequested.set(false);
				thread = new Thread(this);
				thread.start();
				while (!stopRequested.get() && !ready)
				{
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * Records reason 0 before taking startLock. Waiting for ready ensures run() has assigned the
	 * selector and channel before they are closed. Closing the selector wakes the blocked
	 * select(), so the loop sees stopRequested, exits, and join() returns.
	 */
	public void disconnect()
	{
		stop(0);
		synchronized (startLock)
		{
			if (thread != null)
			{
				while (!ready)
				{
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				IoUtils.closeQuietly(selector);
				IoUtils.closeQuietly(channel);

				try
				{
					thread.join();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				thread = null;
			}
		}

		// Reset after the thread is gone, so the next connect() starts disconnected with the
		// default reason 2.
		connected = false;
		ready = false;
		disconnectReason = 2;
	}

	/**
	 * A setup failure calls onInitFailed() and returns without starting the heartbeat or the loop;
	 * ready is set on both paths so connect() stops waiting.
	 */
	public void run()
	{
		boolean initFailed = false;
		try
		{
			selector = Selector.open();
			channel = SocketChannel.open();
			channel.configureBlocking(false);
			channel.socket().setTcpNoDelay(true);
			channel.socket().setReceiveBufferSize(65536);
			channel.socket().setSendBufferSize(65536);
			// The loop calls whatever SelectionHandler is attached to a ready key; this key starts
			// with OP_CONNECT and a ConnectHandler.
			SelectionKey key = channel.register(selector, SelectionKey.OP_CONNECT);
			key.attach(new ConnectHandler());
			// On a nonblocking channel this only starts the connection; ConnectHandler finishes it
			// when the key reports OP_CONNECT.
			if(!stopRequested.get())
				channel.connect(new InetSocketAddress(InetAddress.getByName(host), port));
		}
		catch (Exception e)
		{
			Log.e(TAG, "Init client faild!");
			e.printStackTrace();
			initFailed = true;
		}
		ready = true;
		Log.i(TAG, "Init client success!");
		if (initFailed)
		{
			if (clientListener != null)
			{
				clientListener.onInitFailed();
			}
			return;
		}
		
		if(stopRequested.get())
			return;
		
		HeartbeatThread heartbeatThread = null;
		if (heartbeatEnabled)
		{
			heartbeatThread = new HeartbeatThread();
			heartbeatThread.start();
		}
		
		while (!stopRequested.get())
		{
			try
			{
				// The 3-second timeout lets the loop re-check stopRequested even when no I/O
				// occurs.
				int selected = selector.select(CLIENT_POLL_TIMEOUT);
				if (selected > 0)
				{
					Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
					while (iterator.hasNext())
					{
						SelectionKey k = iterator.next();
						// Each key has to be removed from the selected set; otherwise it stays
						// there and is handled again on the next pass.
						iterator.remove();
						SelectionHandler handler = (SelectionHandler) k.attachment();
						handler.handle(selector, k);
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "未处理的异常！");
				e.printStackTrace();
				stop(2);
			}
		}
		
		// The heartbeat thread is joined before reporting, so no heartbeat write runs after
		// onDisconnected().
		if (heartbeatThread != null)
		{
			try
			{
				heartbeatThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		// onDisconnected() is called only when a connection was made; a run that never connected
		// only logs.
		if (connected)
		{
			Log.i(TAG, String.format("disconnected from %s:%d", host, port));
			if (clientListener != null)
			{
				clientListener.onDisconnected(host, disconnectReason);
			}
		}
		else
		{
			Log.w(TAG, "连接超时");
		}
		
		Log.i(TAG, "Client exit!");
	}
	
	/**
	 * Registering the same channel again returns the existing key with OP_READ as its interest
	 * set, and attach() replaces ConnectHandler with a ReadHandler. On failure the listener hears
	 * onConnectFailed(), and this handler does not call stop().
	 */
	private class ConnectHandler implements SelectionHandler
	{
		public void handle(Selector selector, SelectionKey key)
		{
			SocketChannel socketChannel = (SocketChannel) key.channel();
			SelectionKey selectionKey = null;
			try
			{
				if (socketChannel.isConnectionPending())
				{
					socketChannel.finishConnect();
				}
				selectionKey = socketChannel.register(selector, SelectionKey.OP_READ);
				selectionKey.attach(new ReadHandler());
				socketChannel.socket().setSoTimeout(30000);
				lastActiveTime = System.currentTimeMillis();
				connected = true;
				Log.i(TAG, String.format("connected to %s:%d", host, port));
				if (clientListener != null)
				{
					clientListener.onConnected(host);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "client connect fail!");
				e.printStackTrace();
				if (selectionKey != null)
				{
					selectionKey.cancel();
				}
				connected = false;
				if (clientListener != null)
				{
					clientListener.onConnectFailed(host);
				}
			}
		}
	}
	
	// Reads the 4-byte length header first, then the payload of that length
	private class ReadHandler implements SelectionHandler
	{
		/**
		 * started is false while the 4-byte header is being collected and true while the payload
		 * is; len is the payload size and msgBase the payload bytes read so far.
		 */
		private boolean started;
		private int len;
		private int msgBase;
		private ByteBuffer msgBuf;

		public ReadHandler()
		{
			started = false;
			len = 0;
			msgBase = 0;
			// A heap buffer sized for the largest frame and reused across frames. array() hands
			// its bytes to the listener without copying, and the next frame overwrites them, so a
			// listener that keeps them needs its own copy.
			msgBuf = ByteBuffer.allocate(MSG_MAX_LEN);
			msgBuf.clear();
            // A limit of 4 stops reads at the header boundary, so one read never mixes header and
            // payload bytes.
            msgBuf.limit(MSG_HEADER_LEN);
		}

		public void handle(Selector selector, SelectionKey key)
		{
			SocketChannel socketChannel = (SocketChannel) key.channel();
			int rsize = -2;
			if (started)
			{
				try
				{
					int read = socketChannel.read(msgBuf);
					if (read > 0)
					{
						msgBase += read;
						lastActiveTime = System.currentTimeMillis();
						// Partial reads add up until msgBase reaches len; for example, len 100
						// arriving as 60 and then 40 bytes fires onData after the second read.
						if (msgBase == len)
						{
							msgBuf.flip();
							String remoteAddress = ((InetSocketAddress) socketChannel.socket().getRemoteSocketAddress()).getAddress().getHostAddress();
							DataListener listener = getListener();
							if (listener != null)
							{
								listener.onData(remoteAddress, msgBuf.array(), msgBuf.arrayOffset(), len);
							}
							// Switches back to header mode for the next frame.
							msgBuf.clear();
			                msgBuf.limit(MSG_HEADER_LEN);
							started = false;
							len = 0;
							msgBase = 0;
						}
					}
					rsize = read;
				}
				catch (Exception e)
				{
					Log.e(TAG, "read data error...");
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					int read = socketChannel.read(msgBuf);
					if (read > 0)
					{
						lastActiveTime = System.currentTimeMillis();
					}
					// The header may arrive in pieces; nothing is parsed until all 4 bytes are in.
					if (msgBuf.position() == MSG_HEADER_LEN)
					{
						msgBuf.flip();
						len = Integer.reverseBytes(msgBuf.getInt());
						// A length above 1048576 is handled like a closed stream: read is forced
						// to -1, so the code below cancels the key and stops with reason 2.
						if (len > MSG_MAX_LEN)
						{
							Log.e(TAG, String.format("frame length %d exceeds limit", len));
							len = 0;
							read = -1;
						}
						else if (len > 0)
						{
							msgBase = 0;
							if (msgBuf.capacity() < len)
							{
								msgBuf = ByteBuffer.allocate(len);
							}
							msgBuf.clear();
			                msgBuf.limit(len);
							started = true;
						}
						else
						{
							// A zero-length frame, such as a peer's heartbeat, only refreshes
							// lastActiveTime and never reaches the listener.
							msgBuf.clear();
			                msgBuf.limit(MSG_HEADER_LEN);
						}
					}
					rsize = read;
				}
				catch (Exception e)
				{
					Log.e(TAG, "read the first four bytes error...");
					e.printStackTrace();
				}
			}
			
			// rsize stays -2 when the read threw, so an exception also takes the stop branch; -1
			// means the peer closed the stream, and 0 only logs.
			if (rsize == 0)
			{
                Log.w(TAG, String.format("read %d bytes", rsize));
            }
            else if (rsize < 0)
            {
            	//stop
                key.cancel();               
                stop(2);
            }
		}
	}

	/**
	 * Every 500 ms while connected, it sends an empty frame unless sending is disabled, and stops
	 * with reason 2 if that write fails. It stops with reason 1 once nothing has been read for
	 * more than 30000 ms, so the peer must send at least every 30 seconds.
	 */
	private class HeartbeatThread extends Thread
	{
		public void run()
		{
			while (!stopRequested.get())
			{
				try 
				{
					Thread.sleep(TCP_HEARTBEAT_INTERVAL);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				
				if(connected)
				{
					int ret = 0;
					if (heartbeatSendEnabled)
					{
						ret = sendHeartbeat();
						if (ret < 0)
						{
							//stop
			                TcpClient.this.stop(2);
			                Log.e(TAG, String.format("write %d bytes", ret));
			            }
					}
		            if (System.currentTimeMillis() - lastActiveTime > TCP_HEARTBEAT_TIMEOUT * 1000)
		            {
		            	Log.e(TAG, "没检测到心跳包");
		            	//stop
		            	TcpClient.this.stop(1);
		            }
				}
			}
		}
	}
}
