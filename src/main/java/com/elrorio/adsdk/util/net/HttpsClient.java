/*
 * Lazily builds one shared instance holding two Apache HTTP clients. Each client trusts
 * certificates from its own BKS keystore: the mediators keystore comes via the ad host, and the
 * analytics keystore comes from the analytics URL. Building the instance can block while
 * CertSyncLoader downloads keystores. createClient sets up HTTPS on port 443 with a
 * keystore-backed socket factory, plain HTTP on port 80, a thread-safe connection manager, and the
 * timeouts.
 */
package com.elrorio.adsdk.util.net;

import android.content.Context;
import android.util.Log;

import com.elrorio.adsdk.util.ads.Close;
import com.elrorio.adsdk.util.ads.D;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpsClient {

	public final DefaultHttpClient mediatorsClient;

	public final DefaultHttpClient analyticsClient;

	private static final int CONNECTION_TIMEOUT = 30000;

	private static final int SO_TIMEOUT = 60000;

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance
	 * to threads that read it without the lock.
	 */
	private static volatile HttpsClient instance;

	/**
	 * The context is used only on the first call; later calls ignore it.
	 */
	public static HttpsClient getInstance(final Context context) {
		if (instance == null) {
			synchronized (HttpsClient.class) {
				if (instance == null) {
					instance = new HttpsClient(context);
				}
			}
		}
		return instance;
	}

	private HttpsClient(final Context context) {
		// Each stream is closed right after createClient has read it. The two loads run one after
		// the other, and each may block the constructor.
		InputStream certificate = new CertSyncLoader().load(context,
				"ads_keystore.bks", false);
		mediatorsClient = createClient(certificate);
		Close.safeClose(certificate);

		certificate = new CertSyncLoader().load(context,
				"sdk.bks", true);
		analyticsClient = createClient(certificate);
		Close.safeClose(certificate);
	}

	private DefaultHttpClient createClient(final InputStream certificate) {
		try {
			HttpParams params;

			final HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

			params = new BasicHttpParams();

			SchemeRegistry schemeRegistry = new SchemeRegistry();

			// Register for port 443 our SSLSocketFactory with our keystore to
			// the ConnectionManager

			final KeyStore trustStore = KeyStore.getInstance("BKS");

			try {
				// KeyStore.load with a null stream starts an empty keystore, so when no keystore
				// was found this client trusts no certificates from it. Any other load failure is
				// logged and creation goes on.
				trustStore.load(certificate,
						"BKS_PASSWORD".toCharArray());
			} catch (Exception e) {
                Log.e("HttpsClient", Log.getStackTraceString(e));
				D.d("HttpsClient", "Exception on loading BKS key");
            }

			SSLSocketFactory trustFactory = new SSLSocketFactory(trustStore);

			trustFactory
					.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			schemeRegistry.register(new Scheme("https", trustFactory, 443));

			// Changes the default hostname verifier for every HttpsURLConnection in the process,
			// not just these clients, and it is set again on each createClient call.
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			// Create a ClientConnectionManager to handle threaded use of our
			// HttpClient
			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			// 30 s to connect and 60 s of socket inactivity before a read fails.
			HttpConnectionParams.setConnectionTimeout(params,
					CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
			HttpConnectionParams.setStaleCheckingEnabled(params, true);
			params.setParameter("http.protocol.handle-redirects",
					true);
			// Allows up to 20 pooled connections per route.
			ConnManagerParams.setMaxConnectionsPerRoute(params,
					new ConnPerRoute() {

						@Override
						public int getMaxForRoute(HttpRoute httproute) {
							return 20;
						}
					});
			// The longest wait, in ms, for a free connection from the pool.
			ConnManagerParams.setTimeout(params, SO_TIMEOUT);
			return new DefaultHttpClient(cm, params);
		} catch (Exception e) {
			Log.e("HttpsClient", Log.getStackTraceString(e));
		}
		// Returned when any step throws, so either public client field can be null.
		return null;
	}
}
