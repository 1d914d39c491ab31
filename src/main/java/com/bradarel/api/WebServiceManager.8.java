package com.bradarel.api;

import android.content.Context;
import android.os.AsyncTask;

import com.bradarel.cache.Logs;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ccd WebService后台任务管理接口.
 */

public class WebServiceManager {
    /**
	 * 文件恢复
	 */
	public static final String ACTION_RESTOREFILE= CLASS_NAME + "ACTION_RESTOREFILE";
	/**
	 * 文件删除
	 */
	public static final String ACTION_COMPLETEDELETEFILE= CLASS_NAME + "ACTION_COMPLETEDELETEFILE";
	/**
     * 文件复制
     */
    public static final String ACTION_COPYTALKFILE = CLASS_NAME + "ACTION_COPYTALKFILE";
    /**
	 * 上传文件
	 */
	public static final String ACTION_PREPAREFILEUPLOAD= CLASS_NAME + "ACTION_PREPAREFILEUPLOAD";
	/**
	 * 创建文件夹
	 */
	public static final String ACTION_ADDFOLDER= CLASS_NAME + "ACTION_ADDFOLDER";
	/**
	 * 复制文件夹
	 */
	public static final String ACTION_COPYFOLDER= CLASS_NAME + "ACTION_COPYFOLDER";
	/**
	 * 移动文件夹
	 */
	public static final String ACTION_MOVEFOLDER= CLASS_NAME + "ACTION_MOVEFOLDER";
	/**
     * 重命名文件夹
     */
    public static final String ACTION_RENAMEFOLDER = CLASS_NAME + "ACTION_RENAMEFOLDER";
    /**
     * 删除文件夹
     */
    public static final String ACTION_DELETEFOLDER = CLASS_NAME + "ACTION_DELETEFOLDER";
    
	
	
	Context mContext;
    /**
     * Running tasks are keyed by server code plus action, so one entry is kept per action and
     * server at a time.
     */
    ConcurrentHashMap<String, AsyncTask<?, ?, ?>> tasks;
    
    /**
     * WebService后台任务操作接口.
     * 
     * @param <T> 返回结果类型集合.
     */
    public static abstract class WebServiceListener<T> {
    	/**
    	 * 任务提交之前调用.
    	 */
    	public void onPre() {
    		
    	}
    	
    	/**
    	 * 任务提交之后调用.
    	 * @param code 服务器ID.
    	 * @param result 返回结果.
    	 */
    	public void onPost(String code, T result) {
    		
    	}
    	
    	/**
    	 * 任务列表提交之后调用.
    	 * @param code 服务器ID.
    	 * @param result 返回结果列表.
    	 */
    	public void onPost(String code, List<T> result) {
    		
    	}
    	
    	/**
    	 * 任务列表提交之后调用.
    	 * @param result 返回结果列表.
    	 */
    	public void onPost(List<T> result) {
    		
    	}
    }

	/**
	 * 恢复文件.
	 * @param fileIds 文件ID列表.
	 * @param code 服务器ID.
	 * @param l 任务操作接口.
	 */
	public void restoreFile(final List<Long> fileIds, final String code, final WebServiceListener<Integer> l) {
		// Each call builds a new task and registers it in tasks under getTaskKey(code, action); a
		// later call with the same server and action replaces the earlier entry.
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_RESTOREFILE, code);
        		
