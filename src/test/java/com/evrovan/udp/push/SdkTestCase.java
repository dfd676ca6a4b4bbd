package com.evrovan.udp.push;

import android.app.Application;
import android.content.SharedPreferences;

import com.evrovan.udp.push.util.PreferencesUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PushStandIn;

/** A test of the SDK in this app against the stand-in server, with the SDK's state dropped first. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	protected Application app;
	protected PushStandIn standIn;

	@Before
	public void setUpSdk() throws Exception {
		TestSupport.setUpApp();
		standIn = TestSupport.standIn();
		app = RuntimeEnvironment.getApplication();
	}

	/** The SDK's own settings in this app. */
	protected SharedPreferences settings() {
		return PreferencesUtil.getPreferences(app, "push_service_setting");
	}
}
