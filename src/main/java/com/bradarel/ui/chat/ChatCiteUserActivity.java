/*
 * Shows and edits the member list of one talk, made of servers, groups and participants. onCreate
 * reads talkId and serverCode from the intent and starts LoadData, which reads the talk from the
 * local DAO in the background. If no stored talk with members is found, LoadData fetches the talk
 * from the web service and saves it. CiteAdapter keeps three typed lists and one flat display
 * list, and both must be edited together on every removal. Add opens UserBrowserActivity and
 * onActivityResult replaces the lists, the remove button toggles per-row delete mode through
 * removeState, and OK sends the lists through setupWorkshop only when isChange finds a difference
 * from talkBizInfo.
 */
package com.bradarel.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.api.WebServiceManager.WebServiceListener;
import com.bradarel.cache.Logs;
import com.bradarel.db.TalkBizDao;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.TalkBizGroupInfo;
import com.bradarel.model.biz.TalkBizParticipantInfo;
import com.bradarel.model.biz.TalkBizServerInfo;
import com.bradarel.ui.BaseActivity;
import com.bradarel.ui.browser.UserBrowserActivity;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.TalkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 讨论组成员窗口（添加、删除 成员）
 */
public class ChatCiteUserActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
	final static String TAG = ChatCiteUserActivity.class.getName();

	ImageButton ibtn_back;
	ImageButton ibtn_add;
	ImageButton ibtn_remove;
	ImageButton ibtn_ok;
	
	ImageView iv_invalid_add;
	ImageView iv_invalid_remove;
	ImageView iv_invalid_ok;
	
	RelativeLayout layout_operate;
	ListView mListView;
	TextView txt_empty;
	ProgressBar bar_loading;
	
	CiteAdapter adapter;

	TalkBizDao dao;
	long talkId;
	String serverCode;
	TalkBizInfo talkBizInfo;
	/**
	 * Serves both as the delete-mode flag and as the visibility that getView applies to every
	 * row's delete button, so it only ever holds View.GONE or View.VISIBLE.
	 */
	int removeState = View.GONE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logs.i(TAG, "onCreate()");
		setContentView(R.layout.activity_citeuser);

		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_add = (ImageButton) findViewById(R.id.ibtn_cite_add);
		ibtn_remove = (ImageButton) findViewById(R.id.ibtn_cite_remove);
		ibtn_ok = (ImageButton) findViewById(R.id.ibtn_cite_ok);
		
		iv_invalid_add = (ImageView) findViewById(R.id.iv_invalid_cite_add);
		iv_invalid_remove = (ImageView) findViewById(R.id.iv_invalid_cite_remove);
		iv_invalid_ok = (ImageView) findViewById(R.id.iv_invalid_cite_ok);
		
		layout_operate = (RelativeLayout)findViewById(R.id.layout_chat_cite_operate);
		mListView = (ListView) findViewById(R.id.list);
		txt_empty = (TextView) findViewById(R.id.list_empty);
		bar_loading = (ProgressBar) findViewById(R.id.bar_loading);

		// When the screen is not opened from the chat, the operation bar is hidden, so add, remove
		// and OK are not offered at all.
		boolean fromChat = getIntent().getBooleanExtra("fromChat", false);
		if(!fromChat){
			layout_operate.setVisibility(View.GONE);
		}
		// talkId falls back to 0 when the extra is absent, and that value is still used for the
		// DAO and web lookups.
		talkId = getIntent().getLongExtra("talkId", 0);
		serverCode = getIntent().getStringExtra("serverCode");

		ibtn_back.setOnClickListener(this);
		ibtn_add.setOnClickListener(this);
		ibtn_remove.setOnClickListener(this);
		ibtn_ok.setOnClickListener(this);
		
		// The three edit buttons stay disabled until LoadData confirms that the logged-in user
		// owns the talk.
		ibtn_add.setEnabled(false);
		ibtn_remove.setEnabled(false);
		ibtn_ok.setEnabled(false);

		adapter = new CiteAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

		// The DAO is scoped to the logged-in user and the main code, and it must be set before
		// LoadData starts because doInBackground reads through it.
		dao = TalkBizDao.getInstance(LoginedUser.getId(ChatCiteUserActivity.this), StateManager.getMainCode(ChatCiteUserActivity.this), ChatCiteUserActivity.this);
		
		new LoadData().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logs.i(TAG, "onDestroy()");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ibtn_back) {
			finish();
			overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_left_out);
		} else if (v.getId() == R.id.ibtn_cite_add) {
			// 添加成员
			Intent intent = new Intent(this, UserBrowserActivity.class);
			// Only non-empty categories are put into the intent, so UserBrowserActivity gets no
			// extra at all for an empty one; onActivityResult does not check request code 1.
			if (adapter.getTalkServerInfos().size() > 0) {
				intent.putParcelableArrayListExtra("servers", adapter.getTalkServerInfos());
			}
			if (adapter.getGroupInfos().size() > 0) {
				intent.putParcelableArrayListExtra("groups", adapter.getGroupInfos());
			}
			if (adapter.getParticipantInfos().size() > 0) {
				intent.putParcelableArrayListExtra("participants", adapter.getParticipantInfos());
			}
			intent.putExtra("fromChatCiteUser", true);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.slide_fragment_bottom_in, R.anim.slide_fragment_fadeout);
		} else if (v.getId() == R.id.ibtn_cite_remove) {
			// With no rows the button does nothing; otherwise it flips delete mode, and the redraw
			// makes getView show or hide each row's delete button.
			if(adapter.getCount() != 0){
				if(removeState == View.GONE){
					removeState = View.VISIBLE;
		        }else{
		        	removeState = View.GONE;
		        }
				adapter.notifyDataSetChanged();
			}
		} else if (v.getId() == R.id.ibtn_cite_ok) {
			// 保存成员修改信息
			if(isChange()){
				ServerInfo serverInfo = HostUtils.getServerInfo(getApplicationContext(), serverCode);
				// A serverCode that does not resolve gives -1, which is then handed to TalkUtils
				// when building the file and folder id strings.
				long curServerId = (serverInfo != null) ? serverInfo.getServerId() : -1;
				String fileIdStr = null;
				String folderStr = null;
				// File and folder ids come from the loaded talk rather than from the adapter, so
				// they are sent back as they were stored.
				if(talkBizInfo != null){
					fileIdStr = TalkUtils.getTalkBiz_FileIdsStr(talkBizInfo.getFileList(), curServerId);
					folderStr = TalkUtils.getTalkBiz_FolderIdsStr(talkBizInfo.getFolderList(), curServerId);
				}
				String accountIdStr = TalkUtils.getTalkBiz_UserIdsStr(adapter.getParticipantInfos());
				String groupIdStr = TalkUtils.getTalkBiz_GroupIdsStr(adapter.getGroupInfos());
				String serverIdStr = TalkUtils.getTalkBiz_ServerIdsStr(adapter.getTalkServerInfos());
				
				// A null or empty id string for any category is sent as "0" instead.
				if(accountIdStr == null || "".equals(accountIdStr)){
					accountIdStr = "0";
				}
				if(groupIdStr == null || "".equals(groupIdStr)){
					groupIdStr = "0";
				}
				if(serverIdStr == null || "".equals(serverIdStr)){
					serverIdStr = "0";
				}
				if(fileIdStr == null || "".equals(fileIdStr)){
					fileIdStr = "0";
				}
				if(folderStr == null || "".equals(folderStr)){
					folderStr = "0";
				}
				
				Logs.v(TAG, "accountIdStr=" + accountIdStr);
				Logs.v(TAG, "groupIdStr=" + groupIdStr);
				Logs.v(TAG, "serverIdStr=" + serverIdStr);
				Logs.v(TAG, "fileIdStr=" + fileIdStr);
				Logs.v(TAG, "folderStr=" + folderStr);
			
				WebServiceManager manager = WebServiceManager.getInstance(getApplicationContext());
				manager.setupWorkshop(talkId, accountIdStr, groupIdStr, serverIdStr, fileIdStr, folderStr, serverCode, new WebServiceListener<Integer>() {
							@Override
							public void onPost(String requestCode, Integer result) {
								// setupWorkshop reports success as -1; any other result shows the
								// failure toast, and the list is not reloaded either way.
								if (result == -1) {
									Toast.makeText(getApplicationContext(), R.string.talkgroup_modify_success, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getApplicationContext(), R.string.talkgroup_modify_fail, Toast.LENGTH_SHORT).show();
								}
							}
				});
			}
			
			// Delete mode is left after OK whether or not isChange allowed a request to be sent.
			removeState = View.GONE;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-cancel result with data replaces all three lists; because loadData clears first,
		// a missing extra empties that category.
		if (resultCode != RESULT_CANCELED && data != null) {
			ArrayList<TalkBizServerInfo> serverInfos = data.getParcelableArrayListExtra("servers");
			ArrayList<TalkBizGroupInfo> groupInfos = data.getParcelableArrayListExtra("groups");
			ArrayList<TalkBizParticipantInfo> participantInfos = data.getParcelableArrayListExtra("participants");
			// Each returned item gets the current server's id as its parent server id; if
			// serverCode does not resolve, the items are loaded without it.
			ServerInfo serverInfo = HostUtils.getServerInfo(getApplicationContext(), serverCode);
			if(serverInfo != null){
				if (serverInfos != null) {
					int len = serverInfos.size();
					for(int i=0; i<len; i++){
						TalkBizServerInfo info = serverInfos.get(i);
						info.setParentServerId(serverInfo.getServerId());
						serverInfos.set(i, info);
					}
				}
				if (groupInfos != null) {
					int len = groupInfos.size();
					for(int i=0; i<len; i++){
						TalkBizGroupInfo info = groupInfos.get(i);
						info.setParentServerId(serverInfo.getServerId());
						groupInfos.set(i, info);
					}
				}
				if (participantInfos != null) {
					int len = participantInfos.size();
					for(int i=0; i<len; i++){
						TalkBizParticipantInfo info = participantInfos.get(i);
						info.setParentServerId(serverInfo.getServerId());
						participantInfos.set(i, info);
					}
				}
			}
			adapter.loadData(serverInfos, groupInfos, participantInfos);
			// This only hides the empty text, so an empty result leaves txt_empty as it was.
			if(adapter.getCount() > 0){
				txt_empty.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key finishes the activity with the same animation as the back button and
		// consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_left_out);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is read before removal, because removing from data shifts every later position
		// down by one.
		Object obj = parent.getItemAtPosition(position);
		// In delete mode the row leaves the flat list and count together, then the same object
		// leaves its typed list, which isChange and OK read. For example, data [S1, G1, P1] and a
		// tap at position 1 give data [S1, P1], count 2, and G1 removed from groupInfos.
		if (removeState == View.VISIBLE){
			adapter.data.remove(position);
			adapter.count -= 1;
			// Delete mode switches off by itself once the last row is gone.
			if(adapter.count == 0){
				removeState = View.GONE;
			}
			adapter.notifyDataSetChanged();
			
			if (obj instanceof TalkBizServerInfo) {
				adapter.talkServerInfos.remove(obj);
			} else if (obj instanceof TalkBizGroupInfo) {
				adapter.groupInfos.remove(obj);
			} else if (obj instanceof TalkBizParticipantInfo) {
				adapter.participantInfos.remove(obj);
			}
			
			if(adapter.getCount() == 0){
				txt_empty.setVisibility(View.VISIBLE);
			}
		}else{
			// Outside delete mode a row click has no effect.
			if (obj instanceof TalkBizParticipantInfo) {
			}
		}
	}

	/**
	 * The typed lists feed the add intent, the OK request and isChange, while data is what the
	 * ListView shows in order: servers, then groups, then participants. The getters hand out these
	 * live lists.
	 */
	final class CiteAdapter extends BaseAdapter{
		/**
		 * The row delete button reads its position from the tag that getView sets, then repeats
		 * onItemClick's steps: remove from data, decrement count, remove from the typed list.
		 */
		final OnClickListener delteItemOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check skips a button whose tag is not an Integer position.
				if (v.getTag() instanceof Integer) {
					int position = Integer.valueOf(v.getTag().toString());
					
					Object object = data.get(position);
					data.remove(position);
					count -= 1;
					if(count == 0){
						removeState = View.GONE;
					}
					notifyDataSetChanged();
					if (object instanceof TalkBizServerInfo) {
						talkServerInfos.remove(object);
					} else if (object instanceof TalkBizGroupInfo) {
						groupInfos.remove(object);
					} else if (object instanceof TalkBizParticipantInfo) {
						participantInfos.remove(object);
					}
					
					// This goes through the activity's adapter field, which holds this same
					// adapter instance.
					if(adapter.getCount() == 0){
						txt_empty.setVisibility(View.VISIBLE);
					}
				}
			}
		};
		ArrayList<TalkBizServerInfo> talkServerInfos =  new ArrayList<TalkBizServerInfo>();
		ArrayList<TalkBizGroupInfo> groupInfos = new ArrayList<TalkBizGroupInfo>();
		ArrayList<TalkBizParticipantInfo> participantInfos = new ArrayList<TalkBizParticipantInfo>();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		List<Object> data = new ArrayList<Object>();
		/**
		 * getCount returns this field rather than data.size(), so every removal from data must
		 * also decrement it or the ListView will ask for missing positions.
		 */
		int count = 0;
		
		class ViewHolder{
			public ImageView icon;
			public ImageView icon_overlay;
			public TextView name;
			public ImageButton delete;
		}
		
		public CiteAdapter(){
		}
		
		/**
		 * Everything is cleared before the copy, so this is a full replacement and a null list
		 * leaves its category empty. The items are copied into the adapter's own lists, so later
		 * removals here leave talkBizInfo's lists untouched, and isChange relies on that for its
		 * comparison.
		 */
		public void loadData(List<TalkBizServerInfo> servers, List<TalkBizGroupInfo> groups, List<TalkBizParticipantInfo> participants){
			data.clear();
			talkServerInfos.clear();
			groupInfos.clear();
			participantInfos.clear();
			if(servers != null){
				talkServerInfos.addAll(servers);
				data.addAll(talkServerInfos);
			}
			if(groups != null){
				groupInfos.addAll(groups);
				data.addAll(groupInfos);
			}
			if(participants != null){
				participantInfos.addAll(participants);
				data.addAll(participantInfos);
			}
			
			// count is resynced to the real size only here.
			count = data.size();
			
			notifyDataSetChanged();
		}
		
		public ArrayList<TalkBizServerInfo> getTalkServerInfos() {
			return talkServerInfos;
		}
	
		public ArrayList<TalkBizGroupInfo> getGroupInfos() {
			return groupInfos;
		}
	
		public ArrayList<TalkBizParticipantInfo> getParticipantInfos() {
			return participantInfos;
		}
	
		@Override
		public int getCount() {
			return count;
		}
	
		@Override
		public Object getItem(int position) {
			return data.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// A new row view is inflated only when none is recycled, and its child views are
			// cached in a ViewHolder kept in the view's tag.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.layout_chat_citeuser_item, parent, false);
				vh.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				vh.icon_overlay = (ImageView) convertView.findViewById(R.id.iv_overlay_icon);
				vh.name = (TextView) convertView.findViewById(R.id.tv_name);
				vh.delete = (ImageButton) convertView.findViewById(R.id.ibtn_remove);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			Object object = data.get(position);
			// The icon and name depend on the item's type, and a participant's icon comes from its
			// online state and sex through TalkUtils.
			if (object instanceof TalkBizServerInfo) {
				TalkBizServerInfo serverInfo = (TalkBizServerInfo) object;
				vh.icon.setImageResource(R.drawable.account_all);
				vh.name.setText(serverInfo.getServerName());
			} else if (object instanceof TalkBizGroupInfo) {
				TalkBizGroupInfo groupInfo = (TalkBizGroupInfo) object;
				vh.icon.setImageResource(R.drawable.account_group);
				vh.name.setText(groupInfo.getGroupName());
			} else if (object instanceof TalkBizParticipantInfo) {
				TalkBizParticipantInfo participantInfo = (TalkBizParticipantInfo) object;
				int sex = participantInfo.getSex();
				int state = StateManager.getOnLineState(participantInfo.getUserId(), getApplicationContext());
				TalkUtils.setParticipantHeader(state, sex, vh.icon);
				vh.name.setText(participantInfo.getUserName());
			}
	
			// The tag is reset on every bind because a recycled row view may now stand for a
			// different position.
			vh.delete.setTag(position);
			vh.delete.setVisibility(removeState);
			vh.delete.setOnClickListener(delteItemOnClickListener);
			return convertView;
		}
	}
	
	// Compares the members shown in the list with the saved talk
	boolean isChange(){
		// Returns true unless talkBizInfo exists and every category matches. A category with a
		// null saved list matches only when the adapter's list is empty; otherwise the sizes must
		// be equal and each adapter id must be found in the saved list. For example, saved
		// participant ids [5, 7] against an adapter list of [7, 5] count as unchanged, while [5]
		// counts as changed.
		boolean isChage = true;
		if(talkBizInfo != null
				&& (talkBizInfo.getServerList() != null || adapter.getTalkServerInfos().size() <= 0)
				&& (talkBizInfo.getGroupList() != null || adapter.getGroupInfos().size() <= 0)
				&& (talkBizInfo.getParticipantList() != null || adapter.getParticipantInfos().size() <= 0)){
			if(talkBizInfo.getServerList() != null){
				// A size mismatch settles the result at once, before any id is compared.
				if(talkBizInfo.getServerList().size() != adapter.getTalkServerInfos().size()){
					return isChage;
				}
				for(TalkBizServerInfo info: adapter.getTalkServerInfos()){
					long sId = info.getServerId();
					boolean isExits = false;
					for(TalkBizServerInfo oInfo: talkBizInfo.getServerList()){
						if(sId == oInfo.getServerId()){
							isExits = true;
							break;
						}
					}
					if(!isExits){
						return isChage;
					}
				}
			}
			if(talkBizInfo.getGroupList() != null){
				if(talkBizInfo.getGroupList().size() != adapter.getGroupInfos().size()){
					return isChage;
				}
				for(TalkBizGroupInfo info: adapter.getGroupInfos()){
					long gId = info.getGroupId();
					boolean isExits = false;
					for(TalkBizGroupInfo oInfo: talkBizInfo.getGroupList()){
						if(gId == oInfo.getGroupId()){
							isExits = true;
							break;
						}
					}
					if(!isExits){
						return isChage;
					}
				}
			}
			if(talkBizInfo.getParticipantList() != null){
				if(talkBizInfo.getParticipantList().size() != adapter.getParticipantInfos().size()){
					return isChage;
				}
				for(TalkBizParticipantInfo info: adapter.getParticipantInfos()){
					long uId = info.getUserId();
					boolean isExits = false;
					for(TalkBizParticipantInfo oInfo: talkBizInfo.getParticipantList()){
						if(uId == oInfo.getUserId()){
							isExits = true;
							break;
						}
					}
					if(!isExits){
						return isChage;
					}
				}
			}
			// This is reached only after all non-null categories passed the size and id checks.
			isChage = false;
		}
		return isChage;
	}
	
	/**
	 * Runs the DAO read off the main thread, then on the main thread fills the adapter and, if
	 * needed, falls back to the web service.
	 */
	final class LoadData extends AsyncTask<Void, Void, Void> {
		ServerInfo serverInfo;
		@Override
		protected void onPreExecute() {
			bar_loading.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Resolving the server and reading the talk both happen here; any exception is
				// logged and talkBizInfo keeps its previous value.
				serverInfo = HostUtils.getServerInfo(getApplicationContext(), serverCode);
				if(serverInfo != null){
					// Without a resolvable server no local lookup is made and talkBizInfo stays as
					// it was.
					talkBizInfo = dao.getTalkBiz(talkId, serverInfo.getServerId());
				}
			} catch (Exception e) {
				Logs.print(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(talkBizInfo != null){
				adapter.loadData(talkBizInfo.getServerList(), talkBizInfo.getGroupList(), talkBizInfo.getParticipantList());
				// Ownership is checked by comparing the talk's owner id with the logged-in user's
				// id. An owner gets the edit buttons enabled and the invalid overlays hidden, and
				// anyone else gets the opposite.
				if(talkBizInfo.getOwnerId() == LoginedUser.getId(getApplicationContext())){
					ibtn_add.setEnabled(true);
					ibtn_remove.setEnabled(true);
					ibtn_ok.setEnabled(true);
					
					iv_invalid_add.setVisibility(View.GONE);
					iv_invalid_remove.setVisibility(View.GONE);
					iv_invalid_ok.setVisibility(View.GONE);
				}else{
					ibtn_add.setEnabled(false);
					ibtn_remove.setEnabled(false);
					ibtn_ok.setEnabled(false);
					
					iv_invalid_add.setVisibility(View.VISIBLE);
					iv_invalid_remove.setVisibility(View.VISIBLE);
					iv_invalid_ok.setVisibility(View.VISIBLE);
				}

				// The method stops here only if the stored talk has members; a stored but empty
				// talk still goes to the web service.
				if (adapter.getCount() > 0) {
					bar_loading.setVisibility(View.GONE);
					return;
				}
			}
			WebServiceManager manager = WebServiceManager.getInstance(getApplicationContext());
			
			// On a non-null result the fetched talk replaces talkBizInfo, refills the adapter, is
			// saved to the DAO and sets the buttons as above. On a null result the local state is
			// kept, and the empty text appears whenever no rows remain.
			manager.getTalkByTalkId(talkId, serverCode, new WebServiceListener<TalkBizInfo>() {
				@Override
				public void onPost(String url, TalkBizInfo result) {
					bar_loading.setVisibility(View.GONE);
					if (result != null) {
						talkBizInfo = result;
						adapter.loadData(talkBizInfo.getServerList(), talkBizInfo.getGroupList(), talkBizInfo.getParticipantList());
						dao.saveTalkBiz(talkBizInfo);
						if(talkBizInfo.getOwnerId() == LoginedUser.getId(getApplicationContext())){
							ibtn_add.setEnabled(true);
							ibtn_remove.setEnabled(true);
							ibtn_ok.setEnabled(true);
							
							iv_invalid_add.setVisibility(View.GONE);
							iv_invalid_remove.setVisibility(View.GONE);
							iv_invalid_ok.setVisibility(View.GONE);
						}else{
							ibtn_add.setEnabled(false);
							ibtn_remove.setEnabled(false);
							ibtn_ok.setEnabled(false);
							
							iv_invalid_add.setVisibility(View.VISIBLE);
							iv_invalid_remove.setVisibility(View.VISIBLE);
							iv_invalid_ok.setVisibility(View.VISIBLE);
						}
					}
					if (adapter.getCount() == 0) {
						txt_empty.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
}
