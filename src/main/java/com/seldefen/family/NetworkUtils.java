/*
 * Static check of the active network through ConnectivityManager; it uses the context
 * FamilyApplication stores, so it only works after the application has started.
 */
package com.seldefen.family;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, as Android's ConnectivityManager tells it
 * 
 */
public final class NetworkUtils {

	/**
	 * The application context, given where the app starts
	 */
	static Context context;

	/**
	 * Determine if there is a network connection
	 * 
	 * @return true if the active network is connected
	 */
	public static boolean isConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network at all gives null, which counts as not connected.
		return (networkInfo != null) && networkInfo.isConnected();
	}
}
