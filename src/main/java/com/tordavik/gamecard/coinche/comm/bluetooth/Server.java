/*
 * Listens for incoming RFCOMM connections under the game's service name and UUID, and hands each
 * accepted socket to a ServerConnection. The constructor registers the listening socket. run()
 * loops on the blocking accept() until hasToClose is set or accept() throws, adding each
 * connection with placeholder player info. close() sets the flag, closes all connections and then
 * the listening socket, which also makes a pending accept() throw and so ends run().
 */
package com.tordavik.gamecard.coinche.comm.bluetooth;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.tordavik.gamecard.coinche.comm.ServerSocketConnection;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.coinchelite.Main;

import java.io.IOException;

public class Server extends ServerSocketConnection {
	public final static String COUINCHE_NAME = "CouincheGame";
	private final static String LOG_TAG = "Server";
	private BluetoothServerSocket mmServerSocket;

	public Server() throws IOException {
		mmServerSocket = CoincheResources.getCoincheResources().mBluetoothAdapter.listenUsingRfcommWithServiceRecord(
				COUINCHE_NAME, Main.COUINCHE_UUID);
		Log.i(LOG_TAG, "Server() COUINCHE_UUID=" + Main.COUINCHE_UUID);
	}

	public void run() {
		try {
			while (!hasToClose) {
				BluetoothSocket socket;
				Log.i(LOG_TAG, LOG_TAG + ".run : wait for client");
				socket = mmServerSocket.accept();
				Log.i(LOG_TAG, LOG_TAG + ".run : client connected");
				ServerConnection c = new ServerConnection(this, socket);
				Log.i(LOG_TAG, LOG_TAG + ".run : connection established");
				// The player info is a placeholder of "none" values at this point.
				addConnection(c, new PlayerInfo("none", "none"));
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "run() " + e.toString());
		}
		finally {
			// Runs on every exit from the loop; the call repeats safely because the listening
			// field is already null after a first close().
			close();
		}
		thread = null;
	}

	public void close() {
		hasToClose = true;
		closeConnections();
		try {
			if (mmServerSocket != null) {
				// Copying the field and nulling it before closing means a later call, such as the
				// one in run()'s finally, skips the socket.
				BluetoothServerSocket sc = mmServerSocket;
				mmServerSocket = null;
				sc.close();
			}
		}
		catch (Throwable e) {
			Log.e(LOG_TAG, "close() " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Closed while the adapter is off, whatever the state of the server socket; a missing adapter
	 * counts as closed.
	 */
	public boolean isClosed() {
		if (CoincheResources.getCoincheResources().mBluetoothAdapter != null) {
			return !CoincheResources.getCoincheResources().mBluetoothAdapter.isEnabled();
		}
		else {
			return true;
		}
	}

	/**
	 * No address is reported for the listening side.
	 */
	public String getAddress() {
		return null;
	}
}
