package com.evrovan.udp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evrovan.udp.httprequest.core.HttpRequestCallback;
import com.evrovan.udp.push.label.LabelManager;
import com.evrovan.udp.push.util.PreferencesUtil;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TagTest extends SdkTestCase {
	/**
	 * The blocking queue lets answers added on another thread be polled from the test thread.
	 */
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	private final HttpRequestCallback callback = new HttpRequestCallback() {
		@Override
		public void onResponse(int statusCode, String content) {
			// Each answer is stored as the status code, a space, then the body, for example "200
			// {\"code\":\"200\"}".
			answers.add(statusCode + " " + content);
		}
	};

	@Test
	public void tagsAreAddedListedRemovedAndClearedForTheClient() throws Exception {
		TestSupport.connect();

		PushManager.addTag(new String[] { "a", "b" }, false, callback);
		// poll() does not wait, so a request made with false must have called back before it
		// returned.
		assertEquals("200 {\"code\":\"200\"}", answers.poll());
		// The tags travel comma-joined in the "tag" field: {"a","b"} becomes "a,b".
		assertEquals("a,b", standIn.requests("/internal/tag/custom/add").get(0).fields.get("tag"));
		PushManager.listUserTag(false, callback);
		assertEquals("200 {\"code\":\"200\",\"data\":[\"a\",\"b\"]}", answers.poll());
		PushManager.listAppTag(false, callback);
		// The app's tag list matches the user's list here, because only this client has added
		// tags.
		assertEquals("200 {\"code\":\"200\",\"data\":[\"a\",\"b\"]}", answers.poll());
		PushManager.removeTag(new String[] { "a" }, false, callback);
		assertEquals("200 {\"code\":\"200\"}", answers.poll());
		PushManager.listUserTag(false, callback);
		assertEquals("200 {\"code\":\"200\",\"data\":[\"b\"]}", answers.poll());
		PushManager.clearTag(false, callback);
		assertEquals("200 {\"code\":\"200\"}", answers.poll());
		PushManager.listUserTag(false, callback);
		assertEquals("200 {\"code\":\"200\",\"data\":[]}", answers.poll());
	}

	@Test
	public void asyncRequestsAnswerOnAnotherThread() throws Exception {
		// Setting a client id directly and calling init stands in for a full connect.
		PreferencesUtil.putClientId(app, "cid-async");
		LabelManager.getInstance().init(app);

		PushManager.addTag(new String[] { "x" }, true, callback);
		// With true the answer comes from another thread, so the poll waits up to five seconds.
		assertEquals("200 {\"code\":\"200\"}", answers.poll(5, TimeUnit.SECONDS));
		PushManager.listUserTag(true, callback);
		assertEquals("200 {\"code\":\"200\",\"data\":[\"x\"]}", answers.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void withoutAClientIdTheCallbackGets1012AndNothingIsSent() throws Exception {
		// No client id is set, so each of the four requests below should fail before sending.
		LabelManager.getInstance().init(app);

		PushManager.addTag(new String[] { "a" }, false, callback);
		PushManager.removeTag(new String[] { "a" }, false, callback);
		PushManager.clearTag(false, callback);
		PushManager.listUserTag(false, callback);

		for (int i = 0; i < 4; i++) {
			// Each answer starts with status 1012.
			assertTrue(answers.poll().startsWith("1012 "));
		}
		// No request of any kind reached the server.
		assertTrue(standIn.requests.isEmpty());
	}

	@Test
	public void noTagsOrNoCallbackSendNothing() throws Exception {
		PreferencesUtil.putClientId(app, "cid-none");
		LabelManager.getInstance().init(app);

		// An empty array, a null array, a null callback on add, and a null callback on list all
		// send nothing and produce no answer.
		PushManager.addTag(new String[0], false, callback);
		PushManager.removeTag(null, false, callback);
		PushManager.addTag(new String[] { "a" }, false, null);
		PushManager.listAppTag(false, null);

		assertTrue(answers.isEmpty());
		assertTrue(standIn.requests.isEmpty());
	}

	@Test
	public void aWrongAppKeyOrAnUnknownAppIsRefused() throws Exception {
		PreferencesUtil.putClientId(app, "cid-bad");
		android.os.Bundle metaData = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		// The server answers a wrong app key with HTTP 200 and code 1010. Init runs again after
		// each meta-data change so LabelManager reads the new values.
		metaData.putString("appkey", "wrong-key");
		LabelManager.getInstance().init(app);
		PushManager.addTag(new String[] { "a" }, false, callback);
		assertEquals("200 {\"code\":\"1010\"}", answers.poll());

		// An unknown app id, 999, gets code 1000.
		metaData.putInt("appid", 999);
		LabelManager.getInstance().init(app);
		PushManager.listAppTag(false, callback);
		assertEquals("200 {\"code\":\"1000\"}", answers.poll());
	}
}
