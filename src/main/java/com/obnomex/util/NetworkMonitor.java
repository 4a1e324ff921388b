/*
 * Lazily creates one monitor that, on the first get, registers a connectivity callback for the
 * life of the process. Gaining and losing a network both post the same event with no payload, so
 * listeners must ask isNetworkActive for the actual state, which reads the active network at call
 * time.
 */
package com.obnomex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;

/**
 * Network state for downloads; posts "evNetworkMonitorStatusUpdate" when connectivity changes.
 */
public class NetworkMonitor {

    private static NetworkMonitor sInstance;

    public static synchronized NetworkMonitor get() {
        if (sInstance == null) {
            sInstance = new NetworkMonitor();
            // Registration happens only inside the null check, so the callback is added once
            // however often get runs.
            manager().registerNetworkCallback(new NetworkRequest.Builder().build(),
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            EV.post("evNetworkMonitorStatusUpdate", null);
                        }

                        @Override
                        public void onLost(Network network) {
                            EV.post("evNetworkMonitorStatusUpdate", null);
                        }
                    });
        }
        return sInstance;
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isNetworkActive() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, which reads as
        // offline.
        return info != null && info.isConnected();
    }

    /** The app has no Wi-Fi-only setting: any connected network will do. */
    public boolean isNetworkProperForDownload() {
        return isNetworkActive();
    }
}
