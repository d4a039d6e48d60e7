package com.lanlera.shareapps.wifi;

import android.content.Intent;
import android.os.Environment;

import com.lanlera.shareapps.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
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

    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
