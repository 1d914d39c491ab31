package com.bradarel.api;

import android.content.Context;
import android.os.AsyncTask;

import com.bradarel.cache.Logs;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.EditLockBizInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.utils.ParserUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class WebServiceManager {
	/**
	 * Each action is prefixed with CLASS_NAME, so receivers can tell these broadcasts apart from
	 * other actions with the same suffix.
	 */
	public static final String ACTION_ADDFILEINTEREST 					= CLASS_NAME + "ACTION_ADDFILEINTEREST";
	public static final String ACTION_ADDFOLDERINTEREST 				= CLASS_NAME + "ACTION_ADDFOLDERINTEREST";
	public static final String ACTION_DELFILEINTEREST 					= CLASS_NAME + "ACTION_DELFILEINTEREST";
	public static final String ACTION_DELFOLDERINTEREST 				= CLASS_NAME + "ACTION_DELFOLDERINTEREST";
	public static final String ACTION_LOCKFILE							= CLASS_NAME + "ACTION_LOCKFILE";
	public static final String ACTION_UNLOCKFILE						= CLASS_NAME + "ACTION_UNLOCKFILE";

	Context mContext;
	/**
	 * Running tasks keyed by getTaskKey(code, action). A second call with the same code and action
	 * replaces the entry, and whichever task finishes first removes that key.
	 */
	ConcurrentHashMap<String, AsyncTask<?, ?, ?>> tasks;

	public void addFileInterest(final List<Long> fileIds, final String code, final WebServiceListener<Integer> l){
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDFILEINTEREST, code);
				if (l != null) {
					l.onPre();
				}
			}
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					// -2 is returned when the list is empty, when the first reply is empty, or
					// when parsing throws.
					int result = -2;
					String xml;
					// Ids are sent one at a time. A parsed -1 moves on to the next id, and any
					// other value or an empty reply stops the loop. For ids [5, 7, 9] with replies
					// "-1" then "0", the result is 0 and id 9 is never sent.
					for (long fileId : fileIds) {
						xml = WebServiceImpl.addFileInterest(mContext, code, getHost(code), fileId);
						if (xml != null && xml.length() > 0) {
							// When verifyXml returns true, the same request is sent once more and
							// that second reply is used without checking it again.
							if (verifyXml(xml, code)) {
								xml = WebServiceImpl.addFileInterest(mContext, code, getHost(code), fileId);
							}
							// A reply that is not an integer throws here and is logged, and the
							// method then returns -2.
							result = Integer.parseInt(xml);
							if (result == -1) {
								continue;
							}
						}
						break;
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Remove the task before broadcasting so listeners reacting to the result see no
				// stale task entry.
				tasks.remove(getTaskKey(code, ACTION_ADDFILEINTEREST));
				sendPostBroadcast(ACTION_ADDFILEINTEREST, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDFILEINTEREST));
				sendCancelBroadcast(ACTION_ADDFILEINTEREST, code);
			}
		};
		task.execute();
		// onPreExecute has already run on this thread inside execute(), so the prepare broadcast
		// goes out before the task is registered.
		tasks.put(getTaskKey(code, ACTION_ADDFILEINTEREST), task);
	}

	public void addFolderInterest(final List<Long> folderIds, final String code, final WebServiceListener<Integer> l){
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDFOLDERINTEREST, code);
				if (l != null) {
					l.onPre();
				}
			}
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					int result = -2;
					String xml;
					// Same rule as addFileInterest: -1 moves on to the next id, and anything else
					// or an empty reply stops with that result.
					for (long folderId : folderIds) {
						xml = WebServiceImpl.addFolderInterest(mContext, code, getHost(code), folderId);
						if (xml != null && xml.length() > 0) {
							if (verifyXml(xml, code)) {
								xml = WebServiceImpl.addFolderInterest(mContext, code, getHost(code), folderId);
							}
							result = Integer.parseInt(xml);
							if (result == -1) {
								continue;
							}
						}
						break;
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_ADDFOLDERINTEREST));
				sendPostBroadcast(ACTION_ADDFOLDERINTEREST, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDFOLDERINTEREST));
				sendCancelBroadcast(ACTION_ADDFOLDERINTEREST, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_ADDFOLDERINTEREST), task);
	}

	public void delFileInterest(final List<Long> fileIds, final String code, final WebServiceListener<Integer> l){
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_DELFILEINTEREST, code);
				if (l != null) {
					l.onPre();
				}
			}
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					int result = -2;
					String xml;
					// Same rule as addFileInterest: -1 moves on to the next id, and anything else
					// or an empty reply stops with that result.
					for (long fileId : fileIds) {
						xml = WebServiceImpl.delFileInterest(mContext, code, getHost(code), fileId);
						if (xml != null && xml.length() > 0) {
							if (verifyXml(xml, code)) {
								xml = WebServiceImpl.delFileInterest(mContext, code, getHost(code), fileId);
							}
							result = Integer.parseInt(xml);
							if (result == -1) {
								continue;
							}
						}
						break;
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_DELFILEINTEREST));
				sendPostBroadcast(ACTION_DELFILEINTEREST, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_DELFILEINTEREST));
				sendCancelBroadcast(ACTION_DELFILEINTEREST, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_DELFILEINTEREST), task);
	}

	public void delFolderInterest(final List<Long> folderIds, final String code, final WebServiceListener<Integer> l){
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_DELFOLDERINTEREST, code);
				if (l != null) {
					l.onPre();
				}
			}
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					int result = -2;
					String xml;
					// Same rule as addFileInterest: -1 moves on to the next id, and anything else
					// or an empty reply stops with that result.
					for (long folderId : folderIds) {
						xml = WebServiceImpl.delFolderInterest(mContext, code, getHost(code), folderId);
						if (xml != null && xml.length() > 0) {
							if (verifyXml(xml, code)) {
								xml = WebServiceImpl.delFolderInterest(mContext, code, getHost(code), folderId);
							}
							result = Integer.parseInt(xml);
							if (result == -1) {
								continue;
							}
						}
						break;
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_DELFOLDERINTEREST));
				sendPostBroadcast(ACTION_DELFOLDERINTEREST, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_DELFOLDERINTEREST));
				sendCancelBroadcast(ACTION_DELFOLDERINTEREST, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_DELFOLDERINTEREST), task);
	}

	/**
	 * Unlike the interest calls, the result is parsed into an EditLockBizInfo. It is null when the
	 * reply is empty or parsing fails, and that null is passed on to the broadcast and the
	 * listener.
	 */
	public void lockFile(final long fileId, final int clientType, final String code, final WebServiceListener<EditLockBizInfo> l){
		AsyncTask<Void, Void, EditLockBizInfo> task = new AsyncTask<Void, Void, EditLockBizInfo>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_LOCKFILE, code);
				if (l != null) {
					l.onPre();
				}
			}
			@Override
			protected EditLockBizInfo doInBackground(Void... params) {
				try {
					String xml = WebServiceImpl.lockFile(mContext, code, getHost(code), fileId, clientType);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.lockFile(mContext, code, getHost(code), fileId, clientType);
						}
						return ParserUtils.toObjectInfo(EditLockBizInfo.class, xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(EditLockBizInfo result) {
				tasks.remove(getTaskKey(code, ACTION_LOCKFILE));
				sendPostBroadcast(ACTION_LOCKFILE, result, code);
				if (l != null) {
					l.onPost(code, result);
				}
			}
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_LOCKFILE));
				sendCancelBroadcast(ACTION_LOCKFILE, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_LOCKFILE), task);
	}
	
	/**
	 * There is no listener here, so the outcome reaches callers only through the ACTION_UNLOCKFILE
	 * broadcasts.
	 */
	public void unlockFile(final long fileId, final int clientType, final String code){
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_UNLOCKFILE, code);
			}
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String xml = WebServiceImpl.unlockFile(mContext, code, getHost(code), fileId, clientType);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.unlockFile(mContext, code, getHost(code), fileId, clientType);
						}
						// An unparsable reply throws, is logged, and yields -2.
						return Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_UNLOCKFILE));
				sendPostBroadcast(ACTION_UNLOCKFILE, result.intValue(), code);
			}
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_UNLOCKFILE));
				sendCancelBroadcast(ACTION_UNLOCKFILE, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_UNLOCKFILE), task);
	}

	/**
	 * Runs on the calling thread and blocks until every request, including the per-item lookups in
	 * talkBizHandle, has returned. Returns null on an empty reply or on failure.
	 */
	public TalkBizInfo getTalkByTalkId_NoAsync(final long talkId, final String code) {
		TalkBizInfo talkBizInfo = null;
		try {
			String xml = WebServiceImpl.getTalkByTalkId(mContext, code, getHost(code), talkId);
			if (xml != null && xml.length() > 0) {
				if (verifyXml(xml, code)) {
					xml = WebServiceImpl.getTalkByTalkId(mContext, code, getHost(code), talkId);
				}
				talkBizInfo = ParserUtils.toObjectInfo(TalkBizInfo.class, xml);
				talkBizInfo = talkBizHandle(talkBizInfo, code);
			}
		} catch (Exception e) {
			Logs.print(e);
		}
		return talkBizInfo;
	}

	/**
	 * Returns null on an empty reply or on failure. Otherwise each parsed item is replaced in
	 * place by its talkBizHandle result.
	 */
	public ArrayList<TalkBizInfo> getWorkshopList_NoAsync(final String code) {
		ArrayList<TalkBizInfo> list = null;
		try {
			String xml = WebServiceImpl.getWorkshopList(mContext, code, getHost(code));
			if (xml != null && xml.length() > 0) {
				if (verifyXml(xml, code)) {
					xml = WebServiceImpl.getWorkshopList(mContext, code, getHost(code));
				}
				list = ParserUtils.toObjectList(TalkBizInfo.class, xml);
				int len = list.size();
				for (int i = 0 ; i < len; i++) {
					list.set(i, talkBizHandle(list.get(i), code));
				}
				return list;
			}
		} catch (Exception e) {
			Logs.print(e);
		}
		return list;
	}

	/**
	 * Completes the file and folder entries of a talk, which may point at other servers. A null
	 * input is returned unchanged.
	 */
	TalkBizInfo talkBizHandle(TalkBizInfo talkBizInfo, String code) {
		if (talkBizInfo == null) return talkBizInfo;
		ServerInfo serverInfo = getServerInfo(code);
		if (serverInfo != null) {
			// Entries are rebuilt for this server's id before the file and folder lists are read,
			// so those lists come from the converted object.
			talkBizInfo = TalkBizInfo.getTalkBizInfo(talkBizInfo, serverInfo.getServerId());
		}
		List<TalkBizInfo.FileInfo> files = talkBizInfo.getFileList();
		List<TalkBizInfo.FolderInfo> folders = talkBizInfo.getFolderList();
		if (files != null) {
			TalkBizInfo.FileInfo fileInfo;
			ServerInfo fserverInfo;
			boolean one, two;
			int len = files.size();
			for (int i = 0; i < len; i++) {
				fileInfo = files.get(i);
				// An entry is refreshed when it lives on another server, or when it has an id but
				// no name. It is refreshed only if that server is known locally, and the lookup
				// goes to that entry's own server.
				one = serverInfo.getServerId() != fileInfo.getServerId();
				two = fileInfo.getFileId() > 0 && fileInfo.getFileName() == null;
				fserverInfo = getServerInfo(fileInfo.getServerId());
				if ((one || two) && fserverInfo != null) {
					try {
						String xml = WebServiceImpl.getFileInfo(mContext, fserverInfo.getServerCode(), getHost(fserverInfo.getServerCode()), fileInfo.getFileId());
						BaseBizExInfo baseBizExInfo = ParserUtils.toObjectInfo(BaseBizExInfo.class, xml);
						// The reply is accepted only when its id matches the requested one, so a
						// reply for a different item never overwrites this entry.
						if (baseBizExInfo != null && baseBizExInfo.getFid() == fileInfo.getFileId()) {
							fileInfo.setFileName(baseBizExInfo.getFName());
							fileInfo.setParentFolderId(baseBizExInfo.getParentFolderId());
							fileInfo.setVersion(baseBizExInfo.getVersion());
							fileInfo.setShared(baseBizExInfo.getIsShareSetting());
							files.set(i, fileInfo);
						}
					} catch (Exception e) {
						Logs.print(e);
					}
				}
			}
		}
		if (folders != null) {
			TalkBizInfo.FolderInfo folderInfo;
			ServerInfo fserverInfo;
			boolean one, two;
			int len = folders.size();
			for (int i = 0; i < len; i++) {
				folderInfo = folders.get(i);
				one = serverInfo.getServerId() != folderInfo.getServerId();
				// Same test as for files. Folders copy name, parent and share setting but no
				// version.
				two = folderInfo.getFolderId() > 0 && folderInfo.getFolderName() == null;
				fserverInfo = getServerInfo(folderInfo.getServerId());
				if ((one || two) && fserverInfo != null) {
					try {
						String xml = WebServiceImpl.getFolderInfo(mContext, fserverInfo.getServerCode(), getHost(fserverInfo.getServerCode()), folderInfo.getFolderId());
						BaseBizExInfo baseBizExInfo = ParserUtils.toObjectInfo(BaseBizExInfo.class, xml);
						if (baseBizExInfo != null && baseBizExInfo.getFid() == folderInfo.getFolderId()) {
							folderInfo.setFolderName(baseBizExInfo.getFName());
							folderInfo.setParentFolderId(baseBizExInfo.getParentFolderId());
							folderInfo.setShared(baseBizExInfo.getIsShareSetting());
							folders.set(i, folderInfo);
						}
					} catch (Exception e) {
						Logs.print(e);
					}
				}
			}
		}
		talkBizInfo.setFileList(files);
		talkBizInfo.setFolderList(folders);
		return talkBizInfo;
	}
	
	/**
	 * Every callback has an empty default, so subclasses override only what they use. This class
	 * calls only onPre() and onPost(code, result).
	 */
	public static abstract class WebServiceListener <T> {
		public void onPre() {}
		public void onPost(final List<T> result) {}
		public void onPost(final String code, final T result) {}
		public void onPost(final String code, final List<T> result) {}
	}
}
