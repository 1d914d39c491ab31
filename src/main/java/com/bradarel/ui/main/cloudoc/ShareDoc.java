/*
 * Shows one level of a cloud document tree in a pull-to-refresh list and lets the user navigate,
 * open, upload, paste and manage items. When more than one server is configured, the top level
 * lists servers, and choosing one loads that server's root. Every navigation goes through
 * LoadTask. It first shows cached rows from the local database and then, unless the server's
 * connect mode is 0, asks the web service for fresh rows and folder details, which it saves back
 * to the cache. The path bar, list taps, the back key and push broadcasts all restart LoadTask for
 * a folder id, while parentId, parentInfo and mServerInfo hold the folder and server being shown
 * for the menus, uploads and broadcast filtering.
 */
package com.bradarel.ui.main.cloudoc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.FileManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.DocDao;
import com.bradarel.db.UploadDao;
import com.bradarel.logic.DocHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.DocUpInfo;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.ui.BaseActivity;
import com.bradarel.ui.BaseFragment;
import com.bradarel.ui.adapter.DocAdapter;
import com.bradarel.ui.browser.FileBrowserActivity;
import com.bradarel.ui.browser.ImageBrowserActivity;
import com.bradarel.ui.main.MainActivity;
import com.bradarel.utils.ClipBoardUtils;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.widget.InputDialog;
import com.bradarel.widget.PathView;
import com.bradarel.widget.menu.ContextMenu;
import com.bradarel.widget.menu.OptionsMenu;
import com.bradarel.widget.pull.PullToRefreshBase;
import com.bradarel.widget.pull.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareDoc extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PathView.OnItemClickListener {
	
	final static String TAG = "Interest";
	
	/**
	 * The load in flight, if any. Each new navigation cancels it before starting another, and
	 * LoadTask clears it once its web requests are issued.
	 */
	LoadTask loadTask;
	DocAdapter adapter;
	
	ListView mListView;
	PullToRefreshListView pullView;
	TextView txt_empty;
	ProgressBar pb;
	PathView pathView;
	
	/**
	 * Despite its name, this holds the id of the folder currently shown, because LoadTask sets it
	 * to the id it loaded. The value -3 marks the top level: the back key goes home from there,
	 * and with several servers the server list is shown.
	 */
	long parentId; //上一级目录id
	/**
	 * Server details of the folder being shown. It is null at the top level or when the folder id
	 * is not positive, and the upload-rights check and upload path read it.
	 */
	BaseBizExInfo parentInfo; //上一级目录详细信息
	
	/**
	 * True when the top level lists servers; path tags may then be a server code as well as a
	 * folder id.
	 */
	boolean isMultipleServer; //是否是多服务器状态
	/**
	 * Server whose tree is shown. Uploads, the options menu and the context menu fall back to the
	 * main server when it is null, and LoadTask needs it set before construction.
	 */
	ServerInfo mServerInfo;
	
	// 判断拍照(4)
	File cameraFile;
	int animOrientation;
	/**
	 * Counter bumped by each LoadTask constructor; a web callback whose task number no longer
	 * matches belongs to a replaced load and is ignored.
	 */
	int loadSeq;
	
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		Logs.i(TAG, "onCreateView");
		
		// Only the list and the path bar start visible; LoadTask later toggles the empty text and
		// the spinner.
		View view = inflater.inflate(R.layout.fragment_cloudoc, group, false);
		pullView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		txt_empty = (TextView) view.findViewById(R.id.list_empty);
		pb = (ProgressBar) view.findViewById(R.id.bar_loading);
		pathView = (PathView) view.findViewById(R.id.pathview);
		
		pullView.setVisibility(View.VISIBLE);
		txt_empty.setVisibility(View.GONE);
		pb.setVisibility(View.GONE);
		pathView.setVisibility(View.VISIBLE);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logs.i(TAG, "onActivityCreated");
		
		pullView.setMode(PullToRefreshBase.Mode.BOTH);
		pullView.setLoadingVisibility(false, false);
		
		mListView = pullView.getRefreshableView();
		adapter = new DocAdapter(getContext());
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		pathView.setOnItemClickListener(this);
		// initData runs after the adapter is attached, because both the server-list path and
		// LoadTask write into it.
		initData();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logs.i(TAG, "onDestroyView");
	}
	
	
	/**
	 * 初始数据
	 * 初始化加载全部服务器 或 只加载一个服务器
	 */
	void initData() {
		// Two entry modes: a nonzero OpenId argument opens a given folder on a given server, while
		// no argument shows the top level. With no servers configured, nothing loads in either
		// mode.
		List<ServerInfo> infoList = HostUtils.getServerList(getContext());
		int serverLen = infoList.size();
		if (getArguments() != null && getArguments().getInt("OpenId") != 0) {
			long folderId = getArguments().getLong("folderId");
			long serverId = getArguments().getLong("serverId");
			// With several servers, the server list is installed without being shown and the
			// serverId argument is matched against it; if no server matches, no load starts.
			if (serverLen > 1) {
				adapter.setServerList(infoList, false);
				for(ServerInfo serverInfo : infoList) {
					if (serverId == serverInfo.getServerId()) {
						mServerInfo = serverInfo;
						break;
					}
				}
				if (mServerInfo != null) {
					isMultipleServer = true;
					if (loadTask != null) loadTask.cancel(true);
					
					// A negative folderId opens the server's root, so the path bar selects the
					// server code. For example, folderId -3 gives the server code as the tag, and
					// folderId 42 gives "42".
					String openTag = folderId < 0 ? mServerInfo.getServerCode() : String.valueOf(folderId);
					loadTask = new LoadTask(folderId, openTag);
					loadTask.execute();
				}
			} else if (serverLen == 1) {
				mServerInfo = infoList.get(0);
				isMultipleServer = false;
				if (loadTask != null) loadTask.cancel(true);
				loadTask = new LoadTask(folderId, String.valueOf(folderId));
				loadTask.execute();
			}
		} else {
			if (serverLen > 0) {
				if (serverLen == 1) {
					ServerInfo info = infoList.get(0);
					mServerInfo = info;
					isMultipleServer = false;
					String mainCode = PreferencesUtils.getMainCode(getContext());
					// With a single server, the top level is loaded only when that server is the
					// main one; otherwise the list stays empty.
					if (mainCode.equals(info.getServerCode())) {
						if (loadTask != null) loadTask.cancel(true);
						loadTask = new LoadTask(-3, String.valueOf(-3));
						loadTask.execute();
					}
				} else if (serverLen > 1) {
					isMultipleServer = true;
					parentInfo = null; //多个服务器时 上一级目录没有信息
					parentId = -3;
					// The server list becomes the top-level rows directly, with no LoadTask, and
					// the path bar is reset to the top tag.
					adapter.setServerList(infoList, true);
					updatePathView(-3, String.valueOf(-3));
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter index is one less than the list position, so tapping list position 1 reads
		// adapter item 0; a null item is ignored.
		DocAdapter.DocItem item = adapter.getItem(position - 1);
		if (item != null) {
			if (item.isFolder) {
				// A server row opens that server's root (-3) and forgets the previous folder,
				// since no folder sits above a server.
				if (item.info instanceof ServerInfo) {
					ServerInfo info = (ServerInfo) item.info;
					mServerInfo = info;
					parentId = -3; //多个服务器时 上一级目录没有id
					parentInfo = null; //多个服务器时 上一级目录没有信息
					if (loadTask != null) loadTask.cancel(true);
					loadTask = new LoadTask(-3, info.getServerCode());
					loadTask.execute();
				} else if (item.info instanceof BaseBizExInfo) {
					// While multi-select is on, taps on folders and files neither navigate nor
					// open.
					if (!adapter.isMultiple()) {
						BaseBizExInfo info = (BaseBizExInfo) item.info;
						if (loadTask != null) loadTask.cancel(true);
						loadTask = new LoadTask(info.getFid(), String.valueOf(info.getFid()));
						loadTask.execute();
					}
				}
			} else {
				if (item.info instanceof BaseBizExInfo) {
					if (!adapter.isMultiple()) {
						BaseBizExInfo info = (BaseBizExInfo) item.info;
						// Files open by id, version and name on the server currently shown.
						DocHandler.openFile(info.getFid(), info.getVersion(), info.getFName(), mServerInfo.getServerCode(), getMainActivity());
					}
				}
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The lookup goes through the list rather than the adapter, so no position offset applies.
		// Only document rows get the context menu and consume the press; server rows return false.
		Object object = parent.getItemAtPosition(position);
		if (object instanceof DocAdapter.DocItem) {
			DocAdapter.DocItem docItem = (DocAdapter.DocItem) object;
			if (docItem.info instanceof BaseBizExInfo) {
				BaseBizExInfo info = (BaseBizExInfo) docItem.info;
				DialogUtils.showDocItems(getMainActivity(), info, new ContextMenuListener(info));
				return true;
			}
		}
		return false;
	}
	
	
	@Override
	public void onClick(String tag) {
		Logs.i(TAG, "pathview onClick : " + tag);
		// Tags come from the path bar and are one of three kinds: the top tag -3, a server code,
		// or a numeric folder id.
		if (isMultipleServer) {
			// Returning to the server list happens locally: the adapter's server rows are restored
			// and no LoadTask runs.
			if (tag.equals(String.valueOf(-3))) {
				parentId = -3; //返回多个服务器时上级目录id值 和 加载时值一样
				parentInfo = null; //多个服务器时 上一级目录没有信息
				adapter.resetServerList();
				if (adapter.getCount() > 0) {
					txt_empty.setVisibility(View.GONE);
				}
				updatePathView(parentId, String.valueOf(-3));
			} else if (mServerInfo != null && tag.equals(mServerInfo.getServerCode())) {
				if (loadTask != null) loadTask.cancel(true);
				loadTask = new LoadTask(-3, tag);
				loadTask.execute();
			} else {
				try {
					long fId = Long.valueOf(tag);
					// Tapping the folder already shown does nothing. A tag that is not a number
					// throws inside the try, where it is logged and ignored.
					if (fId != parentId) {
						if (loadTask != null) loadTask.cancel(true);
						loadTask = new LoadTask(fId, tag);
						loadTask.execute();
					}
				} catch (Exception e) {
					Logs.print(e);
				}
			}
		} else {
			// In single-server mode every tag is treated as a folder id, including -3, which
			// reloads the root unless it is already shown.
			try {
				long fId = Long.valueOf(tag);
				if (fId != parentId) {
					if (loadTask != null) loadTask.cancel(true);
					loadTask = new LoadTask(fId, tag);
					loadTask.execute();
				}
			} catch (Exception e) {
				Logs.print(e);
			}
		}
	}
	
	@Override
	public void onKeyDown(int keyCode, KeyEvent event, Activity activity, BaseFragment fragment) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// At the top tag, back leaves to the home screen; elsewhere it behaves like a tap on
			// the item the path bar reports as previous.
			String tag = pathView.getCurrentItemId();
			Logs.i(TAG, "CurrentItemId : " + tag);
			if (tag.equals(String.valueOf(-3))) {
				MainActivity mainActivity = (MainActivity) activity;
				mainActivity.showHome();
			} else {
				String prevTag = pathView.getPreviousItemId();
				onClick(prevTag);
			}
		}
	}
	
	@Override
	public boolean onMenuOpened(final Activity activity) {
		// The server id and code fall back to the main server when none is chosen, such as at the
		// multi-server top level before a server is picked.
		long serverId;
		if (mServerInfo != null) {
			serverId = mServerInfo.getServerId();
		} else {
			serverId = StateManager.getMainId(getContext());
		}
		final String mServerCode;
		if (mServerInfo != null) {
			mServerCode = mServerInfo.getServerCode();
		} else {
			mServerCode = StateManager.getMainCode(getContext());
		}
		
		// Paste is offered whenever the clipboard query for this server id returns any entries.
		final List<String[]> clipboardList = ClipBoardUtils.getClipboard_Doc(getContext(), -3L, serverId);
		boolean isPaste = !clipboardList.isEmpty();
		boolean isMultiple = adapter.isMultiple();
		boolean isCanUp = false;
		// Upload is offered only inside a real folder (positive id with known details) whose
		// rights value is 2, 8 or 16. At the top level, or offline without cached folder details,
		// it stays off.
		if (parentId != -3 && parentInfo != null && parentInfo.getFid() > 0) {
			isCanUp = parentInfo.getRights() == 2 ||
					  parentInfo.getRights() == 8 ||
					  parentInfo.getRights() == 16;
		}
		DialogUtils.showShareMenu(activity, mServerInfo, isPaste, isMultiple, isCanUp, new OptionsMenu.OnItemClickListener() {
			@Override
			public void onClicked(OptionsMenu.MenuInfo menuItem) {
				// The server code was fixed when the menu opened, so each action targets the
				// server shown at that moment.
				final String serverCode = mServerCode;
				final WebServiceManager manager = WebServiceManager.getInstance(getContext());
				switch (menuItem.id) {
				case 14: // 新建
					DialogUtils.showInputDialog(getMainActivity(), null, new InputDialog.OnResultClickListener() {
						@Override
						public void onResult(Dialog dialog, CharSequence hint, CharSequence name) {
							// An empty name keeps the dialog open. Otherwise the request is sent
							// and the dialog closes without waiting, and only a result of zero or
							// less is reported.
							if (name != null && name.length() != 0) {
								manager.addFolder(parentId, name.toString(), serverCode, new WebServiceManager.WebServiceListener<Integer>() {
									@Override
									public void onPost(String key, Integer data) {
										if (data <= 0) {
											Toast.makeText(getContext(), R.string.add_fail, Toast.LENGTH_SHORT).show();
										}
									}
								});
								dialog.dismiss();
							}
						}
					});
					break;
				case 13: // 上传
					DialogUtils.showUploadItems(getMainActivity(), new ContextMenu.OnItemClickListener() {
						@Override
						public void onItemClick(Dialog dialog, ContextMenu.ItemInfo info) {
							if (info.itemId == 30) { //图片
								Intent intent = new Intent(getContext(), ImageBrowserActivity.class);
								Bundle bundle = new Bundle();
								bundle.putBoolean("fromchat", false);
								intent.putExtras(bundle);
								startActivityForResult(intent, BaseActivity.REQUESTCODE_IMAGE);
								getMainActivity().overridePendingTransition(R.anim.slide_fragment_bottom_in, R.anim.slide_fragment_fadeout);
							} else if (info.itemId == 31) { //文件
								Intent intent = new Intent(getContext(), FileBrowserActivity.class);
								Bundle bundle = new Bundle();
								bundle.putBoolean("fromchat", false);
								intent.putExtras(bundle);
								startActivityForResult(intent, BaseActivity.REQUESTCODE_LOCALFILE);
								getMainActivity().overridePendingTransition(R.anim.slide_fragment_bottom_in, R.anim.slide_fragment_fadeout);
							} else if (info.itemId == 32) { //拍照
						    	// The photo path is kept in cameraFile so onActivityResult can
						    	// find the picture. Its parent directories are created first so
						    	// the camera app can write there.
						    	final String imageUpdir = FileManager.getTempDIR();
						    	String imageName = System.currentTimeMillis() + ".jpg";
						    	String filePath = new StringBuilder(String.valueOf(imageUpdir)).append("/").append(imageName).toString();
						    	cameraFile = new File(filePath);
						    	if (!cameraFile.getParentFile().exists()) {
						    		cameraFile.getParentFile().mkdirs();
						    	}
						    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						    	Uri uri = Uri.fromFile(cameraFile);
						    	intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						    	startActivityForResult(intent, BaseActivity.REQUESTCODE_CAMERA);
							}
						}
					});
					break;
				case 15: //多选
					adapter.setMultiple(true);
					break;
				case 16: //取消多选
					adapter.setMultiple(false);
					break;
				case 18: //列表大图
					adapter.setViewMode(DocAdapter.ViewMode.LIST_LARGE);
					// The choice is saved as 1 for large and 0 for small, so it persists.
					PreferencesUtils.setViewMode(1, getContext());
					break;
				case 17: //列表小图
					adapter.setViewMode(DocAdapter.ViewMode.LIST_SMALL);
					PreferencesUtils.setViewMode(0, getContext());
					break;
				case 12: //粘贴
					{
						ArrayList<Long> copy_fileIds = new ArrayList<Long>();
						ArrayList<Long> move_fileIds = new ArrayList<Long>();
						ArrayList<Long> copy_foderIds = new ArrayList<Long>();
						ArrayList<Long> move_foderIds = new ArrayList<Long>();
						ArrayList<Long> copy_talkfileIds = new ArrayList<Long>();
						
						// Each clipboard entry is a string array with the mode at index 0, the
						// type at 1 and the item id at 3. Mode 1 copies and mode 2 moves; type 2
						// is a file, 3 a folder and 4 a group file, which can only be copied. For
						// example, {"2","3",…,"57"} puts 57 in move_foderIds.
						for(String[] clipboardText : clipboardList) {
							int mode = Integer.valueOf(clipboardText[0]);
							int type = Integer.valueOf(clipboardText[1]);
							long fId = Long.valueOf(clipboardText[3]);
							if (mode == 1) {
								switch (type) {
								case 2: copy_fileIds.add(fId); break; //复制文件
								case 3: copy_foderIds.add(fId); break;//复制文件夹
								case 4: copy_talkfileIds.add(fId); break;//群组文件转发
								}
							} else if (mode == 2) {
								switch (type) {
								case 2: move_fileIds.add(fId); break; //移动文件
								case 3: move_foderIds.add(fId); break;//移动文件夹
								}
							}
						}
						
						// Each non-empty group is sent as one batch into the folder shown, while
						// group files go one request per id.
						if (!copy_fileIds.isEmpty()) {
							manager.copyFile(parentId, copy_fileIds, serverCode);
						}
						if (!copy_foderIds.isEmpty()) {
							manager.copyFolder(parentId, copy_foderIds, serverCode);
						}
						if (!move_fileIds.isEmpty()) {
							manager.moveFile(parentId, move_fileIds, serverCode);
						}
						if (!move_foderIds.isEmpty()) {
							manager.moveFolder(parentId, move_foderIds, serverCode);
						}
						if (!copy_talkfileIds.isEmpty()) {
							for(long fileId : copy_talkfileIds) {
								manager.copyTalkFile(parentId, fileId, serverCode);
							}
						}
						
						// The clipboard is cleared right after the requests are issued, without
						// waiting for their results.
						ClipBoardUtils.clearClipboard(getContext());
					}
					break;
				}
			}
		});
		return super.onMenuOpened(activity);
	}
	
	
	/**
	 * Handles the long-press menu for one item. The server is fixed when the listener is built,
	 * falling back to the main server, and nothing happens if neither exists. The mode and type
	 * written to the clipboard (2 move, 1 copy; 3 folder, 2 file) match how the paste action
	 * decodes entries.
	 */
	final class ContextMenuListener implements ContextMenu.OnItemClickListener {
		
		BaseBizExInfo info;
		ServerInfo serverInfo;
		
		public ContextMenuListener(BaseBizExInfo info) {
			this.info = info;
			serverInfo = mServerInfo != null ? mServerInfo : HostUtils.getServerInfo(getContext(), StateManager.getMainCode(getContext()));
		}
		
		@Override
		public void onItemClick(Dialog dialog, ContextMenu.ItemInfo itemInfo) {
			if (serverInfo != null) {
				String serverCode = serverInfo.getServerCode();
				// The actions that branch on type do nothing for an item that is neither a folder
				// nor a file.
				boolean isFolder = info.getFType() == Constant.Doc.DOC_TYPE_FOLDER;
				boolean isFile = info.getFType() == Constant.Doc.DOC_TYPE_FILE;
				WebServiceManager manager = WebServiceManager.getInstance(getContext());
				switch (itemInfo.itemId) {
				case 3: //(移动)
					if (isFolder) {
						ClipBoardUtils.addClipboard(getContext(), 2, 3, info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
					} else if (isFile) {
						ClipBoardUtils.addClipboard(getContext(), 2, 2, info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
					}
					break;
				case 2: //(复制)
					if (isFolder) {
						ClipBoardUtils.addClipboard(getContext(), 1, 3, info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
					} else if (isFile) {
						ClipBoardUtils.addClipboard(getContext(), 1, 2, info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
					}
					break;
				case 4: { //(删除)
					// Delete, favorite and follow requests take id lists, so the single item is
					// wrapped in a one-element list; favorite and follow pass no result listener.
					ArrayList<Long> dIds = new ArrayList<Long>();
					dIds.add(info.getFid());
					if (isFolder) {
						manager.deleteFolder(dIds, serverCode);
					} else if (isFile) {
						manager.deleteFile(dIds, serverCode);
					}
				}
				break;
				case 5: //(重命名)
					if (isFolder) {
						DocHandler.renameFolder(info, getMainActivity());
					} else if (isFile) {
						DocHandler.renameFile(info, getMainActivity());
					}
					break;
				case 1: //(打开)
					// Open uses the id-only form, unlike a tap on a file row, which also passes
					// the version and name.
					DocHandler.openFile(info.getFid(), serverCode, getActivity());
					break;
				case 13: //(编辑)
					DocHandler.editFile(info.getFid(), info.getVersion(), info.getFName(), serverCode, getMainActivity());
					break;
				case 6: //(正式版本)
					DocHandler.openLogVersion(info.getFid(), info.getFType(), info.getFName(), info.getServerId(), true, getMainActivity());
					break;
				case 8: //(工作版本)
					DocHandler.openLogVersion(info.getFid(), info.getFType(), info.getFName(), info.getServerId(), false, getMainActivity());
					break;
				case 11: //(权限设置)
					DocHandler.openRightsSrtting(info.getFid(), info.getFType(), info.getServerId(), getMainActivity());
					break;
				case 9: { //(添加到收藏)
					ArrayList<Long> fIds = new ArrayList<Long>();
					fIds.add(info.getFid());
					if (isFolder) {
						manager.addFolderFavorite(fIds, serverCode, null);
					} else if (isFile) {
						manager.addFileFavorite(fIds, serverCode, null);
					}
				} 
				break;
				case 10: { //(取消收藏)
					ArrayList<Long> cfIds = new ArrayList<Long>();
					cfIds.add(info.getFid());
					if (isFolder) {
						manager.delFolderFavorite(cfIds, serverCode, null);
					} else if (isFile) {
						manager.delFileFavorite(cfIds, serverCode, null);
					}
				}
				break;
				case 14: { //(关注)
					ArrayList<Long> iIds = new ArrayList<Long>();
					iIds.add(info.getFid());
					if (isFolder) {
						manager.addFolderInterest(iIds, serverCode, null);
					} else if (isFile) {
						manager.addFileInterest(iIds, serverCode, null);
					}
				} break;
				case 15: { //(取消关注)
					ArrayList<Long> ciIds = new ArrayList<Long>();
					ciIds.add(info.getFid());
					if (isFolder) {
						manager.delFolderInterest(ciIds, serverCode, null);
					} else if (isFile) {
						manager.delFileInterest(ciIds, serverCode, null);
					}
				} break;
				}
			}
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The image and file pickers return their selection in the paths extra, and a missing
		// array ends handling. Files go into the folder shown (parentId) on the shown server, or
		// on the main server when none is set.
		if (requestCode == BaseActivity.REQUESTCODE_IMAGE) {
			if(intent != null) {
				String[] paths = intent.getExtras().getStringArray("paths");
				if (paths == null)
					return;
				
				ServerInfo serverInfo;
				if (mServerInfo != null) {
					serverInfo = mServerInfo;
				} else {
					serverInfo = HostUtils.getServerInfo(getContext(), StateManager.getMainCode(getContext()));
				}
				
				if (serverInfo != null) {
					String serverPath = DocHandler.getFileServerPathStr(getContext(), serverInfo.getServerName(), parentInfo, parentId);
					DocHandler.uploadFile(getContext(), paths, parentId, serverPath, serverInfo.getServerCode(), adapter, txt_empty);
				}
			}
		} else if (requestCode == BaseActivity.REQUESTCODE_LOCALFILE) {
			if(intent != null) {
				String[] paths = intent.getExtras().getStringArray("paths");
				if (paths == null)
					return;
				
				ServerInfo serverInfo;
				if (mServerInfo != null) {
					serverInfo = mServerInfo;
				} else {
					serverInfo = HostUtils.getServerInfo(getContext(), StateManager.getMainCode(getContext()));
				}
				
				if(serverInfo != null) {
					String serverPath = DocHandler.getFileServerPathStr(getContext(), serverInfo.getServerName(), parentInfo, parentId);
					DocHandler.uploadFile(getContext(), paths, parentId, serverPath, serverInfo.getServerCode(), adapter, txt_empty);
				}
			}
		} else if(requestCode == BaseActivity.REQUESTCODE_CAMERA) {
			// A camera result carries no data, so the photo saved at cameraFile is uploaded if it
			// exists. The field is cleared only after that, so a missing file leaves it set.
			if(cameraFile != null && cameraFile.exists()) {
				String[] paths = new String[] { cameraFile.getPath() };
				ServerInfo serverInfo;
				if (mServerInfo != null) {
					serverInfo = mServerInfo;
				} else {
					serverInfo = HostUtils.getServerInfo(getContext(), StateManager.getMainCode(getContext()));
				}
	    		
	    		if(serverInfo != null) {
	    			String serverPath = DocHandler.getFileServerPathStr(getContext(), serverInfo.getServerName(), parentInfo, parentId);
	    			DocHandler.uploadFile(getContext(), paths, parentId, serverPath, serverInfo.getServerCode(), adapter, txt_empty);
	    		}
				cameraFile = null;
			}
		}
	}
	
	
	@Override
	public void onReceiver(Activity activity, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		} 
		// A change under the folder shown triggers a reload; changes reported for other parents
		// are ignored.
		if (action.equals("com.bradarel.service.PushService.BROADCAST_FOLDER_OR_FILE_CHANGE")) {
			long pId = intent.getLongExtra("parentId", 0);
			if (pId == parentId) {
				if (loadTask != null) loadTask.cancel(true);
				loadTask = new LoadTask(parentId, String.valueOf(parentId));
				loadTask.execute();
			}
		} else if (action.equals("com.bradarel.service.PushService.BROADCAST_FILE_LOCK") || action.equals("com.bradarel.service.PushService.BROADCAST_FILE_UNLOCK")) {
			// Lock and unlock reload the folder shown whichever file they concern, but only once a
			// server is known.
			if (mServerInfo == null) return;
			if (loadTask != null) loadTask.cancel(true);
			loadTask = new LoadTask(parentId, String.valueOf(parentId));
			loadTask.execute();
		} else if (action.equals("DocUDService.BROADCAST_TASK_PROGRESS")) {
			String taskType = intent.getStringExtra("DATA_ACTION");
			// Download progress is applied by file id regardless of folder, while upload progress
			// is applied only when the upload targets the folder shown.
			if (taskType.equals("ACTION_DOWNLOAD")) { //下载中
				long fileid = intent.getLongExtra("DATA_FILEID", 0);
				long progress = intent.getLongExtra("DATA_PROGRESS", 0);
				adapter.updateProgess_Down(progress, fileid, mListView);
			} else if (taskType.equals("ACTION_UPLOAD")) { //上传中
				int taskId = intent.getIntExtra("DATA_TASKID", 0);
				long folderId = intent.getLongExtra("DATA_FOLDERID", 0);
				long progress = intent.getLongExtra("DATA_PROGRESS", 0);
				if (folderId == parentId) {
					adapter.updateProgess_Up(progress, taskId, mListView);
				}
			}
		} else if (action.equals("DocUDService.BROADCAST_TASK_COMPLETED")) {
			String taskType = intent.getStringExtra("DATA_ACTION");
			// Only download completions update rows here; an upload completion matches this branch
			// and does nothing.
			if (taskType.equals("ACTION_DOWNLOAD")) { //下载完成
				long fileid = intent.getLongExtra("DATA_FILEID", 0);
				adapter.downloadCompleted(fileid, mListView);
				adapter.update();
			}
		} else if(DocHandler.isOperateAction(action)) {
			if (mServerInfo == null) return;
			if (loadTask != null) loadTask.cancel(true);
			loadTask = new LoadTask(parentId, String.valueOf(parentId));
			loadTask.execute();
		}
	}
	
	
	/**
	 * Loads one folder: cached rows in the background, then either the cache alone (mode 0) or
	 * server rows plus folder details from the web service. Its seq number lets late web callbacks
	 * from a replaced load be dropped, since cancel only stops the AsyncTask, not requests it
	 * already issued.
	 */
	final class LoadTask extends AsyncTask<Void, Void, Void> {
		
		long fId; // 选择相应目录下的文件(文件夹)
		String selectTag; // 选择
		int userId;
		
		DocDao docDao;
		List<BaseBizExInfo> localBizExList;
		BaseBizExInfo mBizExInfo;
		
		List<DocUpInfo> unCompleteUploadList;
		int seq;
		
		/**
		 * Runs on the UI thread. mServerInfo must already be set, because its code selects the
		 * cache database.
		 */
		public LoadTask(long fId, String selectTag) {
			this.fId = fId;
			this.selectTag = selectTag;
			userId = LoginedUser.getId(getContext());
			docDao = new DocDao(getContext(), userId, mServerInfo.getServerCode());
			seq = ++loadSeq;
		}
		
		@Override
		protected void onPreExecute() {
			txt_empty.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Reads the cache only: the folder's child rows, its own details and unfinished
			// uploads that target it.
			localBizExList = docDao.getSubItemList(fId);
			mBizExInfo = docDao.getFolderInfo(fId);
			
			// The upload store is opened for the main server, but its rows are filtered by the
			// shown server's code.
			UploadDao uploadDao = UploadDao.getInstance(getContext(), userId, StateManager.getMainCode(getContext()));
			unCompleteUploadList = uploadDao.getDataByFolderId(fId, mServerInfo.getServerCode());
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			// The spinner is hidden early only when cached rows exist. Otherwise it stays until
			// the server answers or, offline, until the empty check below.
			if (unCompleteUploadList.size() > 0 || localBizExList.size() > 0) {
				pb.setVisibility(View.GONE);
				txt_empty.setVisibility(View.GONE);
			}
			// Empty lists are handed to setData as null.
			unCompleteUploadList = unCompleteUploadList.size() == 0 ? null : unCompleteUploadList;
			localBizExList = localBizExList.size() == 0 ? null : localBizExList;
			adapter.setData(localBizExList, unCompleteUploadList);
			int mode = StateManager.getConnectMode(mServerInfo.getServerCode(), getContext());
			// Mode 0 means offline. Only the cached rows are shown, and parentId and parentInfo
			// are taken from the cache.
			if (mode == 0) {
				if (adapter.getCount() == 0) {
					txt_empty.setVisibility(View.VISIBLE);
					pb.setVisibility(View.GONE);
				}
				parentId = fId;
				parentInfo = fId > 0 ? mBizExInfo : null;
				loadTask = null;
				updatePathView(fId, selectTag);
			} else { //available
				WebServiceManager manager = WebServiceManager.getInstance(getContext());
				manager.getSubItemList(fId, mServerInfo.getServerCode(), new WebServiceManager.WebServiceListener<BaseBizExInfo>() {
					@Override
					public void onPost(String serverCode, final List<BaseBizExInfo> result) {
						// A newer LoadTask started after this request was made, so this answer is
						// stale.
						if (seq != loadSeq) return;
						if (pb.getVisibility() == View.VISIBLE) pb.setVisibility(View.GONE);
						if (result != null && result.size() != 0) {
							for (BaseBizExInfo baseBizExInfo : result) {
								if (mServerInfo != null) baseBizExInfo.setServerId(mServerInfo.getServerId());
								// Server rows are tagged with the id of the folder this task
								// loaded, since parentId is set only in the getFolderInfo callback.
								baseBizExInfo.setParentFolderId(fId);
							}
						} else {
							// With no server rows and nothing cached, this shows the empty text
							// and returns before the adapter is touched. When cached rows exist,
							// updateData is still called with the empty result.
							if (adapter.getCount() == 0) {
								txt_empty.setVisibility(View.VISIBLE);
								return;
							}
						}
						adapter.updateData(result, null);
						if (adapter.getCount() == 0) {
							txt_empty.setVisibility(View.VISIBLE);
						} else {
							txt_empty.setVisibility(View.GONE);
							// The result is written to the cache off the UI thread, keyed by the
							// loaded folder id.
							new Thread() { //异步保存
								@Override
								public void run() {
									docDao.saveList(result, fId);
								}
							}.start();
						}
					}
				});
				// Only positive ids have folder details. For the top level and server roots,
				// parentInfo is null and the path updates at once. For a positive id, parentId and
				// the path change only when the details arrive.
				if (fId > 0) {
					manager.getFolderInfo(fId, mServerInfo.getServerCode(), new WebServiceManager.WebServiceListener<BaseBizExInfo>() {
						@Override
						public void onPost(String key, final BaseBizExInfo result) {
							if (seq != loadSeq) return;
							parentId = fId;
							parentInfo = result;
							updatePathView(fId, selectTag);
						}
					});
				} else {
					parentId = fId;
					parentInfo = null;
					updatePathView(fId, selectTag);
				}
				// Cleared once the requests are issued, so a later cancel no longer reaches these
				// callbacks; the seq check covers them instead.
				loadTask = null;
			}
		}
	}
	
	
	/**
	 * The parameter shadows the field, but parentInfo is read from the field, so callers set it
	 * first. The server code and name are passed only in multi-server mode, so the path starts at
	 * a server item there. Selection is posted so it runs after the path bar has taken the new
	 * items.
	 */
	void updatePathView(long parentId, final String selectTag) {
		Logs.i(TAG, "updatePathView   parentId=" + parentId + "  parentInfo=" + parentInfo);
		String serverCode = isMultipleServer && mServerInfo != null ? mServerInfo.getServerCode() : null;
		String serverName = isMultipleServer && mServerInfo != null ? mServerInfo.getServerName() : null;
		String[] idArray = DocHandler.getPathViewItemId(getContext(), serverCode, parentInfo, parentId);
		String[] TextArray = DocHandler.getPathViewItemText(getContext(), serverName, parentInfo, parentId);
		pathView.updatePathView(idArray, TextArray);
		pathView.post(new Runnable() {
			@Override
			public void run() {
				pathView.select(selectTag);
			}
		});
	}
	
}
