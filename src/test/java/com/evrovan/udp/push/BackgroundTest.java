/*
 * Covers the push service's periodic and background work: dynamic config requests, error and
 * common log uploads, LBS collection with its counters and daily report, active statistics, and
 * the daily TCP and HTTP flow limits. Tests seed state in preferences, the connectivity and
 * activity manager shadows or standIn's canned answers. They then connect or start the service and
 * wait for the resulting requests, frames, log lines or preference changes. Times are checked
 * against System.currentTimeMillis with about a minute of slack where a value is stored as an
 * absolute time.
 */
package com.evrovan.udp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evrovan.udp.httprequest.core.HttpRequestCallback;
import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.exception.ExceptionHandler;
import com.evrovan.udp.push.http.HttpTransaction;
import com.evrovan.udp.push.prefs.DynasticConfigPreferences;
import com.evrovan.udp.push.prefs.NetFlowManager;
import com.evrovan.udp.push.prefs.NetFlowPreferences;
import com.evrovan.udp.push.util.LogUtil;
import com.evrovan.udp.push.util.PreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.PushStandIn;

/** The service's background work: dynamic config, log uploads, LBS, active statistics, net flow. */
public class BackgroundTest extends SdkTestCase {
	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@After
	public void tearDown() {
		// Some tests switch logging on, and it is switched off after every test so the next test
		// starts quiet.
		LogUtil.ENABLE_LOG = false;
	}

	@Test
	public void theDynamicConfigLandsInTheSettings() throws Exception {
		standIn.setSdkConfig("request_cycle", 7200000L);
		standIn.setSdkConfig("sleep_cycle", 20);
		standIn.setSdkConfig("sleep_mobile_limit", 2);
		standIn.setSdkConfig("sleep_wifi_limit", 3);
		standIn.setSdkConfig("netflow_http_mobile_limit", 11000000);
		standIn.setSdkConfig("netflow_http_wifi_limit", 12000000);
		standIn.setSdkConfig("netflow_tcp_mobile_limit", 13000000);
		standIn.setSdkConfig("netflow_tcp_wifi_limit", 14000000);

		TestSupport.connect();

		DynasticConfigPreferences config = DynasticConfigPreferences.getInstance(app);
		// The sleep mobile limit turning 2 shows that the config answer has been applied.
		TestSupport.waitFor(() -> config.readSleepMobileLimit() == 2);
		// The request cycle is stored as an absolute time, so subtracting now gives back about
		// 7,200,000 ms. The window down to 7,100,000 allows up to 100 seconds to pass between
		// storing and reading.
		long cycle = config.readRequestCycle() - System.currentTimeMillis();
		assertTrue(cycle > 7100000 && cycle <= 7200000);
		// sleep_cycle is given in minutes: 20 becomes 20 * 60000 = 1,200,000 ms.
		assertEquals(20 * 60000L, config.readSleepCycle());
		assertEquals(3, config.readSleepWifiLimit());
		assertEquals(11000000, config.readNetFlowHttpMobileLimit());
		assertEquals(12000000, config.readNetFlowHttpWifiLimit());
		assertEquals(13000000, config.readNetFlowTcpMobileLimit());
		assertEquals(14000000, config.readNetFlowTcpWifiLimit());
	}

	@Test
	public void aConfigAnsweredWithAnErrorCodeChangesNothing() throws Exception {
		standIn.setSdkConfig("code", 500);
		standIn.setSdkConfig("sleep_mobile_limit", 2);

		TestSupport.connect();

		TestSupport.waitFor(() -> LogUtil.readFileLog(app).contains("getDynamicConfig()_code_err"));
		// The answer carried code 500, so the limit keeps its value of 5 instead of taking the 2
		// in that answer.
		assertEquals(5, DynasticConfigPreferences.getInstance(app).readSleepMobileLimit());
	}

	@Test
	public void theConfigIsAskedForWhenDueOrWhenItsTimeLiesMoreThanAWeekAhead() throws Exception {
		DynasticConfigPreferences.getInstance(app).writeRequestCycle(System.currentTimeMillis() + DAY);
		TestSupport.connect();
		// With the next request due a day from now, connecting does not ask for the config.
		assertTrue(standIn.requests("/config/sdk").isEmpty());

		TestSupport.setUpApp();
		// A due time 8 days ahead lies more than a week away, so the restarted service asks for
		// the config anyway.
		DynasticConfigPreferences.getInstance(app).writeRequestCycle(System.currentTimeMillis() + 8 * DAY);
		TestSupport.startService(new Intent(Constants.ACTION_RESTART_PUSH));
		TestSupport.waitFor(() -> !standIn.requests("/config/sdk").isEmpty());
	}

	@Test
	public void errorLogsAndUncaughtExceptionsAreUploadedOnWifiOnceADay() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-1");
		// Feeds the exception straight to the SDK's handler, so its "boom" message is in the
		// stored logs before the upload runs.
		ExceptionHandler.getInstance(app).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

		TestSupport.connect();
		TestSupport.waitFor(() -> !standIn.requests("/report/log.do").isEmpty());

