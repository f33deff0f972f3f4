/*
 * Serves one accepted RFCOMM socket on the server side. The constructor takes its streams. run()
 * reads messages until the loop ends or throws, then tears the connection down and removes it from
 * its server.
 */
package com.tordavik.gamecard.coinche.comm.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.tordavik.gamecard.coinche.comm.ServerSocketConnection;
import com.tordavik.gamecard.coinche.comm.SocketConnection;

public class ServerConnection extends SocketConnection {
	private final static String LOG_TAG = "ServerConnection";
	private BluetoothSocket bs;
	private boolean isClosed = false;

	public ServerConnection(ServerSocketConnection server, BluetoothSocket bs) {
		try {
			this.bs = bs;
			this.server = server;

			// If getting a stream throws, the exception is only logged and the null field is later
			// skipped by close().
			dis = bs.getInputStream();
			dos = bs.getOutputStream();

		}
		catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
	}

	public void run() {
		try {
			// Read messages
			readMessages();
		}
		catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
		finally {
			// doFinalize() runs first, then the flag is set for isClosed(), then the streams and
			// socket close, and only then is the connection removed from the server's list.
			doFinalize();
			isClosed = true;
			close();
			server.removeConnection(this);
		}
	}

	/**
	 * Becomes true only when run() ends; close() alone does not set it.
	 */
	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * Sets hasToClose, then closes each resource in its own try so a failing stream still lets the
	 * socket close; nulled fields make repeat calls harmless.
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
			if (bs != null) {
				bs.close();
				bs = null;
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "close() " + e.toString());
		}
	}

	public String getAddress() {
		return null;
	}
}
