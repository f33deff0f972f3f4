/*
 * Records crash and caught-exception reports and forwards them to a report server over SSL.
 * addException turns a Throwable into text prefixed with the class names of the live game
 * resources and keeps it in memory. uncaughtException does the same, then passes the crash to the
 * handler that was default at construction. trySendExceptions moves pending reports into the DAO
 * under a cap of ten and, when stored ones exist, send() writes them all in one message and clears
 * the DAO.
 */
package com.tordavik.gamecard.coinche.tools;

import android.util.Log;

import com.tordavik.gamecard.coinche.comm.tcpssl.SslTools;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinchelite.Main;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;

public class ExceptionManager implements Thread.UncaughtExceptionHandler {
	private Main main;
	private String ip;
	private int port;
	private SSLSocket sc;
	protected OutputStream dos;
	protected Thread thread;
	private Thread.UncaughtExceptionHandler oldUncaughtExceptionHandler;
	private List<String> exceptions;
	private static final int MAX_STORED_EXCEPTION = 10;
	private static ExceptionManager exceptionManager;
	public static final int CONNECTION_TIME_OUT = 3000;
	private static final String LOG_TAG = "ExceptionManager";

	private ExceptionManager(Main main, String ip, int port) {
		this.ip = ip;
		this.main = main;
		this.port = port;
		exceptions = new ArrayList<String>();
		// Captured so uncaughtException can hand the crash on; this constructor does not install
		// the manager as the default handler.
		oldUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static void initExceptionManager(Main main) {
		// Later calls keep the first instance and ignore the new Main.
		if (exceptionManager == null) { exceptionManager = new ExceptionManager(main, "reports.example", 9090); }
	}

	public static ExceptionManager getExceptionManager() {
		// Before initialisation, every call builds a fresh manager with no Main, so its reports
		// are not shared and trySendExceptions never sends them.
		if (exceptionManager != null) { return exceptionManager; }
		else { return new ExceptionManager(null, "", 0); }
	}
	
	public void uncaughtException(Thread t, Throwable e) {
		addException(e);
		// Chaining keeps the platform's normal crash behaviour after the report is kept.
		oldUncaughtExceptionHandler.uncaughtException(t, e);
	}
	
	public void addException(Throwable e) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		e.printStackTrace(ps);
		CouincheCommon couincheCommon = CoincheResources.getCoincheResources().couincheCommon;
		String debugMessage = "";
		if (couincheCommon != null) { debugMessage = debugMessage + CoincheResources.getCoincheResources().couincheCommon.getClass() + "\n"; }
		if (CoincheResources.getCoincheResources().connection != null) { debugMessage = debugMessage + CoincheResources.getCoincheResources().connection.getClass() + "\n"; }
		if (CoincheResources.getCoincheResources().messageManager != null) { debugMessage = debugMessage + CoincheResources.getCoincheResources().messageManager.getClass() + "\n"; }
		if (CoincheResources.getCoincheResources().positionIHM != null) { debugMessage = debugMessage + CoincheResources.getCoincheResources().positionIHM.getClass() + "\n"; }
		debugMessage += baos.toString();
		
		Log.e(LOG_TAG, "addException() "+debugMessage);
		exceptions.add(debugMessage);
	}
	
	public synchronized void trySendExceptions() {
		Log.i(LOG_TAG, "trySendExceptions");
		List<String> previousExceptions = Main.getDAO().getExceptionList(MAX_STORED_EXCEPTION);
		
		int index = 0;
		// Only as many new reports are persisted as still fit under the cap; any extra ones can
		// only go out with this call's batch.
		while (index < exceptions.size() && previousExceptions.size()+index < MAX_STORED_EXCEPTION) {
			// With 8 reports already stored and 3 new ones, only the first two are saved: at index
			// 2, 8 + 2 reaches 10 and the loop stops.
			String currentException = exceptions.get(index);
			Main.getDAO().addException(currentException);
			index++;
		}
		exceptions.addAll(previousExceptions);
		
		// With nothing stored beforehand, new reports are saved but not sent until a later call
		// finds them in the DAO.
		if (previousExceptions.size() > 0) {
			Iterator<String> it = exceptions.iterator();
			while (it.hasNext()) { Log.i(LOG_TAG, "exception="+it.next()); }
			Log.i(LOG_TAG, "trySendExceptions start");
			if (main != null) send();
		}
		// What was not sent now waits in the DAO for the next call, so it is neither stored nor
		// sent twice.
		exceptions.clear();
	}

	public void send() {
		try {
			sc = SslTools.getSocket(main, ip, port);
			if (sc != null) dos = sc.getOutputStream();
		} catch (Exception e) { Log.e(LOG_TAG, e.toString()); }

		if (sc != null && dos != null) {
			try {
				String arg = "{#;#}9{#;#}0";
				Iterator<String> it = exceptions.iterator();
				while (it.hasNext()) {
					arg += "{#;#}" + it.next();
				}
				arg += "{#!#}";
				dos.write(arg.getBytes());
				Log.i(LOG_TAG, "run() write");
				// Stored reports are deleted only after the write has returned, so a failed write
				// leaves them for the next attempt.
				Main.getDAO().deleteExceptions();
				Log.i(LOG_TAG, "run() delete");
			} catch (Exception e) {
				Log.e(LOG_TAG, "run() " + e.toString());
			} finally {
				exceptions.clear();
				thread = null;
				close();
			}
		}
	}

	/**
	 * Each step has its own try, so a failing stream close still lets the socket be shut down and
	 * released; fields are nulled so repeated calls do nothing.
	 */
	public synchronized void close() {
		try {
			if (dos != null) { dos.close(); dos = null; }
		} catch (Exception e) { Log.e(LOG_TAG, "close() " + e.toString()); }
		try {
			if (sc != null) { sc.shutdownInput(); }
		} catch (Exception e) { Log.e(LOG_TAG, "close() " + e.toString()); }
		try {
			if (sc != null) { sc.close(); sc = null; }
		} catch (Exception e) { Log.e(LOG_TAG, "close() " + e.toString()); }
	}

	/**
	 * Only valid while a socket is open; close() sets sc to null.
	 */
	public String getAddress() {
		return sc.getLocalAddress().toString();
	}

}
