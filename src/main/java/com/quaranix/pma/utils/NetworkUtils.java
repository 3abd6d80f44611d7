package com.quaranix.pma.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.SchemeRegistryFactory;

public class NetworkUtils {

	/**
	 * True when there is an active network that is connected or connecting.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * Registers the default http scheme and https scheme (with the usual certificate checks) on
	 * the client's connection manager and returns the same client.
	 */
	public static HttpClient getHttpsClient(HttpClient client) {
		SchemeRegistry registry = client.getConnectionManager().getSchemeRegistry();
		SchemeRegistry defaults = SchemeRegistryFactory.createDefault();
		registry.register(defaults.get("http"));
		registry.register(defaults.get("https"));
		return client;
	}
}
