/*
 * Reads the app version from the bundled server.properties and builds the download URL for the
 * newest package from the main server's web service address. It also runs the version check on a
 * background thread: the check is sent only after the main server proves reachable.
 */
package com.bradarel.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.Logs;
import com.bradarel.logic.manage.NetworkVerify;
import com.bradarel.logic.manage.StateManager;

import java.io.IOException;
import java.util.Properties;

public class VersionUtils {

    /**获取当前版本.<br>若错误则默认"1.0.0.0"*/
	public static String getCurVersion(){
		Properties properties;
		String version;
		try {
			properties = new Properties();
			properties.load(VersionUtils.class.getResourceAsStream("/res/raw/server.properties"));
			version = properties.getProperty("version");
			// A missing "version" property also falls back to the default.
			if(null==version){
				version = "1.0.0.0";
			}
		} catch (IOException e) {
			Logs.print(e);
			version = "1.0.0.0";
		}
		return version;
	}
	
    /**获取最新安装包下载地址*/
	public static String getNewApkURL(Context context){
		// Appends "/ClouDoc.apk" to the web service URL of the server registered under the current
		// main code.
		String mainCode = StateManager.getMainCode(context);
		String webServiceUrl = HostUtils.getWebServiceURL(HostUtils.getServerInfo(context, mainCode),context);
		return webServiceUrl + "/" + "ClouDoc.apk";
	}
	
	/**异步任务检查版本.*/
	public static final class CheckVersion extends AsyncTask<Void, Void, Void>{
		Context context;
		
		public CheckVersion(Context context){
			this.context = context;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String mainCode = StateManager.getMainCode(context);
			// The reachability probe runs in doInBackground, off the main thread. A result of 0
			// ends the task before any version request is sent.
			int connectMode = NetworkVerify.verifyMainServer(context, HostUtils.getServerInfo(context, mainCode));
			// 0: 主服务器不可连接
			if(0==connectMode){
				return null;
			}
			WebServiceManager manager = WebServiceManager.getInstance(context);
			manager.checkVersion(VersionUtils.getCurVersion(),mainCode,null);
			return null;
		}
	}
}
