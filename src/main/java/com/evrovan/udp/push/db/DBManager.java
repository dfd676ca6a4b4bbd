/*
 * Process-wide singleton over DBHelper offering insert, delete by column and query by column on
 * any table. Each call opens the writable database, runs one statement with the key bound as a ?
 * argument, and closes the database before returning.
 */
package com.evrovan.udp.push.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evrovan.udp.push.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DBManager {

	private DBHelper mDBHeplper;
	private static DBManager mDBManager;

	private DBManager(Context context) {
		mDBHeplper = new DBHelper(context);
	}

	/**
	 * Synchronized so only one instance is built; the Context from the first call is kept and
	 * later ones are ignored.
	 */
	public synchronized static DBManager getInstance(Context context) {
		if (mDBManager == null) {
			mDBManager = new DBManager(context);
		}
		return mDBManager;
	}

	/**
	 * Does nothing for null values or an empty table name; the row id returned by insert is not
	 * checked.
	 */
	public void insertItem(String table, ContentValues values) {
		if (values == null || TextUtils.isEmpty(table)) {
			return;
		}
		SQLiteDatabase db = mDBHeplper.getWritableDatabase();
		db.insert(table, null, values);
		LogUtil.log4Console("TAG", "insert-succ");
		db.close();
		db = null;
	}

	/**
	 * Removes every row whose col equals key; any empty argument makes this a no-op.
	 */
	public void deleteItemByKey(String table, String key, String col) {
		if (TextUtils.isEmpty(table) || TextUtils.isEmpty(key)
				|| TextUtils.isEmpty(col)) {
			return;
		}
		SQLiteDatabase db = mDBHeplper.getWritableDatabase();
		db.delete(table, col + "=?", new String[] { key });
		db.close();
		db = null;
	}

	/**
	 * 
	 * @param table
	 *            表名
	 * @param key
	 *            查询对象的key
	 * @param col
	 *            查询对象的key对应的列名
	 * @param colNames
	 *            查询的列名数组
	 * @return
	 */
	public ArrayList<HashMap<String, String>> queryItemByKey(String table,
			String key, String col, String[] colNames) {
		// Returns null for an empty table or null colNames. An empty col or key selects every row.
		if (TextUtils.isEmpty(table) || colNames == null) {
			return null;
		}
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = mDBHeplper.getWritableDatabase();
		Cursor cursor;
		if (TextUtils.isEmpty(col) || TextUtils.isEmpty(key)) {
			cursor = db.query(table, colNames, null, null, null, null, null);
		} else {
			cursor = db.query(table, colNames, col + "=?", new String[] { key },
					null, null, null);
		}

		LogUtil.log4Console("TAG", "cursorCount:"+cursor.getCount());
		// Each row becomes a map from the requested column names to their string values; an empty
		// cursor yields an empty list.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			HashMap<String, String> item = new HashMap<String, String>();
			for (int i = 0; i < colNames.length; i++) {
				String value = cursor.getString(cursor
						.getColumnIndex(colNames[i]));
				item.put(colNames[i], value);
			}
			list.add(item);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		db = null;
		return list;
	}

}
