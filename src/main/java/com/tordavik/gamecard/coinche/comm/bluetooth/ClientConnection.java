/*
 * Opens an outgoing RFCOMM connection to one device on a worker thread and then serves it as a
 * message connection. initConnection() stores the message manager and calls reconnect(). run()
 * creates the socket from the device and the shared service UUID, stops discovery, connects and
 * takes both streams. Only when all three exist does it send the first message and enter the read
 * loop, then doFinalize() and close(); otherwise it calls serverUnreachable().
 */
package com.tordavik.gamecard.coinche.comm.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.tordavik.gamecard.coinche.comm.SocketConnection;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.common.comm.MessageManagerInterface;

import java.io.IOException;

/**
 * <p>
 * This thread runs while attempting to make an outgoing connection with a device. It runs straight through; the
 * connection either succeeds or fails.
 * </p>
 */
public class ClientConnection extends SocketConnection {
	private final static String LOG_TAG = "ClientConnection";
	private BluetoothSocket bluetoothSocket;
	/**
	 * Target device from the constructor; run() creates a fresh socket from it each time it runs.
	 */
	private BluetoothDevice device;

	public ClientConnection(BluetoothDevice device) throws IOException {
		this.device = device;
	}

	/**
	 * The manager must be set before run() starts, because run() sends through it as soon as the
	 * link is up.
	 */
	public void initConnection(MessageManagerInterface mm) {
		messageManager = mm;
		reconnect();
	}

	public void run() {
		// Connect to the server
		try {
			Log.i(LOG_TAG, LOG_TAG + " : try to connect to device " + device);
			bluetoothSocket = device.createRfcommSocketToServiceRecord(Main.COUINCHE_UUID);
			Log.i(LOG_TAG, LOG_TAG + " : client connected");

			// Cancel device discovery before connecting
			CoincheResources.getCoincheResources().mBluetoothAdapter.cancelDiscovery();
			// Blocks until the link is made or fails; a failure here leaves the streams null, so
			// the check below sends control to serverUnreachable().
			bluetoothSocket.connect();
			dis = bluetoothSocket.getInputStream();
			dos = bluetoothSocket.getOutputStream();
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "run() " + e.toString());
		}

		if (bluetoothSocket != null && dis != null && dos != null) {
			try {
				messageManager.send(11, 0);
				readMessages();
			}
			catch (Exception e) {
				Log.e(LOG_TAG, e.toString());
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
	 * Output, input and socket each close in their own try, so one failure still lets the rest
	 * close; nulled fields make a repeated call do nothing.
	 */
	public synchronized void close() {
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
			if (bluetoothSocket != null) {
				// Close the socket
				bluetoothSocket.close();
				bluetoothSocket = null;
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "close() " + e.toString());
		}
	}

	/**
	 * True before run() has created the socket and again after close() has nulled it.
	 */
	public boolean isClosed() {
		return bluetoothSocket == null;
	}

	/**
	 * Reports the local adapter's address, not the remote device's.
	 */
	public String getAddress() {
		return CoincheResources.getCoincheResources().mBluetoothAdapter.getAddress();
	}
}
