package com.bradarel.api;

import android.content.Context;

import com.bradarel.cache.Logs;
import com.bradarel.logic.manage.StateManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Accessor {
	static final String TAG = Accessor.class.getName();
	static final int CONN_MAX = 3;// 失败重连次数
	
	Context mContext;
	ConnectEventListener mListener;
	int connectCount = 0;//已经连接次数
	
	private Accessor(Context context) {
		this.mContext = context;
	}

	DefaultHttpClient createHttpClient() {
		return getHttpClient();
	}

	public static DefaultHttpClient getHttpClient() {
		// 创建 HttpParams 以用来设置 HTTP 参数
		HttpParams params = new BasicHttpParams();
		// 设置所有 HTTP参数
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);// 将PROTOCOL_VERSION
																	// 设置为 HTTP/1.1
		HttpProtocolParams.setUseExpectContinue(params, true);

		HttpProtocolParams.setUserAgent(params,"Mozilla/5.0(Linux;U;Android 2.1.0;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
		//设置连接超时时间
        HttpConnectionParams.setConnectionTimeout(params,3000);
        //设置相应超时时间
        HttpConnectionParams.setSoTimeout(params, 6000);
        //设置获取连接的最大等待时间
        ConnManagerParams.setTimeout(params, 1500);
        
		// 设置我们的HttpClient 支持 HTTP 和 HTTPS 两种模式
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// 使用 ThreadSafeClientConnManager 管理来自 HttpClient 的连接
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
		return new DefaultHttpClient(conMgr, params);
	}

	public static Accessor getInstance(Context context) {
		return new Accessor(context);
	}

	public String invokeGet(String code,String url){
		Logs.i(TAG,"serviceGet url="+url);
		String result = "";
		try {
			connectCount += 1;//连接次数
			DefaultHttpClient httpClient = createHttpClient();
			if (mContext != null) {
				CookieStore cookieStore = StateManager.getCookieStore(code,mContext);
				Logs.write(url+"\n"+(cookieStore != null), mContext);
				if(cookieStore != null){//预防用户信息丢失导致异常
					httpClient.setCookieStore(cookieStore);
				}
			}
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			result = getResponseContent(response);
			
		} catch (Exception e) {
			Logs.write(e, mContext);
			boolean isTimeOut = e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException
					|| e instanceof UnknownHostException || e instanceof ConnectException;
			if(isTimeOut) {
				if(mListener != null) mListener.onTimeOut();
				if(connectCount < CONN_MAX) {
					result = invokeGet(code,url);
				}
			} else {
				if(mListener != null) mListener.connectError(e);
			}
		}
		Logs.i(TAG,url + " invokeGet result = "+result);
		return result;
	}
	
	public String invokePost(String code,String url, Map<String,String> params){
		Logs.i(TAG,"servicePost url="+url);
		String result = "";
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()){
			paramList.add(new BasicNameValuePair(entry.getKey(),entry.getValue()));
		}
		try {
			connectCount += 1;//连接次数
			DefaultHttpClient httpClient = createHttpClient();
			if (mContext != null) {
				CookieStore cookieStore = StateManager.getCookieStore(code,mContext);
				Logs.write(url+"\n"+(cookieStore != null), mContext);
				if(cookieStore != null){//预防用户信息丢失导致异常
					httpClient.setCookieStore(cookieStore);
				}
			}
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			result = getResponseContent(response);
		} catch (Exception e) {
			Logs.write(e, mContext);
			boolean isTimeOut = e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException
					|| e instanceof UnknownHostException || e instanceof ConnectException;
			if(isTimeOut) {
				if(mListener != null) mListener.onTimeOut();
				if(connectCount < CONN_MAX) {					
					result = invokePost(code,url,params);
				}
			} else {
				if(mListener != null) mListener.connectError(e);
			}
		}
		Logs.i(TAG,url + " invokePost result = "+result);
		return result;
	}
	public String loginForAndroid(String code,String url, Map<String, String> pairMap)  {
		Logs.i(TAG,"loginForAndroid url=" + url);
		String result = "";
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : pairMap.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			builder.append(entry.getKey()+" : ***");
			builder.append("\n");
		}
		Logs.i(TAG,builder.toString());
		builder.insert(0, "loginForAndroid params:\n");
		builder.insert(0, "Login url="+url+"\n");
		Logs.write(builder.toString(), mContext);
		try {
			connectCount += 1;//连接次数
			DefaultHttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(url);
			// 添加参数
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			// 执行
			HttpResponse response = httpClient.execute(httpPost);
			result = getResponseContent(response);
			int statusCode = response.getStatusLine().getStatusCode();
			//登录请求成功
			//获取cookie存起来
			if(statusCode == 200 && result.length() > 0){
				//缓存cookieStore
				if(httpClient.getCookieStore() != null){
					StateManager.setCookieStore(code,httpClient.getCookieStore(), mContext);
				}
			}
		} catch (Exception e) {
			Logs.write(e, mContext);
			boolean isTimeOut = e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException
					|| e instanceof UnknownHostException || e instanceof ConnectException;
			if(isTimeOut) {
				if(mListener != null) mListener.onTimeOut();
				if(connectCount < CONN_MAX) {					
					result = loginForAndroid(code,url,pairMap);
				}
			} else {
				if(mListener != null) mListener.connectError(e);
			}
		}
		Logs.i(TAG,url + " loginForAndroid Rsult = " + result);
		return result;
	}

	public String getContent_String(String url) {
		String reString = "";
		try {
			connectCount += 1;//连接次数
			DefaultHttpClient httpClient = getHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse response = httpClient.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode >= 200 && statusCode < 300) {
				reString = getResponseContent(response);
			}
		} catch (Exception e) {
			Logs.write(e, mContext);
			boolean isTimeOut = e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException
					|| e instanceof UnknownHostException || e instanceof ConnectException;
			if(isTimeOut) {
				if(mListener != null) mListener.onTimeOut();
				if(connectCount < CONN_MAX) {					
					reString = getContent_String(url);
				}
			} else {
				if(mListener != null) mListener.connectError(e);
			}
		}
		Logs.i(TAG,url+" GetContent_String  result = " +reString);
		return reString;
	}
	
	public InputStream getContent_Stream(String url) {
		InputStream inStream = null;
		try {
			connectCount += 1;//连接次数
			DefaultHttpClient httpClient = getHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse response = httpClient.execute(get);
			if (response.getEntity() != null) {
				inStream = response.getEntity().getContent();
			}
		} catch (Exception e) {
			Logs.write(e, mContext);
			boolean isTimeOut = e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException
					|| e instanceof UnknownHostException|| e instanceof ConnectException;
			if(isTimeOut) {
				if(mListener != null) mListener.onTimeOut();
				if(connectCount < CONN_MAX) {					
					inStream = getContent_Stream(url);
				}
			} else {
				if(mListener != null) mListener.connectError(e);
			}
		}
		Logs.i(TAG,url+" GetContent_Stream stream = " +inStream);
		return inStream;
	}

	static String getResponseContent(HttpResponse response) throws IOException{
		if (response.getEntity() != null) {
			InputStream in = response.getEntity().getContent();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			StringBuilder xmlString = new StringBuilder();
			String temp = br.readLine();
			while (temp != null) {
				xmlString.append(temp.trim());
				temp = br.readLine();
			}
			return xmlString.toString();
		}
		return "";
	}

	public void setConnectEventListener(ConnectEventListener l){
		this.mListener = l;
	}
}
