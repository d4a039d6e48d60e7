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
import java.io.ByteArrayOutputStream;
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
import java.util.Arrays;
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
        byte[] photo = new byte[2500];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) (i * 7);
        }
        byte[] note = "a short note".getBytes("UTF-8");
        File photoFile = write(new File(dir, "photo.jpg"), photo);
        File noteFile = write(new File(dir, "note.txt"), note);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            Future<Object[]> received = executor.submit(() -> {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(5000);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    int count = in.readInt();
                    Object[] result = new Object[1 + count * 2];
                    result[0] = count;
                    for (int i = 0; i < count; i++) {
                        byte[] bytes = new byte[(int) in.readLong()];
                        result[1 + i * 2] = in.readUTF();
                        in.readFully(bytes);
                        result[2 + i * 2] = bytes;
                    }
                    assertEquals(-1, in.read());
                    return result;
                }
            });
            Intent intent = new Intent("SEND_FILE");
            intent.putStringArrayListExtra("file_url", new ArrayList<>(Arrays.asList(
                    photoFile.getPath(), noteFile.getPath())));
            intent.putExtra("host", "127.0.0.1");
            intent.putExtra("port", server.getLocalPort());
            FileTransferService service = Robolectric.buildService(FileTransferService.class, intent).create().get();
            service.onHandleIntent(intent);

            Object[] result = received.get(5, TimeUnit.SECONDS);
            assertEquals(2, result[0]);
            assertEquals("photo.jpg", result[1]);
            assertArrayEquals(photo, (byte[]) result[2]);
            assertEquals("note.txt", result[3]);
            assertArrayEquals(note, (byte[]) result[4]);
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    public void fileFailingPartwayEndsTheStreamBeforeAnotherHeader() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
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
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            Future<byte[]> received = executor.submit(() -> {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(5000);
                    return readAll(socket.getInputStream());
                }
            });
            Intent intent = new Intent("SEND_FILE");
            intent.putStringArrayListExtra("file_url", new ArrayList<>(Arrays.asList(broken.getPath(), next.getPath())));
            intent.putExtra("host", "127.0.0.1");
            intent.putExtra("port", server.getLocalPort());
            Robolectric.buildService(FileTransferService.class, intent).create().get().onHandleIntent(intent);
            // At most the count, length, name "broken.txt" and the 10 bytes read: no header after the short body.
            assertTrue(received.get(5, TimeUnit.SECONDS).length <= 4 + 8 + 2 + 10 + 10);
        } finally {
            executor.shutdownNow();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
