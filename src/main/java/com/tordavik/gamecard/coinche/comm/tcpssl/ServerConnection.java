/*
 * Serves one TLS socket on the server side and reports to the ServerConnectionInterface that owns
 * it. The constructor takes the socket's streams. run() sends the first message and reads until
 * the loop ends or throws. It then marks itself closed, finalizes, closes and removes itself from
 * the server.
 */
package com.tordavik.gamecard.coinche.comm.tcpssl;

import android.util.Log;

import com.tordavik.gamecard.coinche.comm.SocketConnection;
import com.tordavik.gamecard.common.comm.ServerConnectionInterface;

import java.net.Socket;

public class ServerConnection extends SocketConnection {
	private final static String LOG_TAG = "ServerConnection";
	private Socket sc;
	private boolean isClosed = false;
	private String clientAddress;
	private String clientDeviceId;

	/**
	 * For callers with no client address or device id; both stay null.
	 */
	public ServerConnection(ServerConnectionInterface sci, Socket socket) {
		this(sci, socket, null, null);
	}

	public ServerConnection(ServerConnectionInterface server, Socket sc, String clientAddress, String devId) {
		super();
		this.sc = sc;
		this.server = server;
		this.clientAddress = clientAddress;
		clientDeviceId = devId;

		// A failure here leaves the stream fields null, which run() checks before doing anything.
		try {
			dis = sc.getInputStream();
			dos = sc.getOutputStream();
		}
		catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
	}

	public void run() {
		// Without a socket and both streams, run() returns at once; none of the teardown below
		// runs, and the connection stays in the server's list.
		if (sc != null && dis != null && dos != null) {
			try {
				messageManager.send(11, 0);

				// Read messages
				readMessages();
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "run() " + e.toString());
				e.printStackTrace();
			}
			finally {
				// The flag is set before doFinalize() here, so anything that checks isClosed()
				// during finalization already sees true.
				isClosed = true;
				doFinalize();
				close();
				server.removeConnection(this);
			}
		}
	}

	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * Sets hasToClose and closes output, input and socket, each in its own try and nulled so a
	 * repeated call skips it.
	 */
	public synchronized void close() {
		hasToClose = true;
		try {
			if (dos != null) {
				dos.close();
				dos = null;
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "close() " + e.toString());
		}
		try {
			if (dis != null) {
				dis.close();
				dis = null;
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "close() " + e.toString());
		}
		try {
			if (sc != null) {
				sc.close();
				sc = null;
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "close() " + e.toString());
		}
	}

	/**
	 * No address is reported for a served connection.
	 */
	public String getAddress() {
		return null;
	}
}
