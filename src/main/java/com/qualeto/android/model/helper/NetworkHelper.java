/*
 * Answers connectivity questions from the injected system managers and reports the Wi-Fi MAC
 * address. The active network info is cached for two seconds, so repeated checks, such as the one
 * before each HTTP request, query ConnectivityManager at most once in that window.
 */
package com.qualeto.android.model.helper;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class NetworkHelper {

	@Inject
	private ConnectivityManager connectivityManager;
	/**
	 * Starts at 0, so the first call always queries the manager.
	 */
	private long lastRecordTime;
	private NetworkInfo cacheInfo;
	@Inject
	private WifiManager wifiManager;
	
	public String getMacAddress() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo == null ? null : wifiInfo.getMacAddress();
	}
	
	public boolean isConnected() {
		return isConnected(getNetworkInfo());
	}

	public boolean isWifiConnected() {
		NetworkInfo networkInfo = getNetworkInfo();
		// Null-safe, because isConnected rejects null before getType is reached.
		return isConnected(networkInfo) && ConnectivityManager.TYPE_WIFI == networkInfo.getType();
	}

	public boolean isConnected(NetworkInfo networkInfo) {
		return networkInfo != null && networkInfo.isConnected();
	}

	private NetworkInfo getNetworkInfo() {
		long current = System.currentTimeMillis();
		if(current - lastRecordTime > 2000) {
			cacheInfo = connectivityManager.getActiveNetworkInfo();
			lastRecordTime = current;
		}
		return cacheInfo;
	}
}
