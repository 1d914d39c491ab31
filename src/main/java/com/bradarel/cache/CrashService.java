/*
 * Handles crash reports delivered as intents, whose extras carry the message plus optional
 * settings for a local log directory and a remote target. onHandleIntent first appends the message
 * to a daily log file when a directory is given. Then, depending on mode, it sends the message by
 * HTTP POST or over a plain TCP socket. Each step reports failure only through Logs and a return
 * value that nothing reads, so a failing step never stops the next one. When the service is
 * destroyed it kills its own process.
 */
package com.bradarel.cache;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.bradarel.utils.BufferRandomAccessFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashService extends IntentService {

	private static final String TAG = CrashService.class.getName();

	public CrashService() {
		super("CrashService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logs.i(TAG, "CrashService onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// IntentService calls onDestroy once its queued intents are handled, so this ends the
		// whole process hosting the service, not just the service.
		android.os.Process.killProcess(android.os.Process.myPid());
		Logs.i(TAG, "CrashService onDestroy");
	}

	private boolean sendSocket(String msg, String address, int port) {
		boolean success = false;
		try {
			Logs.i(TAG, "init Socket address:" + address + " port:" + port);
			Socket client = new Socket(address, port);
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			// The message is written in the platform default charset with no framing.
			// shutdownOutput then marks end of stream so the receiver can read until EOF. Success
			// means the bytes were sent; no reply is read.
			out.write(msg.getBytes());
			out.flush();
			client.shutdownOutput();
			client.close();
			success = true;
		} catch (Exception e) {
			Logs.e(TAG, "sendSocket fail \n" + e.getMessage());
		}
		return success;
	}

	private boolean sendHttp(String msg, String address) {
		boolean success = false;
		try {
			Logs.i(TAG, "init Http address:" + address);
			URL url = new URL(address);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(10 * 1000);// 10秒
			conn.setRequestMethod("POST");
			// 设置 通用请求属性
			conn.setRequestProperty("Accept-Language", "zh-CN");
			// The body is written as the raw message bytes, not form-encoded.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.connect();

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(msg.getBytes());
			out.flush();
			out.close();

			// Only status 200 counts as success; any other code, including other 2xx codes,
			// returns false.
			int resCode = conn.getResponseCode();
			if (resCode == 200) {
				conn.disconnect();
				success = true;
			}
		} catch (Exception e) {
			Logs.e(TAG, "sendHttp fail \n" + e.getMessage());
		}
		return success;
	}

	private String writeToFile(String msg, String sdCardDir) {
		try {
			File fDir = new File(sdCardDir);
			if (!fDir.exists()) {
				fDir.mkdirs();
			}
			// A path that exists as a regular file fails this check, so nothing is written and
			// null is returned.
			if (fDir.isDirectory()) {
				// 年月日
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
				String dateStr = formatter.format(new Date());

				String fileName = "crash_" + dateStr + ".log";
				File saveFile = new File(fDir, fileName);
				// The first crash of a day creates the file holding only the message. Later ones
				// append after the current end: a blank line, a separator with the time, then the
				// message, e.g. "\n\n>>>>>>>>>>>>>>> 14:03:07\n" followed by the text.
				if (!saveFile.exists()) {
					saveFile.createNewFile();

					FileOutputStream fos = new FileOutputStream(saveFile);
					fos.write(msg.getBytes());
					fos.flush();
					fos.close();
				} else {
					// 小时分秒
					String timeStr = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
					String lineStr = ">>>>>>>>>>>>>>> " + timeStr;

					BufferRandomAccessFile braf = new BufferRandomAccessFile(saveFile, "rw");
					braf.seek(saveFile.length());// 跳到文件的末尾，然后追加数据

					braf.write("\n\n".getBytes());
					braf.write(lineStr.getBytes());
					braf.write("\n".getBytes());
					braf.write(msg.getBytes());

					braf.flush();
					braf.close();
				}

				Logs.i(TAG, "out log file path : " + saveFile.getAbsolutePath());
				return saveFile.getAbsolutePath();
			}
		} catch (Exception e) {
			Logs.e(TAG, "writeToFile fail \n" + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		String crashMsg = bundle.getString("crashMsg");
		String mode = bundle.getString("mode");
		String sdCardDir = bundle.getString("savePath");
		String address = bundle.getString("address");
		// getInt yields 0 when port is absent, so the port > 0 check below skips the socket send
		// in that case.
		int port = bundle.getInt("port");
		Logs.i(TAG, "mode:" + mode + " sdCardDir:" + sdCardDir + " address:" + address + " port:" + port);

		// Writing the file does not depend on mode and runs before any send; the returned path is
		// ignored.
		if (sdCardDir != null && !"".equals(sdCardDir)) {
			writeToFile(crashMsg, sdCardDir);
		}
		// Any mode other than http or socket sends nothing.
		if (mode != null && !"".equals(mode)) {
			if ("http".equals(mode)) {
				if (address != null && !"".equals(address)) {
					sendHttp(crashMsg, address);
				}
			} else if ("socket".equals(mode)) {
				if (address != null && !"".equals(address) && port > 0) {
					sendSocket(crashMsg, address, port);
				}
			}
		}
	}

}
