/*
 * Checks that creating PushService by itself schedules the RESTART_PUSH alarm and leaves the
 * service running, with the SDK's singletons reset before each test.
 */
package com.evrovan.udp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	@Before
	public void setUp() throws Exception {
		// Resetting the singletons stops SDK state from earlier tests in the same JVM from
		// reaching this one.
		TestSupport.resetSingletons();
	}

	@Test
	public void createdServiceKeepsRunningAndSetsTheRestartAlarm() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Robolectric.buildService(PushService.class).create();

		// The alarm is scheduled asynchronously, so the test polls until one is pending and then
		// reads its saved intent.
		TestSupport.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		assertEquals("com.evrovan.pushservice.action.RESTART_PUSH",
				shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getAction());
		assertNull(shadowOf(app).getNextStoppedService());
	}
}
