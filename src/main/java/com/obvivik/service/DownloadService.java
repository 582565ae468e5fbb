/*
 * Downloads one file, named by the start intent's "url" extra, into the app cache as kzj.apk on a
 * worker thread, and shows progress in a notification. onStart calls downloadThread, which builds
 * the notification, picks an HTTP proxy on mobile networks and starts a thread that streams the
 * body to disk. That thread shares currentsize, fileSize and flag with downHandler. It posts
 * message 1 after every chunk and -1 on any exception. The handler redraws the progress bar, and
 * on completion or failure broadcasts KZJAction_Update with downloadTag 1 or 0 and cancels the
 * notification.
 */
package com.obvivik.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.obvivik.R;
import com.obvivik.util.KZJConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

@SuppressWarnings("deprecation")
public class DownloadService extends Service {

	/**
	 * Bound clients receive this binder, whose getService hands back this instance.
	 */
	private Binder serviceBinder = new DownLoadServiceBinder();
	private String httpUrl = "";
	private Thread downloadThread = null;
	/**
	 * Starts at 100 to match the notification's initial maximum. Each run overwrites it with the
	 * server's content length, which is -1 when none is sent.
	 */
	public int fileSize = 100;
	public int currentsize;
	Intent downIntent = null;
	Proxy mProxy = null;
	private int connectTimeout = 30 * 1000;
	private int readTimeout =30 * 1000;
	
	/**
	 * Set true when a run starts. Clearing it ends the read loop at its next check.
	 */
	private boolean flag=true;

	/**
	 * Created with no looper argument, so it runs on the looper of the thread that constructs the
	 * service, not on the download thread.
	 */
	private Handler downHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				initNotifycation();
				break;
			case 1:
				// flag is cleared once the outcome is out, so later progress messages do nothing.
				if (!flag) {
					break;
				}
				updateNotifycation(currentsize);
				// fileSize is -1 until the end of a download that came without a length.
				if (fileSize >= 0 && currentsize >= fileSize) {
					// Success path: with fileSize 2048 and 1024-byte chunks, the second chunk
					// makes currentsize 2048 >= 2048 and lands here.
					downIntent = new Intent();
					downIntent.setAction(KZJConfig.KZJAction_Update);
					downIntent.putExtra("downloadTag", 1);
					sendBroadcast(downIntent);
					
					flag=false;
					if (downloadThread != null) {
						downloadThread.interrupt();
						downloadThread = null;
					}
					downloadNotification.contentView
							.removeAllViews(R.layout.update_notification);
					notifyManager.cancel(downNotiID);
					stopSelf();
				}
				break;
			case -1:
				// Failure tears down the same way as success but broadcasts downloadTag 0. It does
				// not call stopSelf, so the service stays running.
				flag=false;
				if (downloadThread != null) {
					downloadThread.interrupt();
					downloadThread = null;
				}
				downloadNotification.contentView
						.removeAllViews(R.layout.update_notification);
				notifyManager.cancel(downNotiID);

				downIntent = new Intent();
				downIntent.setAction(KZJConfig.KZJAction_Update);
				downIntent.putExtra("downloadTag", 0);
				sendBroadcast(downIntent);

