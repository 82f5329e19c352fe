package com.dorratra.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Keeps the Wi-Fi radio awake while a screen streams from the camera: a thin holder of
 * WifiManager's own lock under the given tag.
 */
public class WifiLock {
	private WifiManager.WifiLock lock;

	public WifiLock(Context context, String tag) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// WifiManager locks count acquires by default, so every acquire needs its own release.
		lock = wm.createWifiLock(tag);
	}

	public void acquire() {
		lock.acquire();
	}

	public void release() {
		lock.release();
	}
}
