/*
 * Static helpers for document screens: they check local download records, build breadcrumb labels,
 * breadcrumb ids and server path strings from a folder's path, map folder ids onto the fixed
 * negative root ids, and start activities, server requests and upload tasks. Local state is read
 * through LocalFileDao and UploadDao, each built from the logged-in user id and a server code,
 * while server lookups go through the WebServiceManager instance, whose listeners get their
 * results later in onPost. Opening a file tries the local copy first and asks the server only when
 * that fails. Opening a non-root folder checks existence and rights on the server before
 * MainActivity starts.
 */
package com.bradarel.logic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.api.WebServiceManager.WebServiceListener;
import com.bradarel.cache.Logs;
import com.bradarel.db.LocalFileDao;
import com.bradarel.db.ServerDB;
import com.bradarel.db.UploadDao;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.DocUpInfo;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.service.io.DocUDService;
import com.bradarel.service.io.OnLineEditDownTask;
import com.bradarel.ui.LogVersionActivity;
import com.bradarel.ui.ShareSettingActivity;
import com.bradarel.ui.adapter.DocAdapter;
import com.bradarel.ui.main.MainActivity;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.Md5Generator;
import com.bradarel.utils.OpenFileUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.widget.InputDialog.OnResultClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocHandler {
	public static final int DOWNLOADTYPE_NEW = 1;
	public static final int DOWNLOADTYPE_VERSION = 2;
	
	/** 
	 * 判断是否下载过 fversion值。 
	 */
	public static boolean isDownloadFinish(long fid,String version,String serverCode,Context context){
		// Returns false both when the DAO has no path for this id and version and when the
		// recorded file is gone from disk.
		LocalFileDao localFileDao = new LocalFileDao(context, LoginedUser.getId(context), serverCode);
		String filePath = localFileDao.getFilePath(fid, version);
		return filePath == null ? false : new File(filePath).exists();
	}
	public static boolean isDownloadFinish(long fid,String version,long serverId,Context context){
		boolean ret = false;
		// Resolves the numeric server id to its code first, so an unknown server id gives false
		// instead of a lookup.
		ServerInfo serverInfo = HostUtils.getServerInfo(context, serverId);
		if(serverInfo != null){
			LocalFileDao localFileDao = new LocalFileDao(context, LoginedUser.getId(context), serverInfo.getServerCode());
			String filePath = localFileDao.getFilePath(fid, version);
			if(filePath != null){
				ret = new File(filePath).exists();	
			}
		}
		return ret; 
	}
	/**
	 * 判断本地是否已有该版本。
	 */
	public static boolean isNewVersion(long fid,String version,String serverCode,Context context){
		LocalFileDao localFileDao = new LocalFileDao(context, LoginedUser.getId(context), serverCode);
		// The result is true when the requested version string is already among the versions
		// recorded locally for this file, and false on an empty list.
		List<String> arrVersion = localFileDao.getVersionList(fid);
		boolean newVersion = false;
		for (String ver : arrVersion) {
			if(ver.equals(version)){
				newVersion = true;
				break;
			}
		}
		return newVersion;
	}	
	
	/**计算进度长度。
	*/
	public static int getProgressWidth(Context context, int progress) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics(); 
	    int width=dm.widthPixels;
	    // The screen width is split into 100 steps, so progress is read as a percentage. For
	    // example, 1080 px at progress 45 gives 10.8 * 45 = 486 px.
	    double space_count = (double)width / 100;
	    return (int) (progress * space_count);
	}
	
	public static String[] getPathViewItemText(Context context,String servername,BaseBizExInfo folderInfo , long folderId){
		String company = context.getResources().getString(R.string.company);
		String mine = context.getResources().getString(R.string.mine);
		String share = context.getResources().getString(R.string.share);
		String favorite = context.getResources().getString(R.string.favorite);
		String recycle = context.getResources().getString(R.string.recycle);
		String[] str =null;
		// Splices the server name in after the first path segment and appends the folder name,
		// then splits the result into breadcrumb labels. For example, "A/B" with server "S" and
		// folder "C" becomes "A/S/B/C" and then {"A","S","B","C"}.
		if(folderInfo != null && folderInfo.getPathString()!=null){
			String pathStr=folderInfo.getPathString();
			StringBuilder builder=new StringBuilder(pathStr);
			int index_tran=pathStr.indexOf("\\");
			int index_dia=pathStr.indexOf("/");
			if(servername!=null){
				// A separator at index 0 counts as absent, so a path that starts with it, or has
				// no separator at all, gets the server name appended at the end instead.
				if(index_tran>0)
					builder.insert(index_tran+1, servername+"\\");
				else if(index_dia>0)
					builder.insert(index_dia+1, servername+"/");
				else
					builder.append("/"+servername);
			}
			// The backslash form wins whenever one appears after index 0, even if the path also
			// contains slashes; the same test picks the split character below, so the append and
			// the split always agree.
			if(index_tran>0)
				builder.append("\\"+folderInfo.getFName());
			else
				builder.append("/"+folderInfo.getFName());
				
			// The split takes a regex, so the four-character literal is one escaped backslash.
			if(index_tran>0)
				str = builder.toString().split("\\\\");
			else
				str = builder.toString().split("/");
		}else{
			// Without a path, the breadcrumb comes from the fixed root ids: -1 and -3 add the
			// server name as a second item when one is given. Any other id leaves the result null.
			if(servername != null) {
				if(folderId == -1)
					str = new String[]{company , servername};
				else if(folderId == -2)
					str = new String[]{mine};
				else if(folderId == -3)
					str = new String[]{share, servername};
				else if(folderId == -5)
					str = new String[]{favorite};
				else if(folderId == -4)
					str = new String[]{recycle};
			}else{ 
				if(folderId==-1)
					str=new String[]{company};
				else if(folderId==-2)
					str=new String[]{mine};
				else if(folderId==-3)
					str=new String[]{share};
				else if(folderId == -5)
					str = new String[]{favorite};
				else if(folderId == -4)
					str = new String[]{recycle};
			}
		}
		return str;
	}
	/** 获取路径栏各项的id
	 * @param serverCode 服务器code
	 * @param parentInfo 当前文件夹信息 
	 * @param folderId 当前文件夹id
	 * @return 返回文件id 路径
	 */
	public static String[] getPathViewItemId(Context context, String serverCode,BaseBizExInfo parentInfo, long folderId){
		String[] str = null;
		// Mirrors getPathViewItemText, but it uses the id path and appends the folder's own id, so
		// element i here pairs with label i there as long as the id path and the name path have
		// the same segments.
		if(parentInfo != null && parentInfo.getPath() != null){
			String pathStr=parentInfo.getPath();
			StringBuilder builder = new StringBuilder(pathStr);
			int index_tran=pathStr.indexOf("\\");
			int index_dia=pathStr.indexOf("/");
			if(serverCode != null){
				if(index_tran>0)
					builder.insert(index_tran+1, serverCode+"\\");
				else if(index_dia>0)
					builder.insert(index_dia+1, serverCode+"/");
				else
					builder.append("/"+serverCode);
			}
			if(index_tran>0)
				builder.append("\\"+parentInfo.getFid());
			else
				builder.append("/"+parentInfo.getFid());
				
			if(index_tran>0)
				str = builder.toString().split("\\\\");
			else
				str = builder.toString().split("/");
		}else{
			// Only the -1 and -3 roots get the server code as a second breadcrumb id, matching the
			// two-item labels those roots get in getPathViewItemText.
			boolean company = folderId == - 1;
			boolean share = folderId == -3;
			if (serverCode != null) {
				if (company || share) {
					str = new String[] { String.valueOf(folderId), serverCode };
				} else {
					str = new String[] { String.valueOf(folderId) };
				}
			} else {
				str = new String[] { String.valueOf(folderId) };
			}
		}
		return str;
	}
	/**
	 * 获取文件夹在服务器上的显示路径。
	 * @param context 上下文。
	 * @param servername 服务器名称。
	 * @param parentInfo 当前文件夹信息。
	 * @param folderId 当前文件夹id。-1，-2，-3，-4，-5 为固定的根目录。
	 */
	public static String getFileServerPathStr(Context context,String servername, BaseBizExInfo parentInfo , long folderId){
		String servicePath = "";
		String company = context.getResources().getString(R.string.company);
		String mine = context.getResources().getString(R.string.mine);
		String share = context.getResources().getString(R.string.share);
		String favorite = context.getResources().getString(R.string.favorite);
		String recycle = context.getResources().getString(R.string.recycle);
		// Unlike the breadcrumb helpers, this handles only "/" and accepts a separator at index 0.
		// A path with no "/" gets no server name, only the appended folder name.
		if(parentInfo != null && parentInfo.getPathString()!=null){
			StringBuilder builder=new StringBuilder(parentInfo.getPathString());
			int index=builder.indexOf("/");
			if(index>=0&&servername!=null)
				builder.insert(index+1, servername+"/");
			builder.append("/"+parentInfo.getFName());
			servicePath=builder.toString();
		}else if(folderId == -1){
			servicePath = company + "/"+servername;
		}else if(folderId == -2){
			servicePath = mine;
		}else if(folderId == -3){
			servicePath = share + "/"+servername;
		}else if(folderId == -5){
			servicePath = favorite +"/"+ servername;
		}else if(folderId == -4){
			servicePath = recycle +"/" +servername;
		}
		return servicePath;
	}
	/** 各数据表根目录id
	 * @param fId 文件夹id
	 * @param ownerId 所属者id，0 为公司文档，等于当前用户为我的文档，其它为共享文档
	 * 
	 * */
	public static long getRootID(long fId,int ownerId , Context context){
		// Only real ids (>= 0) are mapped, by owner: 0 gives -1, the current user gives -2, and
		// anyone else gives -3. For example, fId 42 with ownerId 0 returns -1. Negative ids are
		// already roots and pass through unchanged.
		if(fId>=0){
			if(ownerId == 0)fId=-1;
			else if(ownerId == LoginedUser.getId(context))fId=-2;
			else fId=-3;
		}
		return fId;
	}
	
	/** 获取用户权限，是否有管理权限
	 * @param context 上下文。
	 */
	public static boolean isManagerRights(Context context){
		boolean exist = false;
		int right = LoginedUser.getRight(context);
		int rights = 1;
		// Tests only the lowest bit of the user's rights mask: right 5 (binary 101) gives true,
		// right 4 (binary 100) gives false.
		if((right & rights) != 0){
			exist = true;
		}
		return exist;
	}
	
	public static boolean isOperateAction(String action){
		boolean isOperate = false;
		// True only for one of the twelve share, favorite, interest and lock actions listed below;
		// null or any other action gives false.
		if(action != null){
			if(action.equals(WebServiceManager.ACTION_SETFILESHARE)){
				isOperate = true;
			}else if (action.equals(WebServiceManager.ACTION_SETFOLDERSHARE)){
				isOperate = true;
			}else if (action.equals(WebServiceManager.ACTION_ADDFILEFAVORITE)){
				isOperate = true;
			}else if (action.equals(WebServiceManager.ACTION_DELFILEFAVORITE)){
				isOperate = true;
			}else if (action.equals(WebServiceManager.ACTION_ADDFOLDERFAVORITE)){
				isOperate = true;
			}else if (action.equals(WebServiceManager.ACTION_DELFOLDERFAVORITE)){
				isOperate = true;
			}else if (action.equals(WebServiceManager.ACTION_ADDFILEINTEREST)){
				isOperate = true;
			}else if (action.equals(WebServiceManager.ACTION_DELFILEINTEREST)){
				isOperate = true;
			}else if (action.equals(WebServiceManager.ACTION_ADDFOLDERINTEREST)){
				isOperate = true;
			}else if (action.equals(WebServiceManager.ACTION_DELFOLDERINTEREST)){
				isOperate = true;
			}else if (action.equals(WebServiceManager.ACTION_LOCKFILE)){
				isOperate = true;
			}else if (action.equals(WebServiceManager.ACTION_UNLOCKFILE)){
				isOperate = true;
			}
		}
		return isOperate;
	}
	
	/** 查看文件版本
	 * @param fid 文件id
	 * @param fType 类型
	 * @param serverId 服务器id
	 */
	public static void openLogVersion(long fid, int fType, String fName, long serverId, boolean openVersion,Activity context){
		// These extra keys must match the names LogVersionActivity reads; fromVersion carries the
		// openVersion flag.
		Intent intent = new Intent(context, LogVersionActivity.class);
		intent.putExtra("fId", fid);
		intent.putExtra("fType", fType);
		intent.putExtra("fName", fName);
		intent.putExtra("fromVersion", openVersion);
		intent.putExtra("serverId", serverId);
		context.startActivity(intent);
		// The transition override has to follow startActivity to apply to this launch.
		context.overridePendingTransition(R.anim.slide_fragment_right_in, R.anim.slide_fragment_fadeout);
	}		
	/** 打开权限设置
	 * @param fid 文件或文件夹id
	 * @param fType 类型
	 * @param serverId 服务器id
	 */
	public static void openRightsSrtting(long fid , int fType, long serverId, Activity context){
		// Same extras contract as openLogVersion, minus the name and flag, for
		// ShareSettingActivity.
		Intent intent = new Intent(context , ShareSettingActivity.class);
		intent.putExtra("fId", fid);
		intent.putExtra("fType", fType);
		intent.putExtra("serverId", serverId);
		context.startActivity(intent);
		context.overridePendingTransition(R.anim.slide_fragment_right_in, R.anim.slide_fragment_fadeout);
	}
	
	/** 编辑文件
	 * @param fid 
	 * @param fVersion
	 * @param fName
	 * @param serverCode
	 * @param context
	 */
	public static void editFile(long fid,String fVersion,String fName,String serverCode,Activity context){
		ServerInfo serverInfo = HostUtils.getServerInfo(context, serverCode);
		// An unknown server code silently does nothing; otherwise the download task for online
		// editing is started with the resolved numeric server id.
		if(serverInfo != null){
			OnLineEditDownTask task = new OnLineEditDownTask(fid, serverInfo.getServerId(), fName, fVersion, context);
			task.execute();
		}
	}
	public static void openFile(long fid,String fVersion,String fName,String serverCode,Activity context){
		LocalFileDao localFileDao = new LocalFileDao(context, LoginedUser.getId(context), serverCode);
		String filePath = localFileDao.getFilePath(fid, fVersion);
		// Fast path: an existing local copy of exactly this version is opened without a network
		// call. A missing record or a deleted file falls through to the server lookup in the
		// three-argument overload. If the file exists but the server code does not resolve,
		// nothing happens.
		if(filePath != null){
			File f = new File(filePath);
			if(f.exists()){
				ServerInfo serverInfo = HostUtils.getServerInfo(context, serverCode);
				if(serverInfo != null){
					String mainCode = StateManager.getMainCode(context);
					OpenFileUtils.openFile(fid, serverInfo.getServerId() ,fVersion, fName, mainCode, context);	
				}
			}else{
				openFile(fid, serverCode, context);
			}
		}else{
			openFile(fid, serverCode, context);
		}
	}	
	/** 打开文件
	 * @param fid
	 * @param serverCode
	 * @param context
	 */
	public static void openFile(long fid,String serverCode,Activity context){
		WebServiceManager webServiceManager = WebServiceManager.getInstance(context.getApplication());
		// The result arrives in onPost. An error reply is encoded as a sentinel fid together with
		// the error file type, so both are checked before the record is treated as a real file.
		webServiceManager.getFileInfo(fid, serverCode, true, new WebServiceListener<BaseBizExInfo>() {
			@Override
			public void onPost(String action, BaseBizExInfo result) {
				if(result == null){
					Toast.makeText(context, R.string.file_open_fail, Toast.LENGTH_LONG).show();
					return;
				}
				long fileId = result.getFid();
				if(fileId == Constant.Doc.DOC_ERROR_NOT_EXIST && result.getFType() == Constant.Doc.DOC_TYPE_ERROR){
					Toast.makeText(context, context.getString(R.string.OperateResult_NOT_EXIST), Toast.LENGTH_SHORT).show();
				}else if(fileId == Constant.Doc.DOC_ERROR_NO_RIGHTS && result.getFType() == Constant.Doc.DOC_TYPE_ERROR){
					Toast.makeText(context, context.getString(R.string.OperateResult_NO_RIGHTS), Toast.LENGTH_SHORT).show();
				}else if(result.getRights() == 0){
					Toast.makeText(context, context.getString(R.string.folder_share_norights), Toast.LENGTH_SHORT).show();
				}else{
					LocalFileDao localFileDao = new LocalFileDao(context, LoginedUser.getId(context), serverCode);
					// Uses the version the server reports as current, so an older local copy does
					// not match and the open-file dialog is shown instead.
					String filePath = localFileDao.getFilePath(fileId, result.getVersion());
					if(filePath != null){
						File f = new File(filePath);
						if(f.exists()){
							String mainCode = PreferencesUtils.getMainCode(context.getApplication());
							OpenFileUtils.openFile(fileId, result.getServerId(), result.getVersion(), result.getFName(), mainCode, context);
						}else{
							DialogUtils.showOpenFileDialog(result,serverCode,context);
						}
					}else{
						DialogUtils.showOpenFileDialog(result,serverCode,context);
					} 
				}
			}
		});
	}
	
	/** 打开文件夹
	 * @param folderId 文件夹id
	 * @param finish 是否返回上一页
	 */
	public static void openFolder(long folderId, long serviceId, Activity context, boolean finish){
		// Negative ids are fixed roots and open without a server round trip. Roots -1, -2 and -3
		// get OpenId 5, 6 and 7; other negative ids get no OpenId.
		if(folderId < 0){
			Intent intent = new Intent(context , MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putLong("folderId", folderId);
			bundle.putLong("serverId", serviceId);
			if(folderId == -1)bundle.putInt("OpenId", 5);
			else if(folderId == -2)bundle.putInt("OpenId", 6);
			else if(folderId == -3)bundle.putInt("OpenId", 7);
			intent.putExtra("data", bundle);
			context.startActivity(intent);
			if(finish)
				context.finish();
		}else{
			String code;
			// A positive server id is resolved through the local server table. Otherwise the main
			// server code stored in preferences is used.
			if(serviceId > 0){
				code = ServerDB.getInstance(context).getServerCode(serviceId);
			}else{
				code = PreferencesUtils.getMainCode(context.getApplication());
			}
			WebServiceManager webServiceManager = WebServiceManager.getInstance(context.getApplication());
			webServiceManager.getFolderInfo(folderId, code, new WebServiceListener<BaseBizExInfo>() {
				@Override
				public void onPost(String action, BaseBizExInfo result) {
					if(result == null){
						Toast.makeText(context, R.string.user_server_unusual, Toast.LENGTH_SHORT).show();
					}else{
						long fId = result.getFid();
						if(fId == Constant.Doc.DOC_ERROR_NOT_EXIST && result.getFType() == Constant.Doc.DOC_TYPE_ERROR){
							Toast.makeText(context, R.string.toast_operate_fail, Toast.LENGTH_SHORT).show();
						}else if(fId == Constant.Doc.DOC_ERROR_NO_RIGHTS && result.getFType() == Constant.Doc.DOC_TYPE_ERROR){
							Toast.makeText(context, R.string.OperateResult_NO_RIGHTS, Toast.LENGTH_SHORT).show();
						}else{
							Intent intent = new Intent(context , MainActivity.class);
							Bundle bundle = new Bundle();
							bundle.putLong("folderId", folderId);
							bundle.putLong("serverId", serviceId);
							// For a real folder, OpenId is picked from the owner, following the
							// same owner rule as getRootID: company 5, own 6, others 7.
							if(result.getOwnerId() == 0) bundle.putInt("OpenId", 5);
							else if(result.getOwnerId() == LoginedUser.getId(context.getApplication())) bundle.putInt("OpenId", 6);
							else bundle.putInt("OpenId", 7);
							intent.putExtra("data", bundle);
							context.startActivity(intent);
							// Finishing after startActivity lets the caller replace the current
							// screen rather than stack on it.
							if(finish)
								context.finish();
						}
					}
				}
			});
		}
	}
	/**文件重命名
	 * @param info
	 * @param activity
	 */
	public static void renameFile(final BaseBizExInfo info , final Activity activity) {
		String name = "";
		final String suffixStr;
		if(info.getFName() != null){
			// Only the base name is offered for editing and the extension is re-attached
			// afterwards. For example, "report.docx" prefills "report", and input "final" becomes
			// "final.docx". With no dot, or a dot only at index 0, the prefill is empty and the
			// input is used whole.
			int index = info.getFName().lastIndexOf(".");
			if(index > 0){
				name = info.getFName().substring(0, index);
				suffixStr = info.getFName().substring(index);
			}else{
				suffixStr = null;
			}
		}else{
			suffixStr = null;
		}
		DialogUtils.showInputDialog(activity,name ,new OnResultClickListener() {
			@Override
			public void onResult(Dialog dialog, CharSequence newName, CharSequence editText) {//重命名
				// Empty input leaves the dialog open, because dismiss runs only inside this
				// branch. The request is sent to the main server code, not to a server taken from
				// info.
				if(editText != null && editText.length() != 0){
					WebServiceManager webServiceManager = WebServiceManager.getInstance(activity);
					String input = suffixStr != null ? editText.toString()+suffixStr : editText.toString();
					webServiceManager.renameFile(info.getFid(),input , StateManager.getMainCode(activity), new WebServiceListener<Integer>() {
						@Override
		    			public void onPost(String action, Integer result) {
		    				// The failure toast is shown for any result other than -1.
		    				if(result != -1){
		    					Toast.makeText(activity,R.string.rename_fail, Toast.LENGTH_SHORT).show();
		    				}
		    			}
					});
					dialog.dismiss();
				}
			}
		});
	}
	/**文件夹重命名
	 * @param info
	 * @param activity
	 */
	public static void renameFolder(final BaseBizExInfo info , final Activity activity){
		// Folder names are edited whole, with no extension handling. The same empty-input rule and
		// the same -1 result check apply as in renameFile.
		DialogUtils.showInputDialog(activity, info.getFName(), new OnResultClickListener() {
			@Override
			public void onResult(Dialog dialog, CharSequence newName, CharSequence editText) {//重命名
				if(editText != null && editText.length() != 0){
					WebServiceManager webServiceManager = WebServiceManager.getInstance(activity);
					webServiceManager.renameFolder(info.getFid(),editText.toString() , StateManager.getMainCode(activity), new WebServiceListener<Integer>() {
						@Override
		    			public void onPost(String action, Integer result) {
		    				if(result != -1){
		    					Toast.makeText(activity,R.string.rename_fail, Toast.LENGTH_SHORT).show();
		    				}
		    			}
					});
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * 取消文件编辑锁定
	 * 
	 * @param fileId
	 * @param serverId
	 * @param context
	 */
	public static void unlockFile(long fileId, long serverId, Context context) {
		// Does nothing for an unknown server id. The request passes the fixed value 4 and has no
		// listener, so its outcome is not reported here.
		ServerInfo info = HostUtils.getServerInfo(context, serverId);
		if (info != null) {
			WebServiceManager webService = WebServiceManager.getInstance(context);
			webService.unlockFile(fileId, 4, info.getServerCode());
		}
	}
	
	/**上传文件
	 * @param context
	 * @param assetsPath
	 * @param folderId
	 * @param servicePath
	 * @param serverCode
	 * @param adapter
	 * @param txt_empty
	 */
	public static void uploadFile(final Context context,final String[] assetsPath, final long folderId, final String servicePath,final String serverCode, final BaseAdapter adapter, final TextView txt_empty){
		new AsyncTask<Void, Void, List<Integer>>() {//查询
			UploadDao uploadDao ;
			@Override
			protected void onPreExecute() {
				int userId = LoginedUser.getId(context);
				String mainCode = StateManager.getMainCode(context);
				uploadDao = UploadDao.getInstance(context, userId, mainCode);
			}
			@Override
			protected List<Integer> doInBackground(Void... params) {
				List<DocUpInfo>  notDownList = new ArrayList<DocUpInfo>();
				List<DocUpInfo>  existList = new ArrayList<DocUpInfo>();
				// Hashing each file lets a file already queued for the same folder, name, content
				// and server be reused rather than added twice. A path that fails to hash or query
				// is logged and skipped, so the others still upload.
				for (String path : assetsPath) {
					try{
						File f = new File(path);
						String md5 = Md5Generator.generate(f);
						DocUpInfo docUpInfo = uploadDao.isExistInfo(folderId, f.getName(), md5, serverCode);// 判断是否重复加入
						if(docUpInfo == null){
							DocUpInfo upInfo = new DocUpInfo();
							upInfo.setFolderId(folderId);
							upInfo.setServicePath(servicePath);
							upInfo.setServerCode(serverCode);
							upInfo.setFileName(f.getName());
							upInfo.setFileSize(f.length());
							upInfo.setMd5(md5);
							upInfo.setLocalFilePath(path);
							// New records start in state 3 with nothing uploaded, the current time
							// as upload date, the current user name and version "1.0".
							upInfo.setState(3);
							upInfo.setUploadSize(0L);
							upInfo.setUploadDate(new Date().getTime());
							upInfo.setUploadUser(LoginedUser.getUserName(context));
							upInfo.setVersion("1.0");
							notDownList.add(upInfo);
						}else{
							existList.add(docUpInfo);
						}
					}catch (Exception e) {
						Logs.print(e);
					}
				}
				List<Integer> list = new ArrayList<Integer>();
				if(!notDownList.isEmpty()){
					// New records are saved in one call, which supplies their task ids. Duplicates
					// are set back to state 3 and keep their existing ids. So each successfully
					// read path yields exactly one task id.
					list.addAll(uploadDao.save(notDownList));
				}
				if(!existList.isEmpty()){
					for (DocUpInfo docUpInfo : existList) {
						uploadDao.updateStauts(docUpInfo.getId(), 3);
						list.add(docUpInfo.getId());
					}
				}
				return list;
			}
			@Override
			protected void onPostExecute(List<Integer> taskIdList) {
				// An empty list, which happens when every path failed, starts nothing and leaves
				// the empty-text view as it is.
				if(!taskIdList.isEmpty()){
					for (Integer taskId  : taskIdList) {
						// Starts the upload service once per task id, each time with the add flag
						// and the server code.
						Intent intent = new Intent(context, DocUDService.class);
						intent.putExtra("DATA_ACTION", "ACTION_UPLOAD");
						intent.putExtra("DATA_FLAG", "FLAG_ADD");
						intent.putExtra("DATA_SERVERCODE", serverCode);
						intent.putExtra("DATA_TASKID", taskId);
						context.startService(intent);
					}
					// Only a DocAdapter is refreshed, from the stored upload rows for this folder
					// and server. Other adapter types are left untouched.
					if(adapter instanceof DocAdapter){
						List<DocUpInfo> upInfos = uploadDao.getDataByFolderId(folderId, serverCode);
						DocAdapter docAdapter = (DocAdapter) adapter;
						docAdapter.updateData(upInfos);
					}
					txt_empty.setVisibility(View.GONE);
				}
			}
		}.execute();
	}
	
}
