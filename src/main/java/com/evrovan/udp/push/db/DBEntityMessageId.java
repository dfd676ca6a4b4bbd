/*
 * Models one row of the message id table used to drop repeated pushes: the message id and the time
 * it was recorded, as text. parse reads the column-keyed maps that DBManager queries return, and
 * compareTo orders entries by that time read as a number.
 */
package com.evrovan.udp.push.db;

import java.util.Map;

/**
 * 消息去重机制 数据库实体类,用于保存有效的消息id
 * 
 */
public class DBEntityMessageId implements Comparable<DBEntityMessageId>{

	/* 消息去重表建表字段 */
	public static final String TABLE_MSG_ID = "message_id";
	/**
	 * Auto-increment key; both the time and the id are stored as TEXT.
	 */
	public static final String COL_MSG_ID_PRIMARY = "col_primary";
	public static final String COL_MSG_ID_TIME = "col_timestamp";
	public static final String COL_MSG_ID_MSG_ID = "col_msg_id";

	/* 消息去重表建表语句 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_MSG_ID + "(" + COL_MSG_ID_PRIMARY
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + COL_MSG_ID_TIME
			+ " TEXT," + COL_MSG_ID_MSG_ID + " TEXT)";

	private String messageId;
	private String time;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	/**
	 * Any key missing from the map leaves the matching field null.
	 */
	public static DBEntityMessageId parse(Map<String, String> map) {
        DBEntityMessageId entity = new DBEntityMessageId();
        entity.setMessageId(map.get(COL_MSG_ID_MSG_ID));
        entity.setTime(map.get(COL_MSG_ID_TIME));
		return entity;
	}

	/**
	 * If either time is null or not numeric the result is 0, so such an entry compares equal to
	 * any other; "100" against "200" gives -1.
	 */
	@Override
	public int compareTo(DBEntityMessageId another) {
		try{
			long time = Long.parseLong(this.time);
			long anotherTime = Long.parseLong(another.getTime());
			if(time > anotherTime){
				return 1;
			}else if(time != anotherTime){
				return -1;
			}else{
				return 0;
			}
		} catch (Exception e){
			
		}
		return 0;
	}
}
