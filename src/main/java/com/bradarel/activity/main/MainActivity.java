/*
 * Hosts a four-tab bottom bar (messages, files, work log, settings) that switches between
 * fragments kept in one container, tracking the visible tab in mShow. On creation it builds the
 * tabs, registers one receiver for app-wide broadcasts, starts the core services directly or after
 * a keep-alive login, and asks for runtime permissions. Broadcasts are handled here first: exit,
 * read receipts, unread badge refresh and finished downloads. Every action except exit and read
 * receipts is then passed to each ClouDocFragment through the activity's private onReceive. Back
 * presses go to the visible fragment first and otherwise send the task to the background.
 */
package com.bradarel.activity.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.StringRequest;
import com.android.volley.VolleyError;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.files.ShareLinkSettingActivity;
import com.bradarel.activity.utils.DocHelper;
import com.bradarel.cache.AuthManager;
import com.bradarel.cache.BasicConfig;
import com.bradarel.cache.ServerConfig;
import com.bradarel.cache.ServerManager;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.biz.TalkMessageBizReadInfo;
import com.bradarel.service.IoService;
import com.bradarel.service.KeepAliveLogin;
import com.bradarel.service.NetWorkValidator;
import com.bradarel.service.OpenDocService;
import com.bradarel.service.SyncService;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.Cloudoc;
import com.bradarel.utils.DialogManager;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;
import com.bradarel.widget.ViewInject;

