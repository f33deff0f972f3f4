/*
 * Keeps a ConnectionList of socket connections and sends strings to one of them or to all of them,
 * pruning closed ones before each send. The Runnable run method, provided by a subclass, is
 * started on a single thread the first time initConnection or reconnect is called.
 */
package com.tordavik.gamecard.coinche.comm;

import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.coinche.players.NetworkPlayer;
import com.tordavik.gamecard.common.comm.ConnectionList;
import com.tordavik.gamecard.common.comm.MessageManagerInterface;
import com.tordavik.gamecard.common.comm.ServerConnectionInterface;
import com.tordavik.gamecard.common.comm.SocketConnectionInterface;

import java.io.IOException;

public abstract class ServerSocketConnection implements ServerConnectionInterface, Runnable {

	public ConnectionList connexions;
	protected Thread thread;
	protected boolean hasToClose = false;

	private static final String LOG_TAG = "ServerSocketConnection";

	public ServerSocketConnection() {
		connexions = new ConnectionList();
	}

	/**
	 * An accepted connection is wrapped in a NetworkPlayer for the given player info. A connection
	 * the list refuses is closed at once.
	 */
	protected void addConnection(SocketConnection c, PlayerInfo pi) throws IOException {
		if (connexions.addConnection(c)) {
			new NetworkPlayer(pi, c);
		} else {
			c.close();
		}
	}

	private void checkConnections() {

		// Iterating from the end lets entries be removed by index without skipping the next one.
		for (int i = connexions.length() - 1; i >= 0; i--) {
			if (connexions.getConnection(i).isClosed()) {
				connexions.removeConnection(i);
			}
		}
	}

	@Override
	public boolean send(String s) {
		checkConnections();
		for (int i = connexions.length() - 1; i >= 0; i--) {
			connexions.getConnection(i).send(s);
		}
		return true;
	}

	public void send(SocketConnectionInterface connection, String s) {
		checkConnections();
		connection.send(s);
	}

	/**
	 * Closes each connection that is still open and removes every entry, leaving the list empty.
	 */
	public synchronized void closeConnections() {

		for (int i = connexions.length() - 1; i >= 0; i--) {
			if (!connexions.getConnection(i).isClosed()) {
				connexions.getConnection(i).close();
			}
			connexions.removeConnection(i);
		}
	}

	@Override
	public void initConnection(MessageManagerInterface messageManager) {
		reconnect();
	}

	@Override
	public void reconnect() {
		// A thread is started only while none has been stored, so repeated calls do not start a
		// second loop.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void removeConnection(SocketConnection con) {
		connexions.removeConnection(con);
	}

}
