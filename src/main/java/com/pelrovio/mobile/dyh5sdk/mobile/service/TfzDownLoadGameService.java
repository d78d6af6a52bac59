/*
 * Downloads a package file from the URL given in the start intent, shows progress in a custom
 * notification, then launches the package installer. onStart stores a NotificationInfo keyed by
 * URL in mMap and starts a DownLoadTask. That task runs download() on a worker thread and sends
 * progress and the final result back through handMessage on the main thread. A finished or failed
 * URL is removed from the map, and the service stops itself once the map is empty. Length,
 * progress and speed are kept in single fields rather than per URL, and a DownLoadSpeed thread
 * samples them while a transfer runs.
 */
package com.pelrovio.mobile.dyh5sdk.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.pelrovio.mobile.h5sdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class TfzDownLoadGameService extends Service {

	/**
	 * What values for the Messages built by DownLoadTask and dispatched by handMessage.
	 */
	private final int TYPE_DOWNLOAD_FAIL = 0x01;
	private final int TYPE_DOWNLOAD_SUCC = 0x02;
	private final int TYPE_DOWNLOAD_PROGRESS = 0x03;
	/**
	 * Intent extra keys read in onStart; KEY_PATH and KEY_FILENAME locate the icon file shown in
	 * the notification.
	 */
	public static final String KEY_NAME = "name";
	public static final String KEY_URL = "url";
	public static final String KEY_FILENAME = "filename";
	public static final String KEY_PATH = "path";
	public static final String ACTION = "android.intent.action.UpdateSoftService";

	private final int PROGRESS_MAX = 100;
	/**
	 * Content length reported by the server on the first connection, used for percentages and the
	 * size text.
	 */
	private int mApkLength;
	private Notification mNotification;
	// 通知栏事件
	private PendingIntent mContentIntent = null;
	private NotificationManager mNotificationManager = null;
	private HashMap<String, NotificationInfo> mMap = null;
	private String mFileName;
	private String mPath;

	/**
	 * Bytes written so far and last measured speed; both are written by the download and speed
	 * threads and read on the main thread for the notification.
	 */
	private int mCurrentLength;
	private int mSpeed;
	private boolean mIsDownLoadFinish;

	private static TfzDownLoadGameService mTfzDownLoadService;

	public static TfzDownLoadGameService getInstance() {
		if (mTfzDownLoadService == null) {
			mTfzDownLoadService = new TfzDownLoadGameService();
		}
		return mTfzDownLoadService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) {
			return;
		}
		String appName = intent.getStringExtra(KEY_NAME);
		String url = intent.getStringExtra(KEY_URL);
		mFileName = intent.getStringExtra(KEY_FILENAME);
		mPath = intent.getStringExtra(KEY_PATH);
		HashMap<String, NotificationInfo> map = getHashMap();
		// A URL already in the map is still downloading, so a repeated start for it is ignored.
		if (map.containsKey(url)) {
			return;
		}
		sendNotification(appName, url);
		new DownLoadTask(url).execute();
	}

	public void sendNotification(String appName, String url) {
		// 新建Notification 起到提示作用
		mNotification = new Notification();
		mNotification.icon = R.drawable.tfz_msg_notice;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		// 设置通知栏展开后的内容样式
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.tfz_notificationbar);
		mNotification.contentView = contentView;
		// The current time cut to an int becomes the notification id, stored so later updates
		// replace the same notification.
		int id = (int) System.currentTimeMillis();
		// 获取系统的通知管理器
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// 发送特定id的通知
		mNotificationManager.notify(id, mNotification);
		getHashMap().put(url, new NotificationInfo(id, appName, mNotification));
	}

	private HashMap<String, NotificationInfo> getHashMap() {
		if (mMap == null) {
			mMap = new HashMap<String, NotificationInfo>();
		}
		return mMap;
	}

	private PendingIntent getUpdateIntent() {
		if (mContentIntent == null) {
			// An empty intent, used as the tap action of a failure notification.
			mContentIntent = PendingIntent.getActivity(this, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return mContentIntent;
	}

	private PendingIntent getInstallIntent(String filepath) {
		File file = new File(filepath);
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(uri, type);
		return PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Returns true when the whole file is present on disk. The listener receives an integer
	 * percent only when it rises, so there are at most about 100 calls. Any exception returns
	 * false.
	 */
	private boolean download(String url, File file, AppDownUpdateListener listener) {
		InputStream stream = null;
		OutputStream output = null;
		try {
			// set up current length
			int currLength = 0;
			int setLen = 0;
			int lastProgress = 0;
			// set up connection
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");

			// download完成的大小 ，和设置不完整的下载请求
			mApkLength = conn.getContentLength();
			byte[] buffer = new byte[1024];
			int numread = 0;
			int index = 0;

			if (!file.exists()) {
				file.createNewFile();
			} else {
				// Resume case: the existing file size becomes the start offset and a fresh
				// connection asks for the rest. For example, 400000 bytes on disk and a length of
				// 1000000 send Range bytes=400000-1000000 and report 40% at first. A file that
				// already equals the length returns true without reading.
				setLen = (int) file.length();
				currLength = setLen;
				conn.disconnect();
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Range", "bytes=" + setLen + "-" + mApkLength);
				if (setLen == mApkLength) {
					return true;
				}

			}
			lastProgress = (int) ((currLength * 1.0 / mApkLength) * 100);
			if (listener != null) {
				listener.onUpdate(lastProgress);
			}
			int code = conn.getResponseCode();
			// Only 200 and 206 are accepted; any other status returns false before the file is
			// opened for writing.
			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
				stream = conn.getInputStream();
			} else {
				return false;
			}
			if (code == HttpURLConnection.HTTP_OK) {
				currLength = 0;// 服务器忽略了Range，返回整个文件，覆盖已有部分
			}
			// Append only on 206; a 200 truncates the file and counting restarts from zero, as set
			// just above.
			output = new FileOutputStream(file, code == HttpURLConnection.HTTP_PARTIAL);
			mIsDownLoadFinish = false;
			// The speed thread keeps sampling until mIsDownLoadFinish is set, either at end of
			// stream or in the catch block.
			new Thread(new DownLoadSpeed()).start();//测试下载速度
			while (true) {
				numread = stream.read(buffer);
				if (numread > 0) {
					output.write(buffer, 0, numread);
					currLength = currLength + numread;
					mCurrentLength = currLength;
					index = (int) ((currLength * 1.0 / mApkLength) * 100);
					if (index > lastProgress && listener != null) {
						listener.onUpdate(index);
						lastProgress = index;
					}
				}
				// A read of 0 just loops again; only -1, end of stream, ends the download as a
				// success.
				if (numread == -1) {
					mIsDownLoadFinish = true;
					return true;
				}
			}
		} catch (Exception e) {
			// The finish flag is also set on failure so the speed thread stops.
			e.printStackTrace();
			mIsDownLoadFinish = true;
			return false;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handMessage(msg);
		}
	};
	/**
	 * Called directly from DownLoadTask's onPostExecute and onProgressUpdate, which run on the
	 * main thread. msg.obj always carries the URL, which selects the notification entry.
	 */
	private void handMessage(Message msg) {
		if (msg == null) {
			return;
		}
		switch (msg.what) {
		case TYPE_DOWNLOAD_FAIL:
			// download fail
			String urlFail = (String) msg.obj;
			onDownFail(urlFail);
			break;
		case TYPE_DOWNLOAD_SUCC:
			// download successful
			String url = (String) msg.obj;

			// The installer opens at once, and the notification is then changed to open the
			// installer again when tapped.
			InstallApk(getStoragePath() + "/" + getFileNameOfTailFromUrl(url));
			onDownOver(url);
			break;
		case TYPE_DOWNLOAD_PROGRESS:
			String urlProgress = (String) msg.obj;
			onUpdateProgress(urlProgress, msg.arg1);
			break;
		default:
			break;
		}
	}

	/**
	 * Changes the notification to a failure message and drops the URL, so a later start with the
	 * same URL downloads again.
	 */
	private void onDownFail(String url) {
		NotificationInfo info = getHashMap().get(url);
		if (info != null) {
			info.notification.setLatestEventInfo(this, info.name, "下载失败，请重试！", getUpdateIntent());
			mNotificationManager.notify(info.id, info.notification);
			getHashMap().remove(url);
		}
		if (getHashMap().size() <= 0) {
			stopSelf();
		}
	}

	private void onDownOver(String url) {
		NotificationInfo info = getHashMap().get(url);
		if (info != null) {
			info.notification.setLatestEventInfo(this, info.name, "下载完成,点击安装", getInstallIntent(getStoragePath() + "/"+getFileNameOfTailFromUrl(url)));
			mNotificationManager.notify(info.id, info.notification);
			getHashMap().remove(url);
		}
		if (getHashMap().size() <= 0) {
			stopSelf();
		}
	}

	@SuppressWarnings("deprecation")
	private void onUpdateProgress(String url, int percent) {
		NotificationInfo info = getHashMap().get(url);
		if (info != null) {
			// Size in MB with at most two decimals: 12345678 bytes gives "12.345678", the dot is
			// at index 2, end is 5, and the text is "12.34M-".
			String apkLength = (mApkLength / 1000.0 / 1000.0) + "";
			// keep at most two decimals without running past the end of the text
			int end = Math.min(apkLength.length(), apkLength.lastIndexOf(".") + 3);
			info.notification.contentView.setTextViewText(R.id.tfz_tv_notify_percentum, percent + "%");
			info.notification.contentView.setProgressBar(R.id.tfz_pb_notify, PROGRESS_MAX, percent, false);
			info.notification.contentView.setTextViewText(R.id.tfz_tv_notify_apkname, info.name);
			info.notification.contentView.setTextViewText(R.id.tfz_tv_notify_apklength, apkLength.substring(0, end) + "M-");
			info.notification.contentView.setTextViewText(R.id.tfz_tv_notify_speed, mSpeed + "kb/s");
			// The icon path is plain concatenation of the storage root, KEY_PATH and KEY_FILENAME,
			// so the extras must supply their own separators.
			info.notification.contentView.setImageViewBitmap(R.id.tfz_img_notify_gameicon, BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + mPath + mFileName));
			mNotificationManager.notify(info.id, info.notification);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Called on the worker thread inside download(); DownLoadTask forwards it with
	 * publishProgress.
	 */
	private interface AppDownUpdateListener {
		public void onUpdate(int progress);
	}

	private class NotificationInfo {
		public int id = 0;
		public String name = null;
		public Notification notification = null;

		public NotificationInfo(int id, String name, Notification notification) {
			this.id = id;
			this.name = name;
			this.notification = notification;
		}
	}

	/**
	 * doInBackground runs download() off the main thread and packs the result into a Message.
	 * onPostExecute and onProgressUpdate run on the main thread and feed handMessage.
	 */
	private class DownLoadTask extends AsyncTask<Object, Integer, Message> {
		private String url = null;

		public DownLoadTask(String url) {
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Message doInBackground(Object... params) {
			Message msg = Message.obtain();
			msg.what = TYPE_DOWNLOAD_FAIL;
			// The target file is the storage path plus the URL's last path segment; handMessage
			// derives the same path again for the installer.
			String fileName = getStoragePath() + "/" + getFileNameOfTailFromUrl(url);
			File file = new File(fileName);
			boolean result = download(url, file, new AppDownUpdateListener() {
				public void onUpdate(int progress) {
					publishProgress(progress);
				}
			});
			if (result) {
				msg.what = TYPE_DOWNLOAD_SUCC;
				msg.obj = url;
			} else {
				msg.what = TYPE_DOWNLOAD_FAIL;
				msg.obj = url;
			}
			return msg;
		}

		@Override
		protected void onPostExecute(Message result) {
			super.onPostExecute(result);
			handMessage(result);
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			Message msg = Message.obtain();
			msg.what = TYPE_DOWNLOAD_PROGRESS;
			msg.arg1 = progress[0];
			msg.obj = url;
			handMessage(msg);
		} 
	}

	/**
	 * Returns null while external storage is shared. It uses the external storage root when that
	 * is mounted, and otherwise the app's internal files directory. Any path returned ends with
	 * "/".
	 */
	private String getStoragePath() {
		String sdState = Environment.getExternalStorageState();
		File storageDirectory = null;
		if (null != sdState && Environment.MEDIA_SHARED.equals(sdState)) {
			return null;
		}
		if (null != sdState && Environment.MEDIA_MOUNTED.equals(sdState)) {
			storageDirectory = Environment.getExternalStorageDirectory();
		} else {
			if (isExistInternalStorage()) {
				storageDirectory = getApplication().getFilesDir();// use
																	// internal
																	// memory
			}
		}
		if (null != storageDirectory) {
			return storageDirectory.getPath() + "/";
		} else {
			return null;
		}
	}

	private boolean isExistInternalStorage() {
		File file = getApplication().getFilesDir();
		if (file != null) {
			return true;
		}
		return false;
	}

	private String getFileNameOfTailFromUrl(String url) {
		String fileName = "";
		if (url == null || url.trim().length() <= 0) {
			return "";
		}
		int index = url.lastIndexOf("/") + 1;
		int len = url.length();
		if (!(index > 0 && len > 0 && len > index)) {
			return fileName;
		}

		fileName = url.substring(index, len);
		return fileName;
	}

	public void InstallApk(String downPath) {
		File file = new File(downPath);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// Started from the application context rather than an activity, which is why
		// FLAG_ACTIVITY_NEW_TASK is added above.
		getApplication().startActivity(intent);
	}

	/**
	 * Every 2 s it takes the growth of mCurrentLength, divides by the whole seconds elapsed, then
	 * by 1024. For example, 2048000 bytes over 2000 ms gives 2048000/2/1024 = 1000, shown as
	 * "1000kb/s".
	 */
	class DownLoadSpeed implements Runnable {

		@Override
		public void run() {
			long time = System.currentTimeMillis();
			while (!mIsDownLoadFinish) {
				int load = mCurrentLength;

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				long curTime = System.currentTimeMillis();
				mSpeed = (int) ((mCurrentLength - load) / ((curTime - time) / 1000) / 1024);
				time = curTime;
			}
		}

	}

}