import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    static final String TAG = MainActivity.class.getName();

    /**
     * Tab indexes, used both as the value of mShow and as the input to toTag for looking up each
     * fragment by tag.
     */
    public static final int INDEX_MESSAGE = 1;
    public static final int INDEX_FILES = 2;
    public static final int INDEX_WORK = 3;
    public static final int INDEX_SETTING = 4;

    @ViewInject.id(R.id.layout_main_bottom)
    LinearLayout layout_main_bottom;
    @ViewInject.id(R.id.layout_main_message)
    RelativeLayout layout_main_message;
    @ViewInject.id(R.id.layout_main_files)
    RelativeLayout layout_main_files;
    @ViewInject.id(R.id.layout_main_work)
    RelativeLayout layout_main_work;
    @ViewInject.id(R.id.layout_main_setting)
    RelativeLayout layout_main_setting;
    @ViewInject.id(R.id.tv_main_message)
    TextView tv_main_message;
    @ViewInject.id(R.id.tv_main_files)
    TextView tv_main_files;
    @ViewInject.id(R.id.tv_main_work)
    TextView tv_main_work;
    @ViewInject.id(R.id.tv_main_setting)
    TextView tv_main_setting;
    @ViewInject.id(R.id.iv_remind_tab1)
    ImageView iv_remind_tab1;
    @ViewInject.id(R.id.iv_remind_tab4)
    ImageView iv_remind_tab4;
    /**
     * Index of the tab whose fragment is shown; initView sets it to INDEX_FILES (2), and
     * fragment() updates it after each switch.
     */
    int mShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_bottom);
        // Injection must run before initView and the listener setup below, because both read the
        // annotated view fields.
        ViewInject.inject(this);

        initView(savedInstanceState);

        layout_main_message.setOnClickListener(this);
        layout_main_files.setOnClickListener(this);
        layout_main_work.setOnClickListener(this);
        layout_main_setting.setOnClickListener(this);

        tv_main_message.setOnClickListener(this);
        tv_main_files.setOnClickListener(this);
        tv_main_work.setOnClickListener(this);
        tv_main_setting.setOnClickListener(this);

        // Actions the activity reacts to itself or forwards to its fragments; a broadcast whose
        // action is not listed here never reaches any tab.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bradarel.broadcast.exit");
        filter.addAction("com.bradarel.service.CoreService.action.broadcast.connect");
        filter.addAction("ACTION_BROADCAST_REFRESH_MESSAGE");
        filter.addAction("ACTION_BROADCAST_PUSH_TALK_MESSAGE_READ");
        filter.addAction("ACTION_BROADCAST_REFRESH_COLLEAGUE");
        filter.addAction("ACTION_BROADCAST_REFRESH_ONLINE");
        filter.addAction("ACTION_BROADCAST_REFRESH_WORKSHOP");
        filter.addAction("ACTION_BROADCAST_REFRESH_FILES_LOG");
        filter.addAction("ACTION_BROADCAST_REFRESH_WORKS_LOG");
        filter.addAction("ACTION_BROADCAST_REFRESH_SETTING");
        filter.addAction("ACTION_BROADCAST_REFRESH_DOC");
        filter.addAction("ACTION_BROADCAST_REFRESH_DOC_DIR");
        filter.addAction("com.bradarel.service.io.action.broadcast.prepare");
        filter.addAction("com.bradarel.service.io.action.broadcast.start");
        filter.addAction("com.bradarel.service.io.action.broadcast.progress");
        filter.addAction("com.bradarel.service.io.action.broadcast.stop");
        filter.addAction("com.bradarel.service.io.action.broadcast.complete");
        filter.addAction("com.bradarel.service.io.action.broadcast.error");
        filter.addAction("ACTION_BROADCAST_REFRESH_PROCESS");
        filter.addAction(SyncService.SCAN_BROADCAST);
        filter.addAction(ShareLinkSettingActivity.ACTION);
        // Registered as not exported, so only broadcasts from this app are delivered; onDestroy
        // unregisters the same receiver instance.
        AppUtils.registerReceiver(this, receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // Core startup runs after the receiver is registered, so the refresh broadcast that
        // start() sends is also received here.
        initCore();
        checkSelfPermission();

        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would keep a reference
        // to the destroyed activity.
        unregisterReceiver(receiver);

        Log.v(TAG, "onDestroy()");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marker read by initView on re-creation to tell that the activity was destroyed in the
        // background and its restored fragments must be dropped.
        outState.putBoolean("isBackground", true);
        Log.v(TAG, "onSaveInstanceState()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see the new extras; initCore reads
        // "isLogin" only during onCreate, so a new intent does not re-run login.
        setIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The do/while(false) is a breakable block: break skips moveTaskToBack once the
            // visible fragment has consumed the back key.
            do {
                // A tag with no matching fragment returns null, which fails the instanceof test
                // and falls through to moving the task back.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(toTag(mShow));
                if (fragment instanceof ClouDocFragment) {
                    if (((ClouDocFragment)fragment).onKeyDown(keyCode, event)) {
                        result = true;
                        break;
                    }
                }
                // Back never finishes the activity here; the task is moved behind others so the
                // services and tabs stay alive.
                result = moveTaskToBack(true);
            } while (false);
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // The tab container and its label both switch to the same tab, so a tap on either part of
        // a tab works.
        switch (v.getId()) {
        case R.id.layout_main_message:
        case R.id.tv_main_message:
            show(INDEX_MESSAGE);
            break;
        case R.id.layout_main_files:
        case R.id.tv_main_files:
            show(INDEX_FILES);
            break;
        case R.id.layout_main_work:
        case R.id.tv_main_work:
            show(INDEX_WORK);
            break;
        case R.id.layout_main_setting:
        case R.id.tv_main_setting:
            show(INDEX_SETTING);
            break;
        }
    }

    private void initView(Bundle savedInstanceState) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // On re-creation after background destruction, the saved fragment state is discarded and
        // any fragments already restored are removed, so the four fresh fragments added below do
        // not sit beside old copies under the same tags.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isBackground", false)) { // 后台销毁清理 Fragment
            savedInstanceState.remove("android:support:fragments");

            List<Fragment> fragments = fm.getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    ft.remove(f);
                }
            }
            ft.commit();
        }
        // Sets the settings badge from the stored flag before the first tab is shown.
        refreshRemind(INDEX_SETTING);
        tv_main_message.setSelected(false);
        tv_main_files.setSelected(true);
        tv_main_work.setSelected(false);
        tv_main_setting.setSelected(false);

        // A second transaction is needed because the first one, when present, has already been
        // committed.
        ft = fm.beginTransaction();

        MessageFragment msgFragment = new MessageFragment();
        FilesFragment filesFragment = new FilesFragment();
        WorksOperateLogFragment workFragment = new WorksOperateLogFragment();
        SettingFragment settingFragment = new SettingFragment();

        // All four tabs are added up front and toggled with hide/show, so switching tabs keeps
        // each fragment's state instead of recreating it.
        ft.add(R.id.fragment_container, msgFragment, toTag(INDEX_MESSAGE));
        ft.add(R.id.fragment_container, filesFragment, toTag(INDEX_FILES));
        ft.add(R.id.fragment_container, workFragment, toTag(INDEX_WORK));
        ft.add(R.id.fragment_container, settingFragment, toTag(INDEX_SETTING));

        ft.hide(msgFragment);
        ft.show(filesFragment);
        ft.hide(workFragment);
        ft.hide(settingFragment);

        ft.commit();
        // Files is the initial tab, matching the selected label and the shown fragment above.
        mShow = 2;
    }

    public void toggleBottomView() {
        // Any state other than VISIBLE, including INVISIBLE, is treated as hidden and becomes
        // VISIBLE.
        if (layout_main_bottom.getVisibility() == View.VISIBLE) {
            layout_main_bottom.setVisibility(View.GONE);
        } else {
            layout_main_bottom.setVisibility(View.VISIBLE);
        }
    }

    public void refreshRemind(int index) {
        // Only the settings tab has a badge handled here; any other index leaves the views
        // unchanged.
        if (index == INDEX_SETTING) {
            if (BasicConfig.isNewSettingSync(getApplicationContext())) {
                iv_remind_tab4.setVisibility(View.GONE);
            } else {
                iv_remind_tab4.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 开启 CoreService
     */
    private void initCore() {
        // The database helper is created with the application context first, before its doc cache
        // DAO clears unfinished tasks.
        SQLiteHelper.instance(getApplicationContext());
        SQLiteHelper.instance(getApplicationContext()).getDocCacheDao().clearUpTask();

        VolleyHelper.replace(getApplicationContext());

        // A caller that has just logged in passes isLogin=true so services start at once;
        // otherwise a keep-alive login runs first, and its listener's onEnd calls start().
        boolean isLogin = getIntent().getBooleanExtra("isLogin", false);
        if (isLogin) {
            start();
        } else {
            if (NetWorkValidator.isConnected(getApplicationContext())) {
                KeepAliveLogin.instance(getApplicationContext()).setOnLoginListener(new OnLoginListener()).login();
            } else {
                // With no network no login is attempted, so this path leaves the core services
                // unstarted.
                DialogManager.showNetWorkMessage(this);
            }
        }
    }

    private void start() {
        Cloudoc.startCoreService(getApplicationContext());
        // The sync service starts only when the sync setting is on; the core service always
        // starts.
        if (BasicConfig.isSettingSync(getApplicationContext())) {
            Cloudoc.startSyncService(getApplicationContext());
        }
        // This action is in the activity's own filter, so the receiver forwards it to every
        // ClouDocFragment.
        sendBroadcast(new Intent("ACTION_BROADCAST_REFRESH_FILES_LOG"));
    }

    /**
     * 检测系统版本 是否需要检测权限
     */
    private void checkSelfPermission() { // 6.0以上需要请求权限检测并授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each missing permission is requested on its own with a distinct request code from 1
            // to 6, so several permission dialogs can be queued on first launch.
            int INSTALL_SHORTCUT = ActivityCompat.checkSelfPermission(this, "com.android.launcher.permission.INSTALL_SHORTCUT");
            if (INSTALL_SHORTCUT != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{"com.android.launcher.permission.INSTALL_SHORTCUT"};
                ActivityCompat.requestPermissions(this, permissions, 1);
            }

            // 读取Sd卡权限
            int WRITE_EXTERNAL_STORAGE = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
                // Write and read storage are requested together under code 2, but only the write
                // status decides whether to ask.
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, 2);
            }
            // 网络状态
            int ACCESS_NETWORK_STATE = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
            if (ACCESS_NETWORK_STATE != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.ACCESS_NETWORK_STATE};
                ActivityCompat.requestPermissions(this, permissions, 3);
            }
            // wifi 状态
            int ACCESS_WIFI_STATE = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE);
            if (ACCESS_WIFI_STATE != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.ACCESS_WIFI_STATE};
                ActivityCompat.requestPermissions(this, permissions, 4);
            }
            // 震动
            int VIBRATE = ActivityCompat.checkSelfPermission(this, Manifest.permission.VIBRATE);
            if (VIBRATE != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.VIBRATE};
                ActivityCompat.requestPermissions(this, permissions, 5);
            }
            int READ_PHONE_STATE = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (READ_PHONE_STATE != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
                ActivityCompat.requestPermissions(this, permissions, 6);
            }

            // Logs the raw statuses, where 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED;
            // for example "VIBRATE = 0" means granted.
            StringBuilder sb = new StringBuilder();
            sb.append("INSTALL_SHORTCUT = ").append(INSTALL_SHORTCUT).append(" , ");
            sb.append("WRITE_EXTERNAL_STORAGE = ").append(WRITE_EXTERNAL_STORAGE).append(" , ");
            sb.append("ACCESS_NETWORK_STATE = ").append(ACCESS_NETWORK_STATE).append(" , ");
            sb.append("ACCESS_WIFI_STATE = ").append(ACCESS_WIFI_STATE).append(" , ");
            sb.append("VIBRATE = ").append(VIBRATE).append(" , ");
            sb.append("READ_PHONE_STATE = ").append(READ_PHONE_STATE);
            Log.v(TAG, "checkSelfPermission > " + sb.toString());
        }
    }

    private void show(int index) {
        // Tapping the tab that is already shown does not switch anything; it is passed as a double
        // tap to the fragment when that fragment implements OnDoubleTapListener, and the returned
        // boolean is ignored.
        if (mShow == index) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(toTag(index));
            if (fragment instanceof OnDoubleTapListener) {
                ((OnDoubleTapListener)fragment).onDoubleTap();
            }
        } else if (index == INDEX_MESSAGE) {
            tv_main_message.setSelected(true);
            tv_main_files.setSelected(false);
            tv_main_work.setSelected(false);
            tv_main_setting.setSelected(false);
            fragment(index);
        } else if (index == INDEX_FILES) {
            tv_main_message.setSelected(false);
            tv_main_files.setSelected(true);
            tv_main_work.setSelected(false);
            tv_main_setting.setSelected(false);
            fragment(index);
        } else if (index == INDEX_WORK) {
            tv_main_message.setSelected(false);
            tv_main_files.setSelected(false);
            tv_main_work.setSelected(true);
            tv_main_setting.setSelected(false);
            fragment(index);
        } else if (index == INDEX_SETTING) {
            tv_main_message.setSelected(false);
            tv_main_files.setSelected(false);
            tv_main_work.setSelected(false);
            tv_main_setting.setSelected(true);
            fragment(index);
        }
    }

    private void fragment(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The current fragment is hidden in the same transaction that shows the new one, so only
        // one tab is visible after the commit.
        Fragment currentF = getSupportFragmentManager().findFragmentByTag(toTag(mShow));
        if (currentF != null) ft.hide(currentF);

        String tag = toTag(index);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // The fragment is created here only when no fragment has its tag, for example when it was
        // removed; normally initView has already added all four.
        if (fragment == null) {
            if (index == INDEX_MESSAGE) {
                fragment = new MessageFragment();
            } else if (index == INDEX_FILES) {
                fragment = new FilesFragment();
            } else if (index == INDEX_WORK) {
                fragment = new WorksOperateLogFragment();
            } else if (index == INDEX_SETTING) {
                fragment = new SettingFragment();
            }
            ft.add(R.id.fragment_container, fragment, tag);
        }
        ft.show(fragment);
        // Allowing state loss keeps a tab switch after onSaveInstanceState from throwing; such a
        // switch may not be restored.
        ft.commitAllowingStateLoss();

        // mShow changes only after the transaction is queued, so the next call hides this tab.
        mShow = index;
    }

    private String toTag(int index) {
        // Indexes outside 1 to 4 map to "TAG", under which no fragment is ever added, so lookups
        // with it return null.
        String result = "TAG";
        if (index == INDEX_MESSAGE) {
            result = "MESSAGE";
        } else if (index == INDEX_FILES) {
            result = "FILES";
        } else if (index == INDEX_WORK) {
            result = "WORK";
        } else if (index == INDEX_SETTING) {
            result = "SETTING";
        }
        return result;
    }

    private void onReceive(Context context, Intent intent) {
        // Forwards to every fragment of ClouDocFragment type, hidden ones included, so background
        // tabs stay current.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof ClouDocFragment) {
                ((ClouDocFragment)fragment).onReceive(context, intent);
            }
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive action : " + action);

            // Broadcasts with no action are logged and ignored.
            if (!TextUtils.isEmpty(action)) {
                // 退出云簿
                if (action.equals("com.bradarel.broadcast.exit")) {
                    // Exit stops the app's services and closes this activity; it is not forwarded
                    // to the fragments.
                    Cloudoc.stop(getApplicationContext());
                    finish();
                }

                // 消息列表
                else if (action.equals("ACTION_BROADCAST_PUSH_TALK_MESSAGE_READ")) {
                    String code = intent.getStringExtra("code");
                    TalkMessageBizReadInfo read = intent.getParcelableExtra("info");

                    // The read receipt is applied only when the account for the given code is the
                    // receipt's user, so receipts for other accounts are ignored; this action is
                    // also not forwarded to the fragments.
                    int accountId = AuthManager.getAccountId(code, getApplicationContext());
                    if (accountId == read.getUserId()) {
                        new ReadTask(code, read).execute();
                    }
                } else {
                    if (action.equals("ACTION_BROADCAST_REFRESH_MESSAGE")) {
                        // A refresh checks the database in the background for unread messages and
                        // sets the messages tab badge.
                        new UnReadTask().execute();
                    }

                    // 传输服务处理
                    if (action.equals("com.bradarel.service.io.action.broadcast.complete")) {
                        int type = intent.getIntExtra("data_type", -1);
                        // Only finished downloads are handled here; uploads and other types go
                        // straight to the fragments.
                        if (IoService.isDownload(type)) {
                            String code = intent.getStringExtra("data_code");
                            long fileId = intent.getLongExtra("data_fileId", 0);
                            long folderId = intent.getLongExtra("data_folderId", 0);
                            String name = intent.getStringExtra("data_name");
                            String version = intent.getStringExtra("data_version");

                            // A download started with the open flag is opened when done: images in
                            // the image viewer with an open broadcast, other files through
                            // DocHelper.openFile.
                            boolean open = intent.getBooleanExtra("data_open", false);
                            if (open) {
                                if (FileUtils.isImageFile(name)) {
                                    DocHelper.openImage(code, fileId, version, name, MainActivity.this, false);
                                    sendBroadcast(new Intent(OpenDocService.ACTION_BROADCAST_OPEN));
                                } else {
                                    DocHelper.openFile(code, fileId, folderId, name, version, type, getApplicationContext());
                                }
                            }

                            // Every finished download asks the settings tab to refresh.
                            sendBroadcast(new Intent("ACTION_BROADCAST_REFRESH_SETTING"));
                        }
                    }
                    // All actions that reach this branch, including the ones handled above, are
                    // then passed to the fragments.
                    MainActivity.this.onReceive(context, intent);
                }
            }
        }
    };

    private final class OnLoginListener implements KeepAliveLogin.OnLoginListener {
        /**
         * Server code read when the listener is created; login results for any other code are
         * ignored.
         */
        String mCode;
        /**
         * Stays at the int default 0 when no matching onLogin arrives, so onEnd then shows the
         * login-result dialog with 0.
         */
        int mResult;

        public OnLoginListener() {
            mCode = ServerConfig.getCode(MainActivity.this.getApplicationContext());
        }

        @Override
        public void onStart() { }

        @Override
        public void onLogin(String code, int result) {
            if (code.equals(mCode)) {
                mResult = result;
            }
        }

        @Override
        public void onEnd() {
            // Services start after every login attempt, whatever the result.
            start();
            // -1 shows nothing; -50 leads to the logout flow below; any other value goes to the
            // login-result dialog.
            if (mResult != -1) {
                if (mResult == -50) {
                    Toast.makeText(getApplicationContext(), R.string.toast_login_msg_fail, Toast.LENGTH_SHORT).show();
                    //参数
                    HashMap<String, String> params = new HashMap<>();
                    // The device serial number is the only parameter sent with the POST below.
                    params.put("deviceSerialNumber", AppUtils.getSerialNumber(getApplicationContext()));

                    ConnectInfo connect = ServerManager.main(getApplicationContext());
                    String url = URL.url(connect, "/services/rest/login/cleanDeviceDone");
                    StringRequest request = StringRequest.post(
                            url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String url, String json) {
                                    Log.i(TAG, "post erase device url:" + url + " json:" + json);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    volleyError.printStackTrace();
                                }
                            },
                            params);
                    // The request is queued and the user is logged out and the activity closed
                    // without waiting for the reply, whose result is only logged.
                    VolleyHelper.get(getApplicationContext()).add(request);
                    Cloudoc.loginOut(getApplicationContext());
                    finish();
                } else {
                    DialogManager.showLoginResult(MainActivity.this, mResult);
                }
            }
        }
    }

    private class ReadTask extends AsyncTask<Void, Void, Void> {
        String code;
        TalkMessageBizReadInfo read;

        public ReadTask(String code, TalkMessageBizReadInfo read) {
            this.code = code;
            this.read = read;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stores the read time for the talk in the message table off the main thread.
            SQLiteHelper.instance(getApplicationContext()).getMessageDao().modify(code, read.getTalkId(), read.getReadTime());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the write, so the refresh broadcast makes listeners
            // read the updated data, and the chat's notification is dismissed.
            MainActivity.this.sendBroadcast(new Intent("ACTION_BROADCAST_REFRESH_MESSAGE"));
            long talkId = read.getTalkId();
            NotificationUtils.cancelChat(getApplication(), talkId);
        }
    }

    private final class UnReadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // True when the message DAO reports that matching messages exist; onPostExecute shows
            // the messages tab badge for true and hides it for false.
            return SQLiteHelper.instance(getApplicationContext()).getMessageDao().exist();
        }

        @Override
        protected void onPostExecute(Boolean unread) {
            if (unread) {
                iv_remind_tab1.setVisibility(View.VISIBLE);
            } else {
                iv_remind_tab1.setVisibility(View.GONE);
            }
        }
    }
}
