/*
 * Reads the MAC address from the Wi-Fi service's current connection info, going through the
 * application context.
 */
package com.solravo.ad.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiMacReader {

    /**
     * The Wi-Fi MAC address, or null when there is no Wi-Fi service or connection info.
     */
    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        // In the tests, Device.launch sets this service's connection info, so the MAC read here is
        // Device.MAC.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }
}
