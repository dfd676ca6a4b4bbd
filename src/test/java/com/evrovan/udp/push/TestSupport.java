package com.evrovan.udp.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.evrovan.udp.push.connection.ConnectionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.PushStandIn;

/**
 * Plays Android's part for the SDK under Robolectric: delivers started service intents, and
 * drops the SDK's singletons between tests. Also holds the one stand-in server of the test JVM,
 * which the host names of the SDK reach through the JVM's HTTP proxy setting.
 */
public final class TestSupport {
	public static final String APP_ID = "1001";
	public static final String APP_KEY = "example-app-key";

	private static final String[] SINGLETONS = {
			"com.evrovan.udp.push.PushSDK",
			"com.evrovan.udp.push.connection.ConnectionManager",
			"com.evrovan.udp.push.ipc.IPCManager",
			"com.evrovan.udp.push.prefs.AssistPreferences",
			"com.evrovan.udp.push.prefs.DynasticConfigPreferences",
			"com.evrovan.udp.push.prefs.HostsPreferences",
			"com.evrovan.udp.push.prefs.NetFlowManager",
			"com.evrovan.udp.push.prefs.NetFlowPreferences",
			"com.evrovan.udp.push.db.MessageIdManager",
			"com.evrovan.udp.push.db.DBManager",
			"com.evrovan.udp.push.exception.ExceptionHandler",
			"com.evrovan.udp.push.notification.SGNotificationManager",
			"com.evrovan.udp.push.statistics.ActiveManager",
			"com.evrovan.udp.push.statistics.LbsManager",
			"com.evrovan.udp.push.util.Utils",
	};

	private static PushStandIn standIn;
	private static ServiceController<PushService> pushService;
	private static int startId;
	/** Every service intent started, in order; those for this app reached its services. */
	public static final List<Intent> delivered = new ArrayList<Intent>();

	private TestSupport() {
	}

	public static synchronized PushStandIn standIn() throws Exception {
		if (standIn == null) {
			Map<String, String> registry = new HashMap<String, String>();
			registry.put(APP_ID, APP_KEY);
			standIn = new PushStandIn(0, 0, registry);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(standIn.httpPort()));
		}
		return standIn;
	}

	/**
	 * Drops the SDK's state, then creates this app's PushService and answers binds to it with
	 * the binder from its onBind, as Android would for BIND_AUTO_CREATE.
	 */
	public static void setUpApp() throws Exception {
		resetSingletons();
		Application app = RuntimeEnvironment.getApplication();
		// as on Android, unbinding does not call onServiceDisconnected
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		pushService = Robolectric.buildService(PushService.class).create();
		answerBinds(new ComponentName(app.getPackageName(), PushService.class.getName()),
				pushService.get().onBind(new Intent(IConfigRetriever.class.getName())));
		// PushSDK.init has answered once the restart alarm is set
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
	}

	/** Answers the IConfigRetriever binds to this PushService with its binder. */
	public static void answerBinds(ComponentName pushService, IBinder binder) {
		Intent bind = new Intent(IConfigRetriever.class.getName()).setComponent(pushService);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				pushService, binder);
	}

	public static void resetSingletons() throws Exception {
		Field manager = ConnectionManager.class.getDeclaredField("manager");
		manager.setAccessible(true);
		if (manager.get(null) != null) {
			((ConnectionManager) manager.get(null)).cutFromServer();
		}
		for (String name : SINGLETONS) {
			Class<?> type = Class.forName(name);
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
						&& !field.getType().isPrimitive() && !field.getType().isEnum()) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		pushService = null;
		delivered.clear();
		if (standIn != null) {
			standIn.reset();
		}
	}

	/** Starts this app's PushService with the intent, as an alarm or another app would. */
	public static void startService(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		app.startService(intent.setClassName(app, PushService.class.getName()));
	}

	/** Starts each service intent that the app has started since the last call. */
	public static void deliverStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (IConfigRetriever.class.getName().equals(intent.getAction())) {
				continue; // Robolectric lists binds here too; they are answered in setUpApp
			}
			delivered.add(intent);
			if (!app.getPackageName().equals(intent.getComponent().getPackageName())) {
				continue; // another app's service, which does not run here
			}
			String service = intent.getComponent().getClassName();
			if (PushService.class.getName().equals(service)) {
				pushService.withIntent(intent).startCommand(0, ++startId);
			} else if (SGPushMessageService.class.getName().equals(service)) {
				Robolectric.buildService(SGPushMessageService.class, intent).create().startCommand(0, ++startId);
			}
		}
	}

	/**
	 * Runs the main looper and delivers started services until the condition holds, for at most
	 * ten seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			deliverStartedServices();
			Thread.sleep(10);
		}
	}

	/** Initializes the SDK and waits until the app got its client id. */
	public static void connect() throws Exception {
		PushManager.initialize(RuntimeEnvironment.getApplication(), "market");
		waitFor(() -> broadcast("com.evrovan.pushservice.action.bind.RECEIVE") != null);
	}

	/** The last intent broadcast by the app with this action, or null. */
	public static Intent broadcast(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}
}
