package com.tordavik.gamecard.coinche.comm;

import android.util.Log;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.comm.MessageManagerInterface;
import com.tordavik.gamecard.common.comm.ServerConnectionInterface;
import com.tordavik.gamecard.common.comm.SocketConnectionInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for socket links: a single reader thread passes raw chunks to the message manager.
 */
public abstract class SocketConnection implements SocketConnectionInterface, Runnable{

	protected InputStream dis;
	protected OutputStream dos;
	protected MessageManagerInterface messageManager;
	protected Thread thread;
	protected ServerConnectionInterface server;
	/**
	 * Set when the close is deliberate, which stops the read loop and keeps doFinalize from
	 * reporting a lost connection.
	 */
	protected boolean hasToClose = false;
	
	private static final String LOG_TAG = "SocketConnection";


	protected void serverUnreachable(){
		Log.i(LOG_TAG, "serverUnreachable");
		CoincheResources.getCoincheResources().getGameCardActivity().getWarningToastHandler().createToast(R.string.toast_server_unreachable,true);
		CoincheResources.getCoincheResources().getGameCardActivity().doBack();
	}

	
	/** Reads the incoming data and gives it to the message manager to translate
	 * @throws IOException 
	 * 
	 */
	protected void readMessages() throws IOException{

		while (!hasToClose && dis!=null) {
			Log.i(LOG_TAG, "readMessages wait for message");
			// One read may hold part of a message or several messages, because TCP keeps no
			// message boundaries. Splitting on the end marker is left to the message manager.
			byte[] data = new byte[NB_BYTES_READ];
			int countReadData = dis.read(data);
			// A read of -1 means end of stream. It is turned into an exception so the caller's
			// error path runs.
			if(countReadData<=0)
				throw new IOException("Socket cannot read data correctly");
			// The bytes are decoded with the platform default charset, the same one send uses
			// through getBytes.
			String message = new String(data,0,countReadData);
			
			if (message.length() != 0)
				messageManager.translateMessage(message);
		}
		Log.i(LOG_TAG, "readMessages() end hasToClose="+hasToClose+" dis="+dis);
	}

	/**
	 * Sends the message through the output stream.
	 * 
	 * @param message The message to be sent.
	 */
	@Override
	public boolean send(String message) {
		try {
			if(dos!=null){
				dos.write(message.getBytes());
				return true;
			}
			Log.i(LOG_TAG, "dos null");
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
		// False means nothing was written, either because there was no stream yet or because the
		// write failed.
		return false;
	}

	/**
	 * Sets the message manager and starts the connection the first time.
	 *
	 * @param messageManager The manager that translates the messages into the objects.
	 */
	@Override
	public void initConnection(MessageManagerInterface messageManager) {
		// Only the first manager starts the reader thread. Later calls just swap the manager while
		// the thread keeps running.
		if(this.messageManager==null){
			this.messageManager=messageManager;
			reconnect();
		}
		else
			this.messageManager=messageManager;
	}

	/**
	 * Setter for the MessageManager
	 */
	public void setConnection(MessageManagerInterface messageManager) {
		this.messageManager=messageManager;
	}

	public void setMessageManager(MessageManagerInterface messageManager){
		this.messageManager=messageManager;
	}

	@Override
	public void reconnect(){
		// While a reader thread is present, a second one is never started.
		if(thread==null){
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public void doFinalize(){
		Log.i(LOG_TAG, "doFinalize");
		// Clearing the thread lets a later reconnect start a new reader.
		thread=null;
		if(!hasToClose)
			messageManager.connectionLost();
	}

}
