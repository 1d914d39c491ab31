/*
 * Runs one chat conversation screen: it reads the talk id, server code, title and type from the
 * launching Intent, loads the message history into a ChatAdapter-backed pull-to-refresh list, and
 * sends text, images, local files and cited cloud documents or folders. Each outgoing message is
 * shown at once and recorded in sendMsgList, keyed by its random message id for text or by the
 * upload file id for images and files. A BroadcastReceiver resolves those entries when the server
 * copy arrives, marks send failures, and drives download and upload progress rows. Lifecycle order
 * matters: onCreate must read the Intent before building the adapter, and the receiver registered
 * there is removed in onDestroy.
 */
package com.bradarel.ui.chat;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.cache.FileManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.ServerDB;
import com.bradarel.db.TalkBizDao;
import com.bradarel.db.TalkMsgDao;
import com.bradarel.db.TalkRemindDao;
import com.bradarel.logic.ChatWSHandler;
import com.bradarel.logic.DocHandler;
import com.bradarel.logic.MessageHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.TalkMsgInfo;
import com.bradarel.model.TalkRemindInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.comm.SendInfoMsg;
import com.bradarel.service.io.MsgUService;
import com.bradarel.ui.BaseActivity;
import com.bradarel.ui.ImageViewActivity;
import com.bradarel.ui.adapter.ChatAdapter;
import com.bradarel.ui.adapter.FVPAdapter;
import com.bradarel.ui.browser.DocBrowserActivity;
import com.bradarel.ui.browser.FileBrowserActivity;
import com.bradarel.ui.browser.ImageBrowserActivity;
import com.bradarel.utils.ClipBoardUtils;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.utils.TalkUtils;
import com.bradarel.utils.TokenUtils;
import com.bradarel.widget.TalkEditText;
import com.bradarel.widget.TalkRelativeLayout;
import com.bradarel.widget.menu.ContextMenu;
import com.bradarel.widget.menu.OptionsMenu;
import com.bradarel.widget.pull.PullToRefreshBase;
import com.bradarel.widget.pull.PullToRefreshListView;
import com.bradarel.utils.AppUtils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own listener for layout height changes, paste, pull refresh, clicks, list item
 * clicks, scroll and input focus, so most user input ends up in the callbacks below.
 */