        		if(l != null) {
        			l.onPre();
        		}
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				// -2 is what an empty fileIds list, an empty first reply or any exception returns.
				int result = -2;
				try {
				    String xml = null;
				    // 逐个处理，返回-1时继续处理下一个
					for (Long fileId : fileIds) {
						// Files are sent one at a time in list order; only a reply of -1 moves on
						// to the next ID.
						xml = WebServiceImpl.restoreFile(mContext, code, getHost(code), fileId);
						if (xml == null || xml.length() <= 0) {
							// An empty reply stops the loop and keeps the previous result, so it
							// yields -1 if earlier files returned -1 and -2 if this was the first
							// file.
							break;
						}
						// When verifyXml returns true the same request is sent once more and that
						// second reply is parsed. It is not checked for null or empty, so a bad
						// second reply makes parseInt throw and the task returns -2.
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.restoreFile(mContext, code, getHost(code), fileId);
						}
						// A non-numeric reply throws NumberFormatException, which the catch below
						// turns into -2.
						result = Integer.parseInt(xml);
						// Any value other than -1 ends the batch and is returned, so later IDs are
						// not sent. For example, replies -1, 0 for IDs a, b stop after b and
						// return 0.
						if (result != -1) {
							break;
						}
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// The entry is removed before the broadcast and the listener run, so they see this
				// action as no longer held in tasks.
				tasks.remove(getTaskKey(code, ACTION_RESTOREFILE));
            	// result is never null here because doInBackground only returns ints, so the
            	// unboxing cannot fail.
            	sendPostBroadcast(ACTION_RESTOREFILE, result.intValue(), code);
            	
        		if(l != null) {
        			l.onPost(code, result);
        		}
			}
			
