/*
 * Drops repeated push messages by remembering message ids together with the time they were first
 * seen. checkMsg returns true only when the id is not stored yet and either the database file
 * existed at DBHelper's last check or msgSendTimes is "1". When neither of those holds, the id is
 * stored and false is returned. Every call also deletes ids recorded more than 30 days earlier.
 */
package com.evrovan.udp.push.db;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.evrovan.udp.push.prefs.AssistPreferences;
import com.evrovan.udp.push.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 去重机制的消息Id管理相关方法
 *
 */
public class MessageIdManager {

	private static MessageIdManager mInstance;
	private Context mContext;
	private static final long ONE_MIN = 1000 * 60;
	private static final long ONE_HOUR = ONE_MIN * 60;
	private static final long ONE_DAY = ONE_HOUR * 24;
	/**
	 * Thirty days is 2,592,000,000 ms, which exceeds the int maximum, so these constants are held
	 * as long.
	 */
	private static final long ONE_MONTH = ONE_DAY * 30;

	public synchronized static MessageIdManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new MessageIdManager(context);
		}
		return mInstance;
	}

	private MessageIdManager(Context context) {
		mContext = context;
	}

	/**
	 * 
	 * @param msgId
	 * @param msgSendTimes
	 * @return
	 */
	public boolean checkMsg(String msgId, String msgSendTimes) {
		boolean canContinue = false;
		// readDBExist returns the flag DBHelper last wrote about whether the database file was
		// present.
		if (AssistPreferences.getInstances(mContext).readDBExist() || "1".equals(msgSendTimes)) {
			ArrayList<HashMap<String, String>> existingIds = queryMessageId(msgId);
			// A new id is stored with the current time and the message is allowed; an id already
			// stored yields false.
			if (existingIds == null || existingIds.size() == 0) {
				LogUtil.log4Console("TAG", "checkMsg--2");
				DBEntityMessageId entity = new DBEntityMessageId();
				entity.setMessageId(msgId);
				entity.setTime(System.currentTimeMillis() + "");
				insertMessageId(entity);
				canContinue = true;
			} else{
				LogUtil.log4Console("TAG", "checkMsg--3");
			}
		} else {
			// Outside that condition the id is still recorded, so a later delivery of the same id
			// counts as a duplicate.
			LogUtil.log4Console("TAG", "checkMsg--1");
			DBEntityMessageId entity = new DBEntityMessageId();
			entity.setMessageId(msgId);
			entity.setTime(System.currentTimeMillis() + "");
			insertMessageId(entity);
			canContinue = false;
		}

		// ***********清数据库************//
		ArrayList<HashMap<String, String>> queryMessageId = queryMessageId(null);
		if (queryMessageId == null) {
			return canContinue;
		}
		// Scans every row on each call. A row recorded 31 days ago is about 2,678,400,000 ms old,
		// past ONE_MONTH, so it is removed; a non-numeric time would make parseLong throw out of
		// checkMsg.
		for (int i = 0; i < queryMessageId.size(); i++) {
			String recordTime = queryMessageId.get(i).get(
					DBEntityMessageId.COL_MSG_ID_TIME);
			if (System.currentTimeMillis() - Long.parseLong(recordTime) > ONE_MONTH) {
				String messageId = queryMessageId.get(i).get(
						DBEntityMessageId.COL_MSG_ID_MSG_ID);
				// Deletion is by message id, so every row sharing that id is removed.
				deleteMessageId(messageId);
			}
		}
		return canContinue;
	}

	/**
	 * 将需要保存的msgid的对应的实体类插入数据库
	 * 
	 * @param entity
	 *            需要保存的msgid的对应的实体类
	 */
	private void insertMessageId(final DBEntityMessageId entity) {
		// Ids that are null or empty are not stored.
		if (entity == null || TextUtils.isEmpty(entity.getMessageId())) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(DBEntityMessageId.COL_MSG_ID_MSG_ID, entity.getMessageId());
		values.put(DBEntityMessageId.COL_MSG_ID_TIME, entity.getTime());
		DBManager.getInstance(mContext).insertItem(
				DBEntityMessageId.TABLE_MSG_ID, values);
	}

	/**
	 * 根据msgid删除数据库中对应实体类
	 * 
	 * @param msgid
	 */
	private void deleteMessageId(String msgid) {
		if (TextUtils.isEmpty(msgid)) {
			return;
		}
		DBManager.getInstance(mContext).deleteItemByKey(DBEntityMessageId.TABLE_MSG_ID, msgid,
				DBEntityMessageId.COL_MSG_ID_MSG_ID);
	}

	/**
	 * 根据msgid查询数据库中对应实体类
	 */
	private ArrayList<HashMap<String, String>> queryMessageId(String msgid) {
		// A null msgid makes queryItemByKey return every row, and the cleanup in checkMsg relies
		// on this.
		return DBManager.getInstance(mContext).queryItemByKey(
				DBEntityMessageId.TABLE_MSG_ID,
				msgid,
				DBEntityMessageId.COL_MSG_ID_MSG_ID,
				new String[] { DBEntityMessageId.COL_MSG_ID_MSG_ID,
						DBEntityMessageId.COL_MSG_ID_TIME });
	}
}
