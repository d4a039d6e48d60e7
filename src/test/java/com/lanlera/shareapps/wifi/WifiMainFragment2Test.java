/*
 * Tests WifiMainFragment2 on its own as the receiving side, hosted in a plain FragmentActivity. A
 * P2pShadow extending WifiTransferTest's stubs the Wi-Fi Direct service calls and keeps the
 * TXT-record listener so a test can announce a nearby device. It also reports a formed group with
 * this device as owner. connectGroup broadcasts a connected link and runs the main looper, after
 * which the fragment shows its transfer area and takes a peer on PORT. tearDown destroys the
 * activity and frees that port.
 */
package com.lanlera.shareapps.wifi;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiMainFragment2Test.P2pShadow.class)
public class WifiMainFragment2Test {
    /**
     * The port the receiving fragment listens on; the peer test connects here and tearDown frees
     * it.
     */
    private static final int PORT = 8898;

    private ActivityController<FragmentActivity> controller;
    private View view;

    /**
     * Robolectric's WifiP2pManager lacks the service calls; this one drops them, keeps the TXT
     * listener, and answers a connection request as the group owner.
     */
    @Implements(WifiP2pManager.class)
    public static class P2pShadow extends WifiTransferTest.P2pShadow {
        /**
         * Static so a test can reach the listener the fragment registered without a handle on the
         * shadow instance Robolectric creates.
         */
        static WifiP2pManager.DnsSdTxtRecordListener txtListener;

        @Implementation
        protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo info, WifiP2pManager.ActionListener l) {
        }

        @Implementation
        protected void addServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest r, WifiP2pManager.ActionListener l) {
        }

        @Implementation
        protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
        }

        @Implementation
        protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
        }

        @Implementation
        protected void clearServiceRequests(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
        }

        @Implementation
        protected void setDnsSdResponseListeners(WifiP2pManager.Channel channel,
                WifiP2pManager.DnsSdServiceResponseListener servListener, WifiP2pManager.DnsSdTxtRecordListener txt) {
            txtListener = txt;
        }

        @Implementation
        protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
            // Answering at once with groupFormed and isGroupOwner set puts the fragment on the
            // owner side as soon as it asks, with no group negotiation.
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = true;
            info.isGroupOwner = true;
            listener.onConnectionInfoAvailable(info);
        }
    }

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        WifiMainFragment2 fragment = new WifiMainFragment2();
        Bundle args = new Bundle();
        args.putBoolean("isReceiveFile", true);
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so getView returns its view on the next
        // line.
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        view = fragment.getView();
    }

    @After
    public void tearDown() throws Exception {
        // The activity is destroyed first so the fragment stops; freePort then ends any accept
        // still waiting on PORT so the next test can bind it.
        controller.pause().stop().destroy();
        WifiTransferTest.freePort(PORT);
    }

    @Test
    public void screenOpensAndAConnectedGroupShowsTheTransfer() {
        // Before any connection the info list holds a single entry.
        assertEquals(1, ((ViewGroup) view.findViewById(R.id.llInfo)).getChildCount());
        // A nearby device's TXT record names it.
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = "02:00:00:00:00:01";
        P2pShadow.txtListener.onDnsSdTxtRecordAvailable("peer", Collections.singletonMap("buddyname", "Ann"), peer);

        connectGroup();
        assertEquals(View.VISIBLE, view.findViewById(R.id.llFiles).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.llInfo).getVisibility());
    }

    @Test
    public void peerClosingBeforeTheAnnouncedSizeFailsTheTransfer() throws Exception {
        connectGroup();
        try (Socket peer = WifiTransferTest.connect(PORT)) {
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            // No greeting here: an int count of 1, a header announcing 5000 bytes and the name,
            // then only 100 bytes before closing, so the receiver meets end of stream 4900 bytes
            // short.
            out.writeInt(1);
            out.writeLong(5000);
            out.writeUTF("cut.txt");
            out.write(new byte[100]);
            out.flush();
        }
        // waitFor pumps the main looper while the receiving thread works; the finish button marks
        // the end, and the hidden success panel plus the error toast show it failed.
        WifiTransferTest.waitFor(() -> view.findViewById(R.id.btnFinish).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.llSuccess).getVisibility());
        assertEquals(view.getContext().getString(R.string.error_transfer_message), ShadowToast.getTextOfLatestToast());
    }

    private void connectGroup() {
        // A connected TYPE_WIFI_P2P NetworkInfo in the connection-changed broadcast is what the
        // fragment reacts to; the shadow then answers its connection-info request as group owner.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // caller checks views.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