			// This overrides AsyncTask.onCancelled() even without @Override. The listener gets no
			// callback on cancel; only the cancel broadcast is sent.
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_RESTOREFILE));
            	sendCancelBroadcast(ACTION_RESTOREFILE, code);
            }
		};
		// execute() runs onPreExecute on the calling thread before returning, so the prepare
		// broadcast and l.onPre() happen before the task is put in tasks.
		task.execute();
		tasks.put(getTaskKey(code, ACTION_RESTOREFILE), task);
	}
	
	/**
	 * 彻底删除文件.
	 * @param fileIds 文件ID列表.
	 * @param code 服务器ID.
	 * @param l 任务操作接口.
	 */
	public void completeDeleteFile(final List<Long> fileIds, final String code, final WebServiceListener<Integer> l) {
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_COMPLETEDELETEFILE, code);
        		
        		if(l != null) {
        			l.onPre();
        		}
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				int result = -2;
				try {
				    String xml = null;
				    // 逐个处理，返回-1时继续处理下一个
					for (Long fileId : fileIds) {
						// This follows the same rules as restoreFile: in order, stop on an empty
						// reply, continue only on -1.
						xml = WebServiceImpl.completeDeleteFile(mContext, code, getHost(code), fileId);
						if (xml == null || xml.length() <= 0) {
							break;
						}
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.completeDeleteFile(mContext, code, getHost(code), fileId);
						}
						// The first value other than -1 is returned and the remaining IDs are
						// skipped.
						result = Integer.parseInt(xml);
						if (result != -1) {
							break;
						}
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_COMPLETEDELETEFILE));
            	sendPostBroadcast(ACTION_COMPLETEDELETEFILE, result.intValue(), code);
            	
        		if(l != null) {
        			l.onPost(code, result);
        		}
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_COMPLETEDELETEFILE));
            	sendCancelBroadcast(ACTION_COMPLETEDELETEFILE, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_COMPLETEDELETEFILE), task);
	}
	
	/**
	 * 讨论组文件-复制.
	 * @param parentId 目标目录ID.
	 * @param fileId 文件ID.
	 * @param code 服务器ID.
	 */
	public void copyTalkFile(final long parentId, final long fileId, final String code) {
		// There is no listener here, so callers learn the outcome only through the post and cancel
		// broadcasts.
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_COPYTALKFILE, code);
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				try {
				    String xml = WebServiceImpl.copyTalkFile(mContext, code, getHost(code), parentId, fileId);
				    if (xml == null || xml.length() <= 0) {
				        // An empty reply gives -2 without a second attempt.
				        return -2;
				    }
				    // verifyXml returning true triggers exactly one repeat of the request, and
				    // that reply is parsed as is.
				    if (verifyXml(xml, code)) {
				        xml = WebServiceImpl.copyTalkFile(mContext, code, getHost(code), parentId, fileId);
				    }
				    return Integer.parseInt(xml);
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_COPYTALKFILE));
            	sendPostBroadcast(ACTION_COPYTALKFILE, result.intValue(), code);
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_COPYTALKFILE));
            	sendCancelBroadcast(ACTION_COPYTALKFILE, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_COPYTALKFILE), task);
	}
	
	/**
	 * 文件上传之前，预处理.
	 * @param parentId 父目录ID.
	 * @param fileName 文件名.
	 * @param fileLength 文件大小.
	 * @param code 服务器ID.
	 */
	public void prepareFileUpload(final long parentId, final String fileName, final long fileLength, final String code) {
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_PREPAREFILEUPLOAD, code);
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				try {
				    // fileLength is passed through unchanged, and no check on it is made here.
				    String xml = WebServiceImpl.prepareFileUpload(mContext, code, getHost(code), parentId, fileName, fileLength);
				    if (xml == null || xml.length() <= 0) {
				        return -2;
				    }
				    if (verifyXml(xml, code)) {
				        xml = WebServiceImpl.prepareFileUpload(mContext, code, getHost(code), parentId, fileName, fileLength);
				    }
				    return Integer.parseInt(xml);
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_PREPAREFILEUPLOAD));
            	sendPostBroadcast(ACTION_PREPAREFILEUPLOAD, result.intValue(), code);
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_PREPAREFILEUPLOAD));
            	sendCancelBroadcast(ACTION_PREPAREFILEUPLOAD, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_PREPAREFILEUPLOAD), task);
	}
	
	/**
	 * 增加文件夹.
	 * @param parentId 目标目录ID.
	 * @param name 文件夹名称.
	 * @param code 服务器ID.
	 * @param l 任务操作接口.
	 */
	public void addFolder(final long parentId, final String name, final String code, final WebServiceListener<Integer> l) {
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_ADDFOLDER, code);
        		
        		if(l != null) {
        			l.onPre();
        		}
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				try {
				    // Single request; the result is -2 on an empty reply, a parse failure or any
				    // exception.
				    String xml = WebServiceImpl.addFolder(mContext, code, getHost(code), parentId, name);
                    if (xml == null || xml.length() <= 0) {
                        return -2;
                    }
                    if (verifyXml(xml, code)) {
                        xml = WebServiceImpl.addFolder(mContext, code, getHost(code), parentId, name);
                    }
                    return Integer.parseInt(xml);
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_ADDFOLDER));
                sendPostBroadcast(ACTION_ADDFOLDER, result.intValue(), code);
            	
        		if(l != null) {
        			l.onPost(code, result);
        		}
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDFOLDER));
                sendCancelBroadcast(ACTION_ADDFOLDER, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_ADDFOLDER), task);
	}
	
	/**
	 * 复制文件夹.
	 * @param parentId 目标目录ID.
	 * @param folderIds 文件夹ID列表.
	 * @param code 服务器ID.
	 */
	public void copyFolder(final long parentId, final List<Long> folderIds, final String code) {
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_COPYFOLDER, code);
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				int result = -2;
				try {
				    String xml = null;
				    // 逐个处理，返回-1时继续处理下一个
					for (Long folderId : folderIds) {
					    // Each folder is copied into the same parentId, in list order, until a
					    // reply other than -1.
					    xml = WebServiceImpl.copyFolder(mContext, code, getHost(code), parentId, folderId);
						if (xml == null || xml.length() <= 0) {
							break;
						}
						if (verifyXml(xml, code)) {
						    xml = WebServiceImpl.copyFolder(mContext, code, getHost(code), parentId, folderId);
						}
						// A failure partway through leaves earlier folders already copied, and
						// only the stopping result is reported.
						result = Integer.parseInt(xml);
						if (result != -1) {
							break;
						}
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_COPYFOLDER));
            	sendPostBroadcast(ACTION_COPYFOLDER, result.intValue(), code);
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_COPYFOLDER));
            	sendCancelBroadcast(ACTION_COPYFOLDER, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_COPYFOLDER), task);
	}
	
	/**
	 * 移动文件夹到目标目录.
	 * @param parentId 目标目录ID.
	 * @param folderIds 文件夹ID列表.
	 * @param code 服务器ID.
	 */
	public void moveFolder(final long parentId, final List<Long> folderIds, final String code) {
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_MOVEFOLDER, code);
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				int result = -2;
				try {
				    String xml = null;
				    // 逐个处理，返回-1时继续处理下一个
					for (Long folderId : folderIds) {
					    // Folders are moved one by one, so a stop partway leaves the earlier ones
					    // moved.
					    xml = WebServiceImpl.moveFolder(mContext, code, getHost(code), parentId, folderId);
						if (xml == null || xml.length() <= 0) {
							break;
						}
						if (verifyXml(xml, code)) {
						    xml = WebServiceImpl.moveFolder(mContext, code, getHost(code), parentId, folderId);
						}
						result = Integer.parseInt(xml);
						if (result != -1) {
							break;
						}
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_MOVEFOLDER));
            	sendPostBroadcast(ACTION_MOVEFOLDER, result.intValue(), code);
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_MOVEFOLDER));
            	sendCancelBroadcast(ACTION_MOVEFOLDER, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_MOVEFOLDER), task);
	}
	
	/**
	 * 重命名文件夹.
	 * @param folderId 文件夹ID.
	 * @param name 文件夹名.
	 * @param code 服务器ID.
	 * @param l 任务操作接口.
	 */
	public void renameFolder(final long folderId, final String name, final String code, final WebServiceListener<Integer> l) {
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_RENAMEFOLDER, code);
        		
        		if(l != null) {
        			l.onPre();
        		}
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					// Single request; the repeat after verifyXml uses the same folderId and name.
					String xml = WebServiceImpl.renameFolder(mContext, code, getHost(code), folderId, name);
					 if (xml == null || xml.length() <= 0) {
	                        return -2;
	                    }
	                    if (verifyXml(xml, code)) {
	                        xml = WebServiceImpl.renameFolder(mContext, code, getHost(code), folderId, name);
	                    }
	                    return Integer.parseInt(xml);
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_RENAMEFOLDER));
            	sendPostBroadcast(ACTION_RENAMEFOLDER, result.intValue(), code);
            	
        		if(l != null) {
        			l.onPost(code, result);
        		}
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_RENAMEFOLDER));
            	sendCancelBroadcast(ACTION_RENAMEFOLDER, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_RENAMEFOLDER), task);
	}
	
	/**
	 * 删除文件夹.
	 * @param folderIds 文件夹ID列表.
	 * @param code 服务器ID.
	 */
	public void deleteFolder(final List<Long> folderIds, final String code) {
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_DELETEFOLDER, code);
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				int result = -2;
				try {
				    String xml = null;
				    // 逐个处理，返回-1时继续处理下一个
					for (Long folderId : folderIds) {
					    // Folders are deleted in list order; an empty reply or a value other than
					    // -1 stops the rest.
					    xml = WebServiceImpl.deleteFolder(mContext, code, getHost(code), folderId);
						if (xml == null || xml.length() <= 0) {
							break;
						}
						if (verifyXml(xml, code)) {
						    xml = WebServiceImpl.deleteFolder(mContext, code, getHost(code), folderId);
						}
						result = Integer.parseInt(xml);
						if (result != -1) {
							break;
						}
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_DELETEFOLDER));
            	sendPostBroadcast(ACTION_DELETEFOLDER, result.intValue(), code);
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_DELETEFOLDER));
            	sendCancelBroadcast(ACTION_DELETEFOLDER, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_DELETEFOLDER), task);
	}
}
