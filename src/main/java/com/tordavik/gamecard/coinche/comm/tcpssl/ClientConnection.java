/*
 * Connects to a game server over TLS on a worker thread and shows a loading dialog while it does.
 * run() gets the socket from SslTools and takes its streams, and it dismisses the dialog on every
 * path. It then either sends the first message and reads until the link ends, or reports
 * serverUnreachable(). isStarting lets isClosed() tell a connection still being set up from one
 * that never came.
 */
package com.tordavik.gamecard.coinche.comm.tcpssl;

import android.util.Log;

import com.tordavik.gamecard.coinche.comm.SocketConnection;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.ihm.GameCardActivity;

import javax.net.ssl.SSLSocket;

public class ClientConnection extends SocketConnection {
	private final static String LOG_TAG = "ClientConnection";
	protected SSLSocket sc;
	protected String ip;
	protected int port;
	/**
	 * True from construction until run() has finished trying to connect.
	 */
	private boolean isStarting;

	public ClientConnection(GameCardActivity a, String ip, int port) {
		super();
		this.ip = ip;
		this.port = port;
		isStarting = true;
	}

	public void run() {
		try {
			CoincheResources.getCoincheResources().getGameCardActivity().getLoadingDialogHandler().createLoadingDialog(
					R.string.progress_message_connect_to_server);
			// Returns null when no TLS context could be built, and throws on connect, timeout or
			// handshake failure; either way sc or the streams stay null.
			sc = SslTools.getSocket(CoincheResources.getCoincheResources().getGameCardActivity(), ip, port);
			if (sc != null) {
				dis = sc.getInputStream();
				dos = sc.getOutputStream();
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "run() " + e.toString());
		}
		// Ended whether getSocket() succeeded or threw, so a connection that never came reports
		// closed.
		isStarting = false;
		CoincheResources.getCoincheResources().getGameCardActivity().getLoadingDialogHandler().dismissLoadingDialog();

		// Only a socket with both streams goes on to the read loop.
		if (sc != null && dis != null && dos != null) {
			try {
				messageManager.send(11, 0);
				readMessages();
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "run() " + e.toString());
			}
			finally {
				doFinalize();
				close();
			}
		}
		else
			serverUnreachable();
	}

	/**
	 * Sets hasToClose, then closes output, input and socket, each in its own try and nulled so a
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
	 * With a socket, its own state decides. Without one, the answer is false while run() is still
	 * connecting and true afterwards, for example after a failed connect or once close() has
	 * nulled the socket.
	 */
	public boolean isClosed() {
		if (sc != null)
			return sc.isClosed();
		else
			return !isStarting;
	}

	public String getAddress() {
		// Text form of the TLS socket's local address.
		return sc.getLocalAddress().toString();
	}
}
