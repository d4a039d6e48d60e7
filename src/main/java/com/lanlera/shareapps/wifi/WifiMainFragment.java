/*
 * Runs one file transfer between two devices over a Wi-Fi hotspot, the joined Wi-Fi network or a
 * Wi-Fi Direct group. It first finds a peer in one of three ways: a server socket while the
 * hotspot is on, a connect to the DHCP server of the joined network, or Wi-Fi Direct discovery and
 * group negotiation. Then a background SocketServerTask or SocketClientTask exchanges profiles and
 * streams the files; isReceiving, not the socket role, decides whether a side sends or receives.
 * Worker threads reach the UI only through handler messages, which update the state field, the
 * progress list and the final success or error screen.
 */
package com.lanlera.shareapps.wifi;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.MimeTypeMap;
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
import com.lanlera.shareapps.EditProfileActivity;
import com.lanlera.shareapps.AppPreferences;
import com.lanlera.shareapps.ImageLoaderFragment;
import com.lanlera.shareapps.ads.ShareStore;
import com.lanlera.shareapps.device.DeviceFragment;
import com.lanlera.shareapps.sort.SharedFile;
import com.lanlera.shareapps.utils.AnalyticsHelper;
import com.lanlera.shareapps.utils.ApkUtils;
import com.lanlera.shareapps.utils.Logger;
import com.lanlera.shareapps.utils.PoolAsyncTask;
import com.lanlera.shareapps.utils.StorageHelper;
import com.lanlera.shareapps.views.SuccessTickView;
import com.skyfishjy.library.RippleBackground;

