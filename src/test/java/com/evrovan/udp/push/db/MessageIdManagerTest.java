package com.evrovan.udp.push.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.evrovan.udp.push.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageIdManagerTest {
	private MessageIdManager manager;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		manager = MessageIdManager.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void withoutADatabaseOnlyAFirstSendPassesButEveryIdIsKept() {
		assertFalse(manager.checkMsg("a", null));
		assertFalse(manager.checkMsg("a", "2"));
		assertTrue(manager.checkMsg("b", null));
		assertFalse(manager.checkMsg("b", null));
	}

	@Test
	public void aFirstSendPassesOnANewDatabaseAndOnlyOnce() {
		assertTrue(manager.checkMsg("c", "1"));
		assertFalse(manager.checkMsg("c", "1"));
	}

	@Test
	public void idsOlderThanAMonthAreForgotten() {
		ContentValues values = new ContentValues();
		values.put(DBEntityMessageId.COL_MSG_ID_MSG_ID, "old");
		values.put(DBEntityMessageId.COL_MSG_ID_TIME, "" + (System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
		DBManager.getInstance(RuntimeEnvironment.getApplication()).insertItem(DBEntityMessageId.TABLE_MSG_ID, values);
		manager.checkMsg("new", "1");

		assertTrue(manager.checkMsg("old", null));
	}
}
