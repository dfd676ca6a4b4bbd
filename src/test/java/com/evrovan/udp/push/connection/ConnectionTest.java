package com.evrovan.udp.push.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.udp.push.packet.Packet;
import com.evrovan.udp.push.packet.ServerPush;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	private ServerSocket server;
	private Connection connection;
	private Socket peer;
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	@Before
	public void setUp() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		ServerPush refused = host("not-a-port");
		connection = new Connection(new ServerPush[] { refused, host(String.valueOf(server.getLocalPort())) },
				RuntimeEnvironment.getApplication());
		connection.setListener(new ConnectListener() {
			@Override
			public void connectSucceed() {
				events.add("connected");
			}

			@Override
			public void connectFail() {
				events.add("failed");
			}

			@Override
			public void receiveData(byte[] data) {
				events.add(data);
			}
		});
		connection.start();
		peer = server.accept();
		assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
	}

	@After
	public void tearDown() throws Exception {
		connection.disConnectToServer();
		peer.close();
		server.close();
	}

	@Test
	public void sentFramesCarryTheLengthInTwoBytesThenVersionAndType() throws Exception {
		char[] body = new char[300];
		Arrays.fill(body, 'x');
		connection.sendPacket(packet(12, new String(body)));
		connection.sendPacket(packet(1, null));

		DataInputStream in = new DataInputStream(peer.getInputStream());
		byte[] frame = new byte[304];
		in.readFully(frame);
		assertArrayEquals(new byte[] { 1, 46, 1, 12 }, Arrays.copyOf(frame, 4));
		assertEquals(new String(body), new String(frame, 4, 300, "UTF-8"));
		byte[] ping = new byte[4];
		in.readFully(ping);
		assertArrayEquals(new byte[] { 0, 2, 1, 1 }, ping);
	}

	@Test
	public void uploadBodiesAreSentAsMapVersionLittleEndianAppidAndTheDecodedData() throws Exception {
		connection.sendPacket(packet(21, "{\"appid\":258,\"data\":\"YWJj\"}"));

		byte[] frame = new byte[12];
		new DataInputStream(peer.getInputStream()).readFully(frame);
		assertArrayEquals(new byte[] { 0, 10, 1, 21, 1, 2, 1, 0, 0, 'a', 'b', 'c' }, frame);
	}

	@Test
	public void aFrameSplitAcrossWritesArrivesWholeWithItsHeader() throws Exception {
		OutputStream out = peer.getOutputStream();
		out.write(new byte[] { 0, 5, 1 });
		out.flush();
		Thread.sleep(50);
		out.write(new byte[] { 14, 'a', 'b', 'c' });
		out.flush();

		Object data = events.poll(5, TimeUnit.SECONDS);
		assertArrayEquals(new byte[] { 0, 5, 1, 14, 'a', 'b', 'c' }, (byte[]) data);
	}

	@Test
	public void aClosedPeerIsReportedAsAFailedConnection() throws Exception {
		peer.close();

		assertEquals("failed", events.poll(5, TimeUnit.SECONDS));
		assertTrue(events.isEmpty());
	}

	private static ServerPush host(String port) {
		ServerPush host = new ServerPush();
		host.setHost("127.0.0.1");
		host.setPort(port);
		return host;
	}

	private static Packet packet(int type, String body) {
		Packet packet = new Packet();
		packet.setType(type);
		packet.setBody(body);
		return packet;
	}
}
