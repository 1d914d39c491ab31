package com.bradarel.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.bradarel.R;
import com.bradarel.cache.FileManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.ServerDB;
import com.bradarel.model.ServerInfo;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.ParserUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.utils.VersionUtils;

import java.io.InputStream;
import java.util.List;

public class InitServerRes {
	public static void getResource(Activity app, String code,boolean isUpdate){
		new LoadResource(app,isUpdate).execute(code);
	}
	final static class LoadResource extends AsyncTask<String, Void, Void>{
		Activity app;
		boolean createShortcut;
		
		public LoadResource(Activity app,boolean createShortcut){
			this.app = app;
			this.createShortcut = createShortcut;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			try {//getServerList
				String url = HostUtils.getControlURL(app) + "server/serverList.action?code=" + params[0];
				Accessor accessor = Accessor.getInstance(app);
				String result = accessor.getContent_String(url);
				if(result != null && result.length() > 0){
					List<ServerInfo> newList = ParserUtils.getServerList(result);
					ServerDB.getInstance(app).saveList(newList);
					WebServiceManager.getInstance(app.getApplication()).updateServerList(newList);
				}
			} catch (Exception e) {
				Logs.print(e);
			}
			try {//get image
				String url = HostUtils.getControlURL(app) + "server/logo.action?logoType=android&code=" + params[0];
				Accessor accessor = Accessor.getInstance(app);
				InputStream iStream = accessor.getContent_Stream(url);
				if(iStream != null){
					FileManager.unZip(iStream, FileManager.getCloudocResDIR(app));
				}
			} catch (Exception e) {
				Logs.print(e);
			}
			try {//get appName
				String url = HostUtils.getControlURL(app) + "server/logo.action?logoType=appName&code=" + params[0];
				Accessor accessor = Accessor.getInstance(app);
				String result = accessor.getContent_String(url);
				if(result != null && !result.equals("")){
					PreferencesUtils.setAppName(app.getApplication(), result);
				}
			} catch (Exception e) {
				Logs.print(e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			//创建ShortCut
			if(createShortcut){
				int has = -1;
				String appName = PreferencesUtils.getAppName(app.getApplication());
				if(appName == null){
					String[] names = app.getResources().getStringArray(R.array.shortcutNames);
					int length = names.length;
					for(int i=0; i<length; i++){
						has = AppUtils.hasShortCut(names[i], app);
						Logs.i("ShortCut", "isHasShortCut "+names[i]+" = " + has);
						if(has > 0){//不需要创建
							break;
						}
					}
				}else{
					has = AppUtils.hasShortCut(appName, app);
				}
				String shortcutName = appName!=null?appName:app.getString(R.string.app_name);
				if(has == 0){//创建快捷方式
					AppUtils.createShortCut(shortcutName, app);
					Logs.i("ShortCut", "createShortCut...");
				}else if(has < 0){
					if(!PreferencesUtils.hasShortCut(app)){
						AppUtils.createShortCut(shortcutName, app);
						PreferencesUtils.setShortCut(app, true);
						Logs.i("ShortCut", "createShortCut.....");
					}
				}
			}
			new VersionUtils.CheckVersion(app).execute();
		}
		
	}
}
