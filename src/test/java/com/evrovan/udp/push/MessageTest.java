/*
 * Pushes messages through standIn to the connected SDK and checks what happens next: acks to the
 * server, broadcasts to the app, notifications with their texts, styles, pictures and sound
 * settings, the click path, and server commands. setUp puts the device on an LTE mobile network
 * and connects before every test. Payload messages use message_type "0" and notification messages,
 * built by message(), use "1". Notification ids follow each message's msg_key. show() pushes a
 * notification message and waits for the notification, while showDirectly() starts the message
 * service with a ready-made intent on the test thread.
 */
package com.evrovan.udp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.evrovan.udp.push.notification.SGNotificationManager;
import com.evrovan.udp.push.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;

import standin.PushStandIn;

public class MessageTest extends SdkTestCase {
	private static final String RECEIVE = "com.evrovan.pushservice.action.message.RECEIVE";
	private static final String SHOW = "com.evrovan.pushservice.action.notification.SHOW";

	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// LTE counts as a fast enough network for pictures to be fetched, as opposed to the EDGE
		// case further down.
		setMobileNetwork(TelephonyManager.NETWORK_TYPE_LTE);
		TestSupport.connect();
	}

	@Test
	public void aPayloadIsAckedAndReachesTheAppOnceEvenWhenPushedAgain() throws Exception {
		String message = "{\"id\":\"m1\",\"appid\":\"1001\",\"message_type\":\"0\",\"payload\":\"hello\"}";
		standIn.push(message);
		TestSupport.waitFor(() -> TestSupport.broadcast(RECEIVE) != null);
		standIn.push(message);
		// Both pushes are delivered inside the SDK, which makes two RECEIVE intents in
		// TestSupport.delivered.
		TestSupport.waitFor(() -> delivered(RECEIVE) == 2);

		// Each push is acked with its own frame of type 15.
		assertEquals(2, standIn.frames(15).size());
		assertEquals("m1", standIn.frames(15).get(0).json().get("id"));
		Intent received = TestSupport.broadcast(RECEIVE);
		assertEquals("hello", received.getStringExtra("payload"));
		assertEquals("1001", received.getStringExtra("app_id"));
		assertEquals("m1", received.getStringExtra("message_id"));
		// Yet the app receives the payload broadcast only once.
		assertEquals(1, broadcasts(RECEIVE));
	}

	@Test
	public void aNotificationIsShownOnceWithTheMessageTexts() throws Exception {
		Notification shown = show("n1", "{\"title\":\"Title\",\"text\":\"Text\"}");
		standIn.push(message("n1", "{\"title\":\"Title\",\"text\":\"Text\"}"));
		// The repeated message also reaches the show step, but only one notification remains
		// posted.
		TestSupport.waitFor(() -> delivered(SHOW) == 2);

		assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", shown.extras.getString(Notification.EXTRA_TEXT));
		// With no ring or vibrate setting changed, sound and vibration are both on.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, shown.defaults);
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void bigTextIsShownInTheBigTextStyle() throws Exception {
		Notification shown = show("n2", "{\"title\":\"T\",\"text\":\"short\",\"bigText\":\"the long text\"}");

		assertEquals("the long text", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
	}

	@Test
	public void aBigPictureAndAnIconAreFetchedFromThePictureServer() throws Exception {
		Notification shown = show("n3", "{\"title\":\"T\",\"text\":\"X\",\"bigPicId\":\"p1\",\"iconId\":\"i2\"}");

		assertNotNull(shown.bigContentView);
		assertNotNull(shown.getLargeIcon());
		PushStandIn.Request request = standIn.requests("/pull/img/real-url").get(0);
		// Both picture ids go to the server in one request, joined with '-'. Each returned URL is
		// then fetched, which makes the two /img/ requests.
		assertEquals("p1-i2", request.fields.get("picids"));
		assertEquals("1001", request.fields.get("appid"));
		assertEquals(2, standIn.requests.stream().filter(r -> r.path.startsWith("/img/")).count());
	}

	@Test
	public void aCustomIconAloneIsFetchedAndShownAsTheLargeIcon() throws Exception {
		Notification shown = show("n4", "{\"title\":\"T\",\"text\":\"X\",\"iconId\":\"i3\"}");

		assertNotNull(shown.getLargeIcon());
		// An icon alone gives a large icon but no big picture view.
		assertNull(shown.bigContentView);
		assertEquals("i3", standIn.requests("/pull/img/real-url").get(0).fields.get("picids"));
	}

	@Test
	public void aPictureTheServerHasNoUrlForLeavesAPlainNotification() throws Exception {
		standIn.missingPictures.add("gone");

		Notification shown = show("n10", "{\"title\":\"T\",\"text\":\"X\",\"bigPicId\":\"gone\"}");

		assertEquals("T", shown.extras.getString(Notification.EXTRA_TITLE));
		// When no URL comes back for the picture, the texts are still shown without the big view.
		assertNull(shown.bigContentView);
	}

	@Test
	public void aSecondMessageDuringThePictureDownloadOfTheFirstKeepsBothTexts() throws Exception {
		showDirectly(new Intent(SHOW).putExtra("data", "{\"title\":\"One\",\"bigPicId\":\"p1\"}")
				.putExtra("message_key", "21").putExtra("message_id", "n21"));
		showDirectly(new Intent(SHOW).putExtra("data", "{\"title\":\"Two\"}")
				.putExtra("message_key", "22").putExtra("message_id", "n22"));

		// Notification 21 waits for its picture download, while 22 is posted in the meantime. Each
		// must keep its own title.
		TestSupport.waitFor(() -> shadowOf(notifications).getNotification(21) != null);
		assertEquals("One", shadowOf(notifications).getNotification(21).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Two", shadowOf(notifications).getNotification(22).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void aShowRequestWithoutDataStillShowsANotification() throws Exception {
		showDirectly(new Intent(SHOW).putExtra("message_key", "23").putExtra("message_id", "n23"));

		// A missing data extra still leads to a posted notification under the message key.
		assertNotNull(shadowOf(notifications).getNotification(23));
	}

	@Test
	public void anAppIconThatIsNoBitmapIsNoDefaultBigIcon() {
		// The app icon is a ColorDrawable rather than a bitmap drawable.
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(Color.BLUE));
		Resources own = app.getResources();
		Context withoutBigIcon = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
					@Override
					public int getIdentifier(String name, String defType, String defPackage) {
						// Returning 0 means no resource name resolves, so no bundled big icon is
						// found either.
						return 0;
					}
				};
			}
		};

		// The test passes if init returns without throwing.
		new SGNotificationManager().init(withoutBigIcon, new Intent(SHOW));
	}

	@Test
	public void on2GABigPictureMessageIsShownPlainWithoutFetching() throws Exception {
		// On EDGE the big picture is skipped, and no picture URL is ever requested.
		setMobileNetwork(TelephonyManager.NETWORK_TYPE_EDGE);

		Notification shown = show("n5", "{\"title\":\"T\",\"text\":\"X\",\"bigPicId\":\"p1\"}");

		assertNull(shown.bigContentView);
		assertTrue(standIn.requests("/pull/img/real-url").isEmpty());
	}

	@Test
	public void displayZeroAndTheDisplaySettingShowNothingWhileRingAndVibrateFollowTheirSettings() throws Exception {
		standIn.push(message("n6", "{\"title\":\"T\",\"display\":\"0\"}"));
		// With display "0" the message is delivered, but no notification is posted.
		TestSupport.waitFor(() -> delivered(SHOW) == 1);
		PushManager.setNotificationDisplay(app, false);
		standIn.push(message("n7", "{\"title\":\"T\"}"));
		TestSupport.waitFor(() -> delivered(SHOW) == 2);
		// Turning the display setting off also leaves nothing posted.
		assertEquals(0, shadowOf(notifications).size());

		PushManager.setNotificationDisplay(app, true);
		PushManager.setNotificationRing(app, false);
		PushManager.setNotificationVibrate(app, false);
		// With ring and vibrate both off, the notification has no defaults at all.
		assertEquals(0, show("n8", "{\"title\":\"T\"}").defaults);
	}

	@Test
	public void clickingTheNotificationTellsTheAppAcksToTheServerCancelsAndOpensTheUrl() throws Exception {
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Registers an activity for the view intent, so opening the URL can resolve to it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/a")), browser);
		// The url has no scheme. The started activity's data below shows that http is put in
		// front.
		Notification shown = show("n9", "{\"title\":\"T\",\"text\":\"X\",\"url\":\"example.org/a\"}");

		// Sending the content intent plays the user's tap on the notification.
		shown.contentIntent.send();
		TestSupport.waitFor(() -> !standIn.frames(16).isEmpty());

		Map<String, Object> click = standIn.frames(16).get(0).json();
		assertEquals(1001L, click.get("appid"));
		assertEquals("n9", click.get("messageid"));
		Intent clicked = TestSupport.broadcast("com.evrovan.pushservice.action.message.CLICK");
		assertEquals("T", clicked.getStringExtra("title"));
		assertEquals("n9", clicked.getStringExtra("message_id"));
		// The tapped notification is cancelled.
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(Uri.parse("http://example.org/a"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void aServerCommandForAppId1IsApplied() throws Exception {
		// The payload is itself JSON, escaped into a string. App id 1 marks it as a command to the
		// SDK rather than a message for the app.
		standIn.push("{\"id\":\"c1\",\"appid\":\"1\",\"message_type\":\"0\","
				+ "\"payload\":\"{\\\"model\\\":\\\"push_core\\\",\\\"command\\\":\\\"commlog_start\\\"}\"}");

		TestSupport.waitFor(() -> PreferencesUtil.getCommLogUploadEnable(app));
		// A command is applied and not passed on to the app as a payload.
		assertNull(TestSupport.broadcast(RECEIVE));
	}

	private void setMobileNetwork(int subtype) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, subtype, true, NetworkInfo.State.CONNECTED));
	}

	private static String message(String id, String data) {
		// msg_key is the id without its first character, so "n21" gives key "21" and notification
		// id 21. data is put in as a raw JSON object, not as a string.
		return "{\"id\":\"" + id + "\",\"appid\":\"1001\",\"message_type\":\"1\",\"msg_key\":\"" + id.substring(1)
				+ "\",\"data\":" + data + "}";
	}

	/** Pushes a notification message and returns the notification it shows. */
	private Notification show(String id, String data) throws Exception {
		// Counting first means the wait ends only when a new notification has been posted, so one
		// left from earlier can't satisfy it.
		int before = shadowOf(notifications).size();
		standIn.push(message(id, data));
		TestSupport.waitFor(() -> shadowOf(notifications).size() > before);
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		// The last notification in the list is taken as the one just shown.
		return all.get(all.size() - 1);
	}

	/** Hands a notification request of this app straight to its SGPushMessageService. */
	private static void showDirectly(Intent intent) {
		// Adds the app id and send count that a pushed message would carry.
		intent.putExtra("app_id", TestSupport.APP_ID).putExtra("send_times", "1");
		// Creates the service and delivers the intent once with flags 0 and start id 1, on the
		// calling thread.
		Robolectric.buildService(SGPushMessageService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Counts intents with this action among those the SDK handed on inside the device.
	 */
	private static int delivered(String action) {
		int count = 0;
		for (Intent intent : TestSupport.delivered) {
			count += action.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	/**
	 * Counts broadcasts with this action among all broadcasts the app has sent, as Robolectric
	 * records them.
	 */
	private int broadcasts(String action) {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			count += action.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}
}
