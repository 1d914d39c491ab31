/*
 * Lets the user type a server code and switch the app to that server with two presses of the
 * search button. The first press runs LoadServers with the code. If it returns a non-empty list
 * and the code differs from the server passed in the "serverInfo" extra, it shows the matching
 * server name and arms the button by setting isSuccessState. The second press runs LoadRes with
 * the stored code, then saves the app name, unpacks returned resources, stores the searched server
 * list, clears the login and opens LoginActivity in login mode. The inputCode field carries the
 * searched code from the first press to the second, so the confirm step ignores later edits to the
 * text box.
 */
package com.bradarel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.api.LoadRes;
import com.bradarel.api.LoadServers;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.FileManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.ServerDB;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.utils.PreferencesUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Package: com.bradarel.ui
 * ClassName: ServerSettingActivity
 * ClassPath: 设置服务器入口类
 */
public class ServerSettingActivity extends FragmentActivity implements
        View.OnClickListener {
    static final String TAG = ServerSettingActivity.class.getName();
    TextView tv_back, tv_msg;
    EditText eTxt_input;
    Button btn_search;
    /**
     * Server currently in use, taken from the "serverInfo" extra; it is null when the extra is
     * absent or not a ServerInfo, and it is used to prefill the input and to refuse switching to
     * the same code.
     */
    ServerInfo mServerInfo;
    /**
     * List returned by the last successful search, written to ServerDB and WebServiceManager after
     * confirmation; it is set to null when a search returns nothing.
     */
    List<ServerInfo> searchResult;
    /**
     * Chooses what the search button does: false starts a server search, true loads resources for
     * inputCode; onCreate starts it at false.
     */
    boolean isSuccessState;
    /**
     * Trimmed code from the last search press; the confirm press reuses this value instead of
     * re-reading the text box.
     */
    String inputCode;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.i(TAG, "onCreate()");
        
        Serializable serializable = getIntent().getSerializableExtra("serverInfo");
        
        // The instanceof test is also false for null, so a missing extra simply leaves mServerInfo
        // unset.
        if ( serializable instanceof ServerInfo ) {
            mServerInfo = (ServerInfo)serializable;
        }
        
        setContentView(R.layout.activity_server_settings); // 加载布局
        
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        eTxt_input = (EditText) findViewById(R.id.eTxt_input);
        btn_search = (Button) findViewById(R.id.btn_search);
        
        tv_back.setOnClickListener(this);
        btn_search.setOnClickListener(this);
        
        if (mServerInfo != null) {
            eTxt_input.setText(mServerInfo.getServerCode());
            // Moves the cursor to the end of the prefilled code, e.g. after "abc" the cursor sits
            // at position 3.
            eTxt_input.setSelection(eTxt_input.getText().length());
        }
        
        isSuccessState = false;
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logs.i(TAG, "onDestroy()");
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rel = false;
        // Back closes the screen with the same slide-out animation as the back text view;
        // returning true consumes the key so the default back handling does not run as well.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) { // 返回键
            finish();
            overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_right_out);
            rel = true;
        }
        else {
            rel = super.onKeyDown(keyCode, event);
        }
        
        return rel;
    }
    
    
    @Override
    public void onClick(View v) {
        if ( v.getId() == R.id.tv_back ) { // 返回键
            finish();
            overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_right_out);
        }
        else if ( v.getId() == R.id.btn_search ) { // 搜索按钮
            if ( !isSuccessState ) {
                inputCode = eTxt_input.getText().toString().trim();
                // An empty or whitespace-only entry starts no request and leaves the button
                // unchanged.
                if (inputCode != null && !inputCode.equals("")) {
                    LoadServers loadServers = new LoadServers(
                            getApplicationContext(), false, new LoadServers.LoadListener() {
                                @Override
                                public void pre() {
                                    // The button stays disabled until post runs, so repeated taps
                                    // cannot start overlapping searches.
                                    v.setEnabled(false);
                                    tv_msg.setVisibility(View.VISIBLE);
                                    tv_msg.setText(R.string.setting_settingserver_msg1);
                                }
                                
                                
                                @Override
                                public void post(List<ServerInfo> servers) {
                                    v.setEnabled(true);
                                    
                                    if ( servers != null && servers.size() > 0 ) {
                                        for (ServerInfo serverInfo : servers) {
                                            // Only the first server whose code matches exactly
                                            // shows its name; with no match, tv_msg keeps the
                                            // searching message.
                                            if (inputCode.equals(serverInfo.getServerCode()))
                                            {
                                                tv_msg.setText(serverInfo.getServerName());
                                                break;
                                            }
                                        }
                                        
                                        // Searching for the code of the server already in use does
                                        // not arm the confirm step, e.g. current "A" and search
                                        // "A" leaves isSuccessState false and the button label
                                        // unchanged.
                                        if ( mServerInfo != null && inputCode.equals(mServerInfo.getServerCode()) ) {
                                            isSuccessState = false;
                                        } else {
                                            isSuccessState = true;
                                            searchResult = servers;
                                            btn_search.setText(R.string.setting);
                                        }
                                    }
                                    else {
                                        // A null or empty result disarms the confirm step, drops
                                        // any earlier list and hides the message.
                                        isSuccessState = false;
                                        searchResult = null;
                                        tv_msg.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                    loadServers.execute(new String[] { inputCode });
                }
            } else {
                // The confirm press goes ahead only with a non-empty code that differs from the
                // current server's code.
                if ( inputCode == null || inputCode.equals("") ) { return; }
                if (mServerInfo != null && inputCode.equals(mServerInfo.getServerCode())) { return; }
                
                LoadRes loadRes = new LoadRes(getApplicationContext(), false, new LoadRes.LoadListener() {
                    @Override
                    public void pre() {
                        v.setEnabled(false);
                        tv_msg.setVisibility(View.VISIBLE);
                        tv_msg.setText(R.string.setting_settingserver_msg2);
                    }


                    @Override
                    public void post(String appName, InputStream res) {
                        v.setEnabled(true);
                        tv_msg.setVisibility(View.INVISIBLE);
                        
                        // The main code is stored whatever LoadRes returned; a null or empty
                        // appName and a null res each skip only their own step.
                        PreferencesUtils.updateMainCode(getApplicationContext(), inputCode);
                        
                        if ( appName != null && !appName.equals("") ) {
                            PreferencesUtils.setAppName(getApplicationContext(), appName);
                        }
                        
                        if ( res != null ) {
                            FileManager.unZip(res, FileManager.getCloudocResDIR(getApplicationContext()));
                        }
                        
                        if ( searchResult != null && searchResult.size() > 0 ) {
                            // The server list is saved and pushed to WebServiceManager only when
                            // the earlier search returned servers.
                            ServerDB.getInstance(getApplicationContext()).saveList(searchResult);
                            WebServiceManager.getInstance(getApplicationContext()).updateServerList(searchResult);
                        }
                        
                        PreferencesUtils.clearLoginedMsg(getApplicationContext());
                        StateManager.offLineFromLoginOut(getApplicationContext(), true);
                        
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.putExtra("mode", "login");
                        startActivity(intent);
                        finish();

                        // Zero resources turn off the transition animation for the switch to the
                        // login screen.
                        overridePendingTransition(0, 0);
                    }
                });
                loadRes.execute(new String[] { inputCode });
            }
        }
    }
    
}