				break;
			default:
				break;
			}
		}
	};

	NotificationManager notifyManager = null;
	RemoteViews remoteView = null;
	Notification downloadNotification = null;
	/**
	 * A fixed id makes every notify replace the same notification and lets cancel remove it.
	 */
	int downNotiID = 10000;

	public class DownLoadServiceBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.serviceBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A sticky restart after the process was killed brings no intent, so no url to load.
		if (intent == null) {
			stopSelf(startId);
			return;
		}
		// One download at a time: a second would write the same file and counters.
		if (downloadThread != null && downloadThread.isAlive()) {
			return;
		}
		// A missing extra leaves httpUrl null; new URL then throws inside the worker, which
		// reports failure through message -1.
		httpUrl = intent.getStringExtra("url");

		downloadThread();
	}

	private void downloadThread() {

		initNotifycation();
		// mProxy is filled at most once, so later downloads in this service instance reuse the
		// first proxy found.
		detectProxy();
		File cacheDir = getCacheDir();
		// 缓存目录下的安装包路径
		String path = cacheDir.getAbsolutePath() + "/kzj.apk";
		// 兼容https
		// 创建一个域名校验规则，沿用系统默认的校验
		final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		// defaultVerifier is captured before the default is replaced, so verify reaches the
		// previous rule instead of calling back into hv.
		HostnameVerifier hv = new HostnameVerifier() {
			@Override
			public boolean verify(String urlHostName, SSLSession session) {
				return defaultVerifier.verify(urlHostName, session);
			}
		};
		// 保证正常使用客户端，注册校验规则
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
		downloadThread = new Thread(new Runnable() {
			// 下载安装包并保存到缓存目录
			@Override
			public void run() {

				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				// Resetting here keeps counters from an earlier run from reaching the handler's
				// completion check.
				flag=true;
				currentsize = 0;
				try {
					// 给conn赋值
					URL url = new URL(httpUrl);
				
					if (mProxy != null) {// 代理网络
						conn = (HttpURLConnection) url.openConnection(mProxy);
					} else {
						conn = (HttpURLConnection) url.openConnection();
					}
					// 设置超时时间
					conn.setConnectTimeout(connectTimeout);
					conn.setReadTimeout(readTimeout);
					conn.setDoInput(true);
					// 进行连接
					conn.connect();

					// 获取文件大小,设置进度条的最大值 (-1 when the server sends no length)
					fileSize = conn.getContentLength();

					// 获取网络资源数据
					is = conn.getInputStream();
					// 将网络资源数据保存到本地
					File file = new File(path);
					// FileOutputStream truncates an existing kzj.apk, so a leftover file from a
					// previous run is overwritten.
					file.createNewFile();
					fos = new FileOutputStream(file);
					// One progress message per chunk: a 1 MB body posts about 1024 messages.
					byte[] temp = new byte[1024];
					// 每次读取的字节数
					int i = 0;

					// Stops when read returns -1 at end of stream, or when the handler has cleared
					// flag.
					while ((i = is.read(temp)) > 0&&flag) {
						fos.write(temp, 0, i);
						currentsize += i;
						downHandler.sendEmptyMessage(1);

					}
					// With no length from the server, the end of the stream gives the size.
					if (i <= 0 && fileSize < 0) {
						fileSize = currentsize;
						// This extra message lets the handler see currentsize >= fileSize. For
						// example, 3000 bytes with no length sets fileSize to 3000 and triggers
						// success.
						downHandler.sendEmptyMessage(1);
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, from the URL parse to a read timeout, becomes message -1.
					downHandler.sendEmptyMessage(-1);
				} finally {
					// Closing happens on both the success and the failure paths.
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}

					if (conn != null) {
						conn.disconnect();
					}

				}
			}
		});
		downloadThread.start();
	}

	/**
	 * A proxy is used only when the active network is mobile and the system reports a default
	 * proxy host; otherwise connections go direct.
	 */
	private void detectProxy() {
		if( mProxy == null )
		{
	        final ConnectivityManager cm =
	                (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
	        final NetworkInfo ni = cm.getActiveNetworkInfo();
	        if (ni != null && ni.isAvailable() && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
	            final String proxyHost = android.net.Proxy.getDefaultHost();
	            final int port = android.net.Proxy.getDefaultPort();
	            if (proxyHost != null) {
	                final InetSocketAddress sa = new InetSocketAddress(proxyHost, port);
	                mProxy = new Proxy(Proxy.Type.HTTP, sa);
	            }
	        }
		}
	}

	/**
	 * Starts the bar at maximum 100 and value 0; the first progress update replaces the maximum
	 * with fileSize.
	 */
	private void initNotifycation() {

		if (notifyManager == null) {
			notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		downloadNotification = new Notification(R.drawable.icon, "示例药房下载",
				System.currentTimeMillis());
		remoteView = new RemoteViews(getPackageName(),
				R.layout.update_notification);
		downloadNotification.contentView = remoteView;
		downloadNotification.contentView.setProgressBar(R.id.progress_bar, 100,
				0, false);
		downloadNotification.contentView.setTextViewText(R.id.down_tv,
				"示例药房下载");

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(), 0);
		downloadNotification.contentIntent = contentIntent;
		notifyManager.notify(downNotiID, downloadNotification);
	}

	/**
	 * Uses bytes as both value and maximum: fileSize 4096 with progress 1024 shows a quarter-full
	 * bar.
	 */
	private void updateNotifycation(int progress) {
		if (downloadNotification != null) {
			Log.i("DownloadService", "progress:" + progress + ";fileSize:"
					+ fileSize + ";url=" + httpUrl);
			downloadNotification.contentView.setProgressBar(R.id.progress_bar,
					fileSize, progress, false);
			notifyManager.notify(downNotiID, downloadNotification);
		}
	}
}
