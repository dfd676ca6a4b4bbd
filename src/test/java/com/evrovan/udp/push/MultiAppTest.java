/*
 * These tests exercise the SDK when several installed apps carry it. The install helper registers
 * fake packages in Robolectric's package manager. Each gets meta-data, a data folder, a receiver
 * for the METHOD action and a PushService binder that answers from that package's own settings.
 * Tests write a "priority" or "push_service_enabled" value into a package's settings, then check
 * which service the election keeps, which service stops, which bindings are released and which
 * method intents reach another package. LiveData results and delivered intents are awaited through
 * TestSupport.
 */
package com.evrovan.udp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.arch.lifecycle.LiveData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;

import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.ipc.IPCManager;
import com.evrovan.udp.push.util.PreferencesUtil;
import com.evrovan.udp.push.util.PushSDKUtil;
import com.evrovan.udp.push.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/** Several installed apps with the SDK: election of one service, and settings read over Binder. */
public class MultiAppTest extends SdkTestCase {
	/**
	 * Package name of the competing app that most tests install beside this one.
	 */
	private static final String OTHER = "com.other.app";

	@Test
	public void theBinderAnswersThisAppsSettings() throws Exception {
		// One value of each type goes into this app's own settings, so every typed getter below
		// has something to read back.
		settings().edit().putInt("i", 3).putLong("l", 4L)
				.putFloat("f", 5f).putBoolean("b", true).putString("s", "six").commit();
		// Binding with the IConfigRetriever action returns the service's retriever binder, which
		// asInterface wraps so the test can call it like another app would.
		IBinder binder = Robolectric.buildService(PushService.class).create().get()
				.onBind(new Intent(IConfigRetriever.class.getName()));
		IConfigRetriever retriever = IConfigRetriever.Stub.asInterface(binder);

		assertEquals(app.getPackageName(), retriever.getPackageName());
		// The "1" getters take only a settings file name and key, and read this app's own
		// settings.
		assertEquals(3, retriever.getConfigInt1("push_service_setting", "i", 0));
		assertEquals(4L, retriever.getConfigLong1("push_service_setting", "l", 0));
		assertEquals(5f, retriever.getConfigFloat1("push_service_setting", "f", 0), 0);
		assertTrue(retriever.getConfigBoolean1("push_service_setting", "b", false));
		assertEquals("six", retriever.getConfigString1("push_service_setting", "s"));
		// The "2" getters also take a package name; passing this app's own package returns the
		// same values as the "1" getters.
		String parent = app.getPackageName();
		assertEquals(3, retriever.getConfigInt2(parent, "push_service_setting", "i", 0));
		assertEquals(4L, retriever.getConfigLong2(parent, "push_service_setting", "l", 0));
		assertEquals(5f, retriever.getConfigFloat2(parent, "push_service_setting", "f", 0), 0);
		assertTrue(retriever.getConfigBoolean2(parent, "push_service_setting", "b", false));
		// A key that was never written comes back as an empty string.
		assertEquals("", retriever.getConfigString2(parent, "push_service_setting", "none"));
	}

	@Test
	public void aHigherPriorityAppWinsTheServiceStopsAndTheStartGoesToTheOtherApp() throws Exception {
		// Priority 50 is above this app's own priority (43, see the priority test), so this app's
		// service should lose the election.
		settings(install(OTHER, 4.2f, 28)).edit().putLong("priority", 50).commit();

		// A start_push call to this app's service runs the election, and the test waits until
		// Robolectric records that the service stopped.
		TestSupport.startService(new Intent(Constants.ACTION_METHOD).putExtra("method", "start_push"));
		TestSupport.waitFor(() -> shadowOf(app).getNextStoppedService() != null);
		// Once this app has lost, initialize forwards start_push and bind_push to the winner's
		// package instead of connecting itself.
		PushManager.initialize(app, "market");

		TestSupport.waitFor(() -> startedIn(OTHER, "start_push") != null && startedIn(OTHER, "bind_push") != null);
		Intent start = startedIn(OTHER, "start_push");
		// The forwarded start carries this app's id "1001" and package, not the other app's
		// meta-data id 2002.
		assertEquals("1001", start.getStringExtra("app_id"));
		assertEquals(app.getPackageName(), start.getStringExtra("package"));
		assertTrue(standIn.frames.isEmpty());
	}

	@Test
	public void theHigherPriorityServiceKeepsRunningAndConnects() throws Exception {
		// Priority 30 is below this app's 43, so this app's service wins and connects.
		settings(install(OTHER, 4.2f, 28)).edit().putLong("priority", 30).commit();
		TestSupport.connect();

		assertNull(shadowOf(app).getNextStoppedService());
		assertEquals(1, standIn.frames(11).size());
	}

