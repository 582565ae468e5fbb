/*
 * Drives the settings screen: it shows the installed version name, opens other screens from its
 * rows, logs the user out by clearing stored login values, and runs an in-app update. The update
 * check posts a request on a background thread and turns the answer's status into a message code
 * for the handler. Status 0 with a non-empty "load" URL opens a prompt whose confirm button starts
 * a download thread, which writes the APK to the cache folder and compares its signature with the
 * installed app's before an install prompt appears. The download thread and the UI thread share
 * result, currentsize, fileSize, flag and downflag. Messages 21 and 31 drive the progress bar and
 * notification, 41 reports failure, 11 reports a finished file and 51 means up to date.
 */
package com.obvivik.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.AboutActivity;
import com.obvivik.FeedbackActivity;
import com.obvivik.FindActivity;
import com.obvivik.LoginActivity;
import com.obvivik.MainActivity;
import com.obvivik.PayHelpActivity;
import com.obvivik.R;
import com.obvivik.alipay.BaseHelper;
import com.obvivik.util.NetUtil;
import com.obvivik.util.Util;
import com.obvivik.view.KzjDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends Fragment {
	
	private Button unlogin;
	private ImageButton back;
	private TextView title;
	/**
	 * Raw response text of the latest update check, written by the check thread and read again by
	 * handler cases 0 and 41; null while a request runs or after it fails.
	 */
	private String result;
	private RelativeLayout check;
	private RelativeLayout find;
	private RelativeLayout payhelp;
	private RelativeLayout feedback;
	private RelativeLayout aboutkzj;
	/**
	 * kzjDialog is the waiting dialog shown during the check, kzjDialog1 the update prompt holding
	 * the progress bar, and kzjDialog2 the install confirmation.
	 */
	private KzjDialog kzjDialog = null;
	private KzjDialog kzjDialog1 = null;
	private KzjDialog kzjDialog2 = null;
	private ProgressBar loadPb;
	private SharedPreferences kzjInfo;
	private SharedPreferences.Editor editor;
	/**
	 * Found once by detectProxy and then kept for the fragment's lifetime; null means a direct
	 * connection.
	 */
	Proxy mProxy = null;
	private int connectTimeout = 30000;
	private int readTimeout = 30000;
	/**
	 * Bytes written so far; reset to 0 before each new prompt and by cancel.
	 */
	public int currentsize;
	/**
	 * Content length reported by the server, or -1 until the stream ends when the server sends
	 * none.
	 */
	public int fileSize;
	/**
	 * True while a download is running, so a second tap on the confirm button cannot start another
	 * thread.
	 */
	private boolean downflag = false;
	private Thread download;
	/**
	 * Checked by the download loop before each chunk is written; clearing it makes the loop stop
	 * early.
	 */
	private boolean flag = true;
	/**
	 * When set, the next onResume asks the host activity to show the user screen and then clears
	 * it.
	 */
	public static boolean jump =  false;
	
	/**
	 * Runs on the thread that created the fragment; every message.what code comes from the check
	 * thread, the download thread or a handler case resending a status.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				JSONObject jo;
				try {
					jo = new JSONObject(result);
					// A missing or empty "load" field is treated as having no update and goes to
					// the "latest version" case.
					String apkUrl = jo.isNull("load") ? "" : jo.getString("load") ;
					if(apkUrl.equals("")){
						handler.sendEmptyMessage(51);
					}else {
						//弹出更新提示，确认后启动后台下载任务
						kzjDialog.dismiss();
						kzjDialog1 = new KzjDialog(getActivity(), R.layout.kzj_dialog_update); 
						kzjDialog1.setCanceledOnTouchOutside(false);
						kzjDialog1.show();
						// Starts each prompt from zero so progress from an earlier download is not
						// carried over.
						currentsize = 0;
						loadPb = (ProgressBar)kzjDialog1.findViewById(R.id.loadPb);
						Button surebtn = (Button)kzjDialog1.findViewById(R.id.surebtn);
						final String apkUrl1 = apkUrl;
						surebtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(!downflag){
									initNotifycation();
									kzjDialog1.dismiss();
									// A cancel of an earlier download left flag false; it must be
									// true again or the loop would stop after the first read.
									flag = true;
									downflag = true;
									download = new Thread(new Runnable() {

										@Override
										public void run() {
											File cacheDir = getActivity().getCacheDir();
											final String cachePath = cacheDir.getAbsolutePath() + "/" + "kzj.apk";
											// This local result shadows the response field; only
											// the download outcome is tested here.
											boolean result = retrieveApkFromNet(getActivity(), apkUrl1, cachePath);
											// A file whose signature differs from the installed
											// app is deleted and reported through message 41, and
											// no install prompt is shown.
											if (result && !matchesInstalledSignature(getActivity(), cachePath)) {
												new File(cachePath).delete();
												handler.sendEmptyMessage(41);
												result = false;
											}
											if (result) {			
												Message msg = new Message();
												msg.what = 11;
												msg.obj = cachePath;
												handler.sendMessage(msg);
											}
										}					
									});
									download.start();
								}
							}
						});
						Button cancelbtn = (Button)kzjDialog1.findViewById(R.id.cancelbtn);
						cancelbtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Clearing flag makes the running loop break at its next chunk;
								// currentsize then stays below fileSize, so the thread sends no
								// message 11.
								downflag = false;
								currentsize = 0;
								loadPb.setProgress(currentsize);
								if(download!=null && download.isAlive()){
									flag = false;
									Toast.makeText(getActivity(), "取消下载", Toast.LENGTH_SHORT).show();
								}
								kzjDialog1.dismiss();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 11:
				//更新安装包完成
				kzjDialog1.dismiss();
				String cachePath = (String)msg.obj;
				showInstallConfirmDialog(getActivity(), cachePath);
				break;
			case 21:
				//设置下载进度条
				loadPb.setMax(fileSize);
				loadPb.setProgress(0);
				break;
			case 31:
				loadPb.setProgress(currentsize);
				Log.i("DownloadService", "currentsize:"+currentsize+";fileSize:"+fileSize+";flag:"+flag);
				// For example, with fileSize 2048 the second 1024-byte chunk brings currentsize to
				// 2048: the notification is removed and both flags are cleared. Any smaller count
				// only refreshes the notification.
				if (fileSize >= 0 && currentsize >=fileSize) {
					downloadNotification.contentView.removeAllViews(R.layout.update_notification);
					notifyManager.cancel(downNotiID);
		        	flag = false;
		        	downflag = false;
		        	loadPb.setProgress(currentsize);
		        	if(download!=null && download.isAlive()){
		        		flag = false;
		        		download = null;
		        	}
		        } else {
		        	updateNotifycation();
		        }
				break;
			case 41:
				if(downloadNotification!=null){
					downloadNotification.contentView.removeAllViews(R.layout.update_notification);
					notifyManager.cancel(downNotiID);
				}
				// The last check response is parsed again and its status is resent, so a status of
				// 0 reopens the update prompt after a failure; the failure toast is shown in every
				// case.
				if(result!=null){
					JSONObject json = null;
					try {
						downflag = false;
						json = new JSONObject(result);
						
						// A response without "status" is handled like code 51.
						int status = json.isNull("status") ? 51 : json.getInt("status");
						handler.sendEmptyMessage(status);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Toast.makeText(getActivity(), "下载安装包失败！请检查您的网络！", Toast.LENGTH_SHORT).show();
				break;
			case 51:
				kzjDialog.dismiss();
				Toast.makeText(getActivity(), "您的程序是最新版本", Toast.LENGTH_SHORT).show();
				break;
			default:
				kzjDialog.dismiss();
				Toast.makeText(getActivity(), "您的程序是最新版本", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	NotificationManager notifyManager = null;
	RemoteViews remoteView = null;
	Notification downloadNotification = null;
	int downNotiID = 10000;
	
	/**
	 * Gives the fragment an empty arguments bundle; no argument is read later.
	 */
	public static MoreFragment newInstance() {
		MoreFragment f = new MoreFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.set_activity, container, false);

		back = (ImageButton) v.findViewById(R.id.home);
		title = (TextView) v.findViewById(R.id.title);
		find = (RelativeLayout) v.findViewById(R.id.find);
		payhelp = (RelativeLayout) v.findViewById(R.id.payhelp);
		check = (RelativeLayout) v.findViewById(R.id.check);
		feedback = (RelativeLayout) v.findViewById(R.id.feedback);
		aboutkzj = (RelativeLayout) v.findViewById(R.id.aboutkzj);
		unlogin = (Button) v.findViewById(R.id.unlogin);
		
		title.setText("设置");
		back.setVisibility(View.GONE);
		ImageButton topleft = (ImageButton)v.findViewById(R.id.topleft);
		topleft.setVisibility(View.GONE);
		String versionname = "";
		PackageInfo pi;
		try {
			// Looks up the version by a fixed package name; if it is not found, versionname stays
			// empty and the label shows "V" with no number.
			pi = getActivity().getPackageManager().getPackageInfo("com.obvivik", 0);
			versionname = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView)v.findViewById(R.id.tv_check)).setText("检查更新(当前版本V"+versionname+")");
		
		setListener();
		return v;
	}

	private void setListener() {
		check.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shown before the request starts and dismissed by the handler, either in case 0
				// or in the up-to-date cases.
				kzjDialog = new KzjDialog(getActivity(), R.layout.kzj_dialog_update1);
				kzjDialog.setCanceledOnTouchOutside(false);
				kzjDialog.show();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						String versionname = "";
						PackageInfo pi;
						try {
							pi = getActivity().getPackageManager().getPackageInfo("com.obvivik", 0);
							versionname = pi.versionName;
						} catch (PackageManager.NameNotFoundException e) {
						}
						// Request parameters: the action name, the installed version name and
						// platform "1".
						final Map<String, String> attr = new HashMap<String, String>();
						attr.put("act", "widget_upgrade");
						attr.put("version", versionname);
						attr.put("platform", "1");
						// Cleared first so a failed request cannot leave the previous answer to be
						// parsed again.
						result = null;
						try {
							result = NetUtil.doConn("http://www.pharmacy.example/plugins/zywx/rpc/upgrade.php?", attr);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						// A failed request leaves result null and, like an answer that is no JSON,
						// is reported as "up to date" rather than as an error.
						if(result==null){
							handler.sendEmptyMessage(51);
						}else {
							Log.i("mn", result);
							JSONObject json = null;
							try {
								json = new JSONObject(result);
								// The server's status is sent directly as the message code: 0
								// leads to the update prompt, and 51 or any unlisted value shows
								// the up-to-date toast.
								int status = json.isNull("status") ? 51 : json.getInt("status");
								handler.sendEmptyMessage(status);
							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(51);
							}
						}
					}
				}).start();
			}
		});
		
		feedback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.changeActivity(getActivity(), FeedbackActivity.class);
				getActivity().overridePendingTransition(R.anim.slide_in_right,  R.anim.null_anim);
			}
		});
		
		aboutkzj.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.changeActivity(getActivity(), AboutActivity.class);
				getActivity().overridePendingTransition(R.anim.slide_in_right,  R.anim.null_anim);
			}
		});
		
		payhelp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.changeActivity(getActivity(), PayHelpActivity.class);
				getActivity().overridePendingTransition(R.anim.slide_in_right,  R.anim.null_anim);
			}
		});
		
		find.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.changeActivity(getActivity(), FindActivity.class);
				getActivity().overridePendingTransition(R.anim.slide_in_right,  R.anim.null_anim);
			}
		});
		
		unlogin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// editor is only set in onResume, so logout relies on onResume having run first;
				// it marks the user as logged out with user id -1.
				editor.putBoolean("isLogin", false);
				editor.putInt("userId", -1);
				editor.commit();
				final Map<String, String> attr = new HashMap<String, String>();
				attr.put("where", "more");
				// Tells the login screen that it was opened from this screen.
				Util.changeActivity(getActivity(), LoginActivity.class, attr);
				getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.null_anim);
			}
		});
	}
	
	/**
	 * Sets the process-wide default HTTPS hostname verifier to one that delegates to the previous
	 * default, then downloads. Any exception on the way returns false.
	 */
	public boolean retrieveApkFromNet(Context context, String strurl, String filename) {
		boolean bRet = false;
		try {
			final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			HostnameVerifier hv = new HostnameVerifier() { 
				public boolean verify(String urlHostName, SSLSession session) { 
					return defaultVerifier.verify(urlHostName, session); 
				} 
			}; 
			HttpsURLConnection.setDefaultHostnameVerifier(hv); 
			bRet = urlDownloadToFile(context, strurl, filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Returns true only when the archive can be read with at least one signature, its package name
	 * equals the installed one, and both signature arrays are equal element by element in the same
	 * order. An unreadable archive or a missing installed package gives false.
	 */
	private boolean matchesInstalledSignature(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.packageName.equals(archive.packageName)
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * A proxy is used only on a mobile network that has a system default proxy host; on Wi-Fi, or
	 * with no host, mProxy stays null.
	 */
	private void detectProxy() {
		if (mProxy == null) {
			ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isAvailable() &&
				ni.getType() == ConnectivityManager.TYPE_MOBILE) {
				String proxyHost = android.net.Proxy.getDefaultHost();
				int port = android.net.Proxy.getDefaultPort();
				if (proxyHost != null) {
					InetSocketAddress sa = new InetSocketAddress(proxyHost, port);
					mProxy = new Proxy(java.net.Proxy.Type.HTTP, sa);
				}
			}
		}
	}
	
	/**
	 * Streams the URL to path in 1024-byte chunks, adding to currentsize and sending message 31
	 * per chunk. It returns true only when a known size has been reached, and sends 41 on any
	 * exception.
	 */
	public boolean urlDownloadToFile(Context context, String strurl, String path) {
		boolean bRet = false;
		detectProxy();
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			URL url = new URL(strurl);
			if (mProxy != null) {
				conn = (HttpURLConnection) url.openConnection(mProxy);
			}
			else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
			conn.setDoInput(true);
			conn.connect();
			// getContentLength returns -1 when the server sends no length. That value becomes the
			// progress bar maximum through message 21, and the size is set at the end of the stream.
			fileSize = conn.getContentLength();
			handler.sendEmptyMessage(21);
			is = conn.getInputStream();
			// 把得到的流写入文件
			File file = new File(path);
			// createNewFile does nothing if the file exists; the FileOutputStream then truncates
			// it, so a leftover kzj.apk is overwritten.
			file.createNewFile();
			fos = new FileOutputStream(file);

			byte[] temp = new byte[1024];
			int i = 0;
			// read returns -1 at the end of the stream, which ends the loop; 0-byte reads also end
			// it.
			while ((i = is.read(temp)) > 0) {
				//如果用户没有终止下载，那么就一直下载
				if(!flag){
					break;
				}else {
					fos.write(temp, 0, i);
		        	currentsize += i;
		        	handler.sendEmptyMessage(31);
				}
			}
			if (i <= 0 && fileSize < 0) {
				fileSize = currentsize;
				handler.sendEmptyMessage(31);
			}
			// A cancelled download breaks out early with currentsize below fileSize (or with no
			// length known), so bRet stays false.
			if (fileSize >= 0 && currentsize>=fileSize) {
				bRet = true;
			}
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
			handler.sendEmptyMessage(41);
		} catch (Exception ex) {
			ex.printStackTrace();
			handler.sendEmptyMessage(41);
		} finally {
			// Each close is in its own try, so a failure closing the file still lets the input
			// stream and connection be released.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		return bRet;
	}
	
	/**
	 * The confirm button opens the system package installer for the cached APK; cancel only closes
	 * the dialog and leaves the file in the cache.
	 */
	public void showInstallConfirmDialog(final Context context, final String cachePath) {
		kzjDialog2 = new KzjDialog(context, R.layout.kzj_dialog_update2);
		kzjDialog2.setCanceledOnTouchOutside(false);
		kzjDialog2.show();
		Button surebtn = (Button)kzjDialog2.findViewById(R.id.surebtn);
	
		surebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				kzjDialog2.dismiss();
				// Mode 644 lets other processes, such as the installer, read the file in the app's
				// private cache folder.
				BaseHelper.chmod("644", cachePath);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Needed for startActivity when the Context given is not an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.parse("file://" + cachePath), "application/vnd.android.package-archive");              
				context.startActivity(intent);
			}
		});
		Button cancelbtn = (Button)kzjDialog2.findViewById(R.id.cancelbtn);
		cancelbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				kzjDialog2.dismiss();
			}
		});
	}
	
	@Override
	public void onResume() {
		  super.onResume();
		  // Read on every resume, so the logout button matches a login or logout done on another
		  // screen.
		  kzjInfo = getActivity().getSharedPreferences("kzj_info",
					Context.MODE_PRIVATE);
			editor = kzjInfo.edit();
			Boolean isLogin = kzjInfo.getBoolean("isLogin", false);
			if (isLogin) {
				unlogin.setVisibility(View.VISIBLE);
			}else {
				unlogin.setVisibility(View.GONE);
			}
			if(jump){
				((MainActivity)getActivity()).addFragmentToStack(MainActivity.USER);
				jump = false;
			}
	}
	
	/**
	 * Creates the notification manager only once, but builds a new notification each time, with
	 * its bar at 0 of 100, and posts it under downNotiID. Its content intent is empty, so tapping
	 * it opens nothing.
	 */
	private void initNotifycation(){
		if (notifyManager==null) {
    		notifyManager = (NotificationManager)getActivity().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		}
    	downloadNotification = new Notification(R.drawable.icon, "示例网上药店下载", System.currentTimeMillis());
		remoteView = new RemoteViews(getActivity().getPackageName(), R.layout.update_notification);
    	downloadNotification.contentView = remoteView;
    	downloadNotification.contentView.setProgressBar(R.id.progress_bar, 100, 0, false);
    	downloadNotification.contentView.setTextViewText(R.id.down_tv, "示例网上药店下载");
    	PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, new Intent(), 0);
    	downloadNotification.contentIntent = contentIntent;
    	notifyManager.notify(downNotiID, downloadNotification);
	}

	/**
	 * Rescales the notification bar to the real sizes; for example, fileSize 4096 and currentsize
	 * 1024 show a quarter full. It does nothing before initNotifycation has run.
	 */
	private void updateNotifycation(){
		if (downloadNotification!=null) {
			downloadNotification.contentView.setProgressBar(R.id.progress_bar, fileSize, currentsize, false);			
			notifyManager.notify(downNotiID, downloadNotification);
		}
	}
}
