package com.bradarel.api;

import android.content.Context;
import android.os.AsyncTask;

import com.bradarel.cache.Logs;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class WebServiceManager {
    
	public static final String ACTION_RESTOREFOLDER           = CLASS_NAME + "ACTION_RESTOREFOLDER";
	public static final String ACTION_COMPLETEDELETEFOLDER    = CLASS_NAME + "ACTION_COMPLETEDELETEFOLDER";
	public static final String ACTION_SETFILESHARE            = CLASS_NAME + "ACTION_SETFILESHARE";
	public static final String ACTION_SETFOLDERSHARE          = CLASS_NAME + "ACTION_SETFOLDERSHARE";
	public static final String ACTION_ADDFILEFAVORITE         = CLASS_NAME + "ACTION_ADDFILEFAVORITE";
	public static final String ACTION_ADDFOLDERFAVORITE       = CLASS_NAME + "ACTION_ADDFOLDERFAVORITE";
	public static final String ACTION_DELFILEFAVORITE         = CLASS_NAME + "ACTION_DELFILEFAVORITE";
	public static final String ACTION_DELFOLDERFAVORITE       = CLASS_NAME + "ACTION_DELFOLDERFAVORITE";
    
	
    Context                                       mContext;
    /** 任务表[key:异步任务]*/
    ConcurrentHashMap<String, AsyncTask<?, ?, ?>> tasks;
    
    
    /**
     * 恢复指定文件夹
     * 
     * @param folderIds 要恢复的文件夹编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void restoreFolder(final List<Long> folderIds, 
    		final String type, 
    		final WebServiceListener<Integer> l) {
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_RESTOREFOLDER, type);
    			if (l != null) l.onPre();
    		}

    		@Override
    		protected Integer doInBackground(Void... params) {
                // Starts at -2, the same value the catch block sets. An empty id list therefore
                // skips the loop and reports -2 without any request being made.
                int result = -2;
    			try {
                    for (Long folderId : folderIds) {
    					String xml = WebServiceImpl.restoreFolder(mContext, type, getHost(type), folderId);
    					if (xml != null && xml.length() > 0) {
    						// When verifyXml returns true the same request is sent once more, and
    						// only the second reply is parsed. The first reply is discarded in
    						// that case.
    						if (verifyXml(xml, type)) {
    	    					xml = WebServiceImpl.restoreFolder(mContext, type, getHost(type), folderId);
    						}
    						// This parse throws NumberFormatException when the reply is not a
    						// plain integer. The catch block below turns that into -2, even if
    						// earlier ids were already processed on the server.
    						result = Integer.parseInt(xml);
    						// A parsed result of -1 moves on to the next id; any other value stops
    						// the loop at once. The value returned is either the first non -1
    						// result or -1 when every id returned -1. For ids [5, 6, 7] with
    						// replies "-1", "0", the loop stops at 6 and returns 0, and 7 is never
    						// sent.
    						if (result != -1) break;
    					} else {
    						// A null or empty reply ends the loop but keeps the result of the
    						// previous id. When the first id gets no reply, the result is still
    						// -2.
    						break;
    					}
					}
    			} catch (Exception e) {
    				Logs.print(e);
					// Any exception, including one from getHost or verifyXml, replaces a partial
					// result with -2.
					result = -2;
    			}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			// Runs on the main thread after doInBackground. The task entry is dropped before
    			// listeners are notified, so a listener that starts the same action again gets a
    			// fresh entry that is not removed here.
    			tasks.remove(getTaskKey(type, ACTION_RESTOREFOLDER));
    			// result is never null here because doInBackground always returns an int, so
    			// intValue() cannot fail.
    			sendPostBroadcast(ACTION_RESTOREFOLDER, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			// A cancelled task sends only the cancel broadcast; the listener receives no
    			// onPost call.
    			tasks.remove(getTaskKey(type, ACTION_RESTOREFOLDER));
    			sendCancelBroadcast(ACTION_RESTOREFOLDER, type);
    		}
    	};
    	// execute() runs onPreExecute synchronously before returning, so the prepare broadcast and
    	// l.onPre() happen before the task is stored in tasks.
    	task.execute();
    	// The entry is keyed by type and action, not by ids, so a second call of the same action
    	// and type overwrites the stored reference to the first task. The earlier task's own
    	// remove in onPostExecute or onCancelled then removes the newer entry.
    	tasks.put(getTaskKey(type, ACTION_RESTOREFOLDER), task);
    }
    
    
    /**
     * 永久删除指定文件夹
     * 
     * @param folderIds 要删除的文件夹编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void completeDeleteFolder(final List<Long> folderIds, 
    		final String type, 
    		final WebServiceListener<Integer> l) {
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_COMPLETEDELETEFOLDER, type);
    			if (l != null) l.onPre();
    		}

    		@Override
    		protected Integer doInBackground(Void... params) {
                // Same rules as restoreFolder: -2 for an empty list, -1 continues to the next id,
                // and any other value stops the loop. Ids after the first non -1 result are not
                // deleted.
                int result = -2;
    			try {
                    for (Long folderId : folderIds) {
    					String xml = WebServiceImpl.completeDeleteFolder(mContext, type, getHost(type), folderId);
    					if (xml != null && xml.length() > 0) {
    						// As in restoreFolder, a true verifyXml causes one repeat of the
    						// delete request for this id, and only that reply is used.
    						if (verifyXml(xml, type)) {
    	    					xml = WebServiceImpl.completeDeleteFolder(mContext, type, getHost(type), folderId);
    						}
    						result = Integer.parseInt(xml);
    						if (result != -1) break;
    					} else {
    						break;
    					}
					}
    			} catch (Exception e) {
    				Logs.print(e);
					result = -2;
    			}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_COMPLETEDELETEFOLDER));
    			sendPostBroadcast(ACTION_COMPLETEDELETEFOLDER, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_COMPLETEDELETEFOLDER));
    			sendCancelBroadcast(ACTION_COMPLETEDELETEFOLDER, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_COMPLETEDELETEFOLDER), task);
    }
    
    
    /**
     * 共享文件(分享)
     * 
     * @param fileId 文件编号
     * @param uIdStr 人员编号
     * @param rightsStr 角色编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void setFileShare(final long fileId, final String uIdStr, final String rightsStr, 
    		final String type, final WebServiceListener<Integer> l) {
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_SETFILESHARE, type);
    			if (l != null) l.onPre();
    		}
    		
    		@Override
    		protected Integer doInBackground(Void... params) {
    			// With no loop, -2 stays the result when the reply is null or empty, as well as on
    			// an exception.
    			int result = -2;
    			try {
    				String xml = WebServiceImpl.setFileShare(mContext, type, getHost(type), fileId, uIdStr, rightsStr);
    				if (xml != null && xml.length() > 0) {
	    				// A true verifyXml sends the share request again with the same arguments,
	    				// and only the second reply is parsed.
	    				if (verifyXml(xml, type)) {
	    					xml = WebServiceImpl.setFileShare(mContext, type, getHost(type), fileId, uIdStr, rightsStr);
	    				}
	    				result = Integer.parseInt(xml);
    				}
				} catch (Exception e) {
					Logs.print(e);
				}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_SETFILESHARE));
    			sendPostBroadcast(ACTION_SETFILESHARE, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_SETFILESHARE));
    			sendCancelBroadcast(ACTION_SETFILESHARE, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_SETFILESHARE), task);
    }
    
    
    /**
     * 共享文件夹(分享)
     * 
     * @param folderId 文件夹编号
     * @param uIdStr 人员编号
     * @param rightsStr 角色编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void setFolderShare(final long folderId, final String uIdStr, final String rightsStr, 
    		final String type, final WebServiceListener<Integer> l) {
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_SETFOLDERSHARE, type);
    			if (l != null) l.onPre();
    		}
    		
    		@Override
    		protected Integer doInBackground(Void... params) {
    			// Same flow as setFileShare: a single request, -2 for an empty reply or any
    			// exception, otherwise the parsed integer.
    			int result = -2;
    			try {
    				String xml = WebServiceImpl.setFolderShare(mContext, type, getHost(type), folderId, uIdStr, rightsStr);
    				if (xml != null && xml.length() > 0) {
	    				// As in setFileShare, a true verifyXml sends the folder share request once
	    				// more before parsing.
	    				if (verifyXml(xml, type)) {
	    					xml = WebServiceImpl.setFolderShare(mContext, type, getHost(type), folderId, uIdStr, rightsStr);
	    				}
	    				result = Integer.parseInt(xml);
    				}
				} catch (Exception e) {
					Logs.print(e);
				}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_SETFOLDERSHARE));
    			sendPostBroadcast(ACTION_SETFOLDERSHARE, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_SETFOLDERSHARE));
    			sendCancelBroadcast(ACTION_SETFOLDERSHARE, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_SETFOLDERSHARE), task);
    }
    
    
    /**
     * 添加文件到收藏夹
     * 
     * @param fileIds 文件编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void addFileFavorite(final List<Long> fileIds, 
    		final String type, final WebServiceListener<Integer> l) {
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_ADDFILEFAVORITE, type);
    			if (l != null) l.onPre();
    		}

    		@Override
    		protected Integer doInBackground(Void... params) {
                // Same loop rules as restoreFolder: -1 continues to the next file and any other
                // result stops. Files after that point are not added.
                int result = -2;
    			try {
                    for (Long fileId : fileIds) {
    					String xml = WebServiceImpl.addFileFavorite(mContext, type, getHost(type), fileId);
    					if (xml != null && xml.length() > 0) {
    						if (verifyXml(xml, type)) {
    	    					xml = WebServiceImpl.addFileFavorite(mContext, type, getHost(type), fileId);
    						}
    						result = Integer.parseInt(xml);
    						if (result != -1) break;
    					} else {
    						break;
    					}
					}
    			} catch (Exception e) {
    				Logs.print(e);
					result = -2;
    			}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_ADDFILEFAVORITE));
    			sendPostBroadcast(ACTION_ADDFILEFAVORITE, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_ADDFILEFAVORITE));
    			sendCancelBroadcast(ACTION_ADDFILEFAVORITE, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_ADDFILEFAVORITE), task);
    }
    
    
    /**
     * 添加文件夹到收藏夹
     * 
     * @param folderIds 文件夹编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void addFolderFavorite(final List<Long> folderIds, 
    		final String type, final WebServiceListener<Integer> l) {
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_ADDFOLDERFAVORITE, type);
    			if (l != null) l.onPre();
    		}

    		@Override
    		protected Integer doInBackground(Void... params) {
                // Same loop rules as restoreFolder, applied to folder ids.
                int result = -2;
    			try {
                    for (Long folderId : folderIds) {
    					String xml = WebServiceImpl.addFolderFavorite(mContext, type, getHost(type), folderId);
    					if (xml != null && xml.length() > 0) {
    						if (verifyXml(xml, type)) {
    	    					xml = WebServiceImpl.addFolderFavorite(mContext, type, getHost(type), folderId);
    						}
    						result = Integer.parseInt(xml);
    						if (result != -1) break;
    					} else {
    						break;
    					}
					}
    			} catch (Exception e) {
    				Logs.print(e);
					result = -2;
    			}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_ADDFOLDERFAVORITE));
    			sendPostBroadcast(ACTION_ADDFOLDERFAVORITE, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_ADDFOLDERFAVORITE));
    			sendCancelBroadcast(ACTION_ADDFOLDERFAVORITE, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_ADDFOLDERFAVORITE), task);
    }
    
    
    /**
     * 从收藏夹中删除文件
     * 
     * @param fileIds 文件编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void delFileFavorite(final List<Long> fileIds, 
    		final String type, final WebServiceListener<Integer> l) {
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_DELFILEFAVORITE, type);
    			if (l != null) l.onPre();
    		}

    		@Override
    		protected Integer doInBackground(Void... params) {
                // Same loop rules as restoreFolder. An empty fileIds list yields -2 without
                // calling the server.
                int result = -2;
    			try {
                    for (Long fileId : fileIds) {
    					String xml = WebServiceImpl.delFileFavorite(mContext, type, getHost(type), fileId);
    					if (xml != null && xml.length() > 0) {
    						if (verifyXml(xml, type)) {
    	    					xml = WebServiceImpl.delFileFavorite(mContext, type, getHost(type), fileId);
    						}
    						result = Integer.parseInt(xml);
    						if (result != -1) break;
    					} else {
    						break;
    					}
					}
    			} catch (Exception e) {
    				Logs.print(e);
					result = -2;
    			}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_DELFILEFAVORITE));
    			sendPostBroadcast(ACTION_DELFILEFAVORITE, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_DELFILEFAVORITE));
    			sendCancelBroadcast(ACTION_DELFILEFAVORITE, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_DELFILEFAVORITE), task);
    }
    
    
    /**
     * 从收藏夹中删除文件夹
     * 
     * @param folderIds 文件夹编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void delFolderFavorite(final List<Long> folderIds, 
    		final String type, final WebServiceListener<Integer> l) {
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_DELFOLDERFAVORITE, type);
    			if (l != null) l.onPre();
    		}

    		@Override
    		protected Integer doInBackground(Void... params) {
                // Same loop rules as restoreFolder, applied to folder ids for removal from the
                // favorites.
                int result = -2;
    			try {
                    for (Long folderId : folderIds) {
    					String xml = WebServiceImpl.delFolderFavorite(mContext, type, getHost(type), folderId);
    					if (xml != null && xml.length() > 0) {
    						if (verifyXml(xml, type)) {
    	    					xml = WebServiceImpl.delFolderFavorite(mContext, type, getHost(type), folderId);
    						}
    						result = Integer.parseInt(xml);
    						if (result != -1) break;
    					} else {
    						break;
    					}
					}
    			} catch (Exception e) {
    				Logs.print(e);
					result = -2;
    			}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_DELFOLDERFAVORITE));
    			sendPostBroadcast(ACTION_DELFOLDERFAVORITE, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_DELFOLDERFAVORITE));
    			sendCancelBroadcast(ACTION_DELFOLDERFAVORITE, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_DELFOLDERFAVORITE), task);
    }
    
    
    /**
     * Every callback has an empty default, so subclasses override only what they need. The methods
     * here call only onPre() and onPost(String, T).
     */
    public abstract static class WebServiceListener<T>{
    	public void onPre() {}
    	public void onPost(String type, T result) {}
    	/**
    	 * Not called by any method in this class; it has an empty default body.
    	 */
    	public void onPost(String type, List<T> results) {}
		public void onPost(List<T> results) {}
    }
}
