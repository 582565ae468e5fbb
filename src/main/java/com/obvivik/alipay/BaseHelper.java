/*
 * Static helpers used by the payment code: a dialog with only a confirm button, a progress dialog
 * that is shown at once and returned for the caller to dismiss, and chmod run as a separate
 * process.
 */
package com.obvivik.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.IOException;

public class BaseHelper {

	/**
	 * 显示一个只有确定按钮的对话框
	 */
	public static void showDialog(Activity context, String strTitle, String strText, int icon) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(icon);
		builder.setTitle(strTitle);
		builder.setMessage(strText);
		// A null listener means the button only closes the dialog.
		builder.setPositiveButton("确定", null);
		builder.show();
	}

	public static ProgressDialog showProgress(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	/**
	 * 修改文件权限，如 chmod("644", path)
	 */
	public static void chmod(String permission, String path) {
		try {
			// exec starts chmod and does not wait for it. The exit status and output are never
			// read, so a failed chmod goes unnoticed; IOException comes only when the process
			// cannot start.
			Runtime.getRuntime().exec(new String[] { "chmod", permission, path });
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
