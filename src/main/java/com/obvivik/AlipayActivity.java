/*
 * Shows a payment page in a WebView and reports the outcome to the calling activity as a result
 * code. onCreate runs four steps in order: find the views, wire the back button, install the
 * WebView clients, then load the URL passed in the starting intent. Installing the clients before
 * the first load lets every navigation pass through onPageStarted, which watches for the payment
 * callback address. The result is 2 when that address contains "success", -1 for any other
 * callback, and 1 when the user leaves with the back button or back key.
 */
package com.obvivik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.jni.KzjJni;
import com.umeng.analytics.MobclickAgent;

/**
 * 支付页面
 * 
 */
public class AlipayActivity extends Activity {

	private Intent intent;
	private TextView title;
	private ImageButton back;
	WebView webView;
	private ProgressBar loadPb;
	private ProgressBar centerPb;

	private KzjJni kz = new KzjJni();

	final String mimeType = "text/html";
	final String encoding = "utf-8";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_activity);
		getView();
		setListener();
		setView();
		webHtml();
	}

	private void getView() {
		intent = getIntent();
		title = (TextView) findViewById(R.id.title);
		back = (ImageButton) findViewById(R.id.topleft);
		webView = (WebView) findViewById(R.id.webView1);
		loadPb = (ProgressBar) findViewById(R.id.loadPb);
		centerPb = (ProgressBar) findViewById(R.id.centerPb);
		back.setImageResource(R.drawable.ic_back_top);
		ImageButton b = (ImageButton) findViewById(R.id.home);
		b.setVisibility(View.INVISIBLE);
	}

	private void setListener() {
		title.setText("订单支付");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(1);
				AlipayActivity.this.finish();
				overridePendingTransition(0, R.anim.slide_out_left);
			}
		});
	}

	// 设置view
	private void setView() {
		// The WebView reports progress from 0 to 100, so each value is scaled by 100 to fill this
		// max of 10000; for example, 45 becomes 4500, which is 45%.
		loadPb.setMax(10000);
		webView.getSettings().setJavaScriptEnabled(true);
		WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				loadPb.setProgress(progress * 100);
			}
		};
		webView.setWebChromeClient(chromeClient);
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link in this same WebView and returning true keeps navigation inside
				// the activity, so redirects to the callback address still reach onPageStarted
				// below.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				centerPb.setVisibility(View.VISIBLE);
				loadPb.setVisibility(View.VISIBLE);
				// The callback is spotted by URL prefix when loading starts, so the activity
				// closes before that page is shown; super is called only for other pages.
				if (url != null
						&& url.startsWith("http://www.shop.example/phpForRSA/callback_url.php")) {
					if (url.contains("success")) {
						Toast.makeText(AlipayActivity.this, "支付成功",
								Toast.LENGTH_SHORT).show();
						setResult(2);
					} else {
						setResult(-1);
					}
					AlipayActivity.this.finish();
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Both spinners shown in onPageStarted are hidden again once any page finishes.
				centerPb.setVisibility(View.INVISIBLE);
				loadPb.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		};
		webView.setWebViewClient(webViewClient);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 设置webView中的内容
	private void webHtml() {
		try {
			// Any exception from reading the extra or loading it is printed with its stack trace,
			// and the activity stays open.
			webView.loadUrl(intent.getStringExtra("url"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key sets the same result code and exit animation as the title-bar back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(1);
			AlipayActivity.this.finish();
			overridePendingTransition(0, R.anim.slide_out_left);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
