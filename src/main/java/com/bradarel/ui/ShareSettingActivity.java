/*
 * Shows and edits the share list of one file or folder, chosen by the "fId", "fType" and
 * "serverId" extras. LoadTask looks up the server and fetches the current share entries into
 * ListAdapter through WebServiceManager. Tapping an entry opens a RightsDialog that changes its
 * share right in place. The add button sends a copy of the list to UserBrowserActivity, and the
 * list it returns replaces the adapter's. The confirm button runs SettingRightsTask, which joins
 * rights and target ids into two pipe-separated strings, encodes them, sends them with
 * setFolderShare or setFileShare and closes the screen; the adapter's list is the state all these
 * steps share.
 */
package com.bradarel.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.Logs;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.ShareBizInfo;
import com.bradarel.ui.browser.UserBrowserActivity;
import com.bradarel.utils.ByteUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.widget.RightsDialog;
import com.bradarel.widget.pull.PullToRefreshBase;
import com.bradarel.widget.pull.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * @Package: com.bradarel.ui
 * @ClassName: ShareSettingActivity
 * @ClassPath: 文件/文件夹共享设置
 */
public class ShareSettingActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    static final String TAG = ShareSettingActivity.class.getName();
    Button btn_addUser, btn_sure, btn_cancel;
    ProgressBar bar_loading;
    TextView tv_empty;
    PullToRefreshListView pull_List;
    ListView mListView;
    ListAdapter adapter;
    /**
     * Both default to 0 when the extras are missing; an fId of 0 makes both loading and saving
     * skip the server calls.
     */
    long fId, serverId;
    /**
     * Compared with Constant.Doc folder and file types to pick which web service calls run; any
     * other value makes loading and saving send no request.
     */
    int fType;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.i(TAG, "onCreate()");
        setContentView(R.layout.activity_rights_settings);
        
        fId = getIntent().getLongExtra("fId", 0);
        fType = getIntent().getIntExtra("fType", 0);
        serverId = getIntent().getLongExtra("serverId", 0);
        
        btn_addUser = (Button) findViewById(R.id.btn_add_account);
        btn_sure = (Button) findViewById(R.id.btn_sure);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        pull_List = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mListView = pull_List.getRefreshableView();
        tv_empty = (TextView) findViewById(R.id.list_empty);
        bar_loading = (ProgressBar) findViewById(R.id.bar_loading);
        
        btn_addUser.setOnClickListener(this);
        btn_sure.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        // Pulling to refresh is off, so the list is filled only by LoadTask and by the result of
        // the user picker.
        pull_List.setMode(PullToRefreshBase.Mode.DISABLED);
        pull_List.setLoadingVisibility(false, false);
        mListView.setOnItemClickListener(this);
        
        adapter = new ListAdapter();
        mListView.setAdapter(adapter);
        
        // Loading starts only after the adapter is attached, because the web service callbacks
        // write straight into it.
        LoadTask loadTask = new LoadTask();
        loadTask.execute();
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logs.i(TAG, "onDestroy()");
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_right_out);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_account) { 
            Intent intent = new Intent(this, UserBrowserActivity.class);
            // The picker gets a copy of the current entries, including rights edited on this
            // screen; request code 1 is not checked when the result comes back.
            intent.putParcelableArrayListExtra("shareBizInfos", adapter.getData());
            intent.putExtra("fromChatCiteUser", false);
            intent.putExtra("serverId", serverId);
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_fragment_bottom_in, R.anim.slide_fragment_fadeout);
        } else if (v.getId() == R.id.btn_sure) { 
            // A new task is created for each press because an AsyncTask instance can be executed
            // only once.
            new SettingRightsTask().execute();
        } else if (v.getId() == R.id.btn_cancel) { 
            finish();
            overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_right_out);
        }
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a non-cancelled result that carries data changes the list; the returned list
        // replaces every entry rather than being appended, and an empty return leaves the empty
        // label as it was.
        if ( resultCode != RESULT_CANCELED && data != null ) {
            ArrayList<ShareBizInfo> shareBizInfos = data.getParcelableArrayListExtra("shareBizInfos");
            if ( shareBizInfos != null ) {
                adapter.setData(shareBizInfos);
                if (adapter.getCount() > 0) {
                    tv_empty.setVisibility(View.GONE);
                }
            }
        }
    }
    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Only ShareBizInfo items open the dialog; anything else at that position is ignored.
        Object object = parent.getItemAtPosition(position);
        if ( object instanceof ShareBizInfo ) {
            final ShareBizInfo info = (ShareBizInfo) object;
            RightsDialog dialog = new RightsDialog(this);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setRights(info.getShareRight());
            dialog.setOnResultClickListener(new RightsDialog.OnResultClickListener() {
                @Override
                public void onResult(Dialog dialog, int rights, CharSequence text)
                {
                    // The dialog edits the same object the adapter holds, so the list already has
                    // the new right before updateData redraws it.
                    info.setShareRight(rights);
                    adapter.updateData(info);
                }
            });
            dialog.show();
        }
    }
    
    
    /**
     * @ClassName: ListAdapter 列表适配器
     */
    final class ListAdapter extends BaseAdapter {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        List<ShareBizInfo> data = new ArrayList<ShareBizInfo>();
        /**
         * Kept equal to data.size() by setData and addData; getCount and updateData read it, so
         * changing data without updating count would make them disagree.
         */
        int count = 0;
        
        
        public ListAdapter() {}
        
        
        /**
         * Returns a new list holding the same entry objects: callers can add or remove items
         * without touching the adapter's list, but edits to an entry are shared.
         */
        public ArrayList<ShareBizInfo> getData() {
            ArrayList<ShareBizInfo> newBizInfos = new ArrayList<ShareBizInfo>();
            for (ShareBizInfo shareBizInfo : data) {
                newBizInfos.add(shareBizInfo);
            }
            return newBizInfos;
        }
        
        
        public void setData(List<ShareBizInfo> newBizInfos) {
            // The adapter keeps the given list itself, not a copy, so later changes the caller
            // makes to that list also show here.
            data = newBizInfos;
            count = data.size();
            notifyDataSetChanged();
        }
        
        
        public void addData(List<ShareBizInfo> newBizInfos) {
            data.addAll(newBizInfos);
            count = data.size();
            notifyDataSetChanged();
        }
        
        
        public void updateData(ShareBizInfo shareBizInfo) {
            // Entries are matched by object identity; when nothing matches the list stays as it
            // is.
            for (int i = 0; i < count; i++) {
                ShareBizInfo item = data.get(i);
                if (item == shareBizInfo) {
                    data.set(i, shareBizInfo);
                    break;
                }
            }
            // The redraw runs whether or not a match was found; it is what shows a right that was
            // changed in place on the entry.
            notifyDataSetChanged();
        }
        
        
        @Override
        public int getCount() {
            return count;
        }
        
        
        @Override
        public ShareBizInfo getItem(int position) {
            return data.get(position);
        }
        
        
        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids change when the list is replaced.
            return position;
        }
        
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // New rows are inflated once and their child views cached in a ViewHolder tag;
            // recycled rows reuse the cached views.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_right_settings_item, parent, false);
                holder = new ViewHolder();
                holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            ShareBizInfo shareBizInfo = getItem(position);
            // Target types 1 to 4 pick the icon; any other value sets no icon, so a recycled row
            // keeps whatever icon it had before.
            switch (shareBizInfo.getTargetType()) {
                case 1:
                    holder.iv_icon.setImageResource(R.drawable.account_all);
                    break;
                case 2:
                    holder.iv_icon.setImageResource(R.drawable.account_female_online);
                    break;
                case 3:
                    holder.iv_icon.setImageResource(R.drawable.account_male_online);
                    break;
                case 4:
                    holder.iv_icon.setImageResource(R.drawable.account_group);
                    break;
            }
            
            holder.tv_username.setText(shareBizInfo.getTargetName());
            
            // Share rights 1, 2, 4 and 8 map to the read, write, gone and full labels, and only 8
            // is shown in red; any other value leaves the row's previous label and color.
            switch (shareBizInfo.getShareRight()) {
                case 1:
                    holder.tv_name.setText(R.string.share_read);
                    holder.tv_name.setTextColor(Color.GRAY);
                    break;
                case 4:
                    holder.tv_name.setText(R.string.share_gone);
                    holder.tv_name.setTextColor(Color.GRAY);
                    break;
                case 2:
                    holder.tv_name.setText(R.string.share_write);
                    holder.tv_name.setTextColor(Color.GRAY);
                    break;
                case 8:
                    holder.tv_name.setText(R.string.share_full);
                    holder.tv_name.setTextColor(Color.RED);
                    break;
            }
            
            return convertView;
        }
        
        
        class ViewHolder {
            public ImageView iv_icon;
            public TextView tv_username, tv_name;
        }
    }
    
    
    /**
     * @ClassName: LoadTask 加载数据
     */
    final class LoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            bar_loading.setVisibility(View.VISIBLE);
        }
        
        
        @Override
        protected Void doInBackground(Void... params) {
            // No background work is done; everything runs in onPostExecute on the main thread,
            // where the web service requests are started with callbacks.
            return null;
        }
        
        
        @Override
        protected void onPostExecute(Void result) {
            ServerInfo serverInfo = HostUtils.getServerInfo(getApplicationContext(), serverId);
            // A missing server or an fId of 0 only hides the progress bar; the empty label is not
            // shown in that case.
            if (serverInfo != null && fId != 0) {
                WebServiceManager manager = WebServiceManager.getInstance(getApplicationContext());
                if ( fType == Constant.Doc.DOC_TYPE_FOLDER ) { // 文件夹
                    manager.getFolderShareList(fId, serverInfo.getServerCode(), new WebServiceManager.WebServiceListener<ShareBizInfo>() {
                                @Override
                                public void onPost(String code, List<ShareBizInfo> items) {
                                    bar_loading.setVisibility(View.GONE);
                                    // A null result keeps the current entries, and the empty label
                                    // appears only if the adapter ends up with no rows.
                                    if (items != null) {
                                        adapter.setData(items);
                                    }
                                    if (adapter.getCount() == 0) {
                                        tv_empty.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                } else if ( fType == Constant.Doc.DOC_TYPE_FILE ) { // 文件
                    manager.getFileShareList(fId, serverInfo.getServerCode(), new WebServiceManager.WebServiceListener<ShareBizInfo>() {
                        @Override
                        public void onPost(String code, List<ShareBizInfo> items) {
                            bar_loading.setVisibility(View.GONE);
                            if (items != null) {
                                adapter.setData(items);
                            }
                            if (adapter.getCount() == 0) {
                                tv_empty.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
            else {
                bar_loading.setVisibility(View.GONE);
            }
        }
    }
    
    
    /**
     * @ClassName: SettingRightsTask 提交共享权限
     */
    final class SettingRightsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Both builders are filled in doInBackground and read in onPostExecute; a new task is made
         * for each press, so they start empty every time.
         */
        StringBuilder rightsBuilder = new StringBuilder(),
                targetIdBuilder = new StringBuilder();
        
        
        @Override
        protected Void doInBackground(Void... params) {
            // Example: entries (right 1, type 2, id 5) and (right 8, type 4, id 3) build "1|8|"
            // and "a5|g3|"; the trimming below turns these into "1|8" and "a5|g3".
            for (ShareBizInfo info : adapter.getData()) {
                String rights = String.valueOf(info.getShareRight()) + "|";
                rightsBuilder.append(rights);
                
                // The prefix is chosen by target type: c for 1, a for 2 and 3, g for 4; a type
                // outside 1 to 4 appends its right but no id.
                switch (info.getTargetType()) {
                    case 1: // 全部
                        targetIdBuilder.append("c" + String.valueOf(info.getTargetId()) + "|");
                        break;
                        
                    case 2: // 女性
                    case 3: // 男性
                        targetIdBuilder.append("a" + String.valueOf(info.getTargetId()) + "|");
                        break;
                        
                    case 4: // 组
                        targetIdBuilder.append("g" + String.valueOf(info.getTargetId()) + "|");
                        break;
                }
            }
            
            // Drops the trailing bar; when there are no entries, both strings are sent as "0"
            // instead of being empty.
            int rLen = rightsBuilder.length();
            if (rLen > 0) {
                rightsBuilder.deleteCharAt(rLen - 1);
            } else {
                rightsBuilder.append("0");
            }
            
            int iLen = targetIdBuilder.length();
            if (iLen > 0) {
                targetIdBuilder.deleteCharAt(iLen - 1);
            } else {
                targetIdBuilder.append("0");
            }

            return null;
        }
        
        
        @Override
        protected void onPostExecute(Void result) {
            ServerInfo serverInfo = HostUtils.getServerInfo(getApplicationContext(), serverId);
            if (serverInfo != null && fId != 0) {
                // Both joined strings pass through ByteUtils.getEncode before they are handed to
                // the web service.
                String ids = ByteUtils.getEncode(targetIdBuilder.toString());
                String rights = ByteUtils.getEncode(rightsBuilder.toString());
                WebServiceManager manager = WebServiceManager.getInstance(getApplicationContext());
                if ( fType == Constant.Doc.DOC_TYPE_FOLDER ) { // 文件夹
                    // The listener is null, so the result is not awaited, and the screen closes
                    // right after the request is started.
                    manager.setFolderShare(fId, ids, rights, serverInfo.getServerCode(), null);
                } else if ( fType == Constant.Doc.DOC_TYPE_FILE ) { // 文件
                    manager.setFileShare(fId, ids, rights, serverInfo.getServerCode(), null);
                }
                finish();
                overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_right_out);
            }
            else {
                // When the server is not found or fId is 0, nothing is sent, and the screen closes
                // the same way.
                finish();
                overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_right_out);
            }
        }
    }
    
}
