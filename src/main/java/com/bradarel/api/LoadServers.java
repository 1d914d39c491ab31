package com.bradarel.api;

import android.content.Context;
import android.os.AsyncTask;

import com.bradarel.cache.Logs;
import com.bradarel.db.ServerDB;
import com.bradarel.model.ServerInfo;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.ParserUtils;

import java.util.List;

public class LoadServers extends AsyncTask<String, Void, List<ServerInfo>> {
	Context context;
	LoadListener listener;
	boolean updateData;//是否缓存数据

	public LoadServers(Context context, boolean updateData, LoadListener listener) {
		this.context = context;
		this.updateData = updateData;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		if (listener != null)
			listener.pre();
	}

	@Override
	protected List<ServerInfo> doInBackground(String... params) {
		try {//getServerList
			String url = HostUtils.getControlURL(context) + "server/serverList.action?code=" + params[0];
			Accessor accessor = Accessor.getInstance(context);
			String result = accessor.getContent_String(url);
			if (result != null && result.length() > 0) {
				List<ServerInfo> newList = ParserUtils.getServerList(result);
				if (newList.size() > 0 && updateData) {// 更新内存中维护的server列表
					ServerDB.getInstance(context).saveList(newList);
					WebServiceManager ws = WebServiceManager.getInstance(context);
					ws.updateServerList(newList);
				}
				return newList;
			}
		} catch (Exception e) {
			Logs.print(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<ServerInfo> result) {
		if(listener != null) listener.post(result);
	}

	public interface LoadListener {
		public void pre();

		public void post(List<ServerInfo> list);
	}
}
