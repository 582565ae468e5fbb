/*
 * Shows a five-tab bottom bar that swaps fragments inside one container, and on start asks a
 * server whether a newer APK exists, then walks the user through downloading and installing it.
 * Tab clicks call addFragmentToStack, which recolors the bar and passes the chosen fragment to
 * switchContent; that method keeps every opened fragment added and only hides the others. The
 * update path runs checkUpdate on a worker thread and stores the reply in result. Everything after
 * that flows through numbered messages to handler: 0 offers the update, 21 and 31 report download
 * size and progress, 41 reports failure, and 11 offers installation. The download thread and the
 * handler share currentsize, fileSize, flag and downflag, so a cancel only takes effect when the
 * read loop next checks flag.
 */
package com.obvivik;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.alipay.BaseHelper;
import com.obvivik.fragment.HomeFragment;
import com.obvivik.fragment.MoreFragment;
import com.obvivik.fragment.SearchFragment;
import com.obvivik.fragment.ToolsFragment;
import com.obvivik.fragment.UserFragment;
import com.obvivik.util.NetUtil;
import com.obvivik.util.Util;
import com.obvivik.view.KzjDialog;
import com.umeng.analytics.MobclickAgent;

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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

	static {
		// Runs once when the class is initialised; if the native library cannot be loaded, the
		// class fails to load and the activity cannot start.
		System.loadLibrary("kzj-jni");
	}

	/**
	 * Tab ids accepted by addFragmentToStack; any other value matches no case and leaves the
	 * screen unchanged.
	 */
	public static final int HOME = 1;
	public static final int SEARCH = 2;
	public static final int TOOLS = 3;
	public static final int USER = 4;
	public static final int MORE = 5;
	/**
	 * Public and static, so it can be reached without the activity instance; getView reassigns it
	 * on every onCreate.
	 */
	public static LinearLayout bottomLayout;//底部bar布局
	
	/**
	 * Each tab fragment is created on its first selection and then kept; mContent is the one
	 * currently shown and stays null until the first switchContent call.
	 */
	private Fragment homeFragment,searchFragment,toolsFragment,userFragment,moreFragment,mContent;
	
	private TextView homebt,searchbt,toolsbt,userbt,setbt;
	private ProgressBar loadPb;
	/**
	 * Set by the first finish call or by the finish menu item, and cleared 2000 ms later by a
	 * timer; finish only really closes while it is true.
	 */
	private boolean isExit;
	private SharedPreferences kzjInfo;
	private SharedPreferences.Editor editor;
	/**
	 * Raw reply of the update check, written by the checkUpdate thread and parsed again in handler
	 * cases 0 and 41; it stays null if the request failed.
	 */
	private String result;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate and setContentView so that the
		// inflated views use it; the Holo style needs API 11 or later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			setTheme(R.style.AppHoloStyled);
		}else{
			setTheme(R.style.AppStyled);
		}
		// Fragments saved with the state are not restored: the home tab that onCreate adds would lie
		// over them.
		if (savedInstanceState != null) {
			savedInstanceState.remove("android:support:fragments");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
	
		// Order matters: views are looked up first, listeners are attached to them, and only then
		// can addFragmentToStack color the tabs and add the home fragment.
		getView();
		setView();
		setListener();
		addFragmentToStack(HOME);
		Util.getSortlist(this);
		checkUpdate();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.setting, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_feedback:
			Util.changeActivity(this, FeedbackActivity.class);
			overridePendingTransition(R.anim.slide_in_right, R.anim.null_anim);
			break;
		// Setting isExit first makes finish skip the press-again toast and close at once.
		case R.id.menu_finish:
			isExit = true;
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen to the analytics agent; it is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Only binds the preferences and views; it must run before setListener and addFragmentToStack,
	 * which both use the tab views.
	 */
	private void getView(){
		kzjInfo = getSharedPreferences("kzj_info", Context.MODE_PRIVATE);
		editor = kzjInfo.edit();
		bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
		homebt = (TextView) findViewById(R.id.textView1);
		searchbt = (TextView) findViewById(R.id.textView2);
		toolsbt = (TextView) findViewById(R.id.textView3);
		userbt = (TextView) findViewById(R.id.textView4);
		setbt = (TextView) findViewById(R.id.textView5);

	}
	
	private void setView(){
		
	}
	
	private void setListener(){
		homebt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addFragmentToStack(HOME);
			}
		});
		
		searchbt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addFragmentToStack(SEARCH);
			}
		});
		
		toolsbt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addFragmentToStack(TOOLS);
			}
		});
		
		userbt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addFragmentToStack(USER);
			}
		});
		setbt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addFragmentToStack(MORE);
			}
		});
	}
	
	@Override
	public void finish(){
		if(!isExit){
			isExit = true;
			Toast.makeText(this, "再按一次后退键退出应用程序", Toast.LENGTH_SHORT).show();
			new Timer().schedule(new TimerTask() {
				
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
			
		}else{
			editor.putBoolean("isLogin", false);
			editor.commit();
			Util.sortList.clear();
			super.finish();
			// Clearing flag makes the read loop stop at its next chunk; setting the thread
			// reference to null does not stop the thread by itself.
			flag = false;
			downflag = false;
			if(download != null && download.isAlive()){
			     download = null; 
			}
			// Removes the progress notification so that it does not outlive the activity.
			if(downloadNotification != null){
				downloadNotification.contentView.removeAllViews(R.layout.update_notification);
				notifyManager.cancel(downNotiID);
			}
		}
	}
	private KzjDialog kzjDialog1 = null,kzjDialog2 = null;
	private void checkUpdate(){
		// Runs on its own thread because the request blocks; its outcome reaches the UI only
		// through handler messages.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Stays empty if the package lookup fails, and is then sent as an empty version.
				String versionname = "";
				try {
					PackageInfo pi=getPackageManager().getPackageInfo("com.obvivik", 0);
					versionname = pi.versionName;
				} catch (PackageManager.NameNotFoundException e) {}
				
				Log.i("mn", "version:"+versionname);
				Map<String, String> attr = new HashMap<String, String>();
				attr.put("act", "widget_upgrade");
				attr.put("version", versionname); 
				attr.put("platform","1");
				try {
					result = NetUtil.doConn("http://www.shop.example/plugins/zywx/rpc/upgrade.php?", attr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Code 51 matches no handler case, so a failed request shows nothing.
				if(result == null){
					handler.sendEmptyMessage(51);
				}else{
					Log.i("mn", result);
					JSONObject jo;
					try {
						jo = new JSONObject(result);
						// The server's status becomes the message code: 0 leads to the update
						// offer in case 0, and a missing status becomes the ignored 51. A reply
						// that is not JSON sends no message at all.
						int status = jo.isNull("status")?51:jo.getInt("status");
						handler.sendEmptyMessage(status);
					} catch (JSONException e) {
						e.printStackTrace();
					}			
				}
			}
		}).start();
	}
	public int currentsize;
	public int fileSize;
	private Thread download;
	/**
	 * Wrapper that turns any exception escaping the download into a false result.
	 */
	public boolean retrieveApkFromNet(Context mContext, final String strurl, String filename) {		
		boolean res = false;
		try {
            res = urlDownloadToFile(mContext, strurl, filename);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
	
	/**
	 * Streams the URL into path in 1024-byte chunks on the calling worker thread. It posts 21 once
	 * the length is known and 31 after each chunk so the handler can move the bars. It returns
	 * true only when a non-negative size was reached: with fileSize 2048, two full reads make
	 * currentsize 2048 and give true, while a cancel after one read leaves 1024 and gives false.
	 * currentsize is not reset here; case 0 sets it to zero when the offer opens.
	 */
	public boolean urlDownloadToFile(Context mContext, String urlString,
			String path) {
		// Picks a carrier proxy on mobile networks before the connection is opened.
		detectProxy();
		boolean res = false;
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(urlString);
			if (mProxy != null) {
				conn = (HttpURLConnection) url.openConnection(mProxy);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setDoInput(true);
			conn.connect();
			// This is -1 when the server sends no length; the size is then set at the end of the
			// stream, and until then the completion checks do not count the download as complete.
			fileSize = conn.getContentLength();
			handler.sendEmptyMessage(21);
			is = conn.getInputStream();
			File file = new File(path);
			// Replaces any earlier kzj.apk: createNewFile leaves an existing file in place, and
			// FileOutputStream truncates it.
			file.createNewFile();
			fos = new FileOutputStream(file);

			byte buf[] = new byte[1024];

			int numRead = 0;

			do {
				numRead = is.read(buf);
				// Stops at end of stream, or when flag was cleared by cancel, by exit, or by the
				// handler's completion check.
				if (numRead <= 0||!flag) {
					break;
				} else {
					fos.write(buf, 0, numRead);
					currentsize += numRead;
					handler.sendEmptyMessage(31);
				}

			} while (flag);
			// Applies only when the stream really ended and no length was sent: the byte count
			// becomes the size, and one more 31 lets the handler see completion.
			if (numRead <= 0 && fileSize < 0) {
				fileSize = currentsize;
				handler.sendEmptyMessage(31);
			}

			if (fileSize >= 0 && currentsize >= fileSize) {
				res = true;
			} else {
				res = false;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(41);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(41);
		}finally{
			
			// The stream and connection are closed on every path, including after an exception.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		return res;
	}
	
	/**
	 * Once set it is reused for every later download, because detectProxy only probes while it is
	 * null.
	 */
	Proxy mProxy = null;
	/**
	 * 3000*10 ms gives 30 s for both the connect timeout and the read timeout.
	 */
	private int connectTimeout=3000*10;//设置连接超时：如果设置为0，则无超时
	private int readTimeout=3000*10;//设置读取超时：如果设置为0，则无超时	
	/**
	 * Only an active mobile connection with a default proxy host produces a proxy; on other
	 * networks, or with no active network, mProxy stays null and the connection is direct.
	 */
	private void detectProxy() {
		if (mProxy == null) {
			ConnectivityManager cm = (ConnectivityManager) 
					getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isAvailable() && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
				String proxyHost = android.net.Proxy.getDefaultHost();
				int port = android.net.Proxy.getDefaultPort();
				if (proxyHost != null) {
					InetSocketAddress sa = new InetSocketAddress(proxyHost, port);
					mProxy = new Proxy(Proxy.Type.HTTP, sa);
				}
			}
		}
	}
	/**是否下载*/
	private boolean downflag = false;
	/**
	 * The read loop runs while this is true; downflag, by contrast, keeps a second download from
	 * starting while one is in progress.
	 */
	private boolean flag = true;
	/**
	 * Created on the main thread, so every case runs on the UI thread and may touch dialogs and
	 * views; the worker threads only post codes to it.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:		
				JSONObject jo;
				try {
					jo = new JSONObject(result);
					// A missing or empty load URL means there is nothing to download, and it
					// becomes the ignored code 51.
					final String apkUrl = jo.isNull("load")?"":jo.getString("load");
					Log.i("mn", apkUrl);
					if(apkUrl.equals("")){
						this.sendEmptyMessage(51);
					}else{
						kzjDialog1 = new KzjDialog(MainActivity.this, R.layout.kzj_dialog_update);
						kzjDialog1.setCanceledOnTouchOutside(false);
						kzjDialog1.show();
						// Progress restarts at zero for each offer, since urlDownloadToFile only
						// adds to currentsize.
						currentsize = 0;
						loadPb = (ProgressBar) kzjDialog1.findViewById(R.id.loadPb);
						
						((Button)kzjDialog1.findViewById(R.id.surebtn)).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Ignores further taps while a download is already running.
								if(!downflag){
									initNotifycation();
									kzjDialog1.dismiss();
									// flag must be true before the thread starts, or the loop
									// would leave after its first read without writing.
									flag = true;
									downflag = true;
									download = new Thread(new Runnable() {
										
										@Override
										public void run() {
											File cacheDir = getCacheDir();
											
											// The APK is saved in the app's private cache
											// directory, which is why the install step changes the
											// file mode.
											String cachePath = cacheDir.getAbsolutePath() + "/kzj.apk";
											boolean success = retrieveApkFromNet(MainActivity.this, apkUrl, cachePath);
											// A complete file is kept only if it is this same
											// package signed with the same certificates; otherwise
											// it is deleted and reported as code 41, like a failed
											// download.
											if(success && !isSignedLikeThisApp(cachePath)){
												new File(cachePath).delete();
												success = false;
												handler.sendEmptyMessage(41);
											}
											if(success){												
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
						
						((Button)kzjDialog1.findViewById(R.id.cancelbtn)).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// After a cancel the worker's download returns false, so it posts
								// neither 11 nor 41.
								downflag = false;
								currentsize = 0;
								loadPb.setProgress(currentsize);
								if(download != null && download.isAlive()){
									flag = false;
									Toast.makeText(MainActivity.this, "取消下载", Toast.LENGTH_SHORT).show();
								}
								kzjDialog1.dismiss();
							}
						});
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Posted by the download thread, with the APK path in msg.obj, once the signature
			// check has passed.
			case 11:
				kzjDialog1.dismiss();
				String cachePath = (String) msg.obj;
				showInstallConfirmDialog(MainActivity.this,cachePath);
				break;
			case 21:
				// Sizes the dialog's bar to the byte count reported by the connection.
				loadPb.setMax(fileSize);
				loadPb.setProgress(0);
				break;
			case 31:
				loadPb.setProgress(currentsize);
				Log.i("DownloadService","currentsize:"+currentsize+";fileSize:"+fileSize+";flag:"+flag);
				// Completion is also judged here, so the notification is removed as soon as the
				// last chunk is counted; until then, each chunk refreshes the notification bar.
				if(fileSize >= 0 && currentsize >= fileSize) {
					downloadNotification.contentView.removeAllViews(R.layout.update_notification);
					notifyManager.cancel(downNotiID);
					flag = false;
					downflag = false;
					loadPb.setProgress(currentsize);
					if(download != null && download.isAlive()){
						flag = false;
						download = null;
					}	
				}else{
					updateNotifycation();
				}
				break;
			// Removes the notification and, while the check reply is still held, sends its status
			// again, so a status of 0 opens the update offer once more.
			case 41:
				if(downloadNotification != null){
					downloadNotification.contentView.removeAllViews(R.layout.update_notification);
					notifyManager.cancel(downNotiID);
				}	
				if(result != null){
					try {
						downflag = false;
						jo = new JSONObject(result);
						int status = jo.isNull("status")?51:jo.getInt("status");
						handler.sendEmptyMessage(status);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Toast.makeText(MainActivity.this, "下载安装包失败！请检查您的网络！", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Compares the downloaded archive with the installed app. The package names must match, and
	 * Arrays.equals needs the same signatures in the same order; for example, one identical
	 * certificate on each side gives true. A missing archive, missing signatures or a failed
	 * lookup all give false.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			if (!getPackageName().equals(archive.packageName)) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/**确认安装对话框*/
	public void showInstallConfirmDialog(final Context context, final String cachePath){
		// Second dialog: its confirm button hands the file to the system installer, and cancel
		// only closes it, leaving the APK in the cache.
		kzjDialog2 = new KzjDialog(context, R.layout.kzj_dialog_update2);
		kzjDialog2.setCanceledOnTouchOutside(false);
		kzjDialog2.show();
		
		((Button)kzjDialog2.findViewById(R.id.surebtn)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				kzjDialog2.dismiss();
				// The file lies in the private cache directory; mode 644 gives other users read
				// access, which the installer needs to open it through the file URI.
				BaseHelper.chmod("644", cachePath);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// context can be any Context, and starting an activity from outside an activity
				// requires NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.parse("file://" + cachePath), "application/vnd.android.package-archive");
				context.startActivity(intent);
			}
		});
		
		((Button)kzjDialog2.findViewById(R.id.cancelbtn)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				kzjDialog2.dismiss();			
			}
		});
	}

	/**
	 * Marks the chosen tab with the pressed color and selected state, resets the other four,
	 * creates that tab's fragment if needed and shows it; the five cases differ only in which view
	 * and fragment they use.
	 */
	public void addFragmentToStack(int tab){
		switch (tab) {
		case HOME:
			homebt.setTextColor(getResources().getColor(R.color.textcolor_bottom_press));
			searchbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			toolsbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			userbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			setbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			searchbt.setSelected(false);
			toolsbt.setSelected(false);
			userbt.setSelected(false);
			setbt.setSelected(false);
			
			homebt.setSelected(true);
			
			if(homeFragment == null){
				homeFragment = HomeFragment.newInstance();
			}
			switchContent(mContent, homeFragment);
			
			break;
		
		case SEARCH:
			searchbt.setTextColor(getResources().getColor(R.color.textcolor_bottom_press));
			homebt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			toolsbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			userbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			setbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			homebt.setSelected(false);
			toolsbt.setSelected(false);
			userbt.setSelected(false);
			setbt.setSelected(false);
			
			searchbt.setSelected(true);
			
			if(searchFragment == null){
				searchFragment = SearchFragment.newInstance();
			}
			switchContent(mContent, searchFragment);
			
			break;	
			
		case TOOLS:
			
			toolsbt.setTextColor(getResources().getColor(R.color.textcolor_bottom_press));
			searchbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			homebt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			userbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			setbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			homebt.setSelected(false);
			searchbt.setSelected(false);
			userbt.setSelected(false);
			setbt.setSelected(false);
			
			toolsbt.setSelected(true);
			
			if(toolsFragment == null){
				toolsFragment = ToolsFragment.newInstance();
			}
			switchContent(mContent, toolsFragment);
			
			break;
			
		case USER:	
			
			userbt.setTextColor(getResources().getColor(R.color.textcolor_bottom_press));
			searchbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			toolsbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			homebt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			setbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			homebt.setSelected(false);
			searchbt.setSelected(false);
			toolsbt.setSelected(false);
			setbt.setSelected(false);
			
			userbt.setSelected(true);
			
			if(userFragment == null){
				userFragment = UserFragment.newInstance();
			}
			switchContent(mContent, userFragment);
			
			break;	
		case MORE:
			
			setbt.setTextColor(getResources().getColor(R.color.textcolor_bottom_press));
			searchbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			toolsbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			userbt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			homebt.setTextColor(getResources().getColor(R.color.textcolor_bottom));
			homebt.setSelected(false);
			searchbt.setSelected(false);
			toolsbt.setSelected(false);
			userbt.setSelected(false);
			
			setbt.setSelected(true);
			
			if(moreFragment == null){
				moreFragment = MoreFragment.newInstance();
			}
			switchContent(mContent, moreFragment);
			
			break;
		}
	}
	
	/**
	 * Fragments are hidden, not replaced, so each one keeps its views and state after its first
	 * visit; choosing the tab already shown does nothing.
	 */
	public void switchContent(Fragment from, Fragment to) {
		// Nothing is shown yet on the first call; the home fragment is added directly, and
		// onCreate's addFragmentToStack(HOME) makes sure it exists by then.
		if(mContent == null){
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			mContent = to;
			fragmentTransaction.add(R.id.changelayout, homeFragment);
			fragmentTransaction.commit();
		}else if (mContent != to) {
			mContent = to;
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			// A fragment shown for the first time must be added; later visits only show it again.
			if (!to.isAdded()) { // 先判断是否被add过
				transaction.hide(from).add(R.id.changelayout, to).commit(); 
			} else {
				transaction.hide(from).show(to).commit(); 
			}
		}
	}
	NotificationManager notifyManager = null;
	RemoteViews remoteView = null;
	Notification downloadNotification = null;
	/**
	 * Fixed id, so the same notification is updated and cancelled throughout one download.
	 */
	int downNotiID = 10000;
	/**
	 * Posts the download notification with a bar at 0 of 100 just before the worker starts, and
	 * creates the notification manager on first use.
	 */
	private void initNotifycation() {
		if(notifyManager == null){
			notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		downloadNotification = new Notification(R.drawable.icon, "示例网上药店下载", System.currentTimeMillis());
		remoteView = new RemoteViews(getPackageName(), R.layout.update_notification);
		downloadNotification.contentView = remoteView;
		downloadNotification.contentView.setProgressBar(R.id.progress_bar, 100, 0, false);
		downloadNotification.contentView.setTextViewText(R.id.down_tv, "示例网上药店下载");
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                0, new Intent(), 0);
		downloadNotification.contentIntent = contentIntent;
		notifyManager.notify(downNotiID,downloadNotification);
	}
	/**
	 * Rescales the bar to bytes, so 512 of 2048 shows a quarter full; it does nothing before
	 * initNotifycation has run.
	 */
	private void updateNotifycation(){
		if(downloadNotification != null){
			downloadNotification.contentView.setProgressBar(R.id.progress_bar, fileSize, currentsize, false);		
			notifyManager.notify(downNotiID,downloadNotification);	
		}
	}
}
