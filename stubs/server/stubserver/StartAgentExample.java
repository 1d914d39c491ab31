package stubserver;

import android.app.Activity;

import com.bradarel.testing.StartFixture;
import com.garsavio.android.GarsavioHook;
import com.garsavio.rpc.RpcMethodCall;
import com.garsavio.rpc.RpcMethodResponse;
import com.garsavio.util.PacketQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

/**
 * Starts the UI-automation agent in the app as its instrumenting tool would, and drives it as an
 * automation client: runs the program under Robolectric from StartActivity to its sign-in screen
 * (against the stub server), lets the companion service stand-in hand
 * out a loopback port, constructs GarsavioHook, then calls Syn, GetRootId and GetFullHierachy over
 * TCP on 127.0.0.1 and prints the answers. Kept out of the normal test run; README says how to
 * run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAgentExample {

	@Test
	public void startAgentAndCallIt() throws Exception {
		System.setProperty("garsavio.bindAddress", "127.0.0.1");
		StartFixture program = StartFixture.start();
		program.launch();
		Activity app = program.waitForScreen(StartFixture.LOGIN);
		AgentCompanionService companion = AgentCompanionService.get();
		companion.install(app.getApplication());

		new GarsavioHook();

		// The agent hooks the topmost activity within a second, then asks the companion for a port.
		Integer port = null;
		long end = System.currentTimeMillis() + 20000;
		while ((port == null || !companion.statusesOf(app.getPackageName()).contains("running"))
				&& System.currentTimeMillis() < end) {
			runMainThread(20);
			port = companion.portOf(app.getPackageName());
		}
		System.out.println("Agent listening on 127.0.0.1:" + port + ", statuses " + companion.statusesOf(app.getPackageName()));

		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			socket.setSoTimeout(10);
			PacketQueue replies = new PacketQueue(10);
			replies.register(RpcMethodResponse.getParser().build());
			System.out.println("Syn 41 -> " + call(socket, replies, new RpcMethodCall(1, "Syn", 41)));
			Object root = call(socket, replies, new RpcMethodCall(2, "GetRootId"));
			System.out.println("GetRootId -> " + root);
			List<Properties> tree = (List<Properties>) call(socket, replies, new RpcMethodCall(3, "GetFullHierachy"));
			for (Properties element : tree)
				System.out.println("  element " + element.get("Id") + " (parent " + element.get("Parent") + "): "
						+ element.get("Type") + (element.containsKey("Text") ? " \"" + element.get("Text") + "\"" : ""));
		}
	}

	/** Sends one call and returns the result of its response. */
	private static Object call(Socket socket, PacketQueue replies, RpcMethodCall call) throws Exception {
		socket.getOutputStream().write(call.serialize().getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().flush();
		InputStream in = socket.getInputStream();
		byte[] buffer = new byte[65536];
		long end = System.currentTimeMillis() + 20000;
		while (replies.getPackets().isEmpty() && System.currentTimeMillis() < end) {
			// the agent reads the views on the app's main thread, which is this test's thread
			ShadowLooper.idleMainLooper();
			try {
				int n = in.read(buffer);
				if (n < 0)
					break;
				replies.append(buffer, n);
			} catch (SocketTimeoutException e) {
				// no answer yet
			}
		}
		String packet = (String) replies.getPackets().removeFirst();
		return ((RpcMethodResponse) RpcMethodCall.parse(new ByteArrayInputStream(packet.getBytes(StandardCharsets.UTF_8)))).getResult();
	}

	private static void runMainThread(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
	}
}
