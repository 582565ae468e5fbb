/*
 * Checks whether the secure pay service package is installed. If it is not, tries to copy the
 * installer named PartnerConfig.ALIPAY_PLUGIN_NAME from assets to temp.apk in the cache directory
 * and offer to install it. detectMobile_sp drives the flow: isMobile_spExist asks the
 * PackageManager, retrieveApkFromAssets does the copy, and showInstallConfirmDialog opens the
 * system installer on the copied file once the user confirms. If no installer is bundled, only an
 * info dialog is shown.
 */
package com.obvivik.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 检测支付宝安全支付服务（com.alipay.android.app）是否已安装
 */
public class MobileSecurePayHelper {
	/**
	 * Same package name as MobileSecurePayer.ALIPAY_PACKAGE; the two must stay equal.
	 */
	static final String ALIPAY_PACKAGE = "com.alipay.android.app";

	/**
	 * An Activity is required, since the dialogs are built on it.
	 */
	private Activity mContext;

	public MobileSecurePayHelper(Activity context) {
		this.mContext = context;
	}

	/**
	 * 已安装返回true；未安装时，若程序附带了安装包则提示安装，否则提示未安装
	 */
	public boolean detectMobile_sp() {
		boolean isExist = isMobile_spExist();
		if (!isExist) {
			String cachePath = mContext.getCacheDir().getAbsolutePath() + "/temp.apk";
			if (retrieveApkFromAssets(PartnerConfig.ALIPAY_PLUGIN_NAME, cachePath)) {
				showInstallConfirmDialog(cachePath);
			} else {
				BaseHelper.showDialog(mContext, "提示",
						"您的手机未安装支付宝安全支付服务，请先安装后再使用快捷支付。",
						android.R.drawable.ic_dialog_info);
			}
		}
		// Still false when an install dialog was shown, because the dialog does not block; the
		// check has to be repeated after installing.
		return isExist;
	}

	public boolean isMobile_spExist() {
		try {
			// Flags 0 because only existence matters; NameNotFoundException means the package is
			// not installed.
			mContext.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private boolean retrieveApkFromAssets(String fileName, String path) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = mContext.getAssets().open(fileName);
			fos = new FileOutputStream(new File(path));
			byte[] temp = new byte[1024];
			int i;
			// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
			while ((i = is.read(temp)) > 0) {
				fos.write(temp, 0, i);
			}
			return true;
		} catch (IOException e) {
			// Any failure to open the asset or to write the file counts as no bundled installer; a
			// partly written temp.apk may be left behind.
			return false;
		} finally {
			// Both streams are closed whether the copy succeeded or failed; a failure while
			// closing is only printed.
			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void showInstallConfirmDialog(final String cachePath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("安装提示");
		builder.setMessage("为保证您的交易安全，需要您安装支付宝安全支付服务，才能进行付款。\n\n点击确定，立即安装。");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Makes the file world-readable first, so the installer, which runs as another
				// app, can read it from this app's cache directory.
				BaseHelper.chmod("644", cachePath);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK starts the installer in its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.parse("file://" + cachePath),
						"application/vnd.android.package-archive");
				mContext.startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
}
