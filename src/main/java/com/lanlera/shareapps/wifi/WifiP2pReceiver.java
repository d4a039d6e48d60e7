/*
 * Turns system broadcasts about hotspot state, Wi-Fi connectivity, Wi-Fi P2P state, peers, P2P
 * connection and this device into calls on a WifiMainFragment. Each broadcast is handled on its
 * own, with no state kept between them. Peer and connection lookups go through the manager and
 * channel, with the fragment as the listener that later receives the results. When the manager is
 * null, those two actions are ignored.
 */
package com.lanlera.shareapps.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.lanlera.shareapps.utils.Logger;

public class WifiP2pReceiver extends BroadcastReceiver {

    private WifiP2pManager.Channel channel;
    private WifiP2pManager manager;
    private WifiMainFragment fragment;

    public WifiP2pReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, WifiMainFragment fragment) {
        this.fragment = fragment;
        this.channel = channel;
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("WifiP2pReceiver", action);
        if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
            // Only the last decimal digit of the extra is compared: 13 % 10 = 3 enables, 11 % 10 =
            // 1 disables, and a missing extra reads 0 and disables.
            if (3 == (intent.getIntExtra("wifi_state", 0) % 10)) {
                fragment.setWifiHotspotEnabled(true);
            } else {
                fragment.setWifiHotspotEnabled(false);
            }
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // A missing type reads -1, which matches no network type, so the broadcast is ignored.
            // A broadcast with no NetworkInfo is ignored as well.
            int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
            if (ConnectivityManager.TYPE_WIFI == networkType) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    if (info.isConnected()) {
                        fragment.setWifiEnabled(true);
                    } else {
                        fragment.setWifiEnabled(false);
                    }
                }
            }
        } else if (action.equals(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // Any state other than enabled, including a missing extra read as -1, both disables
            // P2P in the fragment and returns it to idle.
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                fragment.setWifiP2pEnabled(true);
            } else {
                fragment.setWifiP2pEnabled(false);
                fragment.onIdle();
            }
        } else if (action.equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)) {
            if (manager != null) {
                // The fragment serves as the peer-list listener, and the list reaches it later
                // through that callback, not as a result of this call.
                manager.requestPeers(channel, fragment);
            }
        } else if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
            if (manager != null) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                Logger.logErrorWithTag("WifiP2pReceiver", "networkInfo.isConnected = " + networkInfo.isConnected());
                Logger.logErrorWithTag("WifiP2pReceiver", "networkInfo " + networkInfo.toString());

                // A connected state asks for connection info, which is delivered to the fragment
                // as listener. An explicit DISCONNECTED retries a pending connection, and other
                // states such as CONNECTING are only logged.
                if (networkInfo.isConnected()) {
                    manager.requestConnectionInfo(channel, fragment);
                } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    fragment.retryPendingConnection();
                }
            }
        } else if (action.equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)) {
            fragment.logThisDevice(intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
        }
    }

}