		PushStandIn.Request upload = standIn.requests("/report/log.do").get(0);
		Map<String, Object> data = PushStandIn.parseObject(upload.fields.get("data"));
		assertTrue(data.get("list").toString().contains("boom"));
		assertEquals(settings().getString("upush_uuid", ""),
				data.get("udid"));
		assertEquals("imei-1", data.get("uid"));
		assertTrue(PushStandIn.parseObject(upload.fields.get("netFlow")).containsKey("data"));
		long next = PreferencesUtil.getErroLogUploadTime(app) - System.currentTimeMillis();
		// The next upload is set one day ahead. The lower bound allows for up to a minute passing.
		assertTrue(next > DAY - 60000 && next <= DAY);
		// Uploaded logs are removed from the upload log.
		assertTrue(LogUtil.readUploadLog(app).isEmpty());
	}

	@Test
	public void errorLogsWaitForWifi() throws Exception {
		TestSupport.connect();

		// The network stays at its default here, with no switch to wifi, and no log upload is
		// expected.
		assertTrue(standIn.requests("/report/log.do").isEmpty());
	}

	@Test
	public void theCommonLogIsUploadedAsAFileWhenEnabled() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		LogUtil.logNative(app, "a line of the common log");
		PreferencesUtil.setCommLogUploadEnable(app, true);
		Thread.sleep(5);

		TestSupport.connect();
		TestSupport.waitFor(() -> !standIn.requests("/report/push_operation.do").isEmpty());

		String body = standIn.requests("/report/push_operation.do").get(0).body;
		// The common log is sent as a multipart file part named "upload".
		assertTrue(body.contains("name=\"upload\"; filename="));
		assertTrue(body.contains("a line of the common log"));
		// The next common-log upload is also pushed a day ahead.
		assertTrue(PreferencesUtil.getCommLogUploadTime(app) > System.currentTimeMillis() + DAY - 60000);
	}

	@Test
	public void lbsCollectionStartsUploadsCountsAndStops() throws Exception {
		TestSupport.connect();

		PushManager.startLbsCollect(app);

		TestSupport.waitFor(() -> !standIn.frames(21).isEmpty());
		assertTrue(PushManager.getLbsCollectState(app));
		// The split is limited to three parts, so everything after the second comma stays in the
		// third part.
		String[] upload = standIn.frames(21).get(0).body.split(",", 3);
		assertEquals("1", upload[0]);
		assertEquals("1001", upload[1]);
		String collected = new String(Base64.getDecoder().decode(upload[2]), "UTF-8");
		assertEquals("mobile", PushStandIn.parseObject(collected).get("net"));
		int size = collected.getBytes("UTF-8").length;
		// For a collected payload of, say, 120 bytes the expected statistics are "120:1:120:1:0":
		// the byte count in the first and third fields and 1 in the second and fourth.
		assertEquals(size + ":1:" + size + ":1:0", PushManager.getLbsCollectStatistics(app));

		PushManager.stopLbsCollect(app);
		TestSupport.waitFor(() -> !PushManager.getLbsCollectState(app));
	}

	@Test
	public void aStartRefusedInTheBackgroundDoesNotCrashTheApp() throws Exception {
		AtomicInteger refused = new AtomicInteger();
		// Every startService call fails the way a start from the background can on newer Android
		// versions, and the attempts are counted.
		Context background = new ContextWrapper(app) {
			@Override
			public ComponentName startService(Intent service) {
				refused.incrementAndGet();
				throw new IllegalStateException("Not allowed to start service: app is in background");
			}
		};

		PushManager.startLbsCollect(background);

		TestSupport.waitFor(() -> refused.get() > 0);
		// Runs any work posted to the main looper, so an exception that escaped the SDK would fail
		// the test here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anUncaughtExceptionIsLoggedAndHandedOnToTheHandlerBefore() throws Exception {
		List<Throwable> handedOn = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The recording handler is installed before setUpApp, so the SDK's handler is created on
		// top of it and can hand exceptions on to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		try {
			TestSupport.setUpApp();
			Thread failing = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			failing.start();
			// join() makes sure both handlers have finished with the exception before the
			// assertions.
			failing.join();

			assertEquals("boom", handedOn.get(0).getMessage());
			assertTrue(LogUtil.readUploadLog(app).toString().contains("boom"));
		} finally {
			// Restores the JVM-wide handler so later tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void onMobileTheLbsUploadsStopAtTheDailyCap() throws Exception {
		TestSupport.connect();
		// Pre-sets the daily mobile upload counter close to its cap before collection starts.
		settings().edit().putInt("upload_data_by_3g", 190).commit();

		PushManager.startLbsCollect(app);

		TestSupport.waitFor(() -> PushManager.getLbsCollectStatistics(app).endsWith(":1"));
		// The collection is counted but nothing is uploaded, and no frame of type 21 is sent.
		assertTrue(PushManager.getLbsCollectStatistics(app).endsWith(":1:0:0:1"));
		assertTrue(standIn.frames(21).isEmpty());
	}

	@Test
	public void aDueLbsReportIsSentAndResetsTheCounters() throws Exception {
		PreferencesUtil.putLbsCollectStatus(app, true);
		// A due time of 1 ms lies far in the past, so the report is due as soon as the service
		// connects.
		settings().edit().putInt("collect_counter", 7)
				.putInt("upload_counter", 6).putLong("next_lbs_report_time", 1).commit();

		TestSupport.connect();
		// The report is known to be done once the next report time has moved more than four
		// minutes ahead.
		TestSupport.waitFor(() -> settings().getLong("next_lbs_report_time", 0)
				> System.currentTimeMillis() + 4 * 60000);

		Map<String, Object> report = PushStandIn.parseObject(
				standIn.requests("/report/consumption").get(0).fields.get("data"));
		// JSON numbers come back as Long, hence 7L, 6L and 1001L.
		assertEquals(7L, report.get("collect_counter"));
		assertEquals(6L, report.get("upload_counter"));
		assertEquals(1001L, report.get("appId"));
		// the counters start again; the collection that the start began may have counted once since
		assertTrue(settings().getInt("collect_counter", 0) < 7 && settings().getInt("upload_counter", 0) < 6);
	}

	@Test
	public void activeStatisticsReportThePushAppInTheForeground() throws Exception {
		PreferencesUtil.setActiveEnable(app, true);
		// Makes the SDK's own package the top task, so connecting counts it as the foreground app.
		foreground(app.getPackageName());

		TestSupport.connect();
		TestSupport.waitFor(() -> !standIn.frames(13).isEmpty());
		assertEquals(app.getPackageName(), standIn.frames(13).get(0).json().get("pack"));

		foreground("com.android.settings");
		// Moves the main looper clock 61 seconds ahead and runs the delayed work posted within
		// that time, after the foreground app has switched away.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		TestSupport.waitFor(() -> !standIn.frames(17).isEmpty());
		assertEquals(app.getPackageName(), standIn.frames(17).get(0).json().get("pack"));
	}

	@Test
	public void pastTheTcpLimitPacketsAreDropped() throws Exception {
		TestSupport.connect();
		// A TCP mobile limit of 0 is used up already, so the next packet is dropped.
		DynasticConfigPreferences.getInstance(app).writeNetFlowTcpMobileLimit(0);

		PushManager.clickPayload(app, "1001", "m1");

		TestSupport.waitFor(() -> LogUtil.readFileLog(app).contains("sendPacket().netFlowDisable"));
		assertTrue(standIn.frames(16).isEmpty());
	}

	@Test
	public void pastTheHttpLimitOfTheCurrentNetworkTypeRequestsAnswer500WithoutSending() throws Exception {
		NetFlowPreferences flow = NetFlowPreferences.getInstance(app);
		flow.writeStartTime(System.currentTimeMillis());
		// Records 100 of HTTP flow, which is past the mobile limit of 50 set below.
		flow.writeHTTP(false, true, 100);
		DynasticConfigPreferences.getInstance(app).writeNetFlowHttpMobileLimit(50);
		BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		HttpRequestCallback callback = (code, content) -> answers.add(code + " " + content);

		new HttpTransaction(app, "http://pull.pushservice.example/report/log.do", 11, callback).execute();
		// On the default network the limit is passed, so the request answers "500 null" on the
		// calling thread without being sent.
		assertEquals("500 null", answers.poll());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		new HttpTransaction(app, "http://pull.pushservice.example/report/log.do", 11, callback).execute();

		// On wifi the mobile limit no longer applies and the request goes out. Only one request is
		// recorded, which confirms that the first one was never sent.
		assertEquals("200 {\"code\":\"200\"}", answers.poll(5, TimeUnit.SECONDS));
		assertEquals(1, standIn.requests("/report/log.do").size());
	}

	@Test
	public void theFlowCountersStartAgainAfterADay() throws Exception {
		NetFlowPreferences flow = NetFlowPreferences.getInstance(app);
		// The counting window started a day and a second ago, so it has run out.
		flow.writeStartTime(System.currentTimeMillis() - DAY - 1000);
		flow.writeTCP(false, true, 100);
		DynasticConfigPreferences.getInstance(app).writeNetFlowTcpMobileLimit(50);

		// Although 100 is past the limit of 50, the expired window lets TCP through and clears the
		// counter to 0.
		assertTrue(NetFlowManager.getInstance(app).checkEnableTcpNetFlow());
		assertEquals(0, flow.readTcp(false, true));
	}

	@Test
	public void theTempMethodPrintsTheFileLog() throws Exception {
		LogUtil.ENABLE_LOG = true;
		LogUtil.logNative(app, "remember this");

		// The "temp" method is expected to print the file log at debug level under tag "TAG".
		TestSupport.startService(new Intent("com.evrovan.pushservice.action.METHOD").putExtra("method", "temp"));

		TestSupport.waitFor(() -> {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
				if (item.type == Log.DEBUG && item.msg.contains("remember this")) {
					return true;
				}
			}
			return false;
		});
	}

	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the given network type the connected active network, with subtype 0.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void foreground(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// A single running task whose top activity belongs to pkg is what the SDK sees as the
		// foreground app.
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}
}
