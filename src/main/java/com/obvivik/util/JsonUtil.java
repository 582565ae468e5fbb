/*
 * Reads asset files whole as UTF-8 text through readAsset, then parses the text as one JSON object
 * or splits it into SQL statements. getInputStream hands back the raw stream, and the caller must
 * close it.
 */
package com.obvivik.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads files from the app's assets.
 */
public class JsonUtil {

	public static JSONObject getJsonObject(Context context, String fileName) throws JSONException {
		try {
			return new JSONObject(readAsset(context, fileName));
		} catch (IOException e) {
			// An unreadable asset is turned into a JSONException, so callers handle a missing file
			// and bad JSON the same way.
			throw new JSONException("cannot read " + fileName + ": " + e.getMessage());
		}
	}

	/**
	 * The asset's stream, or null when it cannot be opened.
	 */
	public static InputStream getInputStream(Context context, String fileName) {
		try {
			return context.getAssets().open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs each ";"-ended statement of the SQL asset on db.
	 */
	public static void execSqlAsset(Context context, String fileName, SQLiteDatabase db) {
		try {
			// Blank pieces are skipped. For example, "A; B;" splits into "A", " B" and "", and
			// only two statements run.
			String[] sqls = readAsset(context, fileName).split(";");
			for (int i = 0; i < sqls.length; i++) {
				if (sqls[i].trim().length() > 0) {
					db.execSQL(sqls[i].trim());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String readAsset(Context context, String fileName) throws IOException {
		InputStream in = context.getAssets().open(fileName);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// The bytes are gathered first and decoded once, so a multi-byte character split
			// across two reads stays whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
