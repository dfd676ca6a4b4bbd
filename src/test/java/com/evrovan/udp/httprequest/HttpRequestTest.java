/*
 * Checks OkHttpRequest against a local MockWebServer: the method for each request kind, the query
 * string and form body, headers, the calling thread, retries, refused connections and URLs given
 * without a scheme. Each test queues canned responses on the server, runs one or more requests and
 * reads the shared callback's queues, then inspects what the server recorded. The constructor
 * arguments seen here are a mode flag, where 1 answers on the calling thread and 0 on another
 * thread, then a kind where 10 sends GET, 11 sends POST and 12 is the download case. The last test
 * builds the demo activity and checks its request on the server that TestSupport provides.
 */
package com.evrovan.udp.httprequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrovan.udp.httprequest.core.HttpRequestCallback;
import com.evrovan.udp.httprequest.core.OkHttpRequest;
import com.evrovan.udp.httprequest.demo.HttpRequestDemo;
import com.evrovan.udp.push.TestSupport;
import com.evrovan.udp.push.util.LogUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.PushStandIn;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	/**
	 * A new server is started before each test and shut down after it, so queued responses and
	 * request counts never carry over between tests.
	 */
	private MockWebServer server;
	/**
	 * Each answer is stored as "status content". Blocking queues let answers made on other threads
	 * reach the test thread.
	 */
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	private final BlockingQueue<String> threads = new LinkedBlockingQueue<String>();
	/**
	 * Records the thread name before the answer, so whenever an answer is present its thread name
	 * is already queued.
	 */
	private final HttpRequestCallback callback = new HttpRequestCallback() {
		@Override
		public void onResponse(int statusCode, String content) {
			threads.add(Thread.currentThread().getName());
			answers.add(statusCode + " " + content);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void aSyncGetCarriesTheParamsAndHeadersAndAnswersOnTheCallingThread() throws Exception {
		server.enqueue(new MockResponse().setBody("got"));
		OkHttpRequest request = new OkHttpRequest(1, 10, url("/get"), callback);
		request.addParamsText("q", "a b");
		request.addParamsText("empty", "");
		request.addHeader("x-custom", "v");
		request.addHeader("x-empty", "");

		// With mode 1 the callback has run by the time execute returns, so the plain poll() with
		// no timeout finds the answer.
		request.execute();

		assertEquals("200 got", answers.poll());
		assertEquals(Thread.currentThread().getName(), threads.poll());
		RecordedRequest recorded = server.takeRequest();
		assertEquals("GET", recorded.getMethod());
		// The space in "a b" is sent as '+', and the parameter with an empty value is left out of
		// the query.
		assertEquals("/get?q=a+b", recorded.getPath());
		assertEquals("v", recorded.getHeader("x-custom"));
		// A header with an empty value is expected to be left out.
		assertNull(recorded.getHeader("x-empty"));
		assertEquals("utf-8", recorded.getHeader("accept-charset"));
		assertEquals("com.evrovan.upd.sdk", recorded.getHeader("user-agent"));
	}

	@Test
	public void anAsyncGetAnswersOnAnotherThread() throws Exception {
		server.enqueue(new MockResponse().setBody("later"));

		// Mode 0 answers on another thread, so the polls below wait up to five seconds.
		new OkHttpRequest(0, 10, url("/async"), callback).execute();

		assertEquals("200 later", answers.poll(5, TimeUnit.SECONDS));
		assertNotEquals(Thread.currentThread().getName(), threads.poll());
	}

	@Test
	public void aPostSendsTheFormAndPutsTheOtherParamsOnTheUrl() throws Exception {
		server.enqueue(new MockResponse().setBody("posted"));
		OkHttpRequest request = new OkHttpRequest(0, 11, url("/post"), callback);
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("k", "v");
		request.setParams(form);
		// Parameters added to getOtherParams go on the URL, while the map set through setParams
		// becomes the form body.
		request.getOtherParams().addTextParams("u", "1");

		request.execute();

		assertEquals("200 posted", answers.poll(5, TimeUnit.SECONDS));
		RecordedRequest recorded = server.takeRequest();
		assertEquals("POST", recorded.getMethod());
		assertEquals("/post?u=1", recorded.getPath());
		assertTrue(recorded.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
		assertEquals("k=v", recorded.getBody().readUtf8());
	}

	@Test
	public void aPostWithAFileIsMultipart() throws Exception {
		server.enqueue(new MockResponse().setBody("stored"));
		File file = File.createTempFile("upload", ".txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("file content".getBytes("UTF-8"));
		out.close();
		OkHttpRequest request = new OkHttpRequest(1, 11, url("/upload"), callback);
		request.addParamsText("name", "value");
		request.addParamsFile("upload", file);

		request.execute();

		assertEquals("200 stored", answers.poll());
		RecordedRequest recorded = server.takeRequest();
		assertTrue(recorded.getHeader("Content-Type").startsWith("multipart/form-data"));
		String body = recorded.getBody().readUtf8();
		// The part's filename is expected to be the file's absolute path, not just its base name.
		assertTrue(body.contains("name=\"upload\"; filename=\"" + file.getAbsolutePath() + "\""));
		assertTrue(body.contains("file content"));
		assertTrue(body.contains("name=\"name\"") && body.contains("value"));
	}

	@Test
	public void aDownloadGetsTheBodyWithTheParamsOnTheUrl() throws Exception {
		server.enqueue(new MockResponse().setBody("bytes"));
		OkHttpRequest request = new OkHttpRequest(1, 12, url("/file"), callback);
		request.addParamsText("id", "7");

		request.execute();

		assertEquals("200 bytes", answers.poll());
		assertEquals("/file?id=7", server.takeRequest().getPath());
	}

	@Test
	public void aRefusedConnectionAnswersMinusOne() throws Exception {
		// Binding port 0 takes a free port. Closing the socket at once leaves an address where
		// connecting is refused.
		ServerSocket closed = new ServerSocket(0);
		String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		closed.close();

		new OkHttpRequest(1, 10, refused, callback).execute();
		new OkHttpRequest(0, 11, refused, callback).execute();

		// Both the sync and the async request are expected to report -1 with null content. The
		// second poll waits because its answer arrives on another thread.
		assertEquals("-1 null", answers.poll());
		assertEquals("-1 null", answers.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void aFailingStatusIsRetriedUntilItSucceedsOrTheRetriesRunOut() throws Exception {
		server.enqueue(new MockResponse().setResponseCode(500));
		server.enqueue(new MockResponse().setResponseCode(503));
		server.enqueue(new MockResponse().setBody("finally"));
		new OkHttpRequest(1, 10, url("/flaky"), callback).execute();
		assertEquals("200 finally", answers.poll());
		// Two failing statuses and then a success make three requests for one execute.
		assertEquals(3, server.getRequestCount());

		for (int i = 0; i < 6; i++) {
			server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
		}
		new OkHttpRequest(1, 10, url("/down"), callback).execute();
		assertEquals("500 down", answers.poll());
		// getRequestCount is counted over the server's whole life: 3 from the first request plus 6
		// failing attempts gives 9, and the last failing status and body are passed to the
		// callback.
		assertEquals(9, server.getRequestCount());
	}

	@Test
	public void aBareUrlGetsTheHttpPrefix() throws Exception {
		server.enqueue(new MockResponse().setBody("bare"));

		// The URL has no scheme. The answer shows it was reached over http.
		new OkHttpRequest(1, 10, "127.0.0.1:" + server.getPort() + "/bare", callback).execute();

		assertEquals("200 bare", answers.poll());
	}

	@Test
	public void paramsWithOnlyEmptyValuesLeaveABareQuestionMark() throws Exception {
		server.enqueue(new MockResponse());
		OkHttpRequest request = new OkHttpRequest(1, 10, url("/q"), callback);
		request.addParamsText("a", "");

		request.execute();

		answers.poll();
		// With every parameter dropped for being empty, the '?' is still expected on the path.
		assertEquals("/q?", server.takeRequest().getPath());
	}

	@Test
	public void theDemoActivitySendsItsGetWhenCreatedAndLogsTheAnswer() throws Exception {
		PushStandIn standIn = TestSupport.standIn();
		standIn.reset();
		// Logging is switched on so the demo's answer appears in the log, and the finally block
		// switches it off again for other tests.
		LogUtil.ENABLE_LOG = true;
		try {
			Robolectric.buildActivity(HttpRequestDemo.class).create();

			// Waits until a line under tag "TAG" starts with "code-200-entity-", which shows the
			// demo received a 200 answer.
			TestSupport.waitFor(() -> {
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
					if (item.msg.startsWith("code-200-entity-")) {
						return true;
					}
				}
				return false;
			});
		} finally {
			LogUtil.ENABLE_LOG = false;
		}
		PushStandIn.Request get = standIn.requests("/list/essential").get(0);
		assertEquals("GET", get.method);
		assertEquals("1", get.fields.get("from"));
		assertEquals("30", get.fields.get("end"));
	}

	private String url(String path) {
		// Turns a path into an absolute URL on the running server's host and port.
		return server.url(path).toString();
	}
}
