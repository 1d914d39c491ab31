/*
 * Entry activity that turns a launcher shortcut or a viewed file into opening a document, folder
 * or chat, then closes itself. Shortcut launches read the item from the "data" bundle and act at
 * once. VIEW launches resolve the file path and hand it to the Open task, which parses the file's
 * first line off the main thread and acts in onPostExecute. Both paths first check that the login
 * for the item's code has not expired, and send the user to LoginActivity if it has.
 */
package com.bradarel.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.h.MenuImpl;
import com.bradarel.activity.h.UIHelper;
import com.bradarel.config.AuthorizationConfig;
import com.bradarel.config.ServerManager;
import com.bradarel.webservice.ConnectInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

/**
 * 快捷方式
 */
public class ShortCutActivity extends ClouDocActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        // An action that matches none of the branches below leaves the activity open without doing
        // anything; only the null case finishes here.
        if (action == null) {
            finish();
            return;
        }
        // Shortcut launch (MenuImpl's shortcuts start it with ACTION_MAIN): the "data" bundle
        // describes the item; missing entries read as 0 or null.
        if (action.equals(Intent.ACTION_CREATE_SHORTCUT) || action.equals(Intent.ACTION_MAIN)) {
            Bundle bundle = getIntent().getBundleExtra("data");
            if (bundle == null) {
                finish();
                return;
            }

            String code = bundle.getString("code");
            long fId = bundle.getLong("fId");
            long folderId = bundle.getLong("folderId");
            int fType = bundle.getInt("fType");
            int ownerId = bundle.getInt("ownerId");
            String fName = bundle.getString("fName");
            String v = bundle.getString("version");

            long expires = AuthorizationConfig.expires(code, getApplicationContext());
            long current = System.currentTimeMillis();
            // Expiry is a millisecond timestamp. When it is at or before now, login opens with
            // request code 1 and this activity returns without finishing, unlike the failed check
            // on the VIEW path.
            if (current >= expires) {
                Intent login = new Intent(getApplicationContext(), LoginActivity.class);
                login.putExtra("data_login_in", false);
                startActivityForResult(login, 1);
                overridePendingTransition(0, 0); // 禁用过渡动画
                Toast.makeText(getApplicationContext(), R.string.toast_login_cookie_invalid, Toast
                        .LENGTH_SHORT).show();
                return;
            }

            // 2：文件夹；1：文件
            if (fType == Constant.Doc.DOC_TYPE_FOLDER) {
                // The item id is passed twice. An fType that is neither folder nor file opens
                // nothing but still finishes.
                MenuImpl.instance(this).openFolder(ownerId, fId, fId, fType, false, code, 8);
            } else if (fType == Constant.Doc.DOC_TYPE_FILE) {
                UIHelper.openDoc(fId, fName, code, this);
            }
            finish();
            return;
        }
        if (action.equals("android.intent.action.VIEW")) {
            // A null path ends the activity; otherwise finishing is left to the Open task.
            String path = UIHelper.toPath(intent.getData(), this);
            if (path == null) {
                finish();
                return;
            }
            new Open(this).execute(path);
        }
    }

    /**
     * 打开消息文件
     */
    private static class Open extends AsyncTask<String, String, Open.I> {

        /**
         * Held weakly so the background task does not keep the activity alive while the file is
         * read.
         */
        WeakReference<ShortCutActivity> mActivity;

        Open(ShortCutActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        protected I doInBackground(String... strings) {
            try {
                File file = new File(strings[0]);
                // An empty or missing file (length 0) yields null, which onPostExecute treats as
                // failure and finishes.
                if (file.length() == 0) {
                    return null;
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream
                        (file)));
                String line = br.readLine();
                br.close();
                // The expected form is eight space-separated tokens with "ClouDoc" first and last.
                // For example, "ClouDoc host 12 2 1 40 abc ClouDoc" gives userId 12, operate 2,
                // serverId 1, itemId 40 and code abc.
                if (line.startsWith("ClouDoc") && line.endsWith("ClouDoc")) {
                    String[] split = line.split(" ");
                    if (split.length != 8) {
                        return null;
                    }
                    String name = file.getName();
                    // The display name is the file name without its extension. A name with no dot
                    // makes substring throw, and the catch below turns that into null, as it does
                    // for unparsable numbers.
                    name = name.substring(name.lastIndexOf("/") + 1, name.lastIndexOf("."));
                    String ip = split[1];
                    int userId = Integer.parseInt(split[2]);
                    int operate = Integer.parseInt(split[3]);
                    long serverId = Long.parseLong(split[4]);
                    long itemId = Long.parseLong(split[5]);
                    String code = split[6];
                    return new I(name, ip, userId, operate, serverId, itemId, code);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(I info) {
            if (info == null) {
                mActivity.get().finish();
                return;
            }
            // get connect
            ConnectInfo connect = ServerManager.getConnect(info.code, mActivity.get());
            if (connect == null) {
                Toast.makeText(mActivity.get(), R.string.toast_login_msg_fail_server_no, Toast
                        .LENGTH_SHORT).show();
                mActivity.get().finish();
                return;
            }
            // check user and cookie
            boolean auth = AuthorizationConfig.expires(info.code, mActivity.get()) >
                    System.currentTimeMillis();
            int userId = AuthorizationConfig.userId(mActivity.get());
            if (!(auth && userId != 0)) {
                Intent login = new Intent(mActivity.get(), LoginActivity.class);
                login.putExtra("data_login_in", false);
                mActivity.get().startActivityForResult(login, 1);
                mActivity.get().overridePendingTransition(0, 0); // 禁用过渡动画
                Toast.makeText(mActivity.get(), R.string.toast_login_cookie_invalid, Toast
                        .LENGTH_SHORT).show();
                mActivity.get().finish();
                return;
            }
            // operate
            if (info.operate == 1 || info.operate == 3) {
                // 打开文档
                UIHelper.openDoc(info.itemId, info.name, info.code, mActivity.get());
            } else if (info.operate == 2 || info.operate == 4) {
                // 打开文件夹
                MenuImpl.instance(mActivity.get()).openFolder(info.userId, info.itemId, info
                        .itemId, 2, false, info.code, 8);
            } else if (info.operate == 5 || info.operate == 6) {
                // 与用户会话
                int itemId = (int) info.itemId;
                // Operates 5 and 6 open a chat with the user whose id is itemId, narrowed to int.
                // A chat with oneself is skipped and the activity just closes.
                if (userId == itemId) {
                    mActivity.get().finish();
                    return;
                }
                // MenuImpl is given the connection resolved from the file's code before the chat
                // opens.
                MenuImpl.instance(mActivity.get()).connect(connect).openTalk(userId, itemId);
            } else if (info.operate == 7) {
                // Operate 7 passes the full long itemId to the other openTalk overload. Any other
                // operate value opens nothing.
                MenuImpl.instance(mActivity.get()).connect(connect).openTalk(info.itemId);
            }
            mActivity.get().finish();
        }

        /**
         * 消息文件的信息封装类
         */
        class I {
            String name;
            String ip;
            int userId;
            int operate;
            long serverId;
            long itemId;
            String code;

            I(String name, String ip, int userId, int operate, long serverId, long itemId, String
                    code) {
                this.name = name;
                this.ip = ip;
                this.userId = userId;
                this.operate = operate;
                this.serverId = serverId;
                this.itemId = itemId;
                this.code = code;
            }
        }
    }

}
