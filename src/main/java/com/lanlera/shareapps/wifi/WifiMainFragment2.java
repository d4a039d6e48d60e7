/*
 * Runs a Wi-Fi Direct file transfer screen: it advertises and discovers a DNS-SD service, connects
 * to the peer it finds, and once a group forms starts a socket task that either sends the chosen
 * file paths or receives files into storage. The broadcast receiver turns system P2P events into
 * requestPeers and requestConnectionInfo calls, which come back through onPeersAvailable and
 * onConnectionInfoAvailable. The transfer tasks run off the main thread and report to the shared
 * handler with message codes 3 (new file), 1 (byte progress) and 2 (finished, arg1 = result). The
 * handler updates the file list, the running byte total and the final summary. The wifiState field
 * keeps a group-formed callback from starting a second task.
 */
package com.lanlera.shareapps.wifi;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.sort.SharedFile;
import com.lanlera.shareapps.utils.ApkUtils;
import com.lanlera.shareapps.utils.Logger;
import com.lanlera.shareapps.utils.StorageHelper;
import com.skyfishjy.library.RippleBackground;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiMainFragment2 extends Fragment
        implements WifiP2pManager.ConnectionInfoListener, WifiP2pManager.PeerListListener {

    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel channel;
    private IntentFilter intentFilter = new IntentFilter();
    private BroadcastReceiver receiver;
    private WifiP2pDnsSdServiceRequest serviceRequest;
    /**
     * Maps a peer's device address to the buddyname from its DNS-SD TXT record. It is filled by
     * the TXT listener and read when a service response for the same device arrives.
     */
    HashMap<String, String> deviceNames = new HashMap<>();
    private List<WifiP2pDevice> peers = new ArrayList<>();
    /**
     * Has no initializer, so it starts as null until a callback assigns it; the checks against
     * Connected, DiscoverPeers and Disconnected compare against that value.
     */
    private WifiState wifiState;
    private ArrayList<String> filePaths;

    /**
     * Rows of the transfer list, newest first: message 3 inserts at index 0, so progress messages
     * always update index 0, which is the file in flight.
     */
    private List<SharedFile> files = new ArrayList<>();
    private boolean isReceiving;
    private FilesAdapter adapter;
    /**
     * Sum of the sizes of files already completed; the live total shown is this plus the bytes of
     * the current file.
     */
    private long totalBytes;
    /**
     * Created without an explicit looper, so it runs on the looper of the thread that builds the
     * fragment; the AsyncTask threads post here so that all view changes happen on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dot animation for the latest info row: the tag holds the base text, and one dot is
            // added every 400 ms.
            if (msg.what == 0) {
                TextView textView = lastInfoView.findViewById(android.support.v4.R.id.text);
                String shownText = textView.getText().toString();
                String message = (String) lastInfoView.getTag();
                // Once three dots have been added the text resets, e.g. "Preparing..." is 3 longer
                // than "Preparing" and goes back to "Preparing".
                textView.setText(shownText.length() - message.length() >= 3 ? message : shownText + ".");
                handler.sendEmptyMessageDelayed(0, 400);
            } else if (msg.what == 3) {
                // arg1 is the zero-based file index and arg2 the file count, so index 0 of 5 shows
                // "(1/5)".
                files.add(0, (SharedFile) msg.obj);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
                tvCount.setText("(" + (msg.arg1 + 1) + "/" + msg.arg2 + ")");
            } else if (msg.what == 1) {
                // obj is the boxed byte count of the current file, taken from its own start.
                long transferred = (long) msg.obj;
                // the final count of a file is sent twice: count it once
                if (transferred > 0 && files.get(0).transferredBytes == transferred) return;
                files.get(0).transferredBytes = transferred;
                adapter.notifyItemChanged(0);
                // Example: a finished 2000-byte file plus 500 bytes of the current one shows 2500
                // bytes.
                tvSize.setText(ApkUtils.formatFileSize(totalBytes + transferred));
                // The total grows only when the file completes, so later progress for the next
                // file is added on top of it and not counted twice.
                if (transferred == files.get(0).size) totalBytes += transferred;
            } else if (msg.what == 2) {
                disconnect();
                adapter.notifyDataSetChanged();
                btnFinish.setVisibility(View.VISIBLE);
                if (msg.arg1 == 0) {
                    Toast.makeText(getActivity(), R.string.error_transfer_message, Toast.LENGTH_LONG).show();
                } else {
                    tvTotalInfo.setText(getString(isReceiving ? R.string.received_total_info : R.string.sent_total_info,
                            ApkUtils.formatFileSize(totalBytes), files.size()));
                    tvTotalInfo.setVisibility(View.VISIBLE);
                    llSuccess.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Running transfer tasks. A task removes itself in onPostExecute, and onDestroyView cancels
     * whatever is left.
     */
    private List<AsyncTask> tasks = new ArrayList<>();

    @BindView(R.id.tvTips)
    protected TextView tvTips;
    @BindView(R.id.llInfo)
    protected LinearLayout llInfo;
    @BindView(R.id.llSuccess)
    protected LinearLayout llSuccess;
    @BindView(R.id.llFiles)
    protected LinearLayout llFiles;
    @BindView(R.id.tvTotalInfo)
    protected TextView tvTotalInfo;
    @BindView(R.id.tvCount)
    protected TextView tvCount;
    @BindView(R.id.tvSize)
    protected TextView tvSize;
    @BindView(R.id.btnFinish)
    protected Button btnFinish;
    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;
    @BindView(R.id.rippleAnimation)
    protected RippleBackground rippleAnimation;
    @BindView(R.id.llTransferInfo)
    protected LinearLayout llTransferInfo;

    /**
     * Publishes a local DNS-SD service whose TXT record carries a port, a display name and an
     * availability flag, then starts discovery so that peers running the same code can find each
     * other.
     */
    private void registerService() {

        Map serviceParams = new HashMap();
        // Same port number the ServerTask listens on and the ClientTask connects to.
        serviceParams.put("listenport", String.valueOf(8898));
        // Display name built from a fixed prefix plus a random number from 0 to 999, so two
        // devices are unlikely to show the same name.
        serviceParams.put("buddyname", "John Doe" + (int) (Math.random() * 1000));
        serviceParams.put("available", "visible");

        WifiP2pDnsSdServiceInfo serviceInfo =
                WifiP2pDnsSdServiceInfo.newInstance("_test", "_presence._tcp", serviceParams);
        p2pManager.addLocalService(channel, serviceInfo, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Logger.logErrorWithTag("addLocalService", "onSuccess");

            }

            @Override
            public void onFailure(int code) {
                Logger.logErrorWithTag("addLocalService", "onFailure" + code);

            }
        });
        // Discovery starts right after the add request; neither call waits for the other's
        // callback.
        discoverServices();
    }

    /**
     * Registers the TXT and service listeners, adds a service request and starts service
     * discovery; a found service leads to onServiceDeviceFound and from there to connect.
     */
    private void discoverServices() {
        // TXT records can arrive before the matching service response, so the buddyname is stored
        // by device address for the service listener to use.
        WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
            @Override
            public void onDnsSdTxtRecordAvailable(
                    String fullDomain, Map record, WifiP2pDevice device) {
                Log.d("wifidirect", "DnsSdTxtRecord available -" + record.toString());

                deviceNames.put(device.deviceAddress, ((String) record.get("buddyname")));
            }
        };

        WifiP2pManager.DnsSdServiceResponseListener servListener =
                new WifiP2pManager.DnsSdServiceResponseListener() {
                    @Override
                    public void onDnsSdServiceAvailable(String instanceName,
                                                        String registrationType, WifiP2pDevice srcDevice) {
                        Logger.logErrorWithTag("onDnsSdServiceAvailable", registrationType.toString());
                        // Replaces the system device name with the buddyname when a TXT record for
                        // this address was already seen; otherwise it keeps the original name.
                        srcDevice.deviceName = deviceNames.containsKey(srcDevice.deviceAddress)
                                ? deviceNames.get(srcDevice.deviceAddress)
                                : srcDevice.deviceName;
                        onServiceDeviceFound(srcDevice.deviceAddress);

                        Log.d("wifidirect", "onBonjourServiceAvailable " + instanceName + " " + registrationType + " " + srcDevice.toString());
                    }
                };

        p2pManager.setDnsSdResponseListeners(channel, servListener, txtListener);
        // Kept in a field so that onServiceDeviceFound can remove this same request once a peer is
        // found.
        serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();

        p2pManager.addServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Logger.logErrorWithTag("addServiceRequest", "onSuccess");
            }

            @Override
            public void onFailure(int code) {
                Logger.logErrorWithTag("addServiceRequest", "onFailure");
            }
        });

        p2pManager.discoverServices(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Logger.logErrorWithTag("discoverServices", "onSuccess");
            }

            @Override
            public void onFailure(int code) {
                Logger.logErrorWithTag("discoverServices", "onFailure" + code);
            }
        });
    }

    /**
     * The info row now being animated; its tag holds the text without dots.
     */
    private View lastInfoView;

    /**
     * Appends a status row to llInfo and moves the dot animation to it. The previous row gets its
     * status icon shown and its dotless text restored, so only the newest row animates.
     */
    private void addInfoItem(String content) {
        // Stops the pending dot tick for the old row, so that handler message 0 never touches a
        // row that has been replaced.
        handler.removeMessages(0);

        if (lastInfoView != null) {
            ImageView iv = lastInfoView.findViewById(R.id.imgStatus);
            iv.setVisibility(View.VISIBLE);

            TextView textView = lastInfoView.findViewById(android.support.v4.R.id.text);
            textView.setText((String) lastInfoView.getTag());

        }
        lastInfoView = LayoutInflater.from(getContext())
                .inflate(R.layout.wifi_transfer_info_item, llInfo, false);
        TextView textView = lastInfoView.findViewById(android.support.v4.R.id.text);
        textView.setText(content);
        // The tag keeps the base text for message 0 to compare against and to reset to.
        lastInfoView.setTag(content);
        llInfo.addView(lastInfoView);

        handler.sendEmptyMessageDelayed(0, 400);

    }

    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        adapter = new FilesAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Switches from the searching screen to the transfer list: it stops the ripple, hides the info
     * rows and tips, and builds the RecyclerView adapter that messages 1 to 3 then update.
     */
    private void showTransferView() {

        rippleAnimation.stopRippleAnimation();
        rippleAnimation.setVisibility(View.GONE);
        llFiles.setVisibility(View.VISIBLE);
        llInfo.setVisibility(View.GONE);
        llTransferInfo.setVisibility(View.VISIBLE);
        TextView textView = llTransferInfo.findViewById(R.id.tvTransferInfo);
        if (isReceiving) textView.setText(R.string.receive);
        tvTips.setVisibility(View.GONE);
        // The adapter is created here, so the handler's adapter calls depend on this having run
        // before the task posts its first message.
        setupRecyclerView();

    }

    @OnClick(R.id.btnFinish)
    protected void onClickFinish() {
        getActivity().finish();
    }

    /**
     * Called after the connection broadcast reports a connected group. The group owner opens the
     * server socket and the other side connects to the owner's address; whether a side sends or
     * receives is set separately by isReceiving.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {

        addInfoItem(getString(R.string.start_transfer));

        Logger.logErrorWithTag("wifidirect", "onConnectionInfoAvailable =" + info.toString());
        Logger.logErrorWithTag("wifidirect", "onConnectionInfoAvailable wifiTransferState=" + wifiState);

        // Connection info can be delivered more than once; this stops a second task from being
        // started on the same group.
        if (wifiState == WifiState.Connected) return;
        wifiState = WifiState.Connected;
        if (info.groupFormed && info.isGroupOwner) {
            // do sth in groupOwner
            TransferTask task = new ServerTask();
            tasks.add(task);
            task.execute();
        } else if (info.groupFormed) {

            // groupOwnerAddress is used only when a group is formed and this device is not the
            // owner.
            TransferTask task = new ClientTask(info.groupOwnerAddress.getHostAddress());
            tasks.add(task);
            task.execute();
            // do sth in group client
        }
        // Set to Transfer right after the task starts, so later connection callbacks skip the
        // Connected check and call showTransferView again.
        wifiState = WifiState.Transfer;
        showTransferView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The channel is bound to the main looper, so the P2P listeners in this class are called
        // on the main thread.
        p2pManager =
                (WifiP2pManager) getContext().getSystemService(Context.WIFI_P2P_SERVICE);
        channel = p2pManager.initialize(getContext(), Looper.getMainLooper(), new WifiP2pManager.ChannelListener() {
            @Override
            public void onChannelDisconnected() {
            }
        });

        // Advertising and discovery start in onCreate, before the view and the broadcast receiver
        // exist.
        registerService();

        // Indicates a change in the Wi-Fi P2P status.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

        // Indicates a change in the list of available peers.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        // Indicates the state of Wi-Fi P2P connectivity has changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        // Indicates this device's details have changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifi, container, false);
    }

    /**
     * Tears down the group and service state unless removeGroup has already succeeded, and cancels
     * running tasks with interrupt; the transfer loops also stop between files once isCancelled is
     * true.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (wifiState != WifiState.Disconnected) {
            disconnect();
        }
        for (AsyncTask task : tasks) {
            task.cancel(true);
        }

    }

    /**
     * Pairs with the registerReceiver call in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Replaces the stored peer list with the latest one. Only while wifiState is DiscoverPeers
     * does it act: a receiver connects to the first peer, and a sender waits for the other side to
     * connect.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList deviceList) {
        peers.clear();
        peers.addAll(deviceList.getDeviceList());

        if (wifiState == WifiState.DiscoverPeers) {
            if (peers.size() == 0) {
                Log.e("wifidirect", "the peers size is 0");
                return;
            }

            Log.e("wifidirect", "the peers size is " + peers.size());

            for (int i = 0; i < peers.size(); i++) {
                Log.e("wifidirect", peers.get(i).toString());
            }

            if (isReceiving) {
                wifiState = WifiState.Connecting;
                connect(peers.get(0).deviceAddress);
            } else {
                wifiState = WifiState.WaitingForConnect;
            }
        }
    }

    /**
     * A matching service was found: the service request is removed so discovery stops reporting,
     * then a connection to that device is requested.
     */
    public void onServiceDeviceFound(String deviceAddress) {

        if (serviceRequest != null)
            p2pManager.removeServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int code) {
                }
            });

        connect(deviceAddress);
    }

    /**
     * Requests a P2P connection using push-button WPS setup; success only means the request was
     * accepted, and the connection itself is reported later through the connection broadcast.
     */
    public void connect(final String deviceAddress) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = deviceAddress;
        config.wps.setup = WpsInfo.PBC;

        p2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                Toast.makeText(getActivity(), "Connect failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Removes the P2P group and clears local services and service requests. The state becomes
     * Disconnected only in removeGroup's success callback, so it stays unchanged if removal fails.
     */
    public void disconnect() {
        p2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onFailure(int reasonCode) {
                Log.e("wifidirect", "disconnect faile reason: " + reasonCode);

            }

            @Override
            public void onSuccess() {
                wifiState = WifiState.Disconnected;
            }

        });
        p2pManager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int code) {
            }
        });
        p2pManager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int code) {
            }
        });
    }

    /**
     * Reads the transfer direction and the file list from the fragment arguments each time the
     * fragment resumes, then registers the receiver built in onViewCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        // true makes this device the receiver; filePaths is used only when sending.
        isReceiving = getArguments().getBoolean("isReceiveFile");
        filePaths = getArguments().getStringArrayList("filePaths");
        if (isReceiving) {
            tvTips.setText(R.string.wifi_receive_files_tips);
        }
        getContext().registerReceiver(receiver, intentFilter);
    }

    /**
     * Binds views, builds the broadcast receiver and starts the searching animation with its first
     * info row.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Peer changes lead to onPeersAvailable. A connection change leads to
                // onConnectionInfoAvailable only when the attached NetworkInfo says connected, so
                // disconnect broadcasts are ignored.
                if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(intent.getAction())) {
                    p2pManager.requestPeers(channel, WifiMainFragment2.this);
                } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())
                        && ((NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO)).isConnected()) {
                    p2pManager.requestConnectionInfo(channel, WifiMainFragment2.this);
                }
            }
        };
        rippleAnimation.startRippleAnimation();
        addInfoItem(getString(R.string.preparing));
    }

    /**
     * Connection progress; Connected and Transfer guard against starting a second task, and
     * Disconnected is set only after removeGroup succeeds.
     */
    private enum WifiState {
        InitState,
        DiscoverPeers,
        Connecting,
        WaitingForConnect,
        Connected,
        Transfer,
        Disconnected
    }

    /**
     * Shows the files list, with each row's progress taken from the SharedFile's transferredBytes
     * against its size.
     */
    class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.ViewHolder> {
        public FilesAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.wifi_transfer_file_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int i) {
            // The holder remembers its bound index for its click listener.
            holder.position = i;
            SharedFile file = files.get(i);
            holder.tvName.setText(file.name);
            holder.image.setImageResource(R.drawable.app);
            String size = ApkUtils.formatFileSize(file.size);
            // A file of size 0 falls to the else branch, so the division below never runs with a
            // zero divisor.
            if (file.transferredBytes < file.size) {
                // The multiplication is done in long, so large files don't overflow before the
                // division; e.g. 512 of 2048 bytes gives 25.
                holder.progressBar.setProgress((int) (file.transferredBytes * 100l / file.size));
                String transferred = ApkUtils.formatFileSize(file.transferredBytes);
                holder.tvSize.setText(transferred + " / " + size);
            } else {
                // Also covers a byte count at or past the size, which shows as full.
                holder.progressBar.setProgress(100);
                holder.tvSize.setText(size + " / " + size);

            }

        }

        /**
         * Row views are bound by Butter Knife through the generated ViewBinding class.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.tvName)
            public TextView tvName;
            @BindView(android.support.design.R.id.image)
            public ImageView image;
            @BindView(R.id.tvSize)
            public TextView tvSize;
            @BindView(R.id.progressBar)
            public ProgressBar progressBar;
            public int position;

            public ViewHolder(View view) {
                super(view);
                ButterKnife.bind(this, view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedFile file = files.get(position);

                    }
                });

            }
        }
    }

    /**
     * Shared wire protocol for both socket roles. The sender writes an int file count, then for
     * each file a long size, a UTF name and exactly that many raw bytes. The receiver answers with
     * one int ack after the last file, and the sender waits for it before closing.
     */
    protected abstract class TransferTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays 1 unless a subclass catches an IOException and sets it to 0; it is passed as arg1
         * of message 2.
         */
        protected int resultCode = 1;

        /**
         * Write errors on the ack are only logged, so a receiver that stored every file still
         * reports success.
         */
        private void sendAck(DataOutputStream out) {
            try {
                out.writeInt(1);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Blocks until the receiver's ack int arrives, so the sender does not close the socket
         * while the last bytes may still be unread.
         */
        private void receiveAck(Socket client) throws IOException {
            try {
                BufferedInputStream bufferedIn = new BufferedInputStream(client.getInputStream());
                DataInputStream inputStream = new DataInputStream(bufferedIn);
                int ack = inputStream.readInt();

                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

        /**
         * Reads the header and the file data through one BufferedInputStream, so bytes the
         * DataInputStream has buffered are not lost between header reads and raw reads.
         */
        protected void receiveFiles(Socket client) throws IOException {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
            BufferedInputStream bufferedIn = new BufferedInputStream(client.getInputStream());
            DataInputStream inputStream = new DataInputStream(bufferedIn);

            // File count written by sendFiles; it sizes the result array and is sent as arg2 for
            // the "(n/total)" text.
            int cnt = inputStream.readInt();

            File[] result = new File[cnt];
            for (int i = 0; i < cnt && !isCancelled(); i++) {
                long size = inputStream.readLong();
                // getName drops any directory part of the sent name, so the file is created
                // directly inside the category directory.
                String fileName = new File(inputStream.readUTF()).getName();
                // Names that are empty, "." or ".." would not denote a regular file in that
                // directory, so the transfer is aborted.
                if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                // The target directory is chosen by StorageHelper from the file name's category.
                File file = new File(StorageHelper.getCategoryPath(StorageHelper.getFileCategory(fileName)), fileName);
                result[i] = file;
                SharedFile sharedFile = new SharedFile();
                sharedFile.name = fileName;
                sharedFile.size = size;
                sharedFile.path = file.getPath();
                // Posts the new row before any progress for it, so progress messages (which update
                // index 0) land on this file.
                handler.sendMessage(handler.obtainMessage(3, i, cnt, sharedFile));
                FileOutputStream fos = new FileOutputStream(result[i]);
                BufferedOutputStream fileOut = new BufferedOutputStream(fos);
                byte[] buff = new byte[1024];
                long index = 0;
                long lastSendTime = 0;
                try {
                    // Reads exactly size bytes, so the next file's header is not consumed as data.
                    while (index < size) {
                        long needWrite = size - index;
                        // More than a full buffer remains, so up to 1024 bytes are read; e.g. for
                        // 2500 bytes: 1024, 1024, then the next branch asks for only 452.
                        if (needWrite > buff.length) {

                            int read = bufferedIn.read(buff);
                            if (read == -1) throw new EOFException();
                            index += read;
                            fileOut.write(buff, 0, read);
                        } else if (needWrite > 0 && needWrite <= buff.length) {
                            // The last chunk is capped at the remaining count.
                            int read = bufferedIn.read(buff, 0, (int) needWrite);
                            if (read == -1) throw new EOFException();
                            index += read;
                            fileOut.write(buff, 0, read);
                        }
                        // Progress is posted at most about every 100 ms, so the handler is not
                        // flooded.
                        if (System.currentTimeMillis() - lastSendTime > 100) {
                            lastSendTime = System.currentTimeMillis();
                            handler.sendMessage(handler.obtainMessage(1, index));
                        }
                    }
                } catch (IOException e) {
                    // leave no partial file behind
                    fileOut.close();
                    result[i].delete();
                    throw e;
                }
                // Always posts the final count, even just after a timed post with the same value;
                // the handler's equality check ignores that repeat.
                handler.sendMessage(handler.obtainMessage(1, index));
                fileOut.close();
            }
            // Sent even when the loop ended early through cancellation.
            sendAck(out);

            out.close();
            inputStream.close();
        }

        /**
         * Streams each path's file after its header; the header uses File.length, and the content
         * is read through the ContentResolver from a file Uri.
         */
        protected void sendFiles(Socket client) throws IOException {
            OutputStream os = client.getOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(os);
            DataOutputStream out = new DataOutputStream(bos);
            // The count is written up front from filePaths, before any file is opened.
            out.writeInt(filePaths.size());
            for (int i = 0; i < filePaths.size() && !isCancelled(); i++) {
                String filePath = filePaths.get(i);
                File file = new File(filePath);
                long length = file.length();
                String name = file.getName();
                SharedFile sharedFile = new SharedFile();
                sharedFile.name = name;
                sharedFile.size = length;
                sharedFile.path = filePath;
                handler.sendMessage(handler.obtainMessage(3, i, filePaths.size(), sharedFile));

                // Header fields in the order receiveFiles reads them: size first, then name.
                out.writeLong(length);
                out.writeUTF(name);

                ContentResolver cr = getContext().getContentResolver();
                InputStream inputStream = null;
                inputStream = cr.openInputStream(Uri.fromFile(file));
                byte[] buff = new byte[1024];
                int len = 0;

                long index = 0;
                long lastSendTime = 0;
                try {
                    while ((len = inputStream.read(buff)) != -1) {
                        out.write(buff, 0, len);
                        index += len;
                        if (System.currentTimeMillis() - lastSendTime > 100) {
                            lastSendTime = System.currentTimeMillis();
                            handler.sendMessage(handler.obtainMessage(1, index));
                        }
                    }
                    // Final count for this file, so the row reaches its full size even if the last
                    // timed post was skipped.
                    handler.sendMessage(handler.obtainMessage(1, index));

                    inputStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    inputStream.close();
                    throw e;
                }

            }

            out.flush();

            // Flushing first makes sure every buffered byte is on the wire before waiting for the
            // ack.
            receiveAck(client);
            out.close();

        }
    }

    /**
     * Connecting side, used when this device is not the group owner; it opens a socket to the
     * owner on the same port that ServerTask listens on.
     */
    private class ClientTask extends TransferTask {
        public ClientTask(String hostAddress) {
            this.hostAddress = hostAddress;
        }

        private String hostAddress;

        @Override
        protected Void doInBackground(Void... params) {
            Socket client = null;
            try {
                client = new Socket();
                // Read timeout of 10 s, so a stalled peer ends the transfer with an IOException
                // and resultCode 0.
                client.setSoTimeout(10 * 1000);
                // Binding to null picks any free local address and port before connecting.
                client.bind(null);
                // Connect timeout of 10 s; if the owner's server socket isn't up in time, the task
                // fails with resultCode 0.
                client.connect((new InetSocketAddress(hostAddress, 8898)), 10 * 1000);

                // Role and direction are independent: the client can be the sender or the
                // receiver.
                if (isReceiving)
                    receiveFiles(client);
                else sendFiles(client);

            } catch (IOException e) {
                e.printStackTrace();
                resultCode = 0;
            } finally {
                if (client != null) {
                    try {
                        client.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground; it posts message 2 so the handler
         * disconnects and shows the result.
         */
        @Override
        protected void onPostExecute(Void result) {
            tasks.remove(this);
            handler.sendMessage(handler.obtainMessage(2, resultCode, 0));
        }
    }

    /**
     * Group-owner side: it listens on the shared port, takes one connection, runs the transfer on
     * it, then closes both sockets.
     */
    private class ServerTask extends TransferTask {
        @Override
        protected Void doInBackground(Void... params) {
            ServerSocket server = null;
            Socket client = null;
            try {
                server = new ServerSocket(8898);
                // This timeout limits accept, so if no client connects within 10 s, accept throws
                // and the task reports resultCode 0.
                server.setSoTimeout(10 * 1000);
                client = server.accept();
                if (isReceiving)
                    receiveFiles(client);
                else sendFiles(client);
            } catch (IOException e) {
                e.printStackTrace();
                resultCode = 0;
            } finally {
                if (server != null) {
                    try {
                        server.close();
                        if (client != null) client.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Same report as ClientTask: message 2 carries resultCode in arg1.
         */
        @Override
        protected void onPostExecute(Void result) {
            handler.sendMessage(handler.obtainMessage(2, resultCode, 0));
            tasks.remove(this);
        }
    }
}
