/*
 * A settings screen that shows the app logo, the version, the language, the main server and a list
 * of servers, each with its connection state. initView builds all of this from HostUtils,
 * StateManager and preferences. It runs again after a refresh result or a language change.
 * Clicking an offline server row starts a relogin service. A receiver registered after initView
 * rewrites a row's state text when SERVER_ONLINE or SERVER_OFFLINE arrives. The main-server row
 * opens ServerSettingActivity for a result, the version row checks the server for a newer version,
 * and the language row switches the locale.
 */
package com.bradarel.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.api.WebServiceManager.WebServiceListener;
import com.bradarel.cache.Logs;
import com.bradarel.logic.CustomStyleLoader;
import com.bradarel.logic.MessageHandler;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.service.ReLoginOtherService;
import com.bradarel.service.ReLoginService;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.utils.VersionUtils;
import com.bradarel.widget.LanguageDialog;
import com.bradarel.widget.pull.PullToRefreshBase;
import com.bradarel.widget.pull.PullToRefreshScrollView;

import java.util.List;

public class CloudocSettingActivity extends BaseActivity implements OnClickListener {
    static final String TAG = CloudocSettingActivity.class.getName();

    ImageView iv_logo;

    PullToRefreshScrollView pull_scroll;
    LinearLayout layout_mainServer;
    LinearLayout layout_servers;
    LinearLayout layout_version;
    LinearLayout layout_language;

    TextView tv_mainServer_name;
    TextView tv_mainServer_state;
    TextView tv_version;
    TextView tv_language;

    String curVersion;
    String language;

    /**
     * The main server. It is null when the stored main code has no match. Version checks and
     * secondary-server relogins need it to be set.
     */
    ServerInfo mainServerInfo;

