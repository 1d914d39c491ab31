package com.bradarel.api;

import android.content.Context;
import android.os.AsyncTask;

import com.bradarel.cache.Logs;
import com.bradarel.model.DocLogInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.utils.ParserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class WebServiceManager {

	public static final String ACTION_GETFILELOGLISTFROM = CLASS_NAME + "ACTION_GETFILELOGLISTFROM";
	public static final String ACTION_GETFOLDERLOGLISTFROM = CLASS_NAME + "ACTION_GETFOLDERLOGLISTFROM";
	public static final String ACTION_ADDWORKSHOP = CLASS_NAME + "ACTION_ADDWORKSHOP";
	public static final String ACTION_SETUPWORKSHOP = CLASS_NAME + "ACTION_SETUPWORKSHOP";
	public static final String ACTION_QUITWORKSHOP = CLASS_NAME + "ACTION_QUITWORKSHOP";
	public static final String ACTION_CHANGEWORKSHOPNAME = CLASS_NAME + "ACTION_CHANGEWORKSHOPNAME";
	public static final String ACTION_DELWORKSHOP = CLASS_NAME + "ACTION_DELWORKSHOP";
	public static final String ACTION_GETTALKBYUSERID = CLASS_NAME + "ACTION_GETTALKBYUSERID";

	/**
	 * Callbacks default to no-ops, so a subclass overrides only the ones it needs. Each request
	 * calls onPre and then onPost(code, result), and result may be null.
	 */
	public static abstract class WebServiceListener<T> {
		public void onPre() {
		}
		public void onPost(List<T> result) {
		}
		public void onPost(String code, T result) {
		}
		public void onPost(String code, List<T> result) {
		}
	}

	Context mContext;
	/**
	 * Running tasks are keyed by code plus action. At most one task per pair is tracked, and each
	 * entry is removed when its task finishes or is cancelled.
	 */
	ConcurrentHashMap<String, AsyncTask<?, ?, ?>> tasks;

	/**
	 * Fetches one page of log entries for a file, using position and rows as the paging window.
	 * The results reach both the listener and the broadcasts tagged with code.
	 */
	public void getFileLogListFrom(final long fileId, final int operateType,
	        final int position, final int rows, final String code,
			final WebServiceListener<DocLogInfo> l) {
		// AsyncTask runs onPreExecute, onPostExecute and onCancelled on the main thread, so the
		// broadcasts and listener calls happen there. Only doInBackground performs the network
		// request.
		AsyncTask<Void, Void, ArrayList<DocLogInfo>> task = new AsyncTask<Void, Void, ArrayList<DocLogInfo>>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_GETFILELOGLISTFROM, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected ArrayList<DocLogInfo> doInBackground(Void... params) {
				// This stays null when the reply is empty or any step throws. A null result leads
				// to the error broadcast, while the listener still receives the null.
				ArrayList<DocLogInfo> loglists = null;

				try {
					String xml = WebServiceImpl.getFileLogListFrom(mContext, code, getHost(code),
			                fileId, operateType, position, rows);
					if (xml != null && xml.length() > 0) {
						// When verifyXml returns true the same request is sent once more and its
						// reply is parsed without being checked again. If that second reply is
						// null or empty, the parser receives it as is.
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.getFileLogListFrom(mContext, code, getHost(code),
					                fileId, operateType, position, rows);
						}

						loglists = ParserUtils.toObjectList(DocLogInfo.class, xml);
					}
				} catch (Exception e) {
					// Network and parse failures are only logged here. The caller learns about
					// them only through the null result.
					Logs.print(e);
				}

				return loglists;
			}

			@Override
			protected void onPostExecute(ArrayList<DocLogInfo> result) {
				tasks.remove(getTaskKey(code, ACTION_GETFILELOGLISTFROM));
				// A non-null list, even an empty one, counts as success and is broadcast with the
				// post action.
				if (result != null) {
					sendPostBroadcast(ACTION_GETFILELOGLISTFROM, result, code);
				} else {
					sendErrorBroadcast(ACTION_GETFILELOGLISTFROM, code);
				}
				if (l != null) {
					l.onPost(code, result);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_GETFILELOGLISTFROM));
				sendCancelBroadcast(ACTION_GETFILELOGLISTFROM, code);
			}
		};
		task.execute();
		// The task is registered only after execute(), and execute() runs onPreExecute
		// synchronously, so the task is not yet in the map during the prepare broadcast. The key
		// combines code and action, so a second call with the same code replaces this entry while
		// the first task keeps running, and the first one to finish removes whichever entry is
		// then stored under that key.
		tasks.put(getTaskKey(code, ACTION_GETFILELOGLISTFROM), task);
	}

	/**
	 * Works like getFileLogListFrom, but for a folder's logs. It has the same retry, null and
	 * broadcast rules.
	 */
	public void getFolderLogListFrom(final long folderId, final int operateType,
	        final int position, final int rows, final String code,
			final WebServiceListener<DocLogInfo> l) {
		AsyncTask<Void, Void, ArrayList<DocLogInfo>> task = new AsyncTask<Void, Void, ArrayList<DocLogInfo>>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_GETFOLDERLOGLISTFROM, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected ArrayList<DocLogInfo> doInBackground(Void... params) {
				ArrayList<DocLogInfo> loglists = null;

				try {
					String xml = WebServiceImpl.getFolderLogListFrom(mContext, code, getHost(code),
							folderId, operateType, position, rows);

					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.getFolderLogListFrom(mContext, code, getHost(code),
									folderId, operateType, position, rows);
						}

						loglists = ParserUtils.toObjectList(DocLogInfo.class, xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}

				return loglists;
			}

			@Override
			protected void onPostExecute(ArrayList<DocLogInfo> result) {
				tasks.remove(getTaskKey(code, ACTION_GETFOLDERLOGLISTFROM));
				if (result != null) {
					sendPostBroadcast(ACTION_GETFOLDERLOGLISTFROM, result, code);
				} else {
					sendErrorBroadcast(ACTION_GETFOLDERLOGLISTFROM, code);
				}
				if (l != null) {
					l.onPost(code, result);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_GETFOLDERLOGLISTFROM));
				sendCancelBroadcast(ACTION_GETFOLDERLOGLISTFROM, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_GETFOLDERLOGLISTFROM), task);
	}

	/**
	 * Creates a workshop with the given name. The server's integer reply, or -2 on failure, goes
	 * to both the listener and the broadcast.
	 */
	public void addWorkshop(final String name, final String code,
			final WebServiceListener<Integer> l) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDWORKSHOP, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String xml = WebServiceImpl.addWorkshop(mContext, code, getHost(code), name);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.addWorkshop(mContext, code, getHost(code), name);
						}
						// A reply that is not a plain integer throws NumberFormatException. That
						// exception is caught below, so the task returns -2.
						return Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				// -2 stands for any failure here: an empty or null reply, a reply that could not
				// be parsed, or a request that threw. Because of this, onPostExecute always
				// receives a non-null value and always sends a post broadcast, never an error
				// broadcast.
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_ADDWORKSHOP));
				// Integer results carry success or failure inside the value itself, so receivers
				// must inspect the code, including -2, rather than wait for an error broadcast.
				sendPostBroadcast(ACTION_ADDWORKSHOP, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDWORKSHOP));
				sendCancelBroadcast(ACTION_ADDWORKSHOP, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_ADDWORKSHOP), task);
	}

	/**
	 * The ID lists are sent as the strings given. This method applies no formatting or validation
	 * to them.
	 */
	public void setupWorkshop(final long talkId, final String accountIdString,
	        final String groupIdString, final String serverIdString,
	        final String fileIdString, final String folderString,
	        final String code, final WebServiceListener<Integer> l) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_SETUPWORKSHOP, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String xml = WebServiceImpl.setupWorkshop(mContext, code, getHost(code), talkId,
							accountIdString, groupIdString,
							serverIdString, fileIdString, folderString);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.setupWorkshop(mContext, code, getHost(code), talkId,
									accountIdString, groupIdString,
									serverIdString, fileIdString, folderString);
						}
						return Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_SETUPWORKSHOP));
				sendPostBroadcast(ACTION_SETUPWORKSHOP, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_SETUPWORKSHOP));
				sendCancelBroadcast(ACTION_SETUPWORKSHOP, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_SETUPWORKSHOP), task);
	}

	public void quitWorkshop(final long talkId, final String code,
			final WebServiceListener<Integer> l) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_QUITWORKSHOP, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String xml = WebServiceImpl.quitWorkshop(mContext, code, getHost(code), talkId);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.quitWorkshop(mContext, code, getHost(code), talkId);
						}
						return Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}

				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_QUITWORKSHOP));
				sendPostBroadcast(ACTION_QUITWORKSHOP, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_QUITWORKSHOP));
				sendCancelBroadcast(ACTION_QUITWORKSHOP, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_QUITWORKSHOP), task);
	}

	public void changeWorkshopName(final long talkId, final String titleString,
			final String code, final WebServiceListener<Integer> l) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_CHANGEWORKSHOPNAME, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String xml = WebServiceImpl.changeWorkshopName(mContext, code, getHost(code),
							talkId, titleString);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.changeWorkshopName(mContext, code, getHost(code),
									talkId, titleString);
						}
						return Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_CHANGEWORKSHOPNAME));
				sendPostBroadcast(ACTION_CHANGEWORKSHOPNAME, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_CHANGEWORKSHOPNAME));
				sendCancelBroadcast(ACTION_CHANGEWORKSHOPNAME, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_CHANGEWORKSHOPNAME), task);
	}

	public void delWorkshop(final long talkId, final String code,
			final WebServiceListener<Integer> l) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_DELWORKSHOP, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String xml = WebServiceImpl.delWorkshop(mContext, code, getHost(code), talkId);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.delWorkshop(mContext, code, getHost(code), talkId);
						}
						return Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_DELWORKSHOP));
				sendPostBroadcast(ACTION_DELWORKSHOP, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_DELWORKSHOP));
				sendCancelBroadcast(ACTION_DELWORKSHOP, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_DELWORKSHOP), task);
	}

	/**
	 * Looks up talk information for the given user. A missing or unparseable reply leads to an
	 * error broadcast, with null passed to the listener.
	 */
	public void getTalkByUserId(final long userId, final String code,
			final WebServiceListener<TalkBizInfo> l) {
		AsyncTask<Void, Void, TalkBizInfo> task = new AsyncTask<Void, Void, TalkBizInfo>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_GETTALKBYUSERID, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected TalkBizInfo doInBackground(Void... params) {
				// This stays null on an empty reply or an exception, and that null leads to the
				// error broadcast below.
				TalkBizInfo talkInfo = null;

				try {
					String xml = WebServiceImpl.getTalkByUserId(mContext, code, getHost(code), userId);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.getTalkByUserId(mContext, code, getHost(code), userId);
						}
						talkInfo = ParserUtils.toObjectInfo(TalkBizInfo.class, xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}

				return talkInfo;
			}

			@Override
			protected void onPostExecute(TalkBizInfo result) {
				tasks.remove(getTaskKey(code, ACTION_GETTALKBYUSERID));
				// Here the listener is called before the broadcast, which is the reverse of the
				// other requests, so the listener sees the result before any receivers do.
				if (l != null) {
					l.onPost(code, result);
				}
				if (result != null) {
					sendPostBroadcast(ACTION_GETTALKBYUSERID, result, code);
				} else {
					sendErrorBroadcast(ACTION_GETTALKBYUSERID, code);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_GETTALKBYUSERID));
				sendCancelBroadcast(ACTION_GETTALKBYUSERID, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_GETTALKBYUSERID), task);
	}
}
