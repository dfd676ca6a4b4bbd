package com.evrovan.udp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.util.LogUtil;
import com.evrovan.udp.push.util.NetworkUtil;

import com.evrovan.udp.push.util.PreferencesUtil;
import com.evrovan.udp.push.util.PushSDKUtil;
import com.evrovan.udp.push.util.UUIDUtil;

import org.junit.Test;

import java.util.Map;

import standin.PushStandIn;

public class StartTest extends SdkTestCase {

	@Test
	public void initializeLogsInBindsWithTheChannelAndHandsTheClientIdToTheApp() throws Exception {
		PushManager.initialize(app, "market");

		// The bind broadcast shows that the login and bind flow has run.
		TestSupport.waitFor(() -> TestSupport.broadcast("com.evrovan.pushservice.action.bind.RECEIVE") != null);
		String udid = UUIDUtil.getUUID(app);
		String clientId = PushStandIn.clientIdFor(udid);
		Map<String, Object> login = standIn.frames(11).get(0).json();
		assertEquals(udid, login.get("udid"));
		assertEquals(1001L, login.get("appid"));
		Map<String, Object> bind = standIn.frames(12).get(0).json();
		assertEquals("market", bind.get("channel"));
		assertEquals(app.getPackageName(), bind.get("pack"));
		assertEquals(clientId, TestSupport.broadcast("com.evrovan.pushservice.action.bind.RECEIVE")
				.getStringExtra("clientid"));
		assertEquals(clientId, PushManager.getClientId(app));
		// The connected flag sits in the main settings, and the per-package bind flag is in the
		// separate "_bind" settings.
		assertTrue(settings().getBoolean("is_connected", false));
		assertTrue(PreferencesUtil.getPreferences(app, "push_service_setting_bind")
				.getBoolean(app.getPackageName(), false));
		assertNotNull(TestSupport.broadcast("com.evrovan.pushservice.action.pushstate.conn"));
	}

	@Test
	public void aLaterBindKeepsTheChannelAfterARequestWithoutOne() throws Exception {
		TestSupport.connect();
		// Clearing the bind flags makes the next bind send frame 12 again. Before that, a payload
		// click sends a request without a channel, and the test waits for its ack frame.
		PushSDKUtil.clearAllAppBindStatus(app);
		PushManager.clickPayload(app, TestSupport.APP_ID, "k1");
		TestSupport.waitFor(() -> !standIn.frames(16).isEmpty());

		PushManager.bindPushService(app);

		TestSupport.waitFor(() -> standIn.frames(12).size() == 2);
		// The second bind still sends "market", even though a request without a channel went out
		// in between.
		assertEquals("market", standIn.frames(12).get(1).json().get("channel"));
	}

	@Test
	public void directConnectLogsInEvenWhenTheConnectCountOfTheCycleIsUsedUp() throws Exception {
		useUpConnectCount();

		PushManager.directConnect(app);

		TestSupport.waitFor(() -> !standIn.frames(12).isEmpty());
		// directConnect ignores the used-up counter and logs in exactly once.
		assertEquals(1, standIn.frames(11).size());
	}

	@Test
	public void initializeDoesNotConnectOnceTheConnectCountOfTheCycleIsUsedUp() throws Exception {
		String counter = useUpConnectCount();

		PushManager.initialize(app, "market");

		// start_push and bind_push each count one connect and stop at the limit
		TestSupport.waitFor(() -> settings().getInt(counter, 0) == limit(counter) + 2);
		// Neither the server address request nor a login frame went out.
		assertTrue(standIn.requests("/config/pushserver.do").isEmpty());
		assertTrue(standIn.frames(11).isEmpty());
	}

	@Test
	public void aNewSleepCycleStartsTheConnectCountAgain() throws Exception {
		String counter = useUpConnectCount();
		// A last connect eleven minutes ago lies outside the current cycle, so the counter starts
		// again and reads 1 after the login.
		PreferencesUtil.putLastConnectTime(app, System.currentTimeMillis() - 11 * 60 * 1000);

		PushManager.initialize(app, "market");

		TestSupport.waitFor(() -> !standIn.frames(11).isEmpty());
		assertEquals(1, settings().getInt(counter, 0));
	}

