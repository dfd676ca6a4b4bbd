/*
 * Opens the push SQLite database and creates the message id table when the file is first created.
 * Inside the constructor and before each writable open, checkDBExist stores in AssistPreferences
 * whether the database file exists. The flag read later therefore tells whether the file existed
 * before the most recent open.
 */
package com.evrovan.udp.push.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrovan.udp.push.prefs.AssistPreferences;
import com.evrovan.udp.push.util.LogUtil;

import java.io.File;

public class DBHelper extends SQLiteOpenHelper {
	private Context mContext;
	public DBHelper(Context context) {
		super(context, DBConstant.NAME, null, DBConstant.VERSION);
		mContext = context;
		checkDBExist();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		// Checked before super opens, because that open creates a missing file and the check would
		// then always record true.
		checkDBExist();
		return super.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DBEntityMessageId.CREATE_TABLE);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The SQLiteOpenHelper default throws, so a file with a newer version fails to open.
		super.onDowngrade(db, oldVersion, newVersion);
	}
	
	private void checkDBExist(){
		if(mContext == null){
			LogUtil.log4Console("TAG", "dbHelper--context==null");
			return;
		}
		File dbPath = mContext.getDatabasePath(DBConstant.NAME);
		if(dbPath!=null && dbPath.exists()){
			LogUtil.log4Console("TAG", "dbHelper--dbPath.exist");
			AssistPreferences.getInstances(mContext).writeDBExist(true);
		}else{
			LogUtil.log4Console("TAG", "dbHelper--dbPath.noExist");
			AssistPreferences.getInstances(mContext).writeDBExist(false);
		}
	}

}
