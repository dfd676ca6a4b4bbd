/*
 * Drives the app-facing calls of PushManager, the system and push receivers, and the enabled
 * switch, then checks what reaches the push server through standIn and what the app receives. Most
 * tests first call TestSupport.connect and then wait for frames of a given numeric type to appear
 * in standIn.frames. The app context, standIn and TestSupport.delivered are shared with the base
 * class and TestSupport.
 */
package com.evrovan.udp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evrovan.udp.push.util.PreferencesUtil;

import org.junit.Test;

import java.util.Base64;
import java.util.Map;

import standin.PushStandIn;

/** What the app sends through PushManager, and the settings API. */
public class AppCallsTest extends SdkTestCase {

	@Test
	public void activeAndInActiveAreSignedAndEachSentAtMostOnceIn10Seconds() throws Exception {
		TestSupport.connect();

		// Each call is made twice. Within the 10-second window only one frame of each of types 13
		// and 17 may result.
		PushManager.active(app);
		PushManager.active(app);
		PushManager.inActive(app);
		PushManager.inActive(app);

		TestSupport.waitFor(() -> standIn.frames(13).size() == 1 && standIn.frames(17).size() == 1);
		for (int type : new int[] { 13, 17 }) {
			Map<String, Object> packet = standIn.frames(type).get(0).json();
			assertEquals(app.getPackageName(), packet.get("pack"));
			// The signature is recomputed over the received packet with the app key and must equal
			// its "sig" field.
			assertEquals(PushStandIn.sign(packet, TestSupport.APP_KEY), packet.get("sig"));
		}
		PushManager.active(app);
		// A third active inside the same window must not even start a service.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void sendMsgUploadsTheBytes() throws Exception {
		TestSupport.connect();

		PushManager.sendMsg(app, new byte[] { 0, 1, 2, (byte) 255 });

		TestSupport.waitFor(() -> !standIn.frames(21).isEmpty());
		// The frame body is expected to be "1,1001," followed by the Base64 of the bytes. The 255
		// byte checks that values above 127 survive the encoding.
		assertEquals("1,1001," + Base64.getEncoder().encodeToString(new byte[] { 0, 1, 2, (byte) 255 }),
				standIn.frames(21).get(0).body);
	}

	@Test
	public void clickPayloadSendsAClickPacket() throws Exception {
		TestSupport.connect();

		PushManager.clickPayload(app, "1001", "m9");

		TestSupport.waitFor(() -> !standIn.frames(16).isEmpty());
		assertEquals("m9", standIn.frames(16).get(0).json().get("messageid"));
	}

	@Test
	public void aRemovedPackageIsUnboundAndTheOwnPackageNeverIs() throws Exception {
		TestSupport.connect();
		// Marks another package as bound, so that package's removal below has a stored binding to
		// clear.
		PreferencesUtil.getPreferences(app, "push_service_setting_bind").edit().putBoolean("other.app", true).commit();

		new SystemReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED,
				Uri.parse("package:" + app.getPackageName())));
		// Removing the SDK's own package starts nothing.
		assertNull(shadowOf(app).peekNextStartedService());
		new SystemReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:other.app")));

		TestSupport.waitFor(() -> !standIn.frames(18).isEmpty());
		assertEquals("other.app", standIn.frames(18).get(0).json().get("pack"));
		// After the type-18 frame naming the removed package, its key is gone from the bind
		// preferences.
		assertFalse(PreferencesUtil.getPreferences(app, "push_service_setting_bind").contains("other.app"));
	}

	@Test
	public void bootStartsThePushServiceWithoutABind() throws Exception {
		new SystemReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

		TestSupport.waitFor(() -> !standIn.frames(11).isEmpty());
		// Exactly one intent is delivered, and its method is "start_push", so booting does not
		// also bind.
		assertEquals("start_push", TestSupport.delivered.get(0).getStringExtra("method"));
		assertEquals(1, TestSupport.delivered.size());
	}

	@Test
	public void bindWhenAlreadyBoundAnswersTheStoredClientIdWithoutABindPacket() throws Exception {
		TestSupport.connect();
		// Clears the broadcasts left over from connect, so the lookup below can only find the
		// answer to this bind.
		shadowOf(app).clearBroadcastIntents();

		PushManager.bindPushService(app);

		TestSupport.waitFor(() -> TestSupport.broadcast("com.evrovan.pushservice.action.bind.RECEIVE") != null);
		assertEquals(PushManager.getClientId(app), TestSupport.broadcast("com.evrovan.pushservice.action.bind.RECEIVE")
				.getStringExtra("clientid"));
		// The count stays at the one frame of type 12 that connect caused, so binding again sent
		// no new bind packet.
		assertEquals(1, standIn.frames(12).size());
	}

	@Test
	public void theStoredEnabledSwitchWinsOverTheManifestDefault() throws Exception {
		// With nothing stored, the manifest meta-data default decides. It reads true at first and
		// false once the default is set to false.
		assertTrue(PushManager.getPushServiceEnabled(app));
		metaData().putBoolean("PushServiceEnabledDefault", false);
		assertFalse(PushManager.getPushServiceEnabled(app));

		// Once a value is stored it wins over the manifest default in both directions.
		PushManager.setPushServiceEnabled(app, true);
		assertTrue(PushManager.getPushServiceEnabled(app));
		PushManager.setPushServiceEnabled(app, false);
		assertFalse(PushManager.getPushServiceEnabled(app));
	}

	@Test
	public void aDisabledPushStopsTheServiceAndTheReceiverStartsNothing() throws Exception {
		PushManager.setPushServiceEnabled(app, false);

		// With push disabled the receiver starts no service.
		new PushServiceReceiver().onReceive(app, new Intent("com.evrovan.pushservice.action.METHOD"));
		assertNull(shadowOf(app).peekNextStartedService());
		TestSupport.startService(new Intent("com.evrovan.pushservice.action.RESTART_PUSH"));

		// A restart request makes the service stop itself, and no frame is ever sent.
		TestSupport.waitFor(() -> shadowOf(app).getNextStoppedService() != null);
		assertTrue(standIn.frames.isEmpty());
	}

	@Test
	public void getConfigInfoDumpsEachPushAppsSettings() throws Exception {
		TestSupport.connect();

		String info = PushManager.getConfigInfo(app);

		assertTrue(info.contains("--------" + app.getPackageName() + "--------"));
		assertTrue(info.contains("is_connected = true"));
	}

	private Bundle metaData() {
		// Reaches the installed package's application meta-data through Robolectric's package
		// manager shadow, so edits are seen by code that reads the manifest.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData;
	}
}
