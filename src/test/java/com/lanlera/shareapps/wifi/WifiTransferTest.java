package com.lanlera.shareapps.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.AppPreferences;
import com.lanlera.shareapps.PermissionActivity;
import com.lanlera.shareapps.TestSupport;
import com.lanlera.shareapps.utils.ApkUtils;
import com.lanlera.shareapps.utils.StorageHelper;
import com.lanlera.shareapps.utils.StorageHelper.FileCategory;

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
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiTransferTest.P2pShadow.class)
public class WifiTransferTest {
    private static final int PORT = 48798;

    private final List<ActivityController<WifiMainActivity>> controllers = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        context = RuntimeEnvironment.getApplication();
    }

    /** Robolectric's WifiP2pManager lacks these two; the app only asks them to stop. */
    @Implements(WifiP2pManager.class)
    public static class P2pShadow extends ShadowWifiP2pManager {
        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }
    }

    @After
    public void tearDown() throws Exception {
        try {
            for (ActivityController<WifiMainActivity> controller : controllers) {
                controller.pause().stop().destroy();
            }
        } finally {
            freePort();
        }
    }

    /** A server still waiting would keep the port: a connection that closes at once ends it. */
    private static void freePort() throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            try {
                new Socket("127.0.0.1", PORT).close();
                Thread.sleep(50);
            } catch (ConnectException e) {
                return;
            }
        }
    }

    @Test
    public void hotspotReceiverAndWifiSenderTransferTwoFilesAndShowSuccess() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        byte[] photo = bytes(1100);
        byte[] note = bytes(400);
        File photoFile = write(new File(dir, "DCIM/photo.jpg"), photo);
        File noteFile = write(new File(dir, "notes.txt"), note);

        WifiMainActivity receiver = start(new Intent().putExtra("isReceiveFile", true));
        context.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        shadowOf(Looper.getMainLooper()).idle();

        PermissionActivity.PendingShare.setPending(new ArrayList<>(Arrays.asList(
                Uri.fromFile(photoFile), Uri.fromFile(noteFile))));
        WifiMainActivity sender = start(new Intent().putExtra("type", "*/*"));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007F; // 127.0.0.1, lowest byte first
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));

        waitFor(() -> shown(receiver, R.id.tvTotalInfo) && shown(sender, R.id.tvTotalInfo));
        assertArrayEquals(photo, Files.readAllBytes(new File(StorageHelper.getCategoryPath(FileCategory.IMAGE), "photo.jpg").toPath()));
        assertArrayEquals(note, Files.readAllBytes(new File(StorageHelper.getCategoryPath(FileCategory.FILES), "notes.txt").toPath()));
        String total = ApkUtils.formatFileSize(photo.length + note.length);
        assertEquals(context.getString(R.string.received_total_info, total, 2), text(receiver, R.id.tvTotalInfo));
        assertEquals(context.getString(R.string.sent_total_info, total, 2), text(sender, R.id.tvTotalInfo));
        assertEquals(context.getString(R.string.receive_successfully), text(receiver, R.id.tvSuccess));
        assertEquals(context.getString(R.string.send_successfully), text(sender, R.id.tvSuccess));
        for (Activity side : Arrays.asList(receiver, sender)) {
            assertTrue(shown(side, R.id.llSuccess) && shown(side, R.id.tvSuccess));
            assertEquals(total, text(side, R.id.tvSize));
            RecyclerView files = (RecyclerView) side.findViewById(R.id.recyclerView);
            String noteSize = ApkUtils.formatFileSize(note.length);
            assertEquals(noteSize + " / " + noteSize, ((TextView) files.findViewHolderForAdapterPosition(0)
                    .itemView.findViewById(R.id.tvSize)).getText().toString());
        }
    }

    @Test
    public void receivedNamesStayInsideTheSaveFolders() throws Exception {
        WifiMainActivity receiver = start(new Intent().putExtra("isReceiveFile", true));
        context.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        shadowOf(Looper.getMainLooper()).idle();
        // A dropped Wi-Fi Direct link while waiting starts the connection steps again.
        ViewGroup info = (ViewGroup) receiver.findViewById(R.id.llInfo);
        assertEquals(2, info.getChildCount());
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI_P2P, 0, false, NetworkInfo.State.DISCONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, info.getChildCount());
        assertEquals(context.getString(R.string.preparing), info.getChildAt(0).getTag());

        byte[] up = bytes(1500);
        byte[] nested = bytes(700);
        byte[] cut = bytes(40);
        try (Socket peer = connect()) {
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            DataInputStream in = new DataInputStream(peer.getInputStream());
            out.writeInt(3);
            out.writeUTF("Peer");
            out.writeInt(1002);
            out.flush();
            assertEquals(AppPreferences.getInstance(context).getProfileName(), in.readUTF());
            assertEquals(1000, in.readInt());
            sendFile(out, "../../escape.txt", up);
            sendFile(out, "/Pictures/trip/view.jpg", nested);
            sendFile(out, "/../cut.jpg", cut);
            assertEquals(1, in.readInt());
        }
        String files = StorageHelper.getCategoryPath(FileCategory.FILES);
        // ".." is cut to the last part of the name.
        assertArrayEquals(up, Files.readAllBytes(new File(files, "escape.txt").toPath()));
        assertFalse(new File(files, "../../escape.txt").exists());
        // A leading separator keeps the sub-path under the files folder, whatever the kind.
        assertArrayEquals(nested, Files.readAllBytes(new File(files, "Pictures/trip/view.jpg").toPath()));
        // The cut comes first, so the rest is saved by its kind.
        assertArrayEquals(cut, Files.readAllBytes(new File(StorageHelper.getCategoryPath(FileCategory.IMAGE), "cut.jpg").toPath()));
        waitFor(() -> shown(receiver, R.id.llSuccess));
    }

    private WifiMainActivity start(Intent intent) {
        ActivityController<WifiMainActivity> controller = Robolectric.buildActivity(WifiMainActivity.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private static Socket connect() throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                Socket socket = new Socket("127.0.0.1", PORT);
                socket.setSoTimeout(5000);
                return socket;
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    private static void sendFile(DataOutputStream out, String name, byte[] content) throws IOException {
        out.writeLong(content.length);
        out.writeUTF(name);
        out.write(content);
        out.flush();
    }

    /** Idles the main looper, moving its clock on, until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 31 + length);
        }
        return bytes;
    }

    private static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
