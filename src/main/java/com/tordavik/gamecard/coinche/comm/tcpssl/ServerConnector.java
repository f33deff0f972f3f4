/*
 * Acts as a client connection to a remote server and also as the server side for extra connections
 * opened to that same host and port. Each addConnection() call opens one more TLS socket, wraps it
 * in a ServerConnection that reports back here, and keeps it in connexions. removeConnection() and
 * closeConnections() maintain that list.
 */
package com.tordavik.gamecard.coinche.comm.tcpssl;

import android.util.Log;

import com.tordavik.gamecard.coinche.comm.SocketConnection;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.ServerCouincheCommon;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.coinche.players.NetworkPlayer;
import com.tordavik.gamecard.common.comm.ConnectionList;
import com.tordavik.gamecard.common.comm.ServerConnectionInterface;
import com.tordavik.gamecard.common.ihm.GameCardActivity;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ServerConnector extends ClientConnection implements ServerConnectionInterface {
	private static final String LOG_TAG = "ServerConnector";
	protected ServerCouincheCommon couincheCommon;
	protected boolean hasToClose = false;
	protected Thread thread;

	/**
	 * Holds the ServerConnection objects opened by addConnection().
	 */
	public ConnectionList connexions = new ConnectionList();

	public ServerConnector(GameCardActivity a, String ip, int port) {
		super(a, ip, port);
	}

	/**
	 * Mirrors SslTools.getSocket() on the inherited ip and port: connect with the shared timeout,
	 * then an explicit handshake. Connect or handshake failures propagate as IOException; if no
	 * TLS context can be built, it returns without doing anything.
	 */
	public void addConnection(PlayerInfo pi) throws IOException {
		SSLContext sslContext = SslTools.loadTrustStore(CoincheResources.getCoincheResources().getGameCardActivity());
		if (sslContext != null) {
			SSLSocketFactory sf = sslContext.getSocketFactory();

			InetSocketAddress adr = new InetSocketAddress(ip, port);
			Log.i(LOG_TAG, "try to connect to socket://" + ip + ":" + port);
			SSLSocket ssl = (SSLSocket) sf.createSocket();
			ssl.connect(adr, ServerConnectionInterface.CONNECTION_TIME_OUT);
			Log.i(LOG_TAG, "run : server connected");
			ssl.startHandshake();

			ServerConnection c = new ServerConnection(this, ssl);

			// If the list refuses the connection it is closed at once; otherwise a NetworkPlayer
			// is built on it with the given player info.
			if (connexions.addConnection(c))
				new NetworkPlayer(c, pi);
			else
				c.close();
		}
	}

	public void setCouincheCommon(ServerCouincheCommon couincheCommon) {
		this.couincheCommon = couincheCommon;
	}

	public void removeConnection(SocketConnection connection) {
		connexions.removeConnection(connection);
	}

	/**
	 * Walks from the last index down so that removing entry i never shifts an entry still to be
	 * visited; with three entries it handles 2, then 1, then 0. Entries that are already closed
	 * are only removed.
	 */
	public synchronized void closeConnections() {
		for (int i = connexions.length() - 1; i >= 0; i--) {
			if (!connexions.getConnection(i).isClosed())
				connexions.getConnection(i).close();
			connexions.removeConnection(i);
		}
	}
}