	@Test
	public void restartAlarmLogsInFromTheMetaDataThenPingsOnceLoggedIn() throws Exception {
		// Without any initialize call, the restart alarm takes the app id 1001 from the meta-data
		// for its login.
		TestSupport.startService(new Intent(Constants.ACTION_RESTART_PUSH));
		TestSupport.waitFor(() -> !standIn.frames(11).isEmpty());
		assertEquals(1001L, standIn.frames(11).get(0).json().get("appid"));
		TestSupport.waitFor(() -> PushManager.getClientId(app).length() > 0);
		long before = PreferencesUtil.getLastActiveTimeStamp(app);

		// A second restart, once logged in, sends a ping (frame 1) and moves the last active time
		// forward instead of logging in again.
		TestSupport.startService(new Intent(Constants.ACTION_RESTART_PUSH));

		TestSupport.waitFor(() -> PreferencesUtil.getLastActiveTimeStamp(app) > before
				&& !standIn.frames(1).isEmpty());
		assertEquals(1, standIn.frames(11).size());
	}

	@Test
	public void loginAnswered1017SleepsUntilTheGivenTime() throws Exception {
		// Code 1017 with "30" should make the SDK wait about thirty minutes before connecting
		// again.
		standIn.failNextLogin(1017, "30");

		PushManager.initialize(app, "market");

		TestSupport.waitFor(() -> PreferencesUtil.getNextConnectTime(app) > 0);
		long sleep = PreferencesUtil.getNextConnectTime(app) - System.currentTimeMillis();
		// The stored next connect time is checked to lie between 29 and 30 minutes from now.
		assertTrue(sleep > 29 * 60 * 1000 && sleep <= 30 * 60 * 1000);
		// A restart before that time only logs "nowTime<nextConnectTime"; no second login or
		// server address request goes out.
		TestSupport.startService(new Intent(Constants.ACTION_RESTART_PUSH));
		TestSupport.waitFor(() -> LogUtil.readFileLog(app).contains("nowTime<nextConnectTime"));
		assertEquals(1, standIn.frames(11).size());
		assertEquals(1, standIn.requests("/config/pushserver.do").size());
	}

	@Test
	public void loginAnswered1018TakesANewUuidAndForgetsTheBindings() throws Exception {
		String oldUuid = UUIDUtil.getUUID(app);
		// A bind flag for another package is planted so the test can see that a 1018 clears every
		// binding.
		PreferencesUtil.getPreferences(app, "push_service_setting_bind").edit().putBoolean("other.app", true).commit();
		standIn.failNextLogin(1018, "");

		PushManager.initialize(app, "market");

		TestSupport.waitFor(() -> !oldUuid.equals(UUIDUtil.getUUID(app)));
		TestSupport.waitFor(() -> PreferencesUtil.getPreferences(app, "push_service_setting_bind").getAll().isEmpty());
		// After the 1018 the connected flag is false, because the default given here is true.
		assertFalse(settings().getBoolean("is_connected", true));
	}

	/** Puts this cycle's connect count of the current network type at its limit. */
	private String useUpConnectCount() {
		// The counter key depends on the network type: "wifi_nums" on wifi, "mobile_nums"
		// otherwise.
		String counter = "wifi".equals(NetworkUtil.getNetType(app)) ? "wifi_nums" : "mobile_nums";
		// Stamping the last connect as now keeps the current cycle open, so the counter set next
		// stays in force.
		PreferencesUtil.putLastConnectTime(app, System.currentTimeMillis());
		settings().edit().putInt(counter, limit(counter)).commit();
		return counter;
	}

	/** The default sleep limits of DynasticConfigPreferences. */
	private static int limit(String counter) {
		// The limit is 10 on wifi and 5 on mobile.
		return "wifi_nums".equals(counter) ? 10 : 5;
	}
}
