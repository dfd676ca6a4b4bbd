/*
 * Holds the database file name and schema version that DBHelper passes to SQLiteOpenHelper.
 */
package com.evrovan.udp.push.db;

public class DBConstant {

	public static final String NAME = "sogou_push";
	public static final int VERSION = 1;

	public DBConstant() {

	}
}
