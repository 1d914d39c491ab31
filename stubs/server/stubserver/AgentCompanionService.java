package stubserver;

import android.app.Application;
import android.os.Binder;
import android.os.Parcel;

import com.garsavio.proxy.IntentServiceProxy;

import org.robolectric.Shadows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands for the instrumenting tool's companion service (outside the app), which the in-app
 * UI-automation agent asks for its port through com.garsavio.proxy.IntentServiceProxy. It gives
 * each package a free loopback port (the same one on every request) and keeps the statuses the
 * agent reports. One per test JVM, as the agent asks only once per process.
 */
public class AgentCompanionService extends Binder {

	private static AgentCompanionService instance;

	private final Map<String, Integer> ports = new HashMap<String, Integer>();
	private final Map<String, List<String>> statuses = new HashMap<String, List<String>>();

	public static synchronized AgentCompanionService get() {
		if (instance == null)
			instance = new AgentCompanionService();
		return instance;
	}

	/** Makes the app's bindService reach this service (under Robolectric). */
	public void install(Application app) {
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(IntentServiceProxy.SERVICE, this);
		Shadows.shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
	}

	/** The port given to the package, or null. */
	public synchronized Integer portOf(String packageName) {
		return ports.get(packageName);
	}

	public synchronized List<String> statusesOf(String packageName) {
		List<String> list = statuses.get(packageName);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		data.enforceInterface(IntentServiceProxy.DESCRIPTOR);
		String packageName = data.readString();
		synchronized (this) {
			if (code == IntentServiceProxy.TRANSACTION_REQUEST_PORT) {
				Integer port = ports.get(packageName);
				if (port == null) {
					port = freeLoopbackPort();
					if (port > 0)
						ports.put(packageName, port);
				}
				reply.writeNoException();
				reply.writeInt(port);
				return true;
			}
			if (code == IntentServiceProxy.TRANSACTION_REPORT_STATUS) {
				if (!statuses.containsKey(packageName))
					statuses.put(packageName, new ArrayList<String>());
				statuses.get(packageName).add(data.readString());
				return true;
			}
		}
		return false;
	}

	private static int freeLoopbackPort() {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		} catch (IOException e) {
			return -1;
		}
	}
}
