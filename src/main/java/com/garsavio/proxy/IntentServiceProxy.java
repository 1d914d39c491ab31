package com.garsavio.proxy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.garsavio.util.Log2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Talks to the companion service outside this app: binds to it and asks for the port the agent
 * is to listen on, or reports the agent's state. Each call binds, sends one transaction and
 * unbinds. Must not be called on the UI thread (it waits for the binding).
 */
public class IntentServiceProxy {

	/** The companion service. */
	public static final ComponentName SERVICE = new ComponentName("com.garsavio.service",
			"com.garsavio.service.AutomationPortService");
	public static final String DESCRIPTOR = "com.garsavio.proxy.IntentServiceProxy";
	/** Parcel in: package name; out: the port, or -1 when the package gets none. */
	public static final int TRANSACTION_REQUEST_PORT = IBinder.FIRST_CALL_TRANSACTION;
	/** Parcel in: package name, status ("started", "running", "pause"); one-way. */
	public static final int TRANSACTION_REPORT_STATUS = IBinder.FIRST_CALL_TRANSACTION + 1;

	static final int BIND_TIMEOUT = 10000;

	private final Activity activity;

	public IntentServiceProxy(Activity activity) {
		this.activity = activity;
	}

	/** The port for the package's agent; -1 when the service gives none or cannot be reached. */
	public int RequestPort(String packageName) {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			data.writeString(packageName);
			if (!transact(TRANSACTION_REQUEST_PORT, data, reply, 0))
				return -1;
			reply.readException();
			return reply.readInt();
		} catch (Exception e) {
			Log2.exception(e);
			return -1;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public void ReportStatus(String packageName, String status) {
		Parcel data = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			data.writeString(packageName);
			data.writeString(status);
			transact(TRANSACTION_REPORT_STATUS, data, null, IBinder.FLAG_ONEWAY);
		} catch (Exception e) {
			Log2.exception(e);
		} finally {
			data.recycle();
		}
	}

	private boolean transact(int code, Parcel data, Parcel reply, int flags) throws Exception {
		final CountDownLatch connected = new CountDownLatch(1);
		final IBinder[] binder = new IBinder[1];
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder[0] = service;
				connected.countDown();
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Context context = activity.getApplicationContext();
		Intent intent = new Intent().setComponent(SERVICE);
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			Log2.error("The automation service cannot be bound.");
			try {
				context.unbindService(connection);
			} catch (IllegalArgumentException e) {
				// nothing was bound
			}
			return false;
		}
		try {
			if (!connected.await(BIND_TIMEOUT, TimeUnit.MILLISECONDS)) {
				Log2.error("The automation service did not connect.");
				return false;
			}
			return binder[0].transact(code, data, reply, flags);
		} finally {
			context.unbindService(connection);
		}
	}
}