public class ChatActivity extends BaseActivity 
		 implements TalkRelativeLayout.OnHeightChangedListener, TalkEditText.OnPasteListener,
		 PullToRefreshBase.OnRefreshListener<ListView>, View.OnClickListener,
		 AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnFocusChangeListener
{
	final static String TAG = ChatActivity.class.getName();
	/**
	 * Talk and server identity read from the Intent in initTalk; every load, send and broadcast
	 * filter uses these values.
	 */
	long talkId = 0;
	String serverCode = null;
	ServerInfo serverInfo = null;
	String title = null;
	
	TalkRelativeLayout contentView = null;
	ProgressBar bar_loading = null;
	PullToRefreshListView pullView = null;
	ListView mListView = null;
	TextView txt_title = null;
	ImageView img_showtool = null;
	/**
	 * Set by onHeightChanged when the layout shrinks and cleared when it grows;
	 * onScrollStateChanged reads it to decide whether to hide the soft keyboard.
	 */
	boolean showKeyBoard = false;
	
	TalkEditText txt_input = null;
	Button btn_send = null;
	
	FrameLayout layout_tool = null;
	ImageView iv_image = null, iv_camera = null, iv_localfile = null, iv_cloudocfile = null, iv_face = null;
	ViewPager faceView = null;
	
	ChatAdapter adapter = null;
	
	/**
	 * True only from onCreate until the first onResume, so that resume does not repeat the load
	 * that initData already started.
	 */
	boolean isInit = false;
	/**
	 * True when the Intent's talkType is 2; it controls whether the cite-users and cite-files
	 * buttons are shown.
	 */
	boolean isWorkShop = false;
	
	ImageButton ibtn_cite_users = null;
	ImageButton ibtn_cite_files = null;
	
	/**
	 * Target file for the camera capture; it is set in onClick and cleared in onActivityResult
	 * once the photo has been handed on for upload.
	 */
	File cameraFile = null;
	/**
	 * Pending outgoing messages waiting for their server copy. Text entries are keyed by the
	 * random msgId, and image or file entries by the int value of the upload result. The receiver
	 * and the onFail callbacks remove entries.
	 */
	SparseArray<TalkMsgInfo> sendMsgList = new SparseArray<TalkMsgInfo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Steps run in a fixed order: views must exist before initTalk's values are shown, and
		// initTalk must set talkId and serverCode before the adapter is built with them.
		super.onCreate(savedInstanceState);
		Logs.i(TAG, "onCreate");
		isInit = true;
		
		contentView = (TalkRelativeLayout) LayoutInflater.from(ChatActivity.this)
				.inflate(R.layout.activity_chat, null);
		setContentView(contentView);
		
		initView();
		initTalk();
		
		txt_title.setText(title);
		
		if (isWorkShop) {
			 ibtn_cite_users.setVisibility(View.VISIBLE);
			 ibtn_cite_files.setVisibility(View.VISIBLE);
		} else {
			ibtn_cite_users.setVisibility(View.GONE);
			ibtn_cite_files.setVisibility(View.GONE);
		}
		
		// The adapter receives the list view, server code and talk id, and all three message
		// callbacks are attached before any data is loaded.
		adapter = new ChatAdapter(this, mListView, serverCode, talkId);
		adapter.setOnItemClickListener(onItemClickListener);
		adapter.setOnContentClickListener(onContentClick);
		adapter.setOnContentLongClickListener(onContentLongClick);
		
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(this);
		
		// initData fills the adapter asynchronously, so the adapter must already be attached to
		// mListView here.
		initData();
		
		// The actions cover new talk messages, download progress and completion from the chat, and
		// upload progress and completion from MsgUService; all are handled in receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MessageHandler.TALK_REFRESH);
		intentFilter.addAction("ACTION_CHAT_DOWN_PROGRESS");
		intentFilter.addAction("ACTION_CHAT_DOWN_COMPLETE");
		intentFilter.addAction("MsgUService_action_broadcast_upload_progress");
		intentFilter.addAction("MsgUService_action_broadcast_upload_complete");
		AppUtils.registerReceiver(this, receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logs.i(TAG, "onDestroy");
		// Pairs with the registration in onCreate; the adapter's image cache is also cleared
		// because the screen is going away.
		unregisterReceiver(receiver);
		if (adapter != null) {
			adapter.getImageLoader().clearCache();
		}
	}
	
	/**
	 * Loads the first page of messages and scrolls to the bottom. When loadFirst reports roam as
	 * false, it also fetches messages newer than the last one loaded and then refreshes this
	 * talk's remind record so it points at the newest message shown.
	 */
	void initData() {
		adapter.loadGender();
		ChatWSHandler.loadFirst(talkId, serverCode, getApplication(), new ChatWSHandler.OnResultListener<TalkMsgInfo>(){
			@Override
			public void onPost(List<TalkMsgInfo> list,boolean roam) {
				// An empty or null first page leaves the list empty and skips the follow-up fetch.
				if (list == null || list.size() == 0) {
					return;
				}
				
				adapter.set(list);
				mListView.setSelection(adapter.getCount());
				
				if (!roam) {
					// The newest loaded message's send time, in epoch milliseconds, is the lower
					// bound for the follow-up fetch.
					long afterTime = list.get(list.size() - 1).getSentTime().getTime();
					ChatWSHandler.getMsgListAfter(afterTime, talkId, getApplication(), serverCode, 
							new ChatWSHandler.OnResultListener<TalkMsgInfo>(){
						@Override
						public void onPost(List<TalkMsgInfo> list, boolean roam) {
							if (list != null) {
								// If the list already has rows, newer messages are appended;
								// otherwise they become the whole list and the view scrolls to the
								// end.
								if (adapter.getCount() > 0) {
									adapter.addToFooter(list);
								}
								else {
									adapter.set(list);
									mListView.setSelection(adapter.getCount());
								}
							}
							
							ServerInfo serverInfo = HostUtils.getServerInfo(
									getApplicationContext(), serverCode);
							TalkMsgInfo talkMsgInfo = adapter.getLastInfo();
							if (serverInfo == null || talkMsgInfo == null) {
								return;
							}
							
							String mainCode = StateManager.getMainCode(getApplicationContext());
							TalkRemindDao talkRemindDao = TalkRemindDao.getInStance(LoginedUser.getId(getApplication()), mainCode, getApplicationContext());
							TalkBizDao talkBizDao = TalkBizDao.getInstance(LoginedUser.getId(getApplication()), mainCode, getApplicationContext());
							
							TalkRemindInfo talkRemindInfo = talkRemindDao.getRemindInfo(talkId, serverCode);
							// Nothing is rewritten when there is no remind record or when it
							// already refers to the last message in the adapter; otherwise
							// TalkUtils builds an updated record from the talk's biz info and the
							// last message, and it is saved.
							if (talkRemindInfo == null || talkRemindInfo.getMsgId() == talkMsgInfo.getMsgId()) {
								return;
							}
							
							TalkBizInfo talkBizInfo = talkBizDao.getTalkBiz(talkId, serverInfo.getServerId());
							talkRemindInfo = TalkUtils.getTalkRemindInfo(getApplicationContext(), serverCode, talkRemindInfo, talkBizInfo, talkMsgInfo);
							talkRemindDao.addTalkRemind(talkRemindInfo);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Looks up every view from the inflated content view, wires this activity as the listener, and
	 * sets the start state: loading bar and tool panel hidden, and pull enabled from both ends.
	 */
	void initView() 
	{
		ibtn_cite_users = (ImageButton) contentView.findViewById(R.id.talk_cite_users);
		ibtn_cite_files = (ImageButton) contentView.findViewById(R.id.talk_cite_files);
		txt_title = (TextView) contentView.findViewById(R.id.talk_title);
		bar_loading = (ProgressBar) contentView.findViewById(R.id.bar_loading);
		pullView = (PullToRefreshListView) contentView.findViewById(R.id.pull_refresh_list);
		mListView = pullView.getRefreshableView();
		img_showtool = (ImageView) contentView.findViewById(R.id.talk_showtool);
		txt_input = (TalkEditText) contentView.findViewById(R.id.talk_intput);
		btn_send = (Button) contentView.findViewById(R.id.talk_send);
		layout_tool = (FrameLayout) contentView.findViewById(R.id.talk_tool_layout);
		iv_face = (ImageView) layout_tool.findViewById(R.id.talk_tool_face);
		iv_image = (ImageView) layout_tool.findViewById(R.id.talk_tool_image);
		iv_camera = (ImageView) layout_tool.findViewById(R.id.talk_tool_camera);
		iv_localfile = (ImageView) layout_tool.findViewById(R.id.talk_tool_localfile);
		iv_cloudocfile = (ImageView) layout_tool.findViewById(R.id.talk_tool_file);
		faceView = (ViewPager) layout_tool.findViewById(R.id.talk_tool_face_pager);
		
		contentView.setOnHeightChangedListener(this);
		pullView.setOnRefreshListener(this);
		txt_input.setOnPasteListener(this);
		txt_input.setOnFocusChangeListener(this);
		txt_input.addTextChangedListener(inputWatcher);
		
		ibtn_cite_users.setOnClickListener(this);
		ibtn_cite_files.setOnClickListener(this);
		img_showtool.setOnClickListener(this);
		txt_input.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		iv_face.setOnClickListener(this);
		iv_image.setOnClickListener(this);
		iv_camera.setOnClickListener(this);
		iv_localfile.setOnClickListener(this);
		iv_cloudocfile.setOnClickListener(this);
		
		// The tool panel starts hidden; the show-tool button, the back key, scrolling and input
		// focus all toggle or hide it later.
		bar_loading.setVisibility(View.GONE);
		layout_tool.setVisibility(View.GONE);
		pullView.setMode(PullToRefreshBase.Mode.BOTH);
		pullView.setLoadingVisibility(true, false);
	}
	
	/**
	 * Reads the talk parameters from the Intent extras. The extras bundle must be present, because
	 * it is dereferenced without a null check.
	 */
	void initTalk() {
		Bundle mBundle = getIntent().getExtras();
		talkId = mBundle.getLong("talkId");
		serverCode = mBundle.getString("serverCode");
		serverInfo = HostUtils.getServerInfo(getApplicationContext(), serverCode);
		title = mBundle.getString("talkTitle");
		// A talk type of 2 marks a workshop talk; onCreate uses this flag to show the cite
		// buttons.
		isWorkShop = (mBundle.getInt("talkType") == 2);
		Logs.d(TAG, "Open Caht  talkId:" + talkId + " serverCode:" + serverCode );
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Logs.i(TAG, "onPause");
		// Clears the current talk id in StateManager while this screen is not in the foreground;
		// onResume stores it again.
		StateManager.setTalkId(0L, getApplicationContext());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logs.i(TAG, "onResume");
		// A talkId of 0 is never stored, so a missing id keeps StateManager at the 0 written by
		// onPause.
		if (talkId != 0) {
			StateManager.setTalkId(talkId, getApplicationContext());
		}
		// On every resume after the first, messages sent after the newest one shown are fetched
		// from local storage and appended. With an empty adapter the lower bound is 0, which
		// fetches from the start.
		if (adapter != null && !isInit) {
			TalkMsgInfo talkMsgInfo = adapter.getLastInfo();
			long afterTime = talkMsgInfo != null ? talkMsgInfo.getSentTime().getTime() : 0L;
			ChatWSHandler.getgetMsgListAfter_Local(afterTime, talkId, getApplication(), serverCode, 
					new ChatWSHandler.OnResultListener<TalkMsgInfo>(){
						@Override
						public void onPost(List<TalkMsgInfo> list, boolean roam) {
							if (list != null) {
								adapter.addToFooter(list);
							}
						}});
		}
		isInit = false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean event_return = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The face pager sits inside the tool panel, so the first back press hides only the
			// pager and leaves the panel open.
			if (faceView.getVisibility() == View.VISIBLE) {
				faceView.setVisibility(View.GONE);
				return event_return;
			}
			if (layout_tool.getVisibility() == View.VISIBLE) {
				layout_tool.setVisibility(View.GONE);
			} else {
				finish();
				overridePendingTransition(R.anim.slide_fragment_fadein,R.anim.slide_fragment_right_out);
			}
		}
		else {
			event_return = super.onKeyDown(keyCode, event);
		}
		return event_return;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) 
	{
		// If the chat clipboard holds entries, opening the options menu shows a chat menu whose
		// item 12 pastes those entries into the talk. The menu is shown alongside the normal
		// handling, not in place of it.
		final List<String[]> clipboardList = ClipBoardUtils.getClipboard_Chat(getApplicationContext());
		if (!clipboardList.isEmpty())
		{
			DialogUtils.showChatMenu(ChatActivity.this, new OptionsMenu.OnItemClickListener()
			{
				@Override
				public void onClicked(OptionsMenu.MenuInfo itemInfo) {
					if (itemInfo.id == 12) {
						// Each clipboard entry is a string array: index 1 holds the type code and
						// indexes 2 to 5 hold the payload. Types 2 and 3 join four fields with "|"
						// into the same layout that resendMsg later splits.
						for (String[] clipboardInfo : clipboardList)
						{
							int type = Integer.valueOf(clipboardInfo[1]);
							TalkMsgInfo msgInfo = new TalkMsgInfo();
							// A new local msgId is the hash of a random UUID, and state 3 is the
							// same value that freshly composed outgoing messages get.
							msgInfo.setMsgId(UUID.randomUUID().hashCode());
							msgInfo.setTalkId(talkId);
							msgInfo.setUserId(StateManager.getVisibleUserId(serverCode,
									getApplicationContext()));
							msgInfo.setUserName(LoginedUser.getUserName(getApplication()));
							msgInfo.setSentTime(new Date());
							msgInfo.setMsgState(3);
							
							switch (type)
							{
								case 1:
									msgInfo.setMsgType(1);
									msgInfo.setContent(clipboardInfo[2]);
									break;
									
								case 2:
									msgInfo.setMsgType(2);
									String[] fileArray = {
											clipboardInfo[2],
											clipboardInfo[3],
											clipboardInfo[4],
											clipboardInfo[5],
									}; 
									msgInfo.setContent(TokenUtils.getTokenString(fileArray, "|"));
									break;
									
								case 3:
									msgInfo.setMsgType(3);
									String[] folderArray = {
											clipboardInfo[2],
											clipboardInfo[3],
											clipboardInfo[4],
											clipboardInfo[5],
									}; 
									msgInfo.setContent(TokenUtils.getTokenString(folderArray, "|"));
									break;
									
								case 5:
									msgInfo.setMsgType(5);
									msgInfo.setContent(clipboardInfo[2]);
									break;

								default:
									break;
							}
							
							// Pasted text goes into the input box with face tags converted, so the
							// user can edit it before sending. Every other type is sent at once
							// through resendMsg.
							if (type == 1) {
								txt_input.setText(TalkUtils.convertFaceTag(clipboardInfo[2], 2, getApplicationContext(), 0));
								txt_input.setSelection(txt_input.getText().length());
							} else {
								resendMsg(msgInfo);
							}
						}
						// The clipboard is cleared only after all entries are handled, so every
						// entry is pasted exactly once.
						ClipBoardUtils.clearClipboard(getApplicationContext());
					}
				}});
		}
		return super.onMenuOpened(featureId, menu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		Logs.i(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" +  data);
		
		if (data != null) {
			Logs.d(TAG, "URI = " + data.getData());
		}
		
		if (requestCode == REQUESTCODE_CAMERA) 
		{
			if (layout_tool.getVisibility() == View.VISIBLE) {
				layout_tool.setVisibility(View.GONE);
			}
			
			// A camera result is turned into an image-picker result: the captured file's path is
			// put under "paths" and this method is called again with REQUESTCODE_IMAGE. cameraFile
			// is cleared first so a later call cannot resend the same photo.
			if (cameraFile != null && cameraFile.exists()) {
				if (data == null) 
					data = new Intent();
				Bundle bundle = new Bundle();
				bundle.putStringArray("paths", new String[]{cameraFile.getPath()});
				data.putExtras(bundle);
				cameraFile = null;
				onActivityResult(REQUESTCODE_IMAGE, resultCode, data);
			}
			return;
		} 
		else if (requestCode == REQUESTCODE_IMAGE) 
		{
			if (layout_tool.getVisibility() == View.VISIBLE) {
				layout_tool.setVisibility(View.GONE);
			}
			
			if (data == null)
				return;
			
			Bundle bundle = data.getExtras();
			if (bundle == null)
				return;
			
			String[] paths = bundle.getStringArray("paths");
			if (paths == null)
				return;
			
			// Each picked image is uploaded separately; the callback runs once per path with the
			// new file id, or null if the upload failed.
			for (String path : paths) 
			{
				Logs.v(TAG, "IMAGE > path:" + path);
				final File file = new File(path);

				ChatWSHandler.sendImage(path, talkId, serverCode, getApplication(),
						new ChatWSHandler.OnResultListener<Long>() {
							@Override
							public void onPost(final Long result) 
							{
								if (result == null) {
									String txt = getString(R.string.Upload_uploadfail);
									Toast.makeText(getApplicationContext(),
											file.getName() + txt, Toast.LENGTH_SHORT)
											.show();
									return;
								}

								// A result of -10 shows the limit message and creates no chat row.
								if (result == -10) {
									Toast.makeText(getApplicationContext(),
											R.string.talk_citeFile_fail_limit,
											Toast.LENGTH_SHORT).show();
									return;
								}
								
								TalkMsgInfo talkMsgInfo = new TalkMsgInfo();
								talkMsgInfo.setServerCode(serverCode);
								talkMsgInfo.setMsgId(UUID.randomUUID().hashCode());
								talkMsgInfo.setTalkId(talkId);
								talkMsgInfo.setMsgType(5);
								talkMsgInfo.setMsgState(3);
								talkMsgInfo.setSentTime(new Date());
								
								int userId = StateManager.getVisibleUserId(serverCode, getApplicationContext());
								talkMsgInfo.setUserId(userId);
								talkMsgInfo.setUserName(LoginedUser.getUserName(getApplication()));
								long serverId = ServerDB.getInstance(getApplicationContext()).getServerID(serverCode);

								// Builds the image tag content. For example, with serverId 7 and
								// file id 42 it is "</image:7_42", then FileManager.getFileType of
								// the file name, then ">". The receiver later reads the id back
								// from this tag with getImageID.
								String content = "</image:" + serverId
										+ "_" + result
										+ FileManager.getFileType(file.getName())
										+ ">";
								talkMsgInfo.setContent(content);
								adapter.addNew(talkMsgInfo);
								
								// The pending entry is keyed by the upload file id, which is the
								// same id the receiver parses from the server copy's image tag.
								sendMsgList.put(result.intValue(), talkMsgInfo);
								
								mListView.setSelection(adapter.getCount() - 1);
								
								// Save
								TalkMsgDao talkMsgDao = TalkMsgDao.getInStance(LoginedUser
										.getId(getApplication()), PreferencesUtils
										.getMainCode(getApplication()), getApplicationContext());
								
								talkMsgDao.saveTalkMsgInfo(talkMsgInfo);
								// The message and its local file path are saved before the upload
								// service starts, so the row's local file can be found again
								// later.
								talkMsgDao.saveFilePath(serverCode, talkMsgInfo.getMsgId(), file.getAbsolutePath());
								
								Intent iService = new Intent(getApplicationContext(), MsgUService.class);
								iService.putExtra("fileId", result.longValue());
								iService.putExtra("path", file.getPath());
								iService.putExtra("msgInfo", talkMsgInfo);
								// The service receives a transfer key for the newly added last
								// row; the progress and complete broadcasts send it back, and
								// toPosition turns it into a list position.
								iService.putExtra("position", adapter.toTransferKey(adapter.getCount() - 1));
								iService.putExtra("serverCode", serverCode);
								startService(iService);
							}
						});
			}
		} 
		else if (requestCode == REQUESTCODE_LOCALFILE) 
		{
			if (layout_tool.getVisibility() == View.VISIBLE) {
				layout_tool.setVisibility(View.GONE);
			}
			
			if (data == null)
				return;
			
			Bundle bundle = data.getExtras();
			if (bundle == null)
				return;
			
			String[] paths = bundle.getStringArray("paths");
			if (paths == null)
				return;
			
			// Local files follow the same flow as images, but use message type 4 and plain
			// pipe-separated content.
			for (String path : paths) 
			{
				Logs.v(TAG, "FILE > path:" + path);
				final File file = new File(path);

				ChatWSHandler.sendFile(path, talkId, serverCode, getApplication(),
						new ChatWSHandler.OnResultListener<Long>() {
							@Override
							public void onPost(final Long result) 
							{
								if (result == null) {
									String txt = getString(R.string.Upload_uploadfail);
									Toast.makeText(getApplicationContext(),
											file.getName() + txt, Toast.LENGTH_SHORT)
											.show();
									return;
								}

								if (result == -10) {
									Toast.makeText(getApplicationContext(),
											R.string.talk_citeFile_fail_limit,
											Toast.LENGTH_SHORT).show();
									return;
								}

								TalkMsgInfo talkMsgInfo = new TalkMsgInfo();
								talkMsgInfo.setServerCode(serverCode);
								talkMsgInfo.setMsgId(UUID.randomUUID().hashCode());
								talkMsgInfo.setTalkId(talkId);
								talkMsgInfo.setMsgType(4);
								talkMsgInfo.setMsgState(3);
								talkMsgInfo.setSentTime(new Date());
								
								int userId = StateManager.getVisibleUserId(serverCode, getApplicationContext());
								talkMsgInfo.setUserId(userId);
								talkMsgInfo.setUserName(LoginedUser.getUserName(getApplication()));
								long serverId = ServerDB.getInstance(getApplicationContext()).getServerID(serverCode);
								
								// File content is "serverId|fileId|name", for example
								// "7|42|report.pdf"; copyMsg's type 4 case splits these three
								// fields.
								String msgContent = serverId + "|" + result + "|"
										+ file.getName();

								talkMsgInfo.setContent(msgContent);
								adapter.addNew(talkMsgInfo);
								
								sendMsgList.put(result.intValue(), talkMsgInfo);
								
								mListView.setSelection(adapter.getCount() - 1);
								
								// Save
								TalkMsgDao talkMsgDao = TalkMsgDao.getInStance(LoginedUser
										.getId(getApplication()), PreferencesUtils
										.getMainCode(getApplication()), getApplicationContext());
								talkMsgDao.saveTalkMsgInfo(talkMsgInfo);
								talkMsgDao.saveFilePath(serverCode, talkMsgInfo.getMsgId(), file.getAbsolutePath());
								
								Intent iService = new Intent(getApplicationContext(), MsgUService.class);
								iService.putExtra("fileId", result.longValue());
								iService.putExtra("path", file.getPath());
								iService.putExtra("msgInfo", talkMsgInfo);
								iService.putExtra("position", adapter.toTransferKey(adapter.getCount() - 1));
								iService.putExtra("serverCode", serverCode);
								startService(iService);
							}
						});
			}
		} 
		else if (requestCode == REQUESTCODE_CLOUDFILE) 
		{
			if (layout_tool.getVisibility() == View.VISIBLE) {
				layout_tool.setVisibility(View.GONE);
			}
			
			if (data == null)
				return;
			
			Bundle bundle = data.getExtras();
			if (bundle == null)
				return;
			
			@SuppressWarnings("unchecked")
			List<BaseBizExInfo> infos = (List<BaseBizExInfo>) bundle.getSerializable("infos");
			if (infos == null)
				return;
			
			// Cloud items are cited rather than uploaded. Folders and files go to citeFolder or
			// citeFile, and no callback is passed, so no local row or pending entry is created
			// here.
			for (BaseBizExInfo info : infos) 
			{
				Logs.v(TAG, "BaseBizExInfo >> ID=" + info.getFid() + " FOLDERID="
						+ info.getParentFolderId() + "  SERVERID=" + info.getServerId());

				if (info.getFType() == Constant.Doc.DOC_TYPE_FOLDER) {
					ChatWSHandler.citeFolder(talkId, info.getServerId(),
							info.getFid(), info.getParentFolderId(),
							info.getFName(), serverCode, getApplication(), null);
				} 
				else if (info.getFType() == Constant.Doc.DOC_TYPE_FILE) {
					ChatWSHandler.citeFile(talkId, info.getServerId(),
							info.getFid(), info.getParentFolderId(),
							info.getFName(), serverCode, getApplication(), null);
				}
			}
		}
	}
	
	@Override
	public void onHeightChanged(int current, int old) {
		if (current < old) {
			showKeyBoard = true;
			// The test passes when the last visible position is two more than the last adapter
			// index. For example, with 10 items it holds when getLastVisiblePosition returns 11.
			if (mListView.getLastVisiblePosition() - 2 == adapter.getCount() - 1) {
				mListView.setTranscriptMode(
						android.widget.ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			}
		} else {
			showKeyBoard = false;
			mListView.setTranscriptMode(
					android.widget.ListView.TRANSCRIPT_MODE_NORMAL);
		}
	}
	
	/**
	 * Enables the send button only while the input has any characters. Whitespace-only text still
	 * enables it, but onClick trims and ignores it.
	 */
	final TextWatcher inputWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (txt_input.getText() == null
					|| txt_input.getText().toString().length() == 0) {
				btn_send.setEnabled(false);
			} else {
				btn_send.setEnabled(true);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	@Override
	public boolean onPaste() {
		return false;
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
			TalkMsgInfo talkMsgInfo = adapter.getFirstInfo();
			long beforeTime = talkMsgInfo == null ? 0L : talkMsgInfo.getSentTime().getTime();
			ChatWSHandler.getMsgListBefore(beforeTime, talkId, getApplication(), serverCode, 
					new ChatWSHandler.OnResultListener<TalkMsgInfo>(){
						@Override
						public void onPost(List<TalkMsgInfo> list, boolean roam) {
							pullView.onRefreshComplete();

							if (list != null) {
								// An empty page means there is no older history, so the loading
								// indicator is hidden and the refresh listener removed, which
								// stops further pulls. A null list changes nothing.
								if (list.size() == 0) {
									pullView.setLoadingVisibility(false, false);
									pullView.removeOnRefreshListener();
								} else {
									adapter.addToHeader(list);
								}
							}
						}});
		} else {
			pullView.onRefreshComplete();
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.talk_send) 
		{
			String contentTxt = txt_input.getText().toString().trim();
			if (contentTxt.length() == 0)
				return;

			if (sendMsgList.get(0) != null) {
				sendMsgList.remove(0);
			}
			
			// The text row is added with state 3 under a random msgId. The same key is stored in
			// sendMsgList so the receiver can replace the row when the server copy arrives, or
			// onFail can mark it.
			TalkMsgInfo talkMsgInfo = new TalkMsgInfo();
			final int key = UUID.randomUUID().hashCode();
			talkMsgInfo.setMsgId(key);
			talkMsgInfo.setTalkId(talkId);
			talkMsgInfo.setUserId(StateManager.getVisibleUserId(serverCode,
					getApplicationContext()));
			talkMsgInfo.setUserName(LoginedUser.getUserName(getApplication()));
			talkMsgInfo.setContent(contentTxt);
			talkMsgInfo.setSentTime(new Date());
			talkMsgInfo.setMsgType(1);
			talkMsgInfo.setMsgState(3);
			adapter.addNew(talkMsgInfo);
			
			sendMsgList.put(key, talkMsgInfo);
			
			txt_input.setText(null);
			// Focus goes back to the input after sending. onFocusChange leaves the tool panel
			// alone here because sendMsgList is no longer empty.
			txt_input.requestFocus();
			
			ChatWSHandler.sendText(talkMsgInfo, talkId, serverCode, getApplication(), new ChatWSHandler.OnResultListener<TalkMsgInfo>(){
				@Override
				public void onFail(Long result) {
					TalkMsgInfo info = sendMsgList.get(key);
					if (info != null) {
						info.setMsgState(-1);
						adapter.update(info);
						sendMsgList.remove(key);
					}
				}}); 
		} 
		else if (v.getId() == R.id.talk_cite_users) 
		{
			Intent iUser = new Intent(this, ChatCiteUserActivity.class);
			iUser.putExtra("talkId",talkId);
			iUser.putExtra("serverCode", serverCode);
			iUser.putExtra("fromChat", true);
			startActivity(iUser);
			overridePendingTransition(R.anim.slide_fragment_left_in, R.anim.slide_fragment_fadeout);
		} 
		else if (v.getId() == R.id.talk_cite_files) 
		{
			Intent iUser = new Intent(this, ChatCiteFileActivity.class);
			iUser.putExtra("talkId",talkId);
			iUser.putExtra("serverCode", serverCode);
			iUser.putExtra("fromChat", true);
			startActivity(iUser);
			overridePendingTransition(R.anim.slide_fragment_right_in, R.anim.slide_fragment_fadeout);
		} 
		else if (v.getId() == R.id.talk_showtool) 
		{
			// Opening the tool panel also hides the soft keyboard; closing it hides the face pager
			// as well.
			if (layout_tool.getVisibility() == View.GONE) {
				layout_tool.setVisibility(View.VISIBLE);
				InputMethodManager imm =(InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				layout_tool.setVisibility(View.GONE);
				faceView.setVisibility(View.GONE);
			}
		} 
		else if (v.getId() == R.id.talk_tool_face) 
		{
			if (faceView.getVisibility() == View.GONE) {
				faceView.setVisibility(View.VISIBLE);
				// The face adapter is created the first time the pager is shown and then reused.
				// This activity is passed as its item click listener, which leads to onItemClick.
				if (faceView.getAdapter() == null) {
					faceView.setAdapter(new FVPAdapter(this, this));
				}
			} else {
				faceView.setVisibility(View.GONE);
			}
		} 
		else if (v.getId() == R.id.talk_intput) 
		{
			layout_tool.setVisibility(View.GONE);
			faceView.setVisibility(View.GONE);
		} 
		else if (v.getId() == R.id.talk_tool_image) 
		{
			Intent iService = new Intent(this, ImageBrowserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("fromchat", true);
			iService.putExtras(bundle);
			startActivityForResult(iService, REQUESTCODE_IMAGE);
			overridePendingTransition(R.anim.slide_fragment_bottom_in, R.anim.slide_fragment_fadeout);
		} 
		else if (v.getId() == R.id.talk_tool_camera) 
		{
			// The photo goes to a file in the temp directory named by the current time in
			// milliseconds, and the parent directory is created if needed. The camera writes the
			// image there through EXTRA_OUTPUT, and onActivityResult reads it back through
			// cameraFile.
			String path = FileManager.getTempDIR() + "/"  
					+ System.currentTimeMillis() + ".jpg";
			cameraFile = new File(path);
			if (!cameraFile.getParentFile().exists()) {
				cameraFile.getParentFile().mkdirs();
			}
			Intent openCameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			Uri uri = Uri.fromFile(cameraFile);
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(openCameraIntent, REQUESTCODE_CAMERA);
		} 
		else if (v.getId() == R.id.talk_tool_localfile) 
		{
			Intent iService = new Intent(this, FileBrowserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("fromchat", true);
			iService.putExtras(bundle);
			startActivityForResult(iService, REQUESTCODE_LOCALFILE);
			overridePendingTransition(R.anim.slide_fragment_bottom_in, R.anim.slide_fragment_fadeout);
		} 
		else if (v.getId() == R.id.talk_tool_file) 
		{
			Intent iService = new Intent(this, DocBrowserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("fromchat", true);
			iService.putExtras(bundle);
			startActivityForResult(iService, REQUESTCODE_CLOUDFILE);
			overridePendingTransition(R.anim.slide_fragment_bottom_in, R.anim.slide_fragment_fadeout);
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// When the input gains focus, the tool and face panels are hidden, but only while no sends
		// are pending.
		if (v.getId() == R.id.talk_intput) {
			if (hasFocus && layout_tool.getVisibility() == View.VISIBLE 
					&& sendMsgList.size() == 0) {
				layout_tool.setVisibility(View.GONE);
				faceView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			if (layout_tool.getVisibility() == View.VISIBLE) {
				layout_tool.setVisibility(View.GONE);
				faceView.setVisibility(View.GONE);
			}
			if (showKeyBoard) {
				InputMethodManager imm = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.getWindow().getDecorView()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} 
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) 
	{

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		Object obj = parent.getItemAtPosition(position);
		if (obj instanceof FVPAdapter.FaceInfo) 
		{
			FVPAdapter.FaceInfo faceInfo = (FVPAdapter.FaceInfo) obj;
			Logs.i(TAG, "face : " + faceInfo.getTag());
			Editable text = txt_input.getText();
			// 单独处理“删除键”
			if (faceInfo.getId() == R.drawable.f_delete) {
				// Delete does nothing when the input is blank after trimming or the cursor is at
				// the start.
				String contentTxt = text.toString().trim();
				if (contentTxt.length() == 0
						|| txt_input.getSelectionStart() == 0) {
					return;
				}
				
				int startIndex = 0;
				int endIndex = 0;
				SpannableStringBuilder builder = new SpannableStringBuilder(text);
				ImageSpan[] spans = builder.getSpans(0, builder.length(), ImageSpan.class);
				// Looks for the image span that ends exactly at the cursor. If it is a face tag,
				// the whole tag is deleted at once; otherwise a single character before the cursor
				// is deleted.
				for (ImageSpan span : spans) {
					int span_st = builder.getSpanStart(span);
					int span_et = builder.getSpanEnd(span);
					if (span_et == txt_input.getSelectionStart()) {
						startIndex = span_st;
						endIndex = span_et;
						break;
					}
				}
				String spanText = text.toString().substring(startIndex, endIndex);
				if (TalkUtils.isTag(spanText, "face")) {
					text.delete(startIndex, endIndex);
					return;
				} else {
					text.delete(txt_input.getSelectionStart() - 1,
							txt_input.getSelectionStart());
				}
				return;
			}
			
			String f = faceInfo.getTag();
			// The tag text is inserted at the cursor first. The span then covers the f.length()
			// characters just before the new cursor, and the cursor position is saved before
			// setText because setText resets the selection.
			text.insert(txt_input.getSelectionStart(), f);
			SpannableStringBuilder builder = new SpannableStringBuilder(text);
			Drawable d = getResources().getDrawable(faceInfo.getId());
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			int startIndex = txt_input.getSelectionStart();
			builder.setSpan(span,
					txt_input.getSelectionStart() - f.length(),
					startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			txt_input.setText(builder);
			txt_input.setSelection(startIndex);
			txt_input.setCursorVisible(true);
		}
	}
	
	/**
	 * Handles the action buttons on message rows. Type 2 either opens the referenced folder or
	 * downloads the file, type 3 opens the cited folder, and type 4 downloads the file.
	 */
	final ChatAdapter.OnItemButtonClickListener onItemClickListener = new ChatAdapter.OnItemButtonClickListener(){
		@Override
		public void onButtonClick(View view, TalkMsgInfo msgInfo, int position, boolean isOpenFolder) {
			switch (msgInfo.getMsgType()) {
			case 2:{
				if (isOpenFolder) {
					// Type 2 content has four fields: index 0 is the server id and index 2 the
					// folder that is opened. Content that does not split into exactly four fields
					// is ignored.
					String[] fileArray = TalkUtils.getSourceArray(msgInfo.getContent());
					if (fileArray!= null && fileArray.length == 4) {
						long serverId = Long.parseLong(fileArray[0]);
						long folderId = Long.parseLong(fileArray[2]);
						DocHandler.openFolder(folderId, serverId,  ChatActivity.this, true);
					}
				} else {
					ChatWSHandler.downloadFile(adapter.toTransferKey(position), msgInfo.getMsgType(), msgInfo.getContent(), getApplication());
				}
				break;
			}
			case 3: {
				String[] srouceArray = TalkUtils.getSourceArray(msgInfo.getContent());
				if (srouceArray != null && srouceArray.length == 4) {
					long serverId = Long.parseLong(srouceArray[0]);
					// For type 3 the folder to open is at index 1, unlike type 2, which uses index
					// 2.
					long folderId = Long.parseLong(srouceArray[1]);
					DocHandler.openFolder(folderId, serverId,  ChatActivity.this, true);
				}
				break;
			}
			case 4:{
				ChatWSHandler.downloadFile(adapter.toTransferKey(position), msgInfo.getMsgType(), msgInfo.getContent(), getApplication());
				break;
			}
			default:
				break;
			}
		}};
	
	/**
	 * Tapping an image message (type 5) opens the viewer if the image file is already stored
	 * locally; otherwise it starts a download for that row.
	 */
	final ChatAdapter.OnContentClickListener onContentClick = new ChatAdapter.OnContentClickListener(){
		@Override
		public void onClick(View view, TalkMsgInfo msgInfo, int position) 
		{
			switch (msgInfo.getMsgType()) {
			case 5: {
				String mainCode = StateManager.getMainCode(getApplicationContext());
				// The local file name comes from the content's image tag, under the main code's
				// message folder.
				String fileName = TalkUtils.getTagName(msgInfo.getContent(), "image");
				File file = FileManager.getMsgFile(fileName, mainCode);

				if (file.exists()) {
					Intent imageIntent = new Intent(getApplicationContext(),
							ImageViewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("uri", file.getPath());
					imageIntent.putExtras(bundle);
					startActivity(imageIntent);
					overridePendingTransition(R.anim.slide_image_open, R.anim.slide_fragment_fadeout);
				} else {
					ChatWSHandler.downloadFile(adapter.toTransferKey(position), msgInfo.getMsgType(), msgInfo.getContent(), getApplication());
				}
				break;
			}
			default:
				break;
			}
		}};
	
	/**
	 * A long press opens the message context menu; item 29 resends the message and item 2 copies
	 * it to the chat clipboard.
	 */
	final ChatAdapter.OnContentLongClickListener onContentLongClick = new ChatAdapter.OnContentLongClickListener(){
		@Override
		public void onLongClick(View view, final TalkMsgInfo msgInfo, int position) {
			DialogUtils.showTalkMsgItems(ChatActivity.this, msgInfo, new ContextMenu.OnItemClickListener(){
				@Override
				public void onItemClick(Dialog dialog, ContextMenu.ItemInfo itemInfo) {
					if (itemInfo.itemId == 29) {
						resendMsg(msgInfo);
					} 
					else if (itemInfo.itemId == 2) {
						copyMsg(msgInfo);
					}
				}});
		}};
	
	/**
	 * Sends an existing message again according to its type. Text gets a new msgId, time and
	 * state, and is tracked like a fresh send. Image content is sent as text with no callback, and
	 * types 2 and 3 are cited again from their four pipe-separated fields.
	 */
	final void resendMsg(TalkMsgInfo msgInfo) {
		switch (msgInfo.getMsgType()) {
		case 1:
			final int key = UUID.randomUUID().hashCode();
			// The passed object itself is changed and added again, so the resent text appears as a
			// new row with the new key.
			msgInfo.setMsgId(key);
			msgInfo.setSentTime(new Date());
			msgInfo.setMsgState(3);
			adapter.addNew(msgInfo);
			sendMsgList.put(key, msgInfo);
			ChatWSHandler.sendText(msgInfo, talkId, serverCode, 
					getApplicationContext(), new ChatWSHandler.OnResultListener<TalkMsgInfo>(){
				@Override
				public void onFail(Long result) {
					TalkMsgInfo info = sendMsgList.get(key);
					if (info != null) {
						info.setMsgState(-1);
						adapter.update(info);
						sendMsgList.remove(key);
					}
				}}); 
			break;
		case 5:
			ChatWSHandler.sendText(msgInfo, talkId, serverCode, 
					getApplicationContext(), null);
			break;
		case 2: {
			String[] fileArray = TalkUtils.getSourceArray(msgInfo.getContent());
			if (fileArray != null && fileArray.length == 4) {
				// Fields are server id, file or folder id, parent id and name. Long.valueOf throws
				// NumberFormatException if any id field is not numeric.
				long serverId = Long.valueOf(fileArray[0]);
				long fId = Long.valueOf(fileArray[1]);
				long parentId = Long.valueOf(fileArray[2]);
				String fName = fileArray[3];
				ChatWSHandler.citeFile(talkId, serverId, fId, parentId, fName, serverCode, 
						getApplicationContext(), null);
			}
			break;
		}
		case 3: {
			String[] folderArray = TalkUtils.getSourceArray(msgInfo.getContent());
			if (folderArray != null && folderArray.length == 4) {
				long serverId = Long.valueOf(folderArray[0]);
				long fId = Long.valueOf(folderArray[1]);
				long parentId = Long.valueOf(folderArray[2]);
				String fName = folderArray[3];
				ChatWSHandler.citeFolder(talkId, serverId, fId, parentId, fName, serverCode,
						getApplication(), null);
			}
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Copies a message to the chat clipboard in the field layout that onMenuOpened reads back.
	 * Text and images keep their raw content, and file-like types store parsed ids and names.
	 */
	final void copyMsg(TalkMsgInfo msgInfo) {
		switch (msgInfo.getMsgType()) {
		case 1: {
			ClipBoardUtils.addClipboard(getApplicationContext(), 1, 
					1, msgInfo.getContent());
			Toast.makeText(getApplicationContext(), R.string.talk_toast_copyMsg1, Toast.LENGTH_LONG).show();
			break;
		}
		case 2: {
			String[] fileArray = TalkUtils.getSourceArray(msgInfo.getContent());
			if (fileArray != null && fileArray.length == 4) {
				ClipBoardUtils.addClipboard(getApplicationContext(), 1,
						2, Long.valueOf(fileArray[0]).longValue(),
						Long.valueOf(fileArray[1]).longValue(), Long.valueOf(fileArray[2]).longValue(), fileArray[3], 0);
			}
			Toast.makeText(getApplicationContext(), R.string.talk_toast_copyMsg2, Toast.LENGTH_LONG).show();
			break;
		}
		case 3: {
			String[] folderArray = TalkUtils.getSourceArray(msgInfo.getContent());
			if (folderArray != null && folderArray.length == 4) {
				ClipBoardUtils.addClipboard(getApplicationContext(), 1,
						3, Long.valueOf(folderArray[0]).longValue(),
						Long.valueOf(folderArray[1]).longValue(), Long.valueOf(folderArray[2]).longValue(), folderArray[3], 0);
			}
			Toast.makeText(getApplicationContext(), R.string.talk_toast_copyMsg2, Toast.LENGTH_LONG).show();
			break;
		}
		case 4: {
			String[] localFileArray = TalkUtils.getSourceArray(msgInfo.getContent());
			// Local file content has three fields (server id, file id, name), so the parent id
			// slot is filled with 0.
			if (localFileArray != null && localFileArray.length == 3) {
				ClipBoardUtils.addClipboard(getApplicationContext(), 1, 
						4, Long.valueOf(localFileArray[0]).longValue(), 
						Long.valueOf(localFileArray[1]).longValue(), 0L, localFileArray[2], 0);
			}
			Toast.makeText(getApplicationContext(), R.string.talk_toast_copyMsg3, Toast.LENGTH_LONG).show();
			break;
		}
		case 5: {
			ClipBoardUtils.addClipboard(getApplicationContext(), 1, 
					5, msgInfo.getContent());
			Toast.makeText(getApplicationContext(), R.string.talk_toast_copyMsg2, Toast.LENGTH_LONG).show();
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Returns the SparseArray index, not the key, of the earliest-sent pending text message, or -1
	 * if no pending entry is text. The receiver uses it to match an incoming copy of the user's
	 * own text with the row shown locally.
	 */
	private int oldestPendingText() {
		int found = -1;
		for (int i = 0; i < sendMsgList.size(); i++) {
			TalkMsgInfo info = sendMsgList.valueAt(i);
			if (info.getMsgType() == 1 && (found < 0
					|| info.getSentTime().before(sendMsgList.valueAt(found).getSentTime()))) {
				found = i;
			}
		}
		return found;
	}
	
	final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Intents without an action are ignored.
			String action = intent.getAction();
			if (action == null){
				return;
			}
			
			if (action.equals(MessageHandler.TALK_REFRESH)) 
			{
				SendInfoMsg pmMsgInfo = (SendInfoMsg) intent.getSerializableExtra("msgInfo");
				String code = intent.getStringExtra("code");
				
				// Only messages for this talk and server are handled; the broadcast must carry a
				// code extra.
				if (pmMsgInfo == null || pmMsgInfo.getTalkId() != talkId || !code.equals(serverCode))
					return;
				
				TalkMsgInfo talkMsgInfo = TalkUtils.convertTalkMsg(pmMsgInfo, 1, code);
				
				boolean isText = (talkMsgInfo.getMsgType() == 1);
				boolean isImage = (talkMsgInfo.getMsgType() == 5);
				
				// For the visible user's own text, the oldest pending local row is removed before
				// the server copy is added, so each sent text appears once. Texts from others are
				// simply appended.
				if (isText) {
					int index = (talkMsgInfo.getUserId() == StateManager.getVisibleUserId(serverCode,
							getApplicationContext())) ? oldestPendingText() : -1;
					if (index >= 0) {
						TalkMsgInfo info = sendMsgList.valueAt(index);
						adapter.delItem(info.getMsgId());
						sendMsgList.removeAt(index);
					}
					adapter.addNew(talkMsgInfo);
				} else if (isImage) {
					// For images, the upload file id is parsed from the image tag and looked up in
					// sendMsgList. A match marks the pending row as state 1 and clears the entry;
					// otherwise the message is added as new.
					if (sendMsgList.size() > 0) {
						int fileId = Integer.valueOf(
								TalkUtils.getImageID(talkMsgInfo.getContent()));
						TalkMsgInfo itemInfo = sendMsgList.get(fileId);
						if (itemInfo != null) {
							itemInfo.setMsgState(1);
							adapter.update(talkMsgInfo);
							sendMsgList.remove(fileId);
						} else {
							adapter.addNew(talkMsgInfo);
						}
					} else {
						adapter.addNew(talkMsgInfo);
					}
				} else {
					// All other types go through the same matching, but the id is taken with
					// getFileId from the file content.
					if (sendMsgList.size() > 0) {
						int fileId = Integer.valueOf(
								TalkUtils.getFileId(talkMsgInfo.getContent()));
						TalkMsgInfo itemInfo = sendMsgList.get(fileId);
						if (itemInfo != null) {
							itemInfo.setMsgState(1);
							adapter.update(itemInfo);
							sendMsgList.remove(fileId);
						} else {
							adapter.addNew(talkMsgInfo);
						}
					} else {
						adapter.addNew(talkMsgInfo);
					}
				}
			} 
			else if (action.equals("ACTION_CHAT_DOWN_PROGRESS")) 
			{
				// The position extra is the transfer key given at start; toPosition turns it back
				// into an adapter position. Rows that are scrolled off screen are skipped, since
				// they have no view to update.
				int pos = adapter.toPosition(intent.getIntExtra("position",-1));
				int start = mListView.getFirstVisiblePosition();
				int end = mListView.getLastVisiblePosition();
				
				if (pos >= start && pos <= end) {
					View view = mListView.getChildAt(pos - start + 1);
					if (view != null) {
						int type = intent.getIntExtra("msgType", 0);
						int progress = intent.getIntExtra("progress", 0);
						adapter.updateProgess(view, pos, type, progress);
					}
				}
			}
			else if (action.equals("ACTION_CHAT_DOWN_COMPLETE")) 
			{
				int pos = adapter.toPosition(intent.getIntExtra("position",-1));
				adapter.completeProgess(pos);
			}
			else if (action.equals("MsgUService_action_broadcast_upload_progress")) 
			{
				int pos = adapter.toPosition(intent.getIntExtra("position",-1));
				int progress = intent.getIntExtra("progress", 0);
				TalkMsgInfo talkMsgInfo = (TalkMsgInfo)intent.getSerializableExtra("msgInfo");
				
				int start = mListView.getFirstVisiblePosition();
				int end = mListView.getLastVisiblePosition();
				
				if (pos >= start && pos <= end) {
					View view = mListView.getChildAt(pos - start + 1);
					if (view != null) {
						adapter.updateProgess(view, pos, talkMsgInfo.getMsgType(), progress);
					}
				}
			}
			else if (action.equals("MsgUService_action_broadcast_upload_complete")) 
			{
				int pos = adapter.toPosition(intent.getIntExtra("position",-1));
				TalkMsgInfo talkMsgInfo = (TalkMsgInfo)intent.getSerializableExtra("msgInfo");
				adapter.completeProgess(pos);
				// When an image upload finishes, the image message is sent as text with no
				// callback; for other types only the progress display is completed.
				if (talkMsgInfo.getMsgType() == 5) {
					ChatWSHandler.sendText(talkMsgInfo, talkId, 
							serverCode, getApplication(), null); 
				}
			}
		}
	};
}
