package com.bradarel.api;

import android.content.Context;
import android.os.AsyncTask;

import com.bradarel.cache.Logs;
import com.bradarel.model.TalkMsgInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.utils.ParserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class WebServiceManager {
	
	/**
	 * Callback base with empty defaults, so a caller overrides only the hooks it needs. The onPre
	 * and onPost calls are made on the main thread, from AsyncTask's pre and post steps.
	 */
	public static abstract class WebServiceListener<T> {
    	public void onPre() {}
    	
    	public void onPost(String code, T result) {}
    	
    	public void onPost(String code, List<T> result) {}
    	
    	public void onPost(List<T> result) {}
    }
	
	/**
	 * 任务执行状态
	 */
	ConcurrentHashMap<String, AsyncTask<?, ?, ?>> tasks;
	/**
	 * 上下文
	 */
	Context mContext;
	
	/**
	 * 获取工作坊
	 */
	public static final String ACTION_GETWORKSHOPLIST = WebServiceManager.CLASS_NAME + "ACTION_GETWORKSHOPLIST";
	
	/**
	 * 根据工作坊id获取工作坊
	 */
	public static final String ACTION_GETTALKBYTALKID = WebServiceManager.CLASS_NAME + "ACTION_GETTALKBYTALKID";
	
	/**
	 * 获取工作坊消息
	 */
	public static final String ACTION_GETMSGLISTBEFORE = WebServiceManager.CLASS_NAME + "ACTION_GETMSGLISTBEFORE";
	/**
	 * 获取工作坊消息
	 */
	public static final String ACTION_GETMSGLISTAFTER = WebServiceManager.CLASS_NAME + "ACTION_GETMSGLISTAFTER";
	
	/**
	 * 添加文本消息
	 */
	public static final String ACTION_ADDTALKMSG = WebServiceManager.CLASS_NAME + "ACTION_ADDTALKMSG";
	
	/**
	 * 添加云端文件到工作坊
	 */
	public static final String ACTION_ADDCITEFILE = WebServiceManager.CLASS_NAME + "ACTION_ADDCITEFILE";
	
	/**
	 * 创建引用文件夹
	 */
	public static final String ACTION_ADDCITEFOLDER = WebServiceManager.CLASS_NAME + "ACTION_ADDCITEFOLDER";
	
	/**
	 * 添加工作坊文件
	 */
	public static final String ACTION_ADDTALKFILE = WebServiceManager.CLASS_NAME + "ACTION_ADDTALKFILE";
	
	/**
	 * 添加图片
	 */
	public static final String ACTION_ADDTALKIMAGE = WebServiceManager.CLASS_NAME + "ACTION_ADDTALKIMAGE";
	
	/**
	 * 获取工作坊列表
	 */
	public void getWorkshopList(final String code, final WebServiceListener<TalkBizInfo> listener) {
		AsyncTask<Void, Void, ArrayList<TalkBizInfo>> task = new AsyncTask<Void, Void, ArrayList<TalkBizInfo>>() {

			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_GETWORKSHOPLIST, code);
				
				if (listener != null) {
					listener.onPre();
				}
			}
			
			@Override
			protected ArrayList<TalkBizInfo> doInBackground(Void... params) {
				ArrayList<TalkBizInfo> result = null;
				try {
					String xml = WebServiceImpl
							.getWorkshopList(mContext, code, getHost(code));
					if (xml != null && xml.length()>0) {
						// When verifyXml returns true, the first reply is dropped and the same
						// request is sent once more, with the host looked up again. There is no
						// further retry, so whatever the second call returns is parsed even if it
						// fails the same check.
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.getWorkshopList(mContext, code,
									getHost(code));
						}
						
						// An empty or null reply skips parsing and leaves result null. Any
						// exception from the request or the parser is logged and also yields null,
						// which reaches onPostExecute as an error.
						result = ParserUtils.toObjectList(TalkBizInfo.class, xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(ArrayList<TalkBizInfo> result) {
				// The entry is removed before the listener and broadcasts run. A callback that
				// starts the same action for the same code therefore registers a fresh entry that
				// is not removed straight away.
				tasks.remove(getTaskKey(code, ACTION_GETWORKSHOPLIST));
				
				if (listener != null) {
					listener.onPost(code, result);
				}
				
				// Null, whether from an empty reply or an exception, sends the error broadcast. An
				// empty but non-null list counts as success.
				if (result != null) {
					sendPostBroadcast(ACTION_GETWORKSHOPLIST, result, code);
				} else {
					sendErrorBroadcast(ACTION_GETWORKSHOPLIST, code);
				}
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_GETWORKSHOPLIST));
				
				sendCancelBroadcast(ACTION_GETWORKSHOPLIST, code);
			}
		};
		task.execute();
		
		// Tasks are keyed by code plus action, so a second call with the same pair replaces the
		// stored entry. Only the newest task stays reachable through the map, while the older one
		// still runs and still removes the shared key when it finishes. The put happens after
		// execute; onPostExecute is posted to the main thread, so when this is called from there,
		// the remove cannot run before the put.
		tasks.put(getTaskKey(code, ACTION_GETWORKSHOPLIST), task);
	}
	
	/**
	 * 根据工作坊id获取工作坊
	 */
	public void getTalkByTalkId(final long talkId,
			final String code, final WebServiceListener<TalkBizInfo> listener) {
		// Unlike the list calls, this never invokes listener.onPre; only the prepare broadcast is
		// sent.
		AsyncTask<Void, Void, TalkBizInfo> task = new AsyncTask<Void, Void, TalkBizInfo>() {

			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_GETTALKBYTALKID, code);
			}

			@Override
			protected TalkBizInfo doInBackground(Void... params) {
				TalkBizInfo result = null;
				try {
					String xml = WebServiceImpl.getTalkByTalkId(mContext, code,
							getHost(code), talkId);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.getTalkByTalkId(mContext,
									code, getHost(code), talkId);
						}
						
						result = ParserUtils.toObjectInfo(TalkBizInfo.class, xml);
						
						// The parsed object is passed through talkBizHandle with the same code
						// before it is returned. Its return value replaces the parsed object.
						result = talkBizHandle(result, code);
					}
				} catch (Exception e) {
					Logs.print(e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(TalkBizInfo result) {
				tasks.remove(getTaskKey(code, ACTION_GETTALKBYTALKID));

				if (listener != null) {
					listener.onPost(code, result);
				}

				if (result != null) {
					sendPostBroadcast(ACTION_GETTALKBYTALKID, result, code);
				} else {
					sendErrorBroadcast(ACTION_GETTALKBYTALKID, code);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_GETTALKBYTALKID));

				sendCancelBroadcast(ACTION_GETTALKBYTALKID, code);
			}
		};
		task.execute();

		tasks.put(getTaskKey(code, ACTION_GETTALKBYTALKID), task);
	}
	
	/**
	 * 获取工作坊消息
	 */
	public void getMsgListBefore(final long talkId, final String date, final int row,
			final String code, final WebServiceListener<TalkMsgInfo> listener) {
		AsyncTask<Void, Void, ArrayList<TalkMsgInfo>> task = new AsyncTask<Void, Void, ArrayList<TalkMsgInfo>>() {

			@Override
			protected void onPreExecute() {
				
				// Here the listener is notified before the prepare broadcast, the reverse of
				// getWorkshopList.
				if (listener != null) {
					listener.onPre();
				}
				
				sendPrepareBroadcast(ACTION_GETMSGLISTBEFORE, code);
			}
			
			@Override
			protected ArrayList<TalkMsgInfo> doInBackground(Void... params) {
				ArrayList<TalkMsgInfo> result = null;
				try {
					String xml = WebServiceImpl
							.getMsgListBefore(mContext, code, getHost(code), talkId, date, row);
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.getMsgListBefore(mContext, code,
									getHost(code), talkId, date, row);
						}
						
						result = ParserUtils.toObjectList(TalkMsgInfo.class, xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(ArrayList<TalkMsgInfo> result) {
				tasks.remove(getTaskKey(code, ACTION_GETMSGLISTBEFORE));
				
				if (listener != null) {
					listener.onPost(code, result);
				}
				
				if (result != null) {
					sendPostBroadcast(ACTION_GETMSGLISTBEFORE, result, code);
				} else {
					sendErrorBroadcast(ACTION_GETMSGLISTBEFORE, code);
				}
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_GETMSGLISTBEFORE));
				
				sendCancelBroadcast(ACTION_GETMSGLISTBEFORE, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_GETMSGLISTBEFORE), task);
	}
	
	/**
	 * 获取工作坊消息
	 */
	public void getMsgListAfter(final long talkId, final String date, final String code,
			final WebServiceListener<TalkMsgInfo> listener) {
		AsyncTask<Void, Void, ArrayList<TalkMsgInfo>> task = new AsyncTask<Void, Void, ArrayList<TalkMsgInfo>>() {

			@Override
			protected void onPreExecute() {
				
				if (listener != null) {
					listener.onPre();
				}
				
				sendPrepareBroadcast(ACTION_GETMSGLISTAFTER, code);
			}
			
			@Override
			protected ArrayList<TalkMsgInfo> doInBackground(Void... params) {
				ArrayList<TalkMsgInfo> result = null;
				try {
					String xml = WebServiceImpl
							.getMsgListAfter(mContext, code, getHost(code), talkId, date);
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.getMsgListAfter(mContext, code,
									getHost(code), talkId, date);
						}
						
						result = ParserUtils.toObjectList(TalkMsgInfo.class, xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(ArrayList<TalkMsgInfo> result) {
				tasks.remove(getTaskKey(code, ACTION_GETMSGLISTAFTER));
				
				if (listener != null) {
					listener.onPost(code, result);
				}
				
				if (result != null) {
					sendPostBroadcast(ACTION_GETMSGLISTAFTER, result, code);
				} else {
					sendErrorBroadcast(ACTION_GETMSGLISTAFTER, code);
				}
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_GETMSGLISTAFTER));
				
				sendCancelBroadcast(ACTION_GETMSGLISTAFTER, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_GETMSGLISTAFTER), task);
	}	
	
	/**
	 * 添加文本消息
	 */
	public void addTalkMsg(final long talkId, final String content,
			final String code, final WebServiceListener<Integer> listener) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDTALKMSG, code);
				
				if (listener != null) {
					listener.onPre();
				}
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				// -2 is what the caller sees when the reply is null or empty, or when the request
				// or parsing throws. A reply that is not an integer makes parseInt throw, which is
				// caught and also leaves -2.
				int result = -2;
				try {
					String xml = WebServiceImpl
							.addTalkMsg(mContext, code, getHost(code), talkId, content);
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.addTalkMsg(mContext, code,
									getHost(code), talkId, content);
						}
						
						// The reply body itself must be a bare decimal integer. For example, "15"
						// becomes 15, while "15\n" or XML markup makes parseInt throw and leaves
						// -2.
						result = Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return Integer.valueOf(result);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_ADDTALKMSG));
				
				// The int result is broadcast before the listener is called, the reverse of the
				// order in the list calls. There is no error broadcast; failures show up only as
				// the -2 value.
				sendPostBroadcast(ACTION_ADDTALKMSG, result.intValue(), code);
				
				if (listener != null) {
					listener.onPost(code, result);
				}
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDTALKMSG));
				
				sendCancelBroadcast(ACTION_ADDTALKMSG, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_ADDTALKMSG), task);
	}
	
	/**
	 * 添加云端文件到工作坊
	 */
	public void addCiteFile(final long talkId, final long serverId, final long fileId,
			final long folderId, final String fileName, final String code) {
		// No listener parameter here, so the outcome, including -2, is delivered only through the
		// post broadcast.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDCITEFILE, code);
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				int result = -2;
				try {
					String xml = WebServiceImpl
							.addCiteFile(mContext, code, getHost(code), talkId,
									serverId, fileId, folderId, fileName);
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.addCiteFile(mContext, code,
									getHost(code), talkId, serverId, fileId,
									folderId, fileName);
						}
						
						result = Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return Integer.valueOf(result);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_ADDCITEFILE));
				
				sendPostBroadcast(ACTION_ADDCITEFILE, result.intValue(), code);
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDCITEFILE));
				
				sendCancelBroadcast(ACTION_ADDCITEFILE, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_ADDCITEFILE), task);
	}
	
	/**
	 * 创建引用文件夹
	 */
	public void addCiteFolder(final long talkId, final long serverId, final long folderId,
			final long parentId, final String dirName, final String code) {
		// Same flow as addCiteFile: the integer reply is parsed, with -2 on an empty reply or an
		// exception, and reported only by broadcast.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDCITEFOLDER, code);
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				int result = -2;
				try {
					String xml = WebServiceImpl
							.addCiteFolder(mContext, code, getHost(code), talkId,
									serverId, folderId, parentId, dirName);
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.addCiteFolder(mContext, code,
									getHost(code), talkId, serverId, folderId,
									parentId, dirName);
						}
						
						result = Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return Integer.valueOf(result);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_ADDCITEFOLDER));
				
				sendPostBroadcast(ACTION_ADDCITEFOLDER, result.intValue(), code);
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDCITEFOLDER));
				
				sendCancelBroadcast(ACTION_ADDCITEFOLDER, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_ADDCITEFOLDER), task);
	}
	
	/**
	 * 添加工作坊文件
	 */
	public void addTalkFile(final long talkId, final String fileName,
			final long fileLength, final String code, final WebServiceListener<Long> listener) {
		AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long>() {

			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDTALKFILE, code);
				
				if (listener != null) {
					listener.onPre();
				}
			}
			
			@Override
			protected Long doInBackground(Void... params) {
				long result = -2;
				try {
					String xml = WebServiceImpl
							.addTalkFile(mContext, code, getHost(code), talkId,
									fileName, fileLength);
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.addTalkFile(mContext, code,
									getHost(code), talkId, fileName, fileLength);
						}
						
						// Parsed as a long. For example, a reply of "4096" gives 4096L, and an
						// empty reply or an exception leaves -2L.
						result = Long.parseLong(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return Long.valueOf(result);
			}
			
			@Override
			protected void onPostExecute(Long result) {
				tasks.remove(getTaskKey(code, ACTION_ADDTALKFILE));
				
				// The broadcast carries result.intValue(), while the listener gets the full Long.
				// The two agree only while the value fits in an int.
				sendPostBroadcast(ACTION_ADDTALKFILE, result.intValue(), code);
				
				if (listener != null) {
					listener.onPost(code, result);
				}
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDTALKFILE));
				
				sendCancelBroadcast(ACTION_ADDTALKFILE, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_ADDTALKFILE), task);
	}
	
	/**
	 * 添加图片
	 */
	public void addTalkImage(final long talkId, final String fileName,
			final long fileLength, final String code, final WebServiceListener<Long> listener) {
		AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long>() {

			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDTALKIMAGE, code);
				
				if (listener != null) {
					listener.onPre();
				}
			}
			
			@Override
			protected Long doInBackground(Void... params) {
				long result = -2;
				try {
					String xml = WebServiceImpl
							.addTalkImage(mContext, code, getHost(code), talkId,
									fileName, fileLength);
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.addTalkImage(mContext, code,
									getHost(code), talkId, fileName, fileLength);
						}
						
						result = Long.parseLong(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return Long.valueOf(result);
			}
			
			@Override
			protected void onPostExecute(Long result) {
				tasks.remove(getTaskKey(code, ACTION_ADDTALKIMAGE));
				
				// Same split as addTalkFile: the broadcast receives the int form of the value and
				// the listener the Long.
				sendPostBroadcast(ACTION_ADDTALKIMAGE, result.intValue(), code);
				
				if (listener != null) {
					listener.onPost(code, result);
				}
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDTALKIMAGE));
				
				sendCancelBroadcast(ACTION_ADDTALKIMAGE, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_ADDTALKIMAGE), task);
	}
}
