package com.lanlera.shareapps.wifi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import com.lanlera.shareapps.MediaTabsTest;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiTransferTest.P2pShadow.class)
public class WifiTransferTest {
    /**
     * Both sides meet here: the receiver listens on it and the sender connects to the DHCP server
     * address on it, so only one listener may hold it at a time.
     */
    private static final int PORT = 48798;

    /**
     * Every activity started by start or by a test is kept so tearDown can take it through pause,
     * stop and destroy.
     */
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
        /**
         * Both stubs do nothing and never call the listener back.
         */
        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }
    }

    @After
    public void tearDown() throws Exception {
        // The finally frees the port even when destroying an activity throws, so one failed test
        // does not leave PORT held for the next.
        try {
            for (ActivityController<WifiMainActivity> controller : controllers) {
                controller.pause().stop().destroy();
            }
        } finally {
            freePort(PORT);
        }
    }

    /** A server still waiting would keep the port: a connection that closes at once ends it. */
    static void freePort(int port) throws Exception {
        // Each round connects and closes at once, ending a waiting accept; a ConnectException
        // means nothing listens any more, which ends the loop. After five seconds it gives up
        // without an error.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            try {
                new Socket("127.0.0.1", port).close();
                // The pause gives the server time to finish the connection it just took before the
                // next probe.
                Thread.sleep(50);
            } catch (ConnectException e) {
                return;
            }
        }
    }

    @Test
    public void hotspotReceiverAndWifiSenderTransferTwoFilesAndShowSuccess() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        // Different lengths give different contents, so a file saved under the other's name would
        // fail the comparison.
        byte[] photo = bytes(1100);
        byte[] note = bytes(400);
        File photoFile = write(new File(dir, "DCIM/photo.jpg"), photo);
        File noteFile = write(new File(dir, "notes.txt"), note);

        WifiMainActivity receiver = hotspotReceiver();

        WifiMainActivity sender = sendOnWifi(Uri.fromFile(photoFile), Uri.fromFile(noteFile));

        // Both summaries appear only once each side has finished, so the saved files can be read
        // from here on.
        waitFor(() -> shown(receiver, R.id.tvTotalInfo) && shown(sender, R.id.tvTotalInfo));
        // photo.jpg lands in the IMAGE folder and notes.txt in FILES, each under its bare name
        // though the photo came from a DCIM subfolder.
        assertArrayEquals(photo, Files.readAllBytes(new File(StorageHelper.getCategoryPath(FileCategory.IMAGE), "photo.jpg").toPath()));
        assertArrayEquals(note, Files.readAllBytes(new File(StorageHelper.getCategoryPath(FileCategory.FILES), "notes.txt").toPath()));
        // The total covers both files, 1100 + 400 = 1500 bytes, formatted as the screens format
        // it, with the count 2.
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
            // Row 0 is expected to be the note's, showing its bytes done over its total, equal
            // once it has arrived.
            assertEquals(noteSize + " / " + noteSize, ((TextView) files.findViewHolderForAdapterPosition(0)
                    .itemView.findViewById(R.id.tvSize)).getText().toString());
        }
    }

    @Test
    public void receivedNamesStayInsideTheSaveFolders() throws Exception {
        WifiMainActivity receiver = hotspotReceiver();
        // A dropped Wi-Fi Direct link while waiting starts the connection steps again.
        ViewGroup info = (ViewGroup) receiver.findViewById(R.id.llInfo);
        // After the hotspot broadcast the info list has two entries; the disconnect below cuts it
        // back to the single preparing step.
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
        try (Socket peer = connect(PORT)) {
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            DataInputStream in = new DataInputStream(peer.getInputStream());
            // Greeting: file count 3, the sender's name and an int; the receiver must answer with
            // its profile name and 1000 before any file goes.
            out.writeInt(3);
            out.writeUTF("Peer");
            out.writeInt(1002);
            out.flush();
            assertEquals(AppPreferences.getInstance(context).getProfileName(), in.readUTF());
            assertEquals(1000, in.readInt());
            sendFile(out, "../../escape.txt", up);
            sendFile(out, "/Pictures/trip/view.jpg", nested);
            sendFile(out, "/../cut.jpg", cut);
            // The test relies on this int 1 arriving only after all three files are stored, so the
            // checks below need not wait.
            assertEquals(1, in.readInt());
        }
        String files = StorageHelper.getCategoryPath(FileCategory.FILES);
        // ".." is cut to the last part of the name.
        assertArrayEquals(up, Files.readAllBytes(new File(files, "escape.txt").toPath()));
        // Nothing may appear two levels above the files folder.
        assertFalse(new File(files, "../../escape.txt").exists());
        // A leading separator keeps the sub-path under the files folder, whatever the kind.
        assertArrayEquals(nested, Files.readAllBytes(new File(files, "Pictures/trip/view.jpg").toPath()));
        // The cut comes first, so the rest is saved by its kind.
        assertArrayEquals(cut, Files.readAllBytes(new File(StorageHelper.getCategoryPath(FileCategory.IMAGE), "cut.jpg").toPath()));
        // The success panel still appears, so rewritten names do not count as failures.
        waitFor(() -> shown(receiver, R.id.llSuccess));
    }

    @Test
    public void sendScreenKeepsItsFilesWhenRotated() {
        File dir = Environment.getExternalStorageDirectory();
        // The two files need not exist: only the title and the finishing state are checked.
        PermissionActivity.PendingShare.setPending(new ArrayList<>(Arrays.asList(
                Uri.fromFile(new File(dir, "a.txt")), Uri.fromFile(new File(dir, "b.txt")))));
        ActivityController<WifiMainActivity> controller = Robolectric.buildActivity(WifiMainActivity.class,
                new Intent().putExtra("type", "*/*")).setup();
        controllers.add(controller);
        // recreate rebuilds the activity as a configuration change would; staying open with the
        // title still counting 2 shows the share list survived it.
        WifiMainActivity rotated = controller.recreate().get();
        assertFalse(rotated.isFinishing());
        assertEquals(context.getString(R.string.send_files_title, 2), rotated.getTitle().toString());
    }

    @Test
    public void peerClosingMidFileShowsTheError() throws Exception {
        WifiMainActivity receiver = hotspotReceiver();
        try (Socket peer = connect(PORT)) {
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            out.writeInt(1);
            out.writeUTF("Peer");
            out.writeInt(1002);
            // The header announces 100 bytes but only 10 follow before the socket closes, so the
            // receiver meets end of stream 90 bytes short and must show the error dialog.
            out.writeLong(100);
            out.writeUTF("cut.txt");
            out.write(bytes(10));
            out.flush();
        }
        waitFor(() -> transferError(receiver));
    }

    @Test
    public void closedScreenStopsItsWaitingAnimation() {
        ActivityController<WifiMainActivity> screen = Robolectric.buildActivity(WifiMainActivity.class,
                new Intent().putExtra("isReceiveFile", true)).setup();
        ViewGroup info = (ViewGroup) screen.get().findViewById(R.id.llInfo);
        // The last entry of the info list is the step whose text the waiting animation changes.
        TextView last = (TextView) info.getChildAt(info.getChildCount() - 1).findViewById(android.support.v4.R.id.text);
        screen.pause().stop().destroy();
        String shown = last.getText().toString();
        // Moving the main looper a second past destroy runs any callback still posted; unchanged
        // text shows none is left to tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, last.getText().toString());
    }

    @Test
    public void sentLengthOfAnItemWithoutSizeMatchesItsBytes() throws Exception {
        byte[] content = bytes(3000);
        // A content item with a name but no size column.
        SQLiteDatabase db = Robolectric.setupContentProvider(MediaTabsTest.MediaProvider.class, "media").db;
        db.execSQL("CREATE TABLE shared_notes (_display_name TEXT)");
        db.execSQL("INSERT INTO shared_notes VALUES ('notes.txt')");
        Uri item = Uri.parse("content://media/external/shared/notes");
        // A supplier hands a fresh stream each time the URI is opened, here the 3000 bytes.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(item, () -> new ByteArrayInputStream(content));
        WifiMainActivity sender = sendToPeer(item, (in, out) -> {
            // The length header must equal the 3000 bytes, which the sender can only learn from
            // the stream itself.
            byte[] first = new byte[(int) in.readLong()];
            assertEquals("notes.txt", in.readUTF());
            in.readFully(first);
            assertArrayEquals(content, first);
            out.writeInt(1);
        });
        waitFor(() -> shown(sender, R.id.tvSuccess));
    }

    @Test
    public void emptyFileIsSentWhileItsRowIsShown() throws Exception {
        // Zero bytes on disk, so the length header must be 0; the registered stream below is what
        // the sender actually reads.
        File empty = write(new File(Environment.getExternalStorageDirectory(), "empty.txt"), new byte[0]);
        // Its read ends only after its row is laid out.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(Uri.fromFile(empty), () -> new InputStream() {
            @Override
            public int read() {
                try {
                    // Each read blocks 500 ms of real time on the sending thread while waitFor
                    // keeps the main looper running.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return -1;
            }
        });
        WifiMainActivity sender = sendToPeer(Uri.fromFile(empty), (in, out) -> {
            assertEquals(0, in.readLong());
            assertEquals("empty.txt", in.readUTF());
            out.writeInt(1);
        });
        waitFor(() -> shown(sender, R.id.tvSuccess));
    }

    @Test
    public void fileFailingPartwayFailsTheSend() throws Exception {
        File broken = write(new File(Environment.getExternalStorageDirectory(), "broken.txt"), bytes(20));
        // It gives 10 of its 20 bytes, then its read fails.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(Uri.fromFile(broken), () -> new SequenceInputStream(
                new ByteArrayInputStream(bytes(10)), new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("read failed");
                    }
                }));
        WifiMainActivity sender = sendToPeer(Uri.fromFile(broken), (in, out) -> {
            // Were the short body followed by the rest, the peer would take it as the whole file and ack.
            try {
                in.readLong();
                in.readUTF();
                in.readFully(new byte[10]);
                out.writeInt(1);
                out.flush();
                // Draining until the sender closes keeps the peer from closing first and ending
                // the send for another reason.
                while (in.read() != -1) {
                    // until the sender closes
                }
            } catch (EOFException closed) {
                // the sender stopped at the failed file
            }
        });
        waitFor(() -> transferError(sender));
    }

    interface PeerReader {
        /**
         * Runs on the peer thread after the greeting; it reads the file data and writes the
         * receiver's final int itself.
         */
        void read(DataInputStream in, DataOutputStream out) throws Exception;
    }

    /** Sends one file to a peer on this machine, which answers the greeting, then reads the rest with reader. */
    private WifiMainActivity sendToPeer(Uri file, PeerReader reader) throws Exception {
        try (ServerSocket server = new ServerSocket(PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(15000);
            WifiMainActivity sender = sendOnWifi(file);
            Future<Void> peerSide = Executors.newSingleThreadExecutor().submit(() -> {
                try (Socket peer = server.accept()) {
                    peer.setSoTimeout(5000);
                    DataInputStream in = new DataInputStream(peer.getInputStream());
                    DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                    // Plays the receiver's part of the greeting: the count must be 1, the sender's
                    // name and int are read and ignored, and the reply is "Peer" and 1002.
                    assertEquals(1, in.readInt());
                    in.readUTF();
                    in.readInt();
                    out.writeUTF("Peer");
                    out.writeInt(1002);
                    out.flush();
                    reader.read(in, out);
                    out.flush();
                    return null;
                }
            });
            // Polling with waitFor keeps the main looper moving, which the sender's screen needs
            // while the peer works; get then rethrows any failure from the peer thread.
            waitFor(peerSide::isDone);
            peerSide.get();
            return sender;
        }
    }

    /** Starts the receive screen with this machine's hotspot on. */
    private WifiMainActivity hotspotReceiver() {
        WifiMainActivity receiver = start(new Intent().putExtra("isReceiveFile", true));
        // Idling right after the broadcast lets the receiver react before the caller connects.
        context.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        shadowOf(Looper.getMainLooper()).idle();
        return receiver;
    }

    /** Starts the send screen for these files on a Wi-Fi whose DHCP server, the peer, is this machine. */
    private WifiMainActivity sendOnWifi(Uri... files) {
        // The shared URIs are set before the activity starts, when the send screen is expected to
        // read them.
        PermissionActivity.PendingShare.setPending(new ArrayList<>(Arrays.asList(files)));
        WifiMainActivity sender = start(new Intent().putExtra("type", "*/*"));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007F; // 127.0.0.1, lowest byte first
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // The main looper is not idled here; the next waitFor delivers this broadcast along with
        // the rest.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        return sender;
    }

    private static boolean transferError(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, so this is true just while that dialog shows the
        // transfer error message.
        return dialog != null && dialog.isShowing()
                && activity.getString(R.string.error_transfer_message).equals(
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private WifiMainActivity start(Intent intent) {
        // setup takes the activity through create, start, resume and becoming visible.
        ActivityController<WifiMainActivity> controller = Robolectric.buildActivity(WifiMainActivity.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    static Socket connect(int port) throws Exception {
        // Retries every 20 ms until the receiver's server socket is up, rethrowing the last
        // ConnectException after five seconds; reads on the returned socket also time out after
        // five seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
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
        // Same header order the sender uses: long length, then UTF name, then the bytes, flushed
        // per file.
        out.writeLong(content.length);
        out.writeUTF(name);
        out.write(content);
        out.flush();
    }

    /** Idles the main looper, moving its clock on, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 15-second limit is real time, while each round moves the looper's clock 100 ms and
        // sleeps 10 ms so socket threads can progress.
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
            // Adding length makes the start differ per size: bytes(10) begins 10, 41, 72, while
            // bytes(400) begins with (byte) 400 = -112.
            bytes[i] = (byte) (i * 31 + length);
        }
        return bytes;
    }

    private static File write(File file, byte[] bytes) throws IOException {
        // Creates missing folders such as DCIM before writing, and returns the file so a call can
        // be used inline.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
