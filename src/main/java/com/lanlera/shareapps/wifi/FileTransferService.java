package com.lanlera.shareapps.wifi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Sends the files named in a SEND_FILE intent to one host over a single TCP connection.
 * IntentService runs one intent at a time.
 */
public class FileTransferService extends IntentService {

    public FileTransferService() {
        super(FileTransferService.class.getSimpleName());
    }

    /**
     * Copies until end of stream, then closes only the input, so several files can share one
     * output. Returns false on any IOException, after closing the input too.
     */
    public static boolean copyStream(InputStream inputStream, OutputStream outputStream) {
        int read;
        byte[] bytes = new byte[1024];
        try {
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            inputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // As this extends IntentService, onHandleIntent() is called on a worker thread
        // and not on the main thread.

        Context context = getApplicationContext();
        if (intent == null || !intent.getAction().equals("SEND_FILE")) {
            return;
        }

        ArrayList<String> filePaths = intent.getExtras().getStringArrayList("file_url");
        String dest = intent.getExtras().getString("host");
        Socket socket = new Socket();
        int port = intent.getExtras().getInt("port");

        try {
            /*
             * Create a client socket with the host,
             * port, and timeout information.
             */
            socket.bind(null);
            // Gives up if the connection is not made within 1000 ms.
            socket.connect((new InetSocketAddress(dest, port)), 1000);

            /*
             * Write the file count, then each file's length, name and content
             * to the output stream of the socket. This data will be retrieved by the server device.
             */
            OutputStream outputStream = socket.getOutputStream();
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(outputStream));
            // The receiver must read in this order: an int count, then for each file a long
            // length, a UTF name and exactly that many bytes.
            dos.writeInt(filePaths.size());
            for (String filePath : filePaths) {
                File f = new File(filePath);
                // The length comes from the File but the bytes come from the content resolver.
                // They must agree or the receiver loses its place.
                dos.writeLong(f.length());
                dos.writeUTF(f.getName());
                InputStream inputStream = context.getContentResolver().openInputStream(Uri.fromFile(f));
                // A short body must not be followed by the next header: the send stops here.
                if (!copyStream(inputStream, dos)) {
                    throw new IOException("Reading " + filePath + " failed");
                }
            }
            // Closing flushes the buffer. Without it the last bytes may never reach the socket.
            dos.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // Give up
                    e.printStackTrace();
                }
            }
        }

    }
}
