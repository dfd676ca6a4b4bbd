package com.evrovan.udp.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;

/** The older path: PushServiceReceiver shows a notification and handles clicks itself. */
public class ReceiverTest extends SdkTestCase {

	@Test
	public void theReceiverShowsTheNotificationItIsGivenAndTakesItsClickBack() throws Exception {
		// The notification is posted under the id parsed from message_key "5", which is why it is
		// looked up with id 5.
		Intent show = new Intent("com.evrovan.pushservice.action.notification.SHOW")
				.putExtra("data", "{\"title\":\"Title\",\"text\":\"Text\"}").putExtra("message_key", "5")
				.putExtra("app_id", "1001").putExtra("message_id", "k5");
		new PushServiceReceiver().onReceive(app, show);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted asynchronously, so the test polls for it.
		TestSupport.waitFor(() -> shadowOf(nm).getNotification(app.getPackageName(), 5) != null);
		Notification shown = shadowOf(nm).getNotification(app.getPackageName(), 5);
		assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", shown.extras.getString(Notification.EXTRA_TEXT));
		// The content intent sends the click back to this same receiver with the CLICK action and
		// the message id.
		Intent click = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("com.evrovan.pushservice.action.notification.CLICK", click.getAction());
		assertEquals(PushServiceReceiver.class.getName(), click.getComponent().getClassName());
		assertEquals("k5", click.getStringExtra("message_id"));
	}

	@Test
	public void aNotificationClickWithoutUrlTellsTheAppAcksToTheServerAndLaunchesTheApp() throws Exception {
		// A launcher activity is registered so a click without a url has an activity to start.
		ComponentName main = new ComponentName(app.getPackageName(), "com.evrovan.udp.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		TestSupport.connect();

		new PushServiceReceiver().onReceive(app, new Intent("com.evrovan.pushservice.action.notification.CLICK")
				.putExtra("app_id", "1001").putExtra("message_id", "k6").putExtra("payload", "p"));

		TestSupport.waitFor(() -> !standIn.frames(16).isEmpty());
		// The ack frame, type 16, carries the clicked message id as "messageid".
		assertEquals("k6", standIn.frames(16).get(0).json().get("messageid"));
		// The app hears of the click through a broadcast that carries the payload.
		assertEquals("p", TestSupport.broadcast("com.evrovan.pushservice.action.message.CLICK")
				.getStringExtra("payload"));
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void aPayloadClickIsAckedToTheServer() throws Exception {
		TestSupport.connect();

		new PushServiceReceiver().onReceive(app, new Intent("com.evrovan.pushservice.action.payload.CLICK")
				.putExtra("app_id", "1001").putExtra("message_id", "k7"));

		TestSupport.waitFor(() -> !standIn.frames(16).isEmpty());
		// The "1001" string extra arrives at the server as the number 1001.
		assertEquals(1001L, standIn.frames(16).get(0).json().get("appid"));
		assertEquals("k7", standIn.frames(16).get(0).json().get("messageid"));
	}
}
