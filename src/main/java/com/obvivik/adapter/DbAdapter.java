/*
 * Wraps the SQLite file kzj.db behind insert, bulk upsert, delete, query and update helpers that
 * each take a table name. getInstance hands out one shared instance, built with the first Context
 * passed in, and the constructor opens the database for writing at once. Each helper fetches the
 * writable database again before use, so calls still work after close(), as SQLiteOpenHelper
 * reopens it. The nested helper creates five tables and fills region from an asset SQL script when
 * the file is first created.
 */
package com.obvivik.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obvivik.util.JsonUtil;

import java.util.List;

public class DbAdapter {

	private static final String DB_NAME = "kzj.db";
	private DbHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Set on the first getInstance call and reused afterwards; Context arguments on later calls
	 * are ignored.
	 */
	private static DbAdapter instance = null;

	/**
	 * Public, so callers can also build separate adapters over the same file beside the shared
	 * one.
	 */
	public DbAdapter(Context ctx) {
		dbHelper = new DbHelper(ctx);
		db = dbHelper.getWritableDatabase();
	}

	public static DbAdapter getInstance(Context ctx) {
		if (instance == null)
			instance = new DbAdapter(ctx);// 获取实例
		return instance;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the row, as SQLiteDatabase.insert does.
	 */
	public long insert(String name, ContentValues initValues) {// 插入
		db = dbHelper.getWritableDatabase();
		return db.insert(name, null, initValues);
	}

	/**
	 * Upserts each row, using the value of the selection column as the key. Example: with
	 * selection "goodId" and a row whose goodId is 7, rows where goodId = '7' are updated; if none
	 * match, the row is inserted. The key is bound as a string argument.
	 */
	public void insert(String name, List<ContentValues> initValueslist,
			String selection) {// 插入

		db = dbHelper.getWritableDatabase();
		// One transaction covers the whole batch, so the writes commit together at endTransaction.
		db.beginTransaction();
		for (int i = 0; i < initValueslist.size(); i++) {
			// 先按selection列更新，没有匹配行时再插入
			if (db.update(name, initValueslist.get(i), selection + " = ?",
					new String[] { String.valueOf(initValueslist.get(i).get(selection)) }) < 1) {
				db.insert(name, null, initValueslist.get(i));
			}
		}
		// The commit happens only because this runs before endTransaction; without it every write
		// in the batch would roll back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Plain batch insert with no duplicate check, wrapped in one transaction like the upsert
	 * above.
	 */
	public void insert(String name, List<ContentValues> initValueslist) {// 插入

		db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		for (int i = 0; i < initValueslist.size(); i++) {
			db.insert(name, null, initValueslist.get(i));
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * selection is used as a raw WHERE clause with no bound arguments, and null deletes every row.
	 * Returns the number of rows removed.
	 */
	public int delete(String name, String selection) {
		db = dbHelper.getWritableDatabase();
		return db.delete(name, selection, null);
	}

	/**
	 * Returns every column of every row of the table; the caller owns and must close the Cursor.
	 */
	public Cursor query(String tablename) {
		db = dbHelper.getWritableDatabase();
		return db.query(tablename, null, null, null, null, null, null);
	}

	public Cursor query(String table, String[] columns, String selection,// 带条件的查询
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		db = dbHelper.getWritableDatabase();

		return db.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}

	/**
	 * Takes the same raw WHERE clause as delete and returns the number of rows changed.
	 */
	public int update(String name, ContentValues initValues, String selection) {
		db = dbHelper.getWritableDatabase();
		return db.update(name, initValues, selection, null);
	}

	private class DbHelper extends SQLiteOpenHelper {
		private Context ctx;

		public DbHelper(Context context) {
			// Schema version 2; raising it makes onUpgrade run on devices holding an older file.
			super(context, DB_NAME, null, 2);

			// Kept for onCreate, which reads the region script from the app's assets.
			ctx = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table ordermsg ("// 创建数据库代码
					+ "id integer primary key AUTOINCREMENT,"
					+ "userId integer," + "addressId integer,"
					+ "orderNo text not null," + "time text,"
					+ "shipType integer," + "payType integer," + "pack integer,"
					+ "total text," + "discount text," + "shipFee text,"
					+ "goodsPrice text," + "status integer,"
					+ "payStatus integer," + "shippingStatus integer,"
					+ "goods text)");
			db.execSQL("create table address ("// 创建数据库代码
					+ "id integer primary key AUTOINCREMENT,"
					+ "userId integer," + "phone text," + "address text,"
					+ "username text," + "provinceId integer," + "cityId integer,"
					+ "districtId integer," + "provinceName text,"
					+ "cityName text," + "districtName text)");
			db.execSQL("create table alarm ("// 创建数据库代码
					+ "id integer primary key AUTOINCREMENT,"
					+ "userId integer," + "title text,"
					+ "beginTime text," + "endTime text,"
					+ "time text," + "content text," + "music text,"
					+ "status integer," + "phone text," + "shake integer,"
					+ "send integer)");
			db.execSQL("create table region ("// 创建数据库代码
					+ "id integer primary key AUTOINCREMENT,"
					+ "parentId integer," + "name text,"
					+ "layer integer)");
			db.execSQL("create table goodscatch ("// 创建数据库代码
					+ "id integer primary key AUTOINCREMENT,"
					+ "goodId text," + "name text,"
					+ "factory text," + "price text,"
					+ "picurl text," + "pager integer)");
			// Must run after the create statements, so the tables the script writes into already
			// exist.
			JsonUtil.execSqlAsset(ctx, "kzj_region.sql", db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
			Log.i("DbAdapter", "oldversion:" + oldversion + ";newversion:"
					+ newversion);
			// Any upgrade to a higher version drops and recreates goodscatch only, discarding its
			// cached rows. ordermsg, address, alarm and region keep their data and columns.
			if (newversion > oldversion) {
				updateTable(db);
			}
		}

		public void updateTable(SQLiteDatabase db) {
			db.execSQL("drop table if exists goodscatch ");
			db.execSQL("create table goodscatch ("// 创建数据库代码
					+ "id integer primary key AUTOINCREMENT,"
					+ "goodId text," + "name text,"
					+ "factory text," + "price text,"
					+ "picurl text," + "pager integer)");
		}

	}
}