	@Test
	public void aDisabledAppIsNoCompetitor() throws Exception {
		// Priority 50 would beat this app, but the disabled flag keeps the other app out of the
		// election, so nothing is stopped.
		settings(install(OTHER, 4.2f, 28)).edit().putLong("priority", 50).putBoolean("push_service_enabled", false)
				.commit();

		TestSupport.connect();

		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void isPushConnectedAndTheLastActiveTimeComeFromTheConnectedService() throws Exception {
		settings(install(OTHER, 4.2f, 28)).edit().putLong("priority", 30).commit();
		// The other app's settings say nothing about being connected, so before connecting the
		// answer is false.
		assertFalse(value(PushManager.isPushConnected(app)));

		TestSupport.connect();

		assertTrue(value(PushManager.isPushConnected(app)));
		// The reported last active time equals the last connect time stored in this app's
		// preferences.
		assertEquals(PreferencesUtil.getLastConnectTime(app), (long) value(PushManager.getLastActiveTimeStamp(app)));
	}

	@Test
	public void appsWithAnOlderSdkAndReadablePreferencesTakeTheOldPath() throws Exception {
		// Three cases: SDK 4.1 with target 23, SDK 4.2 with target 28, and SDK 4.1 with target 28.
		install("com.old.app", 4.1f, 23);
		install("com.new.app", 4.2f, 28);
		install("com.old.binder.app", 4.1f, 28);

		Pair<List<ResolveInfo>, List<ResolveInfo>> split = Utils.splitOldAndNew(app,
				PushSDKUtil.getAllPushAppsInWorkerThread(app));

		// Only the 4.1 app with target 23 lands in the old list; the 4.1 app with target 28 goes
		// with the new ones.
		assertEquals("[com.old.app]", packages(split.first));
		// This app's own package is in the new list as well.
		assertEquals("[com.evrovan.udp, com.new.app, com.old.binder.app]", packages(split.second));
	}

	@Test
	public void thisAppIsElectedWithoutMetaData() throws Exception {
		// This app's meta-data is removed, yet the election still returns this app as the only
		// winner.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;

		assertEquals("[" + app.getPackageName() + "]", elected().toString());
	}

	@Test
	public void theElectionHoldsTheWinnerAndUnbindsEveryLoser() throws Exception {
		// Four candidates with priorities 10, 50, 30 and 20; the one with 50 should win.
		settings(app).edit().putLong("priority", 10).commit();
		settings(install(OTHER, 4.2f, 28)).edit().putLong("priority", 50).commit();
		settings(install("com.b.app", 4.2f, 28)).edit().putLong("priority", 30).commit();
		settings(install("com.c.app", 4.2f, 28)).edit().putLong("priority", 20).commit();

		assertEquals("[" + OTHER + "]", elected().toString());
		// The three losers, this app, com.b.app and com.c.app, are unbound, while the winner's
		// binding stays held.
		assertEquals(3, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void equalPrioritiesAreDecidedByThePackageNamesHashes() {
		// The result names the winning argument, 1 or 2, and the larger String hash wins: "b"
		// hashes to 98, "a" to 97, so "b" wins in either order, and identical names give 1.
		assertEquals(2, Utils.decideByPackageName("a", "b"));
		assertEquals(1, Utils.decideByPackageName("b", "a"));
		assertEquals(1, Utils.decideByPackageName("x.y", "x.y"));
		// "Aa" and "BB" share a hash code, so the segments decide from the last one backwards
		assertEquals(2, Utils.decideByPackageName("a.Aa", "b.BB"));
	}

	@Test
	public void thePriorityCountsTheSdkVersionTheSystemFlagAndTheConfiguration() throws Exception {
		// This app starts at 43, and setting FLAG_SYSTEM on its application info raises the
		// priority by one, to 44.
		assertEquals(43, PushSDKUtil.getPushServicePriority(app));
		PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		own.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		assertEquals(44, PushSDKUtil.getPushServicePriority(app));
		// If INTERNET is the only requested permission, the configuration no longer counts and the
		// priority drops to -1.
		own.requestedPermissions = new String[] { Manifest.permission.INTERNET };
		assertEquals(-1, PushSDKUtil.getPushServicePriority(app));
	}

	@Test
	public void aRetrieverIsUnboundOnlyWhenItsLastUserReleasesItAndItIsNotHeld() throws Exception {
		Context other = install(OTHER, 4.2f, 28);
		IPCManager ipc = IPCManager.getInstance(app);
		// Two gets give the retriever for OTHER two users.
		IConfigRetriever retriever = value(ipc.getConfigRetriever(other));
		ipc.getConfigRetriever(other);

		// The first release leaves one user, so nothing is unbound yet.
		ipc.releaseConfigRetriever(OTHER, retriever, true);
		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
		// The second release brings the user count to zero, but the hold keeps the retriever
		// bound.
		ipc.holdConfigRetriver(OTHER);
		ipc.releaseConfigRetriever(OTHER, retriever, true);
		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
		// After the hold is lifted, one more get and release takes the count from 1 to 0 with no
		// hold, so exactly one connection is unbound.
		ipc.unHoldConfigRetriver(OTHER);
		ipc.getConfigRetriever(other);
		ipc.releaseConfigRetriever(OTHER, retriever, true);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void aConnectedRetrieverStaysBound() throws Exception {
		Context other = install(OTHER, 4.2f, 28);
		// The other app is marked connected, so releasing its only user must leave the binding in
		// place.
		settings(other).edit().putBoolean("is_connected", true).commit();
		IPCManager ipc = IPCManager.getInstance(app);

		ipc.releaseConfigRetriever(OTHER, value(ipc.getConfigRetriever(other)), true);

		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
	}

	/**
	 * Installs another app with the SDK: its manifest entries, meta-data and data folder, and
	 * its PushService's binder over its own settings.
	 */
	private Context install(String pkg, float sdkVersion, int targetSdk) throws Exception {
		// The package's requested permissions are copied from this app, so the other app passes
		// the same configuration check that the priority depends on.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.targetSdkVersion = targetSdk;
		// The data folder is placed next to this app's folder, under the package's own name, so
		// that package's settings are stored apart from this app's.
		File dataDir = new File(app.getDataDir().getParentFile(), pkg);
		dataDir.mkdirs();
		info.applicationInfo.dataDir = dataDir.getAbsolutePath();
		info.applicationInfo.metaData = new Bundle();
		// The SDK reads these meta-data keys; "SdkVersion" is what sorts the app into the old or
		// new list.
		info.applicationInfo.metaData.putInt("appid", 2002);
		info.applicationInfo.metaData.putString("appkey", "other-key");
		info.applicationInfo.metaData.putFloat("SdkVersion", sdkVersion);
		info.requestedPermissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		ServiceInfo service = new ServiceInfo();
		service.packageName = pkg;
		service.name = PushService.class.getName();
		service.exported = true;
		service.applicationInfo = info.applicationInfo;
		info.services = new ServiceInfo[] { service };
		// The package is registered together with its exported PushService, and a
		// PushServiceReceiver is added that answers the METHOD action, so method intents can
		// resolve to that package.
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName receiver = new ComponentName(pkg, PushServiceReceiver.class.getName());
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver,
				new IntentFilter("com.evrovan.pushservice.action.METHOD"));

		// This context is what the other package's settings are read and written through in the
		// tests.
		Context other = app.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
		// The nested Stub is built by reflection from its declared Context constructor, using the
		// other package's context, so its binder answers from that package's settings.
		Constructor<?> stub = Class.forName(PushService.class.getName() + "$Stub").getDeclaredConstructor(Context.class);
		stub.setAccessible(true);
		// From now on, any bind to the other package's PushService gets this binder back.
		TestSupport.answerBinds(new ComponentName(pkg, PushService.class.getName()),
				((IConfigRetriever.Stub) stub.newInstance(other)).asBinder());
		return other;
	}

	private static SharedPreferences settings(Context context) {
		// Every package keeps the SDK's settings in the same named file.
		return PreferencesUtil.getPreferences(context, "push_service_setting");
	}

	private Intent startedIn(String pkg, String method) {
		// Scans the delivered intents in order and returns the first one addressed to the package
		// that carries the given method extra, or null if there is none.
		for (Intent intent : TestSupport.delivered) {
			if (pkg.equals(intent.getComponent().getPackageName()) && method.equals(intent.getStringExtra("method"))) {
				return intent;
			}
		}
		return null;
	}

	/** The new-SDK apps that Utils.getHighestServiceInfo elects. */
	private List<String> elected() throws Exception {
		// The election returns its result through LiveData. A permanent observer keeps the first
		// emission whose second list, the new-SDK winners, is not null, and the test waits for
		// that emission.
		LiveData<Pair<List<String>, List<String>>> election = Utils.getHighestServiceInfo(app);
		List<List<String>> results = new ArrayList<List<String>>();
		election.observeForever(pair -> {
			if (pair.second != null) {
				results.add(pair.second);
			}
		});
		TestSupport.waitFor(() -> !results.isEmpty());
		return results.get(0);
	}

	private static <T> T value(LiveData<T> liveData) throws Exception {
		// The empty observer makes the LiveData active, and the helper then polls until a non-null
		// value appears.
		liveData.observeForever(value -> { });
		TestSupport.waitFor(() -> liveData.getValue() != null);
		return liveData.getValue();
	}

	private static String packages(List<ResolveInfo> list) {
		StringBuilder names = new StringBuilder();
		for (ResolveInfo info : list) {
			// The output has the same shape as List.toString, so tests can compare it with a
			// literal.
			names.append(names.length() > 0 ? ", " : "").append(info.activityInfo.packageName);
		}
		return "[" + names + "]";
	}
}