import org.greenrobot.eventbus.EventBus;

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
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class WifiMainFragment extends ImageLoaderFragment implements
		WifiP2pManager.ConnectionInfoListener, WifiP2pManager.PeerListListener {

	/**
	 * Both sides must use the same port: the server listens on it and the client connects to it.
	 */
	private static final int SHARE_PORT = 48798;
	/**
	 * Limit in milliseconds for accept, for each socket read and for connects that are not
	 * retried.
	 */
	private static final int SHARE_TIMEOUT = 60000;
	/**
	 * Connect limit for probe connects that get retried, so a missing peer is noticed in five
	 * seconds instead of sixty.
	 */
	private static final int SHARE_SHORT_TIMEOUT = 5000;

	/**
	 * Handler message codes; each is posted by a background task or by the fragment and handled in
	 * handleMessage below.
	 */
	private static final int MSG_INFO_FRESH = 0;
	private static final int MSG_TRANSFER_PROGRESS = 1;
	private static final int MSG_SOCKET_END = 2;
	private static final int MSG_TRANSFER_FILE = 3;
	private static final int MSG_STATUS_CHANGED = 4;
	private static final int MSG_SOCKET_START = 5;
	private static final int MSG_FAILURE_RETRY = 6;

	/**
	 * InitState and DiscoverPeers still allow new connection attempts. Connecting and
	 * WaitingForConnect follow a Wi-Fi Direct request or an opened server socket, and Connected
	 * follows group formation. Transfer starts with the first protocol bytes, and disconnect sets
	 * Disconnected.
	 */
	private enum WifiTransferState {
		InitState, DiscoverPeers, Connecting, WaitingForConnect, Connected, Transfer, Disconnected
	}

	@BindView(R.id.llParent)
	protected LinearLayout llParent;
	@BindView(R.id.llInfo)
	protected LinearLayout llInfo;
	@BindView(R.id.llTransferAnim)
	protected LinearLayout llTransferAnim;
	@BindView(R.id.llTransferInfo)
	protected LinearLayout llTransferInfo;
	@BindView(R.id.llSuccess)
	protected LinearLayout llSuccess;
	@BindView(R.id.llMy)
	protected LinearLayout llMy;
	@BindView(R.id.llPeer)
	protected LinearLayout llPeer;
	@BindView(R.id.llFiles)
	protected LinearLayout llFiles;
	@BindView(R.id.viewTransferIndicator)
	protected View viewTransferIndicator;
	@BindView(R.id.dashLine)
	protected View dashLine;
	@BindView(R.id.tvCount)
	protected TextView tvCount;
	@BindView(R.id.tvProfile)
	protected TextView tvProfile;
	@BindView(R.id.tvMyName)
	protected TextView tvMyName;
	@BindView(R.id.tvPeerName)
	protected TextView tvPeerName;
	@BindView(R.id.tvSize)
	protected TextView tvSize;
	@BindView(R.id.tvTips)
	protected TextView tvTips;
	@BindView(R.id.tvTotalInfo)
	protected TextView tvTotalInfo;
	@BindView(R.id.rippleAnimation)
	protected RippleBackground rippleAnimation;
	@BindView(R.id.centerImage)
	protected ImageView centerImage;
	@BindView(R.id.imgMy)
	protected ImageView imgMy;
	@BindView(R.id.imgPeer)
	protected ImageView imgPeer;
	@BindView(R.id.recyclerView)
	protected RecyclerView recyclerView;
	@BindView(R.id.btnFinish)
	protected Button btnFinish;

	/**
	 * Many entry points act only in InitState or DiscoverPeers, so moving past them blocks further
	 * connection attempts.
	 */
	private WifiTransferState state = WifiTransferState.InitState;
	/**
	 * Tasks are added when started and removed in handleResult; any still listed are cancelled in
	 * onDestroyView.
	 */
	private List<AsyncTask> runningTasks = new ArrayList<>();
	private boolean isReceiving = false;
	private Context appContext;
	private AppPreferences userProfile;
	/**
	 * The no-argument Handler uses the looper of the thread that creates the fragment; every view
	 * update below relies on that being the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Adds one dot every 400 ms to the newest info line and resets after three, e.g.
			// "Waiting", "Waiting.", "Waiting..", "Waiting...", then "Waiting" again. The message
			// reposts itself until it is removed.
			if (msg.what == MSG_INFO_FRESH) {
				TextView textView = lastInfoView
						.findViewById(android.support.v4.R.id.text);
				String shownText = textView.getText().toString();
				String message = (String) lastInfoView.getTag();
				if (shownText.length() - message.length() >= 3) {
					textView.setText(message);
				} else {
					textView.setText(shownText + ".");
				}
				handler.sendEmptyMessageDelayed(MSG_INFO_FRESH, 400);
			} else if (msg.what == WifiMainFragment.MSG_SOCKET_START) {
				if (state != WifiTransferState.Transfer) {
					state = WifiTransferState.Transfer;
					showTransferProgress();
				}
			} else if (msg.what == MSG_FAILURE_RETRY) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (state == WifiTransferState.InitState
								|| state == WifiTransferState.DiscoverPeers) {
							connectToGroupOwner();
						}

					}
				}, 5000);
			} else if (msg.what == MSG_STATUS_CHANGED) {
				// peerName and peerAvatar are written by the socket thread just before it posts
				// this message.
				tvPeerName.setText(peerName);
				imgPeer.setImageResource(EditProfileActivity.getAvatarRes(peerAvatar));
			} else if (msg.what == MSG_TRANSFER_FILE) {
				// arg1 is the zero-based index, so index 1 of 5 shows "(2/5)". The newest file
				// goes to the top, which is why progress always updates position 0.
				int fileIndex = msg.arg1;
				int totalFiles = msg.arg2;
				SharedFile item = (SharedFile) msg.obj;
				transferItems.add(0, item);
				adapter.notifyDataSetChanged();
				recyclerView.scrollToPosition(0);
				tvCount.setText("(" + (fileIndex + 1) + "/" + totalFiles
						+ ")");
			} else if (msg.what == MSG_TRANSFER_PROGRESS) {
				// Row 0 may not be laid out yet; then only the total below changes.
				FilesAdapter.ViewHolder viewHolder = (FilesAdapter.ViewHolder) recyclerView
						.findViewHolderForAdapterPosition(0);
				long transferred = (long) msg.obj;
				// the final count of a file is sent twice: count it once
				if (transferred > 0 && transferItems.size() > 0 && transferItems.get(0).transferredBytes == transferred) {
					return;
				}
				long size = 0;
				if (transferItems.size() > 0) {
					size = transferItems.get(0).size;
					transferItems.get(0).transferredBytes = transferred;
					if (viewHolder != null) {
						viewHolder.tvSize.setText(ApkUtils.formatFileSize(transferred) + "/"
								+ ApkUtils.formatFileSize(size));
						// an empty file is complete at once
						viewHolder.progressBar
								.setProgress(size == 0 ? 100 : (int) (transferred * 100 / size));
					}
				}

				// totalBytes holds only finished files, so the shown total is finished bytes plus
				// the current file's progress; e.g. 3000 done and 500 of the current file shows
				// 3500.
				tvSize.setText(ApkUtils.formatFileSize(totalBytes + transferred));
				// A file is added to totalBytes once its count equals its size; the duplicate
				// check above keeps it from being added twice.
				if (transferred == transferItems.get(0).size) {
					totalBytes += transferred;
				}
			} else if (msg.what == MSG_SOCKET_END) {
				// arg1 is the task's resultCode (1 success, 0 failure) and arg2 its timeoutFlag.
				int resultCode = msg.arg1;
				int isTimeout = msg.arg2;
				// Once bytes have flowed, the result ends the session with either the error dialog
				// or the success screen. Before that, only a timeout is shown to the user and
				// other failures get no dialog.
				if (state == WifiTransferState.Transfer) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					if (resultCode == 0) {
						AnalyticsHelper.getInstance(appContext).logEvent(
								AnalyticsHelper.wifiShareFinishedEvent);
						showTransferError();
					} else {
						AnalyticsHelper.getInstance(appContext).logEvent(
								AnalyticsHelper.wifiShareFinishedEvent);
						finishTransfer();
					}
				} else {
					if (isTimeout != 0) {
						AnalyticsHelper.getInstance(appContext)
								.logEvent(AnalyticsHelper.wifiShareTimeoutEvent);
						showTimeoutDialog();
					}
				}
			}
		}
	};
	/**
	 * Newest row in llInfo. Its tag holds the message without dots, which the dot animation and
	 * addInfoMessage restore from.
	 */
	private View lastInfoView;
	private WifiP2pManager wifiP2pManager;
	private WifiP2pManager.Channel channel;
	private BroadcastReceiver receiver;
	private IntentFilter intentFilter = new IntentFilter();
	private boolean wifiP2pEnabled;
	private FilesAdapter adapter;
	/**
	 * Rows of the file list, newest first; filled by MSG_TRANSFER_FILE and read by FilesAdapter.
	 */
	private List<SharedFile> transferItems = new ArrayList<>();
	/**
	 * Uris to send, taken from the fragment arguments; only sendFiles reads them.
	 */
	private List<Uri> filePaths;
	/**
	 * Sum of the sizes of files finished so far, used for the running total and the final summary.
	 */
	private long totalBytes;
	private Bitmap fileIconBitmap;
	private String peerName;
	/**
	 * Avatar id with any 1000 offset removed, ready for EditProfileActivity.getAvatarRes.
	 */
	private int peerAvatar;
	private List<WifiP2pDevice> peers = new ArrayList<>();
	/**
	 * MIME type from the arguments; sendFiles compares it with "application/octet-stream" when
	 * choosing the name to send.
	 */
	private String type;
	/**
	 * Loops the transfer indicator across the screen; finishTransfer ends it.
	 */
	ValueAnimator indicatorAnimator;

	/**
	 * Listens once on SHARE_PORT and runs the protocol with the first client; started while the
	 * hotspot is on or when this device is the Wi-Fi Direct group owner.
	 */
	private class SocketServerTask extends SocketTransferTask {

		protected Void doSocketWork(Void... voids) {
			// This is the standard way to create a new server socket, which
			// will listen for incoming connections
			ServerSocket serverSocket = null;
			Socket client = null;
			try {
				try {// Be sure to create the ServerSocket inside the try block
					serverSocket = new ServerSocket(
							SHARE_PORT);
					// Waits for a client to connect.
					// Once connected, a Socket will return for communication
					serverSocket.setSoTimeout(SHARE_TIMEOUT);
					// Blocks for at most SHARE_TIMEOUT; a timeout lands in the catch below and
					// sets timeoutFlag.
					client = serverSocket.accept();
					if (isReceiving) {
						receiveFiles(client);
					} else {
						sendFiles(client);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Any IOException, including one from the protocol itself, marks the run as
					// failed.
					resultCode = 0;
					if (e instanceof SocketTimeoutException) {
						timeoutFlag = 1;
					}
				} finally {
					// Both sockets are closed whatever happened; a close error only reaches the
					// outer catch and leaves resultCode as it is.
					if (client != null) {
						client.close();
					}
					if (serverSocket != null) {
						serverSocket.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Runs on the main thread after the work and always reports MSG_SOCKET_END.
		 */
		protected void handleResult(Void aVoid) {
			handler.sendMessage(handler.obtainMessage(MSG_SOCKET_END,
					resultCode, timeoutFlag));
			runningTasks.remove(this);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			return doSocketWork(voids);
		}

		@Override
		protected void onPostExecute(Void result) {
			handleResult(result);
		}
	}

	/**
	 * Connects to a given host on SHARE_PORT and runs the protocol. With retryOnFailure it acts as
	 * a short probe whose failures schedule a retry instead of being reported.
	 */
	private class SocketClientTask extends SocketTransferTask {

		private String hostAddress;
		private boolean retryOnFailure;

		public SocketClientTask(String hostAddress, boolean retryOnFailure) {
			this.hostAddress = hostAddress;
			this.retryOnFailure = retryOnFailure;
		}

		protected Void doSocketWork(Void... params) {
			Socket socket = null;
			try {
				/**
				 * Create a client socket with the host, port, and timeout
				 * information.
				 */

				Logger.logErrorWithTag("SocketClientTask", "connect:"
						+ hostAddress + ":" + SHARE_PORT);
				socket = new Socket();
				socket.setSoTimeout(SHARE_TIMEOUT);
				// Binding to null picks any free local address and port before connecting.
				socket.bind(null);
				socket.connect((new InetSocketAddress(hostAddress, SHARE_PORT)),
						retryOnFailure ? SHARE_SHORT_TIMEOUT : SHARE_TIMEOUT);
				if (isReceiving) {
					receiveFiles(socket);
				} else {
					sendFiles(socket);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Only refused, timed-out or cut connections schedule a retry; other errors end
				// the probe without one.
				if (retryOnFailure) {
					if (e instanceof ConnectException
							|| e instanceof SocketTimeoutException
							|| e instanceof EOFException) {
						handler.sendEmptyMessage(MSG_FAILURE_RETRY);
					}
				} else {
					if (e instanceof SocketTimeoutException) {
						timeoutFlag = 1;
					}
				}
				resultCode = 0;
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

			return null;
		}

		protected void handleResult(Void aVoid) {
			runningTasks.remove(this);
			// A failed probe stays silent unless the transfer had already started, in which case
			// the user must still see the result.
			if (!retryOnFailure || state == WifiTransferState.Transfer) {
				handler.sendMessage(handler.obtainMessage(MSG_SOCKET_END,
						resultCode, timeoutFlag));
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			return doSocketWork(voids);
		}

		@Override
		protected void onPostExecute(Void result) {
			handleResult(result);
		}
	}

	/**
	 * Holds the protocol shared by both socket roles. The sender writes the file count, its
	 * profile name and its avatar id plus 1000, then reads the receiver's name and id. For each
	 * file it writes a long length, a UTF name and exactly that many bytes. The receiver answers
	 * with one int once all files are stored. resultCode starts at 1 (success) and becomes 0 on
	 * failure; timeoutFlag becomes 1 on a timeout.
	 */
	protected abstract class SocketTransferTask extends PoolAsyncTask<Void, Void, Void> {
		protected int timeoutFlag = 0;
		protected int resultCode = 1;

		/**
		 * Write errors are only logged here, so a lost ack shows up on the sender's side.
		 */
		private void sendAck(DataOutputStream out) {
			try {
				out.writeInt(1);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private void waitForAck(Socket socket) throws IOException {
			try {
				BufferedInputStream bufferedIn = new BufferedInputStream(socket.getInputStream());
				DataInputStream in = new DataInputStream(bufferedIn);
				// Blocks up to the read timeout for the receiver's single int; its value is not
				// checked.
				in.readInt();
				// Closing this stream also closes the socket.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				// without the ack the peer may not have all the files
				throw e;
			}
		}

		/**
		 * Reads in the order sendFiles writes: count, name and avatar. It then replies with this
		 * device's profile and reads one header and body per file.
		 */
		protected void receiveFiles(Socket socket) throws IOException {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			BufferedInputStream bufferedIn = new BufferedInputStream(socket.getInputStream());
			// The DataInputStream and the raw loop below both read through bufferedIn, so bytes
			// already buffered while reading a header are not lost to the body, and the reverse.
			DataInputStream in = new DataInputStream(bufferedIn);
			int fileCount = in.readInt();
			// Posted right after the count arrives, so the transfer screen appears before the
			// profiles are exchanged.
			handler.sendEmptyMessage(MSG_SOCKET_START);
			peerName = in.readUTF();
			int avatar = in.readInt();
			// peers sending 1000 or more add 1000 to their avatar id
			if (avatar >= 1000) {
				avatar -= 1000;
			}
			peerAvatar = avatar;
			handler.sendMessage(handler.obtainMessage(MSG_STATUS_CHANGED));
			File[] files = new File[fileCount];
			Logger.logErrorWithTag(TAG, "peerName=" + peerName);
			out.writeUTF(AppPreferences.getInstance(appContext).getProfileName());
			out.writeInt(AppPreferences.getInstance(appContext).getProfileId() + 1000);
			out.flush();
			Logger.logErrorWithTag(TAG, "send My PeerName");
			// A cancelled task stops between files, and the ack is still sent for the files
			// received so far.
			for (int i = 0; i < fileCount && !isCancelled(); i++) {
				long size = in.readLong();
				String fileName = in.readUTF();
				// never let the peer's name point outside the save directory
				if (fileName.contains("..")) {
					fileName = new File(fileName).getName();
				}
				// Names starting with a separator are sent by peers that use paths relative to
				// external storage; they keep their folders under the FILES category path. Plain
				// names go to the folder of their file category.
				if (fileName.startsWith(File.separator)) {
					File file = new File(StorageHelper.getCategoryPath(StorageHelper.FileCategory.FILES), fileName);
					// mkdirs is needed because such a name may contain subfolders.
					file.getParentFile().mkdirs();
					files[i] = file;
				} else {
					files[i] = new File(StorageHelper.getCategoryPath(StorageHelper.getFileCategory(fileName)), fileName);
				}
				// The row is posted before the body is read, so the list shows the file while it
				// arrives.
				SharedFile item = new SharedFile();
				item.name = fileName;
				item.size = size;
				item.path = files[i].getPath();
				handler.sendMessage(handler.obtainMessage(MSG_TRANSFER_FILE, i, fileCount, item));
				FileOutputStream fileOut = new FileOutputStream(files[i]);
				BufferedOutputStream bufferedFileOut = new BufferedOutputStream(fileOut);
				byte[] buffer = new byte[1024];
				long received = 0L;
				long lastUpdate = 0L;
				try {
					// Reads never go past the file's size, so the next file's header stays in the
					// stream; e.g. size 2500 reads up to 1024, up to 1024, then the last 452
					// bytes.
					while (received < size) {
						long remaining = size - received;
						if (remaining > buffer.length) {
							int read = bufferedIn.read(buffer);
							if (read == -1) {
								throw new EOFException();
							}
							received += read;
							bufferedFileOut.write(buffer, 0, read);
						} else if (remaining > 0L && remaining <= buffer.length) {
							int read = bufferedIn.read(buffer, 0, (int) remaining);
							if (read == -1) {
								throw new EOFException();
							}
							received += read;
							bufferedFileOut.write(buffer, 0, read);
						}
						// Progress is posted at most about every 100 ms, so the main thread's
						// queue is not flooded.
						if (System.currentTimeMillis() - lastUpdate > 100L) {
							lastUpdate = System.currentTimeMillis();
							handler.sendMessage(handler.obtainMessage(MSG_TRANSFER_PROGRESS,
									Long.valueOf(received)));
						}
					}
				} catch (IOException e) {
					// leave no partial file behind
					bufferedFileOut.close();
					files[i].delete();
					throw e;
				}
				// The final count is always posted; if it repeats the last throttled value, the
				// handler ignores the repeat.
				handler.sendMessage(handler.obtainMessage(MSG_TRANSFER_PROGRESS, Long.valueOf(received)));
				bufferedFileOut.close();
				// Registers the saved file with the media scanner so that other apps can find it.
				MediaScannerConnection.scanFile(appContext, new String[]{files[i].getAbsolutePath()},
						null, null);
			}
			// The ack tells the sender that every file is written; sendFiles blocks until it
			// arrives.
			sendAck(out);
			out.close();
			in.close();
		}

		/**
		 * Mirror of receiveFiles. The length sent before each file must match the bytes that
		 * follow, or the receiver would read file data as the next header.
		 */
		protected void sendFiles(Socket socket) throws IOException {
			OutputStream outputStream = socket.getOutputStream();
			BufferedInputStream bufferedIn = new BufferedInputStream(socket.getInputStream());
			DataInputStream in = new DataInputStream(bufferedIn);
			BufferedOutputStream bufferedOut = new BufferedOutputStream(outputStream);
			DataOutputStream out = new DataOutputStream(bufferedOut);
			out.writeInt(filePaths.size());
			out.writeUTF(AppPreferences.getInstance(appContext).getProfileName());
			out.writeInt(AppPreferences.getInstance(appContext).getProfileId() + 1000);
			// Flushed so the receiver can reply with its profile before any file is sent.
			out.flush();
			peerName = in.readUTF();
			// Posted only after the peer's name has arrived, so the screen switches once the peer
			// has answered.
			handler.sendEmptyMessage(MSG_SOCKET_START);
			int peerAvatarValue = in.readInt();
			// The raw value stays in peerAvatarValue, because the name choice below depends on it.
			if (peerAvatarValue < 1000) {
				peerAvatar = peerAvatarValue;
			} else {
				peerAvatar = peerAvatarValue - 1000;
			}
			Logger.logErrorWithTag(TAG, "peerName=" + peerName);
			handler.sendMessage(handler.obtainMessage(MSG_STATUS_CHANGED));
			for (int i = 0; i < filePaths.size() && !isCancelled(); i++) {
				Uri uri = filePaths.get(i);
				if (uri == null) {
					break;
				}
				InputStream input = appContext.getContentResolver().openInputStream(uri);
				String scheme = uri.getScheme();
				String path = "";
				String fileName = "";
				long sent = 0L;
				long length;
				// A file: uri gets its name and length from the file system; other schemes go
				// through the content resolver.
				if (scheme.equals("file")) {
					path = uri.getPath();
					File file = new File(path);
					length = file.length();
					// peers sending 1000 or more accept paths relative to external storage
					if (peerAvatarValue >= 1000 && type.equals("application/octet-stream")) {
						// E.g. "/storage/emulated/0/Download/a.apk" becomes "/Download/a.apk",
						// which receiveFiles then places under its FILES folder.
						fileName = file.getPath().replace(Environment.getExternalStorageDirectory().getPath(), "");
					} else {
						fileName = file.getName();
					}
				} else {
					ContentResolver contentResolver = getContext().getContentResolver();
					length = 0L;
					// Only content: uris are queried for a display name and a size.
					if (uri.getScheme().equals("content")) {
						Cursor cursor = contentResolver.query(uri, null, null, null, null);
						if (cursor != null) {
							try {
								if (cursor.moveToFirst()) {
									if (cursor.getColumnIndex("_display_name") >= 0) {
										fileName = cursor.getString(cursor.getColumnIndex("_display_name"));
									}
									if (cursor.getColumnIndex("_size") >= 0) {
										length = cursor.getLong(cursor.getColumnIndex("_size"));
									}
								}
							} finally {
								cursor.close();
							}
						}
					}
					// Without a display name, the current time in milliseconds becomes the name,
					// plus an extension taken from the MIME type when there is one.
					if (TextUtils.isEmpty(fileName)) {
						String mimeType = contentResolver.getType(uri);
						if (mimeType != null) {
							fileName = System.currentTimeMillis() + "."
									+ MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
						} else {
							fileName = "" + System.currentTimeMillis();
						}
					}
					// Without a size column the bytes are counted, so the length sent matches them.
					if (length <= 0L) {
						InputStream counted = contentResolver.openInputStream(uri);
						byte[] countBuffer = new byte[1024];
						for (int read; (read = counted.read(countBuffer)) != -1; ) {
							length += read;
						}
						counted.close();
					}
				}
				// path stays empty for content uris, so their rows get no thumbnail.
				SharedFile item = new SharedFile();
				item.name = fileName;
				item.size = length;
				item.path = path;
				handler.sendMessage(handler.obtainMessage(MSG_TRANSFER_FILE, i,
						filePaths.size(), item));
				out.writeLong(length);
				out.writeUTF(fileName);
				byte[] buffer = new byte[1024];
				long lastUpdate = 0L;
				try {
					// Bytes are streamed until the end of the input; sent is counted only to
					// report progress.
					while (true) {
						int read = input.read(buffer);
						if (read == -1) {
							break;
						}
						out.write(buffer, 0, read);
						sent += read;
						if (System.currentTimeMillis() - lastUpdate > 100L) {
							lastUpdate = System.currentTimeMillis();
							handler.sendMessage(handler.obtainMessage(MSG_TRANSFER_PROGRESS,
									Long.valueOf(sent)));
						}
					}
					handler.sendMessage(handler.obtainMessage(MSG_TRANSFER_PROGRESS,
							Long.valueOf(sent)));
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					// the rest of the stream would no longer match its headers: the send fails
					input.close();
					throw e;
				}
			}
			// The last buffered bytes must go out before waiting, or the receiver would never
			// finish and never send the ack.
			out.flush();
			waitForAck(socket);
			out.close();
		}
	}

	/**
	 * Calls, through reflection, a WifiManager method that is not in the public API; any failure,
	 * including a missing method, counts as the hotspot being off.
	 */
	public static boolean isHotspotEnabled(Context context) {
		WifiManager manager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		try {
			Method method = manager.getClass().getDeclaredMethod(
					"isWifiApEnabled");
			method.setAccessible(true);
			return (Boolean) method.invoke(manager);
		} catch (Throwable ignored) {
		}

		return false;
	}

	/**
	 * Scans the interfaces that are up and have addresses for the names tun0 or ppp0 and treats
	 * either as a VPN. With showWarning, a toast asks the user to turn the VPN off; errors count
	 * as no VPN.
	 */
	public static boolean isVpnUsed(Context context, boolean showWarning) {
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
					.getNetworkInterfaces();
			if (networkInterfaces != null) {
				for (NetworkInterface netInterface : Collections.list(networkInterfaces)) {
					if (netInterface.isUp()) {
						if (netInterface.getInterfaceAddresses().size() != 0) {
							Log.d(TAG,
									"isVpnUsed() NetworkInterface Name: "
											+ netInterface.getName());
							if ("tun0".equals(netInterface.getName())
									|| "ppp0".equals(netInterface.getName())) {
								if (showWarning) {
									Toast.makeText(context,
											R.string.turn_off_vpn,
											Toast.LENGTH_LONG).show();
								}
								return true;
							}
						}
					}
				}
			}
		} catch (Throwable ignored) {
			ignored.printStackTrace();
		}
		return false;
	}

	/**
	 * Starts a retrying probe connect; its failures come back as MSG_FAILURE_RETRY.
	 */
	private void connectToHost(String hostAddress) {
		SocketClientTask clientTask = new SocketClientTask(hostAddress, true);
		runningTasks.add(clientTask);
		clientTask.executeOnPool();
	}

	/**
	 * True only when the active network's type is Wi-Fi.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Appends a status line to llInfo and moves the dot animation to it.
	 */
	private void addInfoMessage(String message) {
		// The dot timer is stopped first, so the old row is not changed again after its text is
		// restored.
		handler.removeMessages(MSG_INFO_FRESH);
		// remove animation icon from last message
		if (lastInfoView != null) {
			lastInfoView.findViewById(R.id.imgStatus).setVisibility(View.VISIBLE);
			((TextView) lastInfoView.findViewById(android.support.v4.R.id.text))
					.setText((String) lastInfoView.getTag());
		}
		lastInfoView = LayoutInflater.from(getContext()).inflate(
				R.layout.wifi_transfer_info_item, llInfo, false);
		((TextView) lastInfoView.findViewById(android.support.v4.R.id.text)).setText(message);
		lastInfoView.setTag(message);
		llInfo.addView(lastInfoView);
		handler.sendEmptyMessageDelayed(MSG_INFO_FRESH, 400);
	}

	/**
	 * Builds the tips text, in which the details word opens the hotspot help dialog.
	 */
	private void showTips() {
		String tips;
		String details = getString(R.string.details);
		if (isReceiving) {
			tips = getString(R.string.wifi_receive_files_tips, details);
		} else {
			tips = getString(R.string.wifi_send_files_tips, details);
		}
		SpannableStringBuilder clickyTips = new SpannableStringBuilder(tips);
		// The span covers the first occurrence of the details text inside the formatted tips.
		int startIndex = tips.indexOf(details);
		int endIndex = startIndex + details.length();
		clickyTips.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				showHotspotDialog();
			}

		}, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// LinkMovementMethod is what lets the ClickableSpan receive taps.
		tvTips.setMovementMethod(LinkMovementMethod.getInstance());
		tvTips.setText(clickyTips);
	}

	/**
	 * The link in the message opens the system tethering settings screen, and falls back to the
	 * general settings screen if that cannot be started.
	 */
	private void showHotspotDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.app_name);

		String usage = getString(R.string.enable_wifi_hotspot);
		String locationPermissionDescription = getString(R.string.location_permission_desc);

		String message = getString(R.string.enable_wifi_hotspot_tips, usage);
		// From Android O on, the dialog also explains the location permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			message += "\n\n" + locationPermissionDescription;
		}
		SpannableStringBuilder clickyMessage = new SpannableStringBuilder(
				message);

		int startIndex = message.indexOf(usage);
		int endIndex = startIndex + usage.length();
		clickyMessage.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(new ComponentName("com.android.settings",
						"com.android.settings.TetherSettings"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						Intent settingsIntent = new Intent();
						settingsIntent.setAction(Settings.ACTION_SETTINGS);
						settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(settingsIntent);
					} catch (Exception e2) {
					}

				}
			}
		}, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		builder.setMessage(clickyMessage);
		builder.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		dialog.show();
		((TextView) dialog.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Clears the status lines and starts every connection path that fits the current radio state.
	 * With the hotspot on, this device waits as server. Otherwise it starts Wi-Fi Direct discovery
	 * if that is enabled, and also probes the DHCP server of the joined network.
	 */
	private void restartConnection() {
		state = WifiTransferState.InitState;
		llInfo.removeAllViews();
		addInfoMessage(getString(R.string.preparing));
		if (isHotspotEnabled(appContext)) {
			Logger.logErrorWithTag(TAG, "isApOn true");
			startServer();
		} else {
			if (wifiP2pEnabled) {
				startPeerDiscovery();
			}
			connectToGroupOwner();
		}

	}

	/**
	 * Skipped without Wi-Fi or with a VPN; otherwise the DHCP server address of the joined network
	 * is taken as the peer.
	 */
	private void connectToGroupOwner() {
		if (!isWifiConnected(appContext) || isVpnUsed(appContext, true)) {
			return;
		}
		WifiManager wifiManager = (WifiManager) appContext
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo info = wifiManager.getDhcpInfo();
		if (info != null) {
			// serverAddress is a packed int; toInetAddress turns it into an address.
			InetAddress inetAddress = toInetAddress(info.serverAddress);
			connectToHost(inetAddress.getHostAddress());
		}
	}

	/**
	 * Moves to DiscoverPeers and asks for discovery. The info line is added only on the first
	 * call, so repeated calls from setWifiP2pEnabled do not add duplicate lines.
	 */
	private void startPeerDiscovery() {
		if (!wifiP2pEnabled) {
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (state == WifiTransferState.InitState) {
			addInfoMessage(getString(R.string.discovering));
		}
		state = WifiTransferState.DiscoverPeers;
		requestDiscovery();
	}

	/**
	 * Results are only logged; peers that are found arrive later through onPeersAvailable.
	 */
	private void requestDiscovery() {
		wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {

				Logger.logErrorWithTag(TAG, "discoverPeers onSuccess ");
			}

			@Override
			public void onFailure(int reasonCode) {
				Logger.logErrorWithTag(TAG, "discoverPeers onFailure " + reasonCode);

			}


		});
	}

	/**
	 * Starts the server socket in the background. The state change keeps later hotspot or Wi-Fi
	 * events from starting a second server.
	 */
	private void startServer() {
		SocketServerTask serverTask = new SocketServerTask();
		runningTasks.add(serverTask);
		serverTask.executeOnPool();
		state = WifiTransferState.WaitingForConnect;
		addInfoMessage(getString(R.string.waiting_for_connection));
	}

	/**
	 * Runs 15 s after a Wi-Fi Direct connect request; if the group has not formed by then,
	 * everything is torn down and started again.
	 */
	private void retryConnection() {
		if (state == WifiTransferState.Connecting
				|| state == WifiTransferState.WaitingForConnect) {
			disconnect();
			restartConnection();
		}
	}

	/**
	 * Retry restarts the connection; cancel or dismissing the dialog closes the activity.
	 */
	private void showTimeoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.time_out);
		builder.setMessage(R.string.time_out_message);
		builder.setPositiveButton(R.string.retry,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						restartConnection();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				getActivity().finish();

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		((TextView) dialog.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Tears the connection down before the dialog opens; every way of closing the dialog ends the
	 * activity.
	 */
	private void showTransferError() {
		disconnect();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.error_transfer_message);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				getActivity().finish();

			}
		});
		builder.create().show();
	}

	/**
	 * Creates the adapter when the transfer screen appears, so adapter is null before that.
	 */
	private void setupFileList() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		adapter = new FilesAdapter();
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Shows transferItems, newest first; tapping a row opens a received file once it is complete.
	 */
	class FilesAdapter extends RecyclerView.Adapter {

		public class ViewHolder extends RecyclerView.ViewHolder {
			@BindView(R.id.tvName)
			public TextView tvName;
			@BindView(android.support.design.R.id.image)
			public ImageView image;
			@BindView(R.id.tvSize)
			public TextView tvSize;
			@BindView(R.id.progressBar)
			public ProgressBar progressBar;
			@BindView(R.id.llContainer)
			public LinearLayout llContainer;

			public ViewHolder(View itemView) {
				super(itemView);
				ButterKnife.bind(this, itemView);
				llContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// a row tapped while the list refreshes has no position yet
						if (isReceiving && getAdapterPosition() != RecyclerView.NO_POSITION) {
							SharedFile item = transferItems.get(getAdapterPosition());
							// Incomplete files are not opened.
							if (item.transferredBytes >= item.size) {
								StorageHelper.openFile(appContext, item.path);
							}
						}
					}
				});
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return inflateItemView(viewGroup, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			bindItem((ViewHolder) viewHolder, position);
		}

		public ViewHolder inflateItemView(ViewGroup viewGroup, int viewType) {
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.wifi_transfer_file_item,
					viewGroup, false);
			return new ViewHolder(view);
		}

		/**
		 * Thumbnails load only for sent files and for received files that are complete. APKs pass
		 * no default bitmap, and images pass fileIconBitmap.
		 */
		public void bindItem(ViewHolder viewHolder, int pos) {
			SharedFile item = transferItems.get(pos);
			viewHolder.tvName.setText(item.name);
			File file = new File(item.path);
			viewHolder.image.setImageResource(DeviceFragment.getFileIconRes(file));
			if ((!isReceiving) || item.transferredBytes >= item.size) {
				if (file.getName().toLowerCase().endsWith(".apk")) {
					loadThumbnail(file.getPath(), viewHolder.image, null);
				} else if (DeviceFragment.isImageFile(file.getName())) {
					loadThumbnail(file.getPath(), viewHolder.image, fileIconBitmap);
				}

			}
			String fileSize = ApkUtils.formatFileSize(item.size);
			// A size of 0 with a non-negative count always takes this branch, so the division
			// below never divides by zero; e.g. 512 of 2048 bytes gives 25.
			if (item.transferredBytes >= item.size) {
				viewHolder.progressBar.setProgress(100);
				viewHolder.tvSize.setText(fileSize + " / " + fileSize);
			} else {
				viewHolder.progressBar.setProgress((int) (item.transferredBytes * 100 / item.size));
				viewHolder.tvSize.setText(ApkUtils.formatFileSize(item.transferredBytes) + " / " + fileSize);
			}
		}

		/**
		 * Uses a bitmap from lruCache first, then one from bitmapCache that is still held and not
		 * recycled. Otherwise it hands the path to displayImage or displayImageWithBitmap and
		 * returns.
		 */
		private void loadThumbnail(String path, ImageView imageView,
								   Bitmap defaultBitmap) {
			Bitmap thumbnail = null;
			if (lruCache.get(path) != null) {
				thumbnail = lruCache.get(path);
			} else if (bitmapCache.containsKey(path)
					&& bitmapCache.get(path).get() != null
					&& !bitmapCache.get(path).get().isRecycled()) {
				thumbnail = bitmapCache.get(path).get();
			} else {
				if (defaultBitmap != null) {
					displayImageWithBitmap(path, imageView, defaultBitmap);
				} else {
					displayImage(path, imageView);
				}
				return;
			}
			imageView.setImageBitmap(thumbnail);
		}

		@Override
		public int getItemCount() {
			return transferItems.size();
		}
	}

	/**
	 * Switches from the status list to the transfer view. It grows llInfo to 6/11 of the parent
	 * height in 300 ms, then hides it, shows the file list and starts the indicator. The list is
	 * set up at once, before the animation ends.
	 */
	private void showTransferProgress() {
		tvMyName.setText(userProfile.getProfileName());
		rippleAnimation.stopRippleAnimation();
		rippleAnimation.setVisibility(View.GONE);
		llInfo.removeAllViews();
		ValueAnimator animator = ValueAnimator.ofInt(llInfo.getMeasuredHeight(),
				(int) (llParent.getMeasuredHeight() * (6.0f / 11)));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (int) animation.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = llInfo.getLayoutParams();
				layoutParams.height = value;
				llInfo.setLayoutParams(layoutParams);
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				int width = llInfo.getMeasuredWidth();
				llInfo.setVisibility(View.GONE);
				llFiles.setVisibility(View.VISIBLE);
				llTransferAnim.setVisibility(View.VISIBLE);

				TextView tvTransferInfo;
				tvTransferInfo = llTransferInfo
						.findViewById(R.id.tvTransferInfo);
				if (isReceiving) {
					tvTransferInfo.setText(R.string.receive);
				}
				tvTips.setVisibility(View.GONE);
				if (isReceiving) {
					// The indicator sweeps 4/6 of the width every second, right to left when
					// receiving; e.g. a width of 600 moves it between 0 and 400.
					indicatorAnimator = ValueAnimator.ofFloat(width * 4.0f / 6, 0);
				} else {
					indicatorAnimator = ValueAnimator.ofFloat(0, width * 4.0f / 6);
				}
				indicatorAnimator
						.setInterpolator(new LinearInterpolator());
				indicatorAnimator.setRepeatCount(ValueAnimator.INFINITE);
				indicatorAnimator
						.setRepeatMode(ValueAnimator.RESTART);
				indicatorAnimator
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

							@Override
							public void onAnimationUpdate(
									ValueAnimator animation) {
								Float value = (Float) animation.getAnimatedValue();
								viewTransferIndicator.setX(value);
							}
						});
				indicatorAnimator.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {

					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				});
				indicatorAnimator.setDuration(1000);
				indicatorAnimator.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.setDuration(300);
		animator.start();
		setupFileList();
	}

	/**
	 * Disconnects and fills in the summary. Over 300 ms it then slides both avatars to the centre
	 * and fades out the transfer line, and it ends with the success animation.
	 */
	private void finishTransfer() {
		Logger.logError("finishTransfer");
		disconnect();
		btnFinish.setVisibility(View.VISIBLE);
		if (isReceiving) {
			tvTotalInfo.setText(getString(R.string.received_total_info,
					ApkUtils.formatFileSize(totalBytes), transferItems.size()));
		} else {
			tvTotalInfo.setText(getString(R.string.sent_total_info,
					ApkUtils.formatFileSize(totalBytes), transferItems.size()));
		}
		AnimatorSet animatorSet = new AnimatorSet();
		// Each target X centres the view inside llTransferAnim; e.g. widths 600 and 100 give (600
		// - 100) / 2 = 250.
		ObjectAnimator myMoveAnimator = ObjectAnimator.ofFloat(llMy, "X",
				llMy.getX(),
				(llTransferAnim.getWidth() - llMy.getWidth()) / 2);
		ObjectAnimator peerMoveAnimator = ObjectAnimator.ofFloat(llPeer, "X",
				llPeer.getX(), (llTransferAnim.getWidth() - llPeer.getWidth()) / 2);
		ObjectAnimator infoFadeAnimator = ObjectAnimator.ofFloat(llTransferInfo, "Alpha",
				1.0f, 0.0f);
		dashLine.setVisibility(View.INVISIBLE);
		// indicatorAnimator exists only if the transfer screen's first animation has finished.
		if (indicatorAnimator != null) {
			indicatorAnimator.end();
		}
		viewTransferIndicator.setVisibility(View.GONE);
		animatorSet.setDuration(300);
		animatorSet.playTogether(myMoveAnimator, peerMoveAnimator, infoFadeAnimator);
		animatorSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				llTransferAnim.setVisibility(View.GONE);
				llSuccess.setVisibility(View.VISIBLE);
				showSuccessAnimation();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		animatorSet.start();
	}

	/**
	 * Starts the mask and bow animations. When the tick view reports the end of its animation, the
	 * success text fades in, followed by the totals.
	 */
	private void showSuccessAnimation() {

		final SuccessTickView successTickView = this.getView().findViewById(R.id.success_tick);
		final View maskLeft = this.getView().findViewById(R.id.mask_left);
		final View maskRight = this.getView().findViewById(R.id.mask_right);
		final TextView successText = this.getView().findViewById(R.id.tvSuccess);

		Animation bowAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.success_bow_roate);
		AnimationSet layoutAnimation = (AnimationSet) AnimationUtils.loadAnimation(this.getContext(), R.anim.success_mask_layout);

		maskLeft.startAnimation(layoutAnimation.getAnimations().get(0));
		maskRight.startAnimation(layoutAnimation.getAnimations().get(1));

		successTickView.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				successText.setVisibility(View.VISIBLE);

				if (isReceiving) {
					successText.setText(R.string.receive_successfully);
				}

				Animation textFadeInAnimation = AnimationUtils.loadAnimation(WifiMainFragment.this.getContext(), R.anim.text_in_anim);
				textFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						tvTotalInfo.setVisibility(View.VISIBLE);
						tvTotalInfo.startAnimation(AnimationUtils.loadAnimation(WifiMainFragment.this.getContext(), R.anim.text_in_anim));
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				successText.startAnimation(textFadeInAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		maskRight.startAnimation(bowAnimation);
	}

	/**
	 * Supplies the drawable for a file path from DeviceFragment's thumbnails.
	 */
	@Override
	public Drawable loadDrawable(String filePath) {
		return DeviceFragment.getFileThumbnail(appContext, filePath);
	}

	/**
	 * DhcpInfo keeps the first octet in the lowest byte, so the bytes are taken from low to high;
	 * e.g. 0x0101A8C0 gives 192.168.1.1. A 4-byte array is always a valid length, so the exception
	 * cannot occur.
	 */
	public InetAddress toInetAddress(int addr) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (addr & 0xff);
		bytes[1] = (byte) ((addr >> 8) & 0xff);
		bytes[2] = (byte) ((addr >> 16) & 0xff);
		bytes[3] = (byte) ((addr >> 24) & 0xff);
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			throw new AssertionError();
		}
	}

	public void logThisDevice(WifiP2pDevice device) {
		Logger.logErrorWithTag("updateThisDevice", device.toString());
	}

	/**
	 * Records the Wi-Fi Direct state; turning it on starts discovery only while no connection has
	 * gone past discovery.
	 */
	public void setWifiP2pEnabled(boolean value) {
		Log.e(TAG, "setIsWifiP2pEnabled " + value);
		wifiP2pEnabled = value;
		if (wifiP2pEnabled
				&& (state == WifiTransferState.InitState || state == WifiTransferState.DiscoverPeers)) {
			Log.e(TAG, "discoverPeers");
			startPeerDiscovery();
		}
	}

	/**
	 * Asks for confirmation before leaving a session that is not disconnected; OK closes the
	 * activity.
	 */
	@Override
	public boolean handleBackPressed() {
		if (state != WifiTransferState.Disconnected) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setMessage(R.string.exit_transfer_message);
			builder.create().show();
			return true;
		} else {
			return super.handleBackPressed();
		}
	}

	/**
	 * Same check as retryConnection, but callable from outside the fragment.
	 */
	public void retryPendingConnection() {
		if (state == WifiTransferState.Connecting
				|| state == WifiTransferState.WaitingForConnect) {
			disconnect();
			restartConnection();
		}
	}

	/**
	 * Requests a push-button Wi-Fi Direct connection. A receiver sets groupOwnerIntent to 15, the
	 * top of the 0 to 15 range, so it most likely becomes group owner and runs the server. After a
	 * successful request, retryConnection is scheduled in 15 s.
	 */
	public void connectToPeer(WifiP2pDevice device) {
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = device.deviceAddress;
		config.wps.setup = WpsInfo.PBC;
		if (isReceiving) {
			config.groupOwnerIntent = 15;

		}
		wifiP2pManager.connect(channel, config,
				new WifiP2pManager.ActionListener() {

					@Override
					public void onSuccess() {
						Logger.logErrorWithTag(TAG, "connect onSuccess ");
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								retryConnection();
							}
						}, 15000);
					}

					@Override
					public void onFailure(int reason) {
						Toast.makeText(getActivity(), "Connect failed",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * A hotspot turning on starts the server only while nothing has connected yet.
	 */
	public void setWifiHotspotEnabled(boolean value) {
		Log.e(TAG, "setIsWifiHotspotEnabled " + value);
		if (value && (state == WifiTransferState.InitState || state == WifiTransferState.DiscoverPeers)) {
			startServer();
		}
	}

	/**
	 * Wi-Fi coming up starts a probe of the network's DHCP server, under the same state rule.
	 */
	public void setWifiEnabled(boolean value) {
		Log.e(TAG, "setIsWifiEnabled " + value);
		if (value && (state == WifiTransferState.InitState || state == WifiTransferState.DiscoverPeers)) {
			connectToGroupOwner();
		}
	}

	/**
	 * Prepares the Wi-Fi Direct channel and the intent filter used while resumed, and reads the
	 * transfer arguments. Without Wi-Fi or a hotspot it shows the hotspot help, except on Android
	 * O and later when coarse location is not granted.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getContext().getApplicationContext();
		userProfile = AppPreferences.getInstance(appContext);
		fileIconBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_image)).getBitmap();
		wifiP2pManager = (WifiP2pManager) getContext().getSystemService(
				Context.WIFI_P2P_SERVICE);
		channel = wifiP2pManager.initialize(getContext(),
				Looper.getMainLooper(), new WifiP2pManager.ChannelListener() {

					@Override
					public void onChannelDisconnected() {

					}
				});
		// hotspot changed broadcast
		intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		intentFilter
				.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter
				.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter
				.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		// The fragment must be given arguments, since getArguments() is used here without a null
		// check.
		isReceiving = getArguments().getBoolean("isReceiveFile");
		filePaths = getArguments()
				.getParcelableArrayList("filePaths");
		type = getArguments().getString("type");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().checkSelfPermission(
				Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			if (!isWifiConnected(appContext) && !isHotspotEnabled(appContext)) {
				// no wifi and no hotspot
				showHotspotDialog();
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wifi, container, false);
	}

	/**
	 * Binds the views and shows this device's profile, then starts the first connection attempt;
	 * restartConnection needs llInfo, so it must come after binding.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ButterKnife.bind(this, view);
		tvProfile.setText(userProfile.getProfileName());
		centerImage
				.setImageResource(EditProfileActivity.getAvatarRes(userProfile
						.getProfileId()));

		imgMy.setImageResource(EditProfileActivity
				.getAvatarRes(userProfile
						.getProfileId()));
		showTips();
		rippleAnimation.startRippleAnimation();
		restartConnection();

	}

	/**
	 * Receives the Wi-Fi Direct group info. Calls that arrive in Connected, Transfer or
	 * Disconnected are ignored, so only one socket task is started.
	 */
	@Override
	public void onConnectionInfoAvailable(final WifiP2pInfo info) {
		Logger.logErrorWithTag(TAG, "onConnectionInfoAvailable ="
				+ info.toString());
		Logger.logErrorWithTag(TAG, "onConnectionInfoAvailable wifiTransferState="
				+ state);
		// The owner IP is now known.
		if (state == WifiTransferState.Connected
				|| state == WifiTransferState.Disconnected
				|| state == WifiTransferState.Transfer) {
			return;
		}
		state = WifiTransferState.Connected;
		// After the group negotiation, we assign the group owner as the file
		// server. The file server is single threaded, single connection server
		// socket.
		if (info.groupFormed && info.isGroupOwner) {
			SocketServerTask serverTask = new SocketServerTask();
			runningTasks.add(serverTask);
			serverTask.executeOnPool();
			Logger.logErrorWithTag(TAG, "onConnectionInfoAvailable SocketServerTask");
		} else if (info.groupFormed) {
			// The other device acts as the client.
			SocketClientTask clientTask = new SocketClientTask(
					info.groupOwnerAddress.getHostAddress(), false);
			// This client gets no retry, so its end is always posted as MSG_SOCKET_END.
			runningTasks.add(clientTask);
			clientTask.executeOnPool();
			Logger.logErrorWithTag(TAG, "onConnectionInfoAvailable SocketClientTask");
		}
	}

	private static final String TAG = "wifidirect";

	/**
	 * The receiver exists only while the fragment is resumed; it is registered with the filter
	 * built in onCreate and unregistered in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		receiver = new WifiP2pReceiver(wifiP2pManager, channel, this);
		getContext().registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		getContext().unregisterReceiver(receiver);
	}

	/**
	 * Keeps the latest peer list but acts only during discovery, by connecting to the first peer.
	 * An empty list just waits for the next update.
	 */
	@Override
	public void onPeersAvailable(WifiP2pDeviceList peerList) {
		Logger.logErrorWithTag(TAG, "onPeersAvailable");
		peers.clear();
		peers.addAll(peerList.getDeviceList());
		if (state == WifiTransferState.DiscoverPeers) {

			if (peers.size() == 0) {
				Logger.logErrorWithTag(TAG, "the peers size is 0");
				// No peers found. Retry later.
				return;
			}
			Logger.logErrorWithTag(TAG, "the peers size is " + peers.size());
			for (int i = 0; i < peers.size(); i++) {
				Logger.logErrorWithTag(TAG, peers.get(i).toString());
			}
			// Connect to the first peer found.
			addInfoMessage(getString(R.string.waiting_for_connection));
			// The state change keeps later peer updates from starting a second connection;
			// retryConnection checks for both values.
			state = isReceiving ? WifiTransferState.Connecting
					: WifiTransferState.WaitingForConnect;
			connectToPeer(peers.get(0));
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// stops the info animation, which reposts itself; a new view adds a new info message
		handler.removeMessages(MSG_INFO_FRESH);
		if (state != WifiTransferState.Disconnected) {
			disconnect();
		}
		// The socket tasks check isCancelled only between files.
		for (AsyncTask task : runningTasks) {
			task.cancel(true);
		}

	}

	public void onIdle() {
	}

	/**
	 * Makes three asynchronous Wi-Fi Direct calls whose results are only logged, and sets
	 * Disconnected at once without waiting for them; open sockets are not closed here.
	 */
	public void disconnect() {

		wifiP2pManager.cancelConnect(channel, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {
				Logger.logErrorWithTag(TAG, "cancelConnect onSuccess ");
			}

			@Override
			public void onFailure(int reason) {
				Log.e(TAG, "cancelConnect faile reason: " + reason);

			}
		});


		wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {

				Logger.logErrorWithTag(TAG, "stopPeerDiscovery onSuccess ");
			}

			@Override
			public void onFailure(int reason) {
				Log.e(TAG, "stopPeerDiscovery faile reason: " + reason);
			}

		});

		wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {
				Logger.logErrorWithTag(TAG, "removeGroup onSuccess ");
			}

			@Override
			public void onFailure(int reason) {
				Log.e(TAG, "disconnect faile reason: " + reason);
			}
		});
		state = WifiTransferState.Disconnected;
	}

	/**
	 * Posts true on the default EventBus, clears ShareStore and closes the activity.
	 */
	@OnClick(R.id.btnFinish)
	protected void onClickFinish() {
		EventBus.getDefault().post(new Boolean(true));
		ShareStore.getInstance(appContext).clear();
		getActivity().finish();
	}
}
