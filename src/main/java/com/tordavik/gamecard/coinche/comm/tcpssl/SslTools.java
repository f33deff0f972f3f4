/*
 * Builds and caches one TLS context whose trust comes from a BKS store bundled as a raw resource,
 * and opens client sockets with it. getSocket() calls loadTrustStore() first, so the store is read
 * on the first connection and reused after that. A load that fails before the context is created
 * leaves the field null and is tried again on the next call.
 */
package com.tordavik.gamecard.coinche.comm.tcpssl;

import android.content.Context;
import android.util.Log;

import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.comm.SocketConnectionInterface;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslTools {
	private static final String LOG_TAG = "SslTools";
	/**
	 * Shared by every caller; null until a load gets as far as creating it.
	 */
	private static SSLContext context;

	public static SSLContext loadTrustStore(Context ctx) {
		if (context == null) {
			// Fixed password used to open the bundled store.
			char[] pass = "KEYSTORE_PASSWORD".toCharArray();
			try {
				KeyStore k = KeyStore.getInstance("BKS");
				k.load(ctx.getResources().openRawResource(R.raw.coinche_client), pass);
				// The trust managers hold only the store's certificates.
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(k);
				TrustManager[] tm = tmf.getTrustManagers();
				context = SSLContext.getInstance("TLS");
				// No key managers are passed, so this side presents no certificate of its own; the
				// null random source means the provider's default.
				context.init(null, tm, null);
			}
			catch (KeyStoreException e) {
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			catch (CertificateException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (KeyManagementException e) {
				e.printStackTrace();
			}
		}
		return context;
	}

	/**
	 * Returns null when no context is available; connect failures, exceeding CONNECTION_TIME_OUT
	 * and handshake failures all surface as IOException.
	 */
	public static SSLSocket getSocket(Context c, String ip, int port) throws IOException {
		SSLContext sslContext = loadTrustStore(c);
		if (sslContext != null) {
			SSLSocketFactory sf = sslContext.getSocketFactory();

			InetSocketAddress adr = new InetSocketAddress(ip, port);
			Log.i(LOG_TAG, "try to connect to socket://" + ip + ":" + port);
			SSLSocket ssl = (SSLSocket) sf.createSocket();
			ssl.connect(adr, SocketConnectionInterface.CONNECTION_TIME_OUT);
			Log.i(LOG_TAG, "run : client connected");
			// The handshake is forced here so certificate errors appear now rather than on the
			// first read or write.
			ssl.startHandshake();
			return ssl;
		}
		return null;
	}
}
