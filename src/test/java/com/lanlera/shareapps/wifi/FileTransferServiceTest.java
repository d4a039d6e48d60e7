/*
 * Drives FileTransferService's SEND_FILE handling against a loopback server and checks the bytes
 * that reach it. The send helper opens a one-connection server on a free port and waits for the
 * connection on an executor thread. It then runs onHandleIntent on the test thread, with the
 * paths, host and port as extras, and returns whatever the Peer callback read. The expected stream
 * is an int count, then per file a long length, a UTF name and the raw bytes, with nothing after
 * the last file; a file whose read fails ends the stream early.
 */
package com.lanlera.shareapps.wifi;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lanlera.shareapps.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileTransferServiceTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    @Test
    public void sendFileDeliversCountThenLengthNameAndBytesOfEachFile() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        // Filling with i * 7 keeps the 2500 bytes varied, so a dropped or shifted chunk fails the
        // array comparison.
        byte[] photo = new byte[2500];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) (i * 7);
        }
        byte[] note = "a short note".getBytes("UTF-8");
        File photoFile = write(new File(dir, "photo.jpg"), photo);
        File noteFile = write(new File(dir, "note.txt"), note);

        Object[] result = send(stream -> {
            DataInputStream in = new DataInputStream(stream);
            int count = in.readInt();
            Object[] read = new Object[1 + count * 2];
            read[0] = count;
            for (int i = 0; i < count; i++) {
                // The length comes before the name, so the buffer is sized first and filled after
                // the name is read.
                byte[] bytes = new byte[(int) in.readLong()];
                read[1 + i * 2] = in.readUTF();
                in.readFully(bytes);
                read[2 + i * 2] = bytes;
            }
            // End of stream right after the second body shows the service writes nothing after its
            // last file and closes the socket.
            assertEquals(-1, in.read());
            return read;
        }, photoFile, noteFile);
        assertEquals(2, result[0]);
        assertEquals("photo.jpg", result[1]);
        assertArrayEquals(photo, (byte[]) result[2]);
        assertEquals("note.txt", result[3]);
        assertArrayEquals(note, (byte[]) result[4]);
    }

    @Test
    public void fileFailingPartwayEndsTheStreamBeforeAnotherHeader() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        // The registered stream only takes effect if the service opens the file through the
        // content resolver, which this test relies on.
        File broken = write(new File(dir, "broken.txt"), new byte[20]);
        File next = write(new File(dir, "next.txt"), new byte[5]);
        // The first file gives 10 of its 20 bytes, then its read fails.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(Uri.fromFile(broken),
                new SequenceInputStream(new ByteArrayInputStream(new byte[10]), new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("read failed");
                    }
                }));
        // readAllBytes returns once the service closes its end; the bound is 4 + 8 + 2 + 10 + 10 =
        // 34 bytes, the UTF name taking a 2-byte length prefix.
        byte[] received = send(InputStream::readAllBytes, broken, next);
        // At most the count, length, name "broken.txt" and the 10 bytes read: no header after the short body.
        assertTrue(received.length <= 4 + 8 + 2 + 10 + 10);
    }

    interface Peer<T> {
        /**
         * Runs on the server's thread; anything it throws, including a failed assertion, comes
         * back through Future.get as an ExecutionException.
         */
        T read(InputStream in) throws Exception;
    }

    /** Runs SEND_FILE for these files to a server on this machine and returns what peer read there. */
    private static <T> T send(Peer<T> peer, File... files) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Port 0 picks a free port, and a backlog of 1 suffices for the single connection on
        // loopback.
        try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The five-second limits on accept, on reads and on get make a service that never
            // connects or never closes fail the test instead of hanging it.
            server.setSoTimeout(5000);
            Future<T> received = executor.submit(() -> {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(5000);
                    return peer.read(socket.getInputStream());
                }
            });
            ArrayList<String> paths = new ArrayList<>();
            for (File file : files) {
                paths.add(file.getPath());
            }
            Intent intent = new Intent("SEND_FILE");
            intent.putStringArrayListExtra("file_url", paths);
            intent.putExtra("host", "127.0.0.1");
            intent.putExtra("port", server.getLocalPort());
            // onHandleIntent is called directly, so the whole send runs on this thread before get
            // waits for the peer's result.
            Robolectric.buildService(FileTransferService.class, intent).create().get().onHandleIntent(intent);
            return received.get(5, TimeUnit.SECONDS);
        } finally {
            // The server is already closed here, ending any pending accept; shutdownNow then
            // releases the executor thread.
            executor.shutdownNow();
        }
    }

    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
