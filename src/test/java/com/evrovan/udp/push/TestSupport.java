package com.evrovan.udp.push;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

/**
 * The SDK keeps its state in singletons that outlive a Robolectric test; they are dropped here
 * before each test so that each test gets its own application context.
 */
public final class TestSupport {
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

	private TestSupport() {
	}

	public static void resetSingletons() throws Exception {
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
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
