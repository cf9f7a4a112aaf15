package com.rentebex.xlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * XTcpClient against a TCP server on 127.0.0.1, and XNetworkConnectionState's Wi-Fi answer.
 */
@RunWith(RobolectricTestRunner.class)
public class XLibTest {

	private final XTcpClient client = XTcpClient.defaultTcpClient();
	private final List<Integer> changes = new ArrayList<Integer>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	@After
	public void leaveDisconnected() {
		// The client is one shared instance, so it is disconnected and its handler dropped before
		// the next test registers its own lists.
		client.disconnect();
		client.registerNotifyHandler(null);
	}

	private void listen() {
		client.registerNotifyHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == XTcpClient.XTCP_CLIENT_CONNECTION) {
					// arg1 is the new state: the tests expect 1 on connect, 0 when the link ends
					// and -1 when the connect is refused.
					changes.add(msg.arg1);
				} else if (msg.what == XTcpClient.XTCP_CLIENT_RECEIVED) {
					received.write((byte[]) msg.obj, 0, ((byte[]) msg.obj).length);
				}
			}
		});
	}

	// runs the main looper until done (5 s at most)
	private static void await(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 10 ms give the 5 s; on timeout it just returns, and the assertion that
		// follows fails.
		for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static ServerSocket server() throws Exception {
		// Port 0 takes a free port, with a backlog of 1, bound to loopback; the 5 s timeout makes
		// accept fail instead of hanging.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		return server;
	}

	@Test
	public void connectsWritesReceivesAndDisconnects() throws Exception {
		listen();
		try (ServerSocket server = server()) {
			assertFalse("no write before a connection", client.write(new byte[] { 1 }, 0, 1));
			client.connect("127.0.0.1", server.getLocalPort());
			try (Socket peer = server.accept()) {
				peer.setSoTimeout(5000);
				await(() -> changes.size() == 1);
				assertEquals(List.of(1), changes);
				// queued writes arrive in order; start and count pick the bytes
				assertTrue(client.write(new byte[] { 9, 1, 2, 3 }, 1, 3));
				assertTrue(client.write(new byte[] { 4, 5 }, 0, 10));
				byte[] got = new byte[5];
				new DataInputStream(peer.getInputStream()).readFully(got);
				assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, got);

				peer.getOutputStream().write(new byte[] { 7, 8, 9 });
				await(() -> received.size() == 3);
				assertArrayEquals(new byte[] { 7, 8, 9 }, received.toByteArray());

				client.disconnect();
				// End of stream on the server side shows that disconnect closed the socket.
				assertEquals("the server sees the end", -1, peer.getInputStream().read());
				await(() -> changes.size() == 2);
				assertEquals(List.of(1, 0), changes);
				assertFalse(client.write(new byte[] { 1 }, 0, 1));
			}
		}
	}

	@Test
	public void reportsRefusedConnectAndServerCloseAndReset() throws Exception {
		listen();
		ServerSocket gone = server();
		// Nothing listens on the freed port, so this connect is refused and reports -1.
		gone.close();
		client.connect("127.0.0.1", gone.getLocalPort());
		await(() -> changes.size() == 1);
		try (ServerSocket server = server()) {
			client.connect("127.0.0.1", server.getLocalPort());
			server.accept().close();
			await(() -> changes.size() == 3);
			client.connect("127.0.0.1", server.getLocalPort());
			Socket peer = server.accept();
			// Linger 0 makes close reset the link instead of ending it normally; the client still
			// reports 0.
			peer.setSoLinger(true, 0);
			peer.close();
			await(() -> changes.size() == 5);
		}
		assertEquals(List.of(-1, 1, 0, 1, 0), changes);
	}

	@Test
	public void aSecondConnectFirstStopsTheOneStillPending() throws Exception {
		listen();
		try (ServerSocket first = server(); ServerSocket second = server()) {
			client.connect("127.0.0.1", first.getLocalPort());
			// Starts a second connect right after the first; the checks expect the first link to
			// be closed and the changes to be 1, 0, 1.
			client.connect("127.0.0.1", second.getLocalPort());
			try (Socket old = first.accept()) {
				old.setSoTimeout(5000);
				assertEquals("the first connection is closed", -1, old.getInputStream().read());
			}
			await(() -> changes.size() == 3);
			assertEquals(List.of(1, 0, 1), changes);
		}
	}

	@Test
	public void replacingTheWholeDataWithNothingEmptiesIt() {
		XData data = new XData(new byte[] { 1, 2, 3 }, 0, 3);
		data.replace(0, 3, new byte[0]);
		assertEquals(0, data.length());
	}

	private static void network(ConnectivityManager cm, int type, NetworkInfo.State state) {
		// Only CONNECTED maps to the CONNECTED detailed state; every other state is given
		// DISCONNECTED.
		NetworkInfo.DetailedState detail = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, true, state));
	}

	@Test
	public void wifiStateDecidesTheAnswer() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		network(cm, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertTrue(XNetworkConnectionState.isInternetConnectedWithBSDSocket(context));
		// mobile data alone does not count
		network(cm, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		network(cm, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		assertFalse(XNetworkConnectionState.isInternetConnectedWithBSDSocket(context));
	}
}
