package com.bradarel.api;

import android.content.Context;
import android.os.AsyncTask;

import com.bradarel.cache.FileManager;
import com.bradarel.cache.Logs;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;

import java.io.InputStream;

public class LoadRes extends AsyncTask<String, Void, Void>{
	Context context;
	LoadListener listener;
	boolean updateData;//是否刷新、缓存数据
	InputStream inStream;
	String appName;
	
	public LoadRes(Context context,boolean updateData, LoadListener  listener){
		this.context = context;
		this.updateData = updateData;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		if(listener != null) listener.pre();
	}

	@Override
	protected Void doInBackground(String... params) {
		try{//get image
			String url = HostUtils.getControlURL(context) + "server/logo.action?logoType=android&code=" + params[0];
			Accessor accessor = Accessor.getInstance(context);
			inStream = accessor.getContent_Stream(url);
			if(inStream != null && updateData) FileManager.unZip(inStream, FileManager.getCloudocResDIR(context));
		}catch(Exception e){
			Logs.print(e);
		}
		
		try{//get appName
			String url = HostUtils.getControlURL(context) + "server/logo.action?logoType=appName&code=" + params[0];
			Accessor accessor = Accessor.getInstance(context);
			appName = accessor.getContent_String(url);
			if(appName != null && !appName.equals("")){
				if(updateData) PreferencesUtils.setAppName(context, appName);
			}
		}catch(Exception e){
			Logs.print(e);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if(listener != null) listener.post(appName,inStream);
	}
	
	public interface LoadListener{
		public void pre();
		public void post(String appName,InputStream inStream);
	}
	
}