    /**
     * Acts only on offline rows. An offline main server is re-logged through ReLoginService. Any
     * other offline server is re-logged only while the main server is online, so a tap on an
     * online server does nothing.
     */
    final OnClickListener serverOnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj instanceof ServerInfo) {
                ServerInfo serverInfo = (ServerInfo) obj;
                boolean state = StateManager.getServerState(serverInfo.getServerCode(), getApplicationContext());
                if (!state && mainServerInfo != null) {
                    if (serverInfo.getServerCode().equals(mainServerInfo.getServerCode())) {
                        Intent _Intent = new Intent(getApplicationContext(), ReLoginService.class);
                        startService(_Intent);
                    } else {
                        boolean main = StateManager.getServerState(mainServerInfo.getServerCode(), getApplicationContext());
                        if (main) {
                            Intent _Intent = new Intent(getApplicationContext(), ReLoginOtherService.class);
                            _Intent.putExtra("serverInfo", serverInfo);
                            startService(_Intent);
                        }
                    }
                }
            }
        }
    };

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                // Finds the row by the same id formula used in initView. The id must be server id
                // plus the same base in both places, or no row is found.
                if (action.equals(MessageHandler.SERVER_ONLINE)) { // 上线接收器
                    String code = intent.getStringExtra("code");
                    ServerInfo serverInfo = HostUtils.getServerInfo(getApplicationContext(), code);
                    if (serverInfo != null) {
                        // 服务器条目的 id 为基准 id 加服务器 id
                        View findViewById = layout_servers.findViewById(serverInfo.getServerId() + 2131230900);
                        if (findViewById != null) {
                            View stateView = findViewById.findViewById(R.id.tv_state);
                            if (stateView instanceof TextView) {
                                ((TextView) stateView).setText(R.string.setting_connected);
                            }
                        }
                    }
                } else if (action.equals(MessageHandler.SERVER_OFFLINE)) { // 下线接收器
                    // Unlike the online branch, this one also sets the text color, matching the
                    // offline styling in initView.
                    String code = intent.getStringExtra("code");
                    ServerInfo serverInfo = HostUtils.getServerInfo(getApplicationContext(), code);
                    if (serverInfo != null) {
                        View findViewById = layout_servers.findViewById(serverInfo.getServerId() + 2131230900);
                        if (findViewById != null) {
                            View stateView = findViewById.findViewById(R.id.tv_state);
                            if (stateView instanceof TextView) {
                                TextView tv_state = ((TextView) stateView);
                                tv_state.setText(R.string.setting_unconnect);
                                tv_state.setTextColor(0xFFFF6C21);
                            }
                        }
                    }
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.i(TAG, "onCreate()");

        // initView runs before the receiver is registered, so layout_servers is set before any
        // broadcast can use it.
        initView();

        IntentFilter filter = new IntentFilter();
        filter.addAction(MessageHandler.SERVER_ONLINE);
        filter.addAction(MessageHandler.SERVER_OFFLINE);
        AppUtils.registerReceiver(this, receiver, filter, Context.RECEIVER_NOT_EXPORTED);// 注册广播
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logs.i(TAG, "onDestroy()");
        unregisterReceiver(receiver);// 注销广播
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes with no transition animation, and the event is still passed to super.
            finish();
            overridePendingTransition(0, 0);
        }

        return super.onKeyDown(keyCode, event);
    }

    void initView() {
        // setContentView inflates a fresh layout each time, so calling initView again rebuilds the
        // server rows without duplicating them.
        setContentView(R.layout.activity_setting);

        iv_logo = (ImageView) findViewById(R.id.logo);
        pull_scroll = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scroll);
        layout_mainServer = (LinearLayout) findViewById(R.id.layout_setting_mainServer);
        layout_version = (LinearLayout) findViewById(R.id.layout_setting_version);
        layout_language = (LinearLayout) findViewById(R.id.layout_setting_language);

        layout_servers = (LinearLayout) findViewById(R.id.layout_setting_servers);

        tv_mainServer_name = (TextView) findViewById(R.id.tv_name_mainServer);
        tv_mainServer_state = (TextView) findViewById(R.id.tv_state_mainServer);
        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_language = (TextView) findViewById(R.id.tv_language);

        CustomStyleLoader.loadLogoIcon(iv_logo, getApplication());

        // Pull is enabled in both directions with the loading indicators hidden.
        pull_scroll.setMode(PullToRefreshBase.Mode.BOTH);
        pull_scroll.setLoadingVisibility(false, false);
        // 设置点击事件
        layout_mainServer.setOnClickListener(this);
        layout_version.setOnClickListener(this);
        layout_language.setOnClickListener(this);

        // Version
        curVersion = VersionUtils.getCurVersion();
        tv_version.setText("V" + curVersion);

        // Language
        language = PreferencesUtils.getLanguage(getApplicationContext());
        // Only "zh" and "en" are mapped, so any other value leaves the layout's default text.
        if ("zh".equals(language)) {
            tv_language.setText(R.string.chinese);
        } else if ("en".equals(language)) {
            tv_language.setText(R.string.english);
        }

        String mainCode = StateManager.getMainCode(getApplicationContext());
        mainServerInfo = HostUtils.getServerInfo(getApplicationContext(), mainCode);
        if (mainServerInfo != null) {
            tv_mainServer_name.setText(mainServerInfo.getServerName());
        } else {
            tv_mainServer_name.setText(R.string.setting_mainserver_null);
        }

        String fromActivity = getIntent().getStringExtra("fromActivity");
        // When opened from the login screen, the server list is hidden and no rows are built.
        if (fromActivity != null && fromActivity.equals("LoginActivity")) {
            layout_servers.setVisibility(View.GONE);
        } else {
            List<ServerInfo> serverList = HostUtils.getServerList(getApplicationContext());
            int size = serverList.size();
            if (size > 0) {
                layout_servers.setVisibility(View.VISIBLE);

                LayoutInflater from = LayoutInflater.from(getApplicationContext());
                for (ServerInfo serverInfo : serverList) {
                    View view = from.inflate(R.layout.layout_setting_item, null);
                    View findViewById = view.findViewById(R.id.layout_setting_item);
                    // Each row id is the base plus the server id, so server id 3 gives 2131230903.
                    // The receiver looks rows up by this same sum, and the tag carries the
                    // ServerInfo for serverOnClick.
                    findViewById.setId(2131230900 + serverInfo.getServerId());
                    findViewById.setTag(serverInfo);
                    findViewById.setOnClickListener(serverOnClick);
                    TextView tv_name = (TextView) findViewById.findViewById(R.id.tv_name);
                    tv_name.setText(serverInfo.getServerName());
                    TextView tv_state = (TextView) findViewById.findViewById(R.id.tv_state);
                    // The initial state comes from StateManager. Later changes come from the
                    // receiver.
                    boolean state = StateManager.getServerState(serverInfo.getServerCode(), getApplicationContext());
                    if (state) {
                        tv_state.setText(R.string.setting_connected);
                    } else {
                        tv_state.setText(R.string.setting_unconnect);
                        tv_state.setTextColor(0xFFFF6C21);
                    }
                    layout_servers.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }

            } else {
                layout_servers.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // The view is rebuilt only for a positive result code with the "refresh" extra set to
        // true.
        if (responseCode > 0 && data != null) {
            boolean refresh = data.getBooleanExtra("refresh", false);
            if (refresh) {
                initView();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_setting_mainServer) {
            Intent intent = new Intent(getApplicationContext(), ServerSettingActivity.class);
            // mainServerInfo may be null here. ServerSettingActivity then gets no server, and its
            // result comes back through onActivityResult.
            intent.putExtra("serverInfo", mainServerInfo);
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_fragment_right_in, R.anim.slide_fragment_fadeout);
        } else if (v.getId() == R.id.layout_setting_version) {
            // With no main server the tap does nothing.
            if (mainServerInfo != null) {
                WebServiceManager manager = WebServiceManager.getInstance(getApplicationContext());
                manager.checkVersion(curVersion, mainServerInfo.getServerCode(), new WebServiceListener<Boolean>() {
                    @Override
                    public void onPost(String serverCode, Boolean result) {
                        if (result) {// 版本不一致
                            DialogUtils.showNewVersionDialog(CloudocSettingActivity.this);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.version_not_version, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        } else if (v.getId() == R.id.layout_setting_language) {
            LanguageDialog lanDialog = new LanguageDialog(this);
            lanDialog.setCanceledOnTouchOutside(true);
            lanDialog.setLanguage(language);
            lanDialog.setOnResultClickListener(new LanguageDialog.OnResultClickListener() {

                @Override
                public void onResult(Dialog dialog, String lan) {
                    // Picking the current language does nothing. A new one is applied to
                    // resources, saved, and the views are rebuilt; CHANGE_LANGUAGE is then
                    // broadcast so other components can react.
                    if (!lan.equals(language)) {
                        language = lan;
                        AppUtils.settingLanguage(language, getResources());
                        PreferencesUtils.setLanguage(getApplicationContext(), language);
                        initView();
                        Intent intent = new Intent(MessageHandler.CHANGE_LANGUAGE);
                        sendBroadcast(intent);
                    }
                }
            });
            lanDialog.show();
        }
    }
}
