/*
 * Stores two pieces of push-service bookkeeping in the "push_assist" preference file through
 * BasePreferences: a database-exists flag and the last message id. One shared instance is created
 * on the first getInstances call and keeps the first Context it was given.
 */
package com.evrovan.udp.push.prefs;

import android.content.Context;

/**
 * 记录推送服务器辅助信息
 * 
 *
 */
public class AssistPreferences {
	private static final String FILE_NAME = "push_assist";
	private static final String KEY_DB_EXIST = "db_exist";
	private static final String KEY_LAST_MSG_ID = "last_msg_id";

	private static AssistPreferences mInstance;
	private Context mContext;

	private AssistPreferences(Context context) {
		mContext = context;
	}

	public synchronized static AssistPreferences getInstances(Context context) {
		if (mInstance == null) {
			mInstance = new AssistPreferences(context);
		}
		return mInstance;
	}

	public void writeDBExist(boolean isExist) {
		BasePreferences.writeBoolPrefs(mContext, FILE_NAME, KEY_DB_EXIST,
				isExist);
	}

	/**
	 * Returns false until a value has been written.
	 */
	public boolean readDBExist() {
		return BasePreferences.readBoolPrefs(mContext, FILE_NAME, KEY_DB_EXIST,
				false);
	}

	public void writeLastMsgId(String msgId) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME,
				KEY_LAST_MSG_ID, msgId);
	}

	/**
	 * Returns "-1" until an id has been written.
	 */
	public String readLastMsgId() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				KEY_LAST_MSG_ID, "-1");
	}

}
