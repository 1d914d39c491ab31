/*
 * Carries out file and folder actions against a server and opens the screens for related tasks.
 * Each changing action (create, favorite, interest, delete, copy, cut, rename) builds a REST GET
 * URL from the stored ConnectInfo and queues it through VolleyHelper. When the reply arrives it
 * shows a success or failure toast, and on success it notifies the optional OnResultListener. The
 * other methods only pack their arguments into Intent extras or a fragment Bundle and start a
 * screen, or broadcast a shortcut request. Instances come from instance(context), with connect()
 * and setOnResultListener() chained on them. connect() is needed before openFolder(long,int),
 * which calls mConnect.getCode(), and every URL build reads the same field.
 */
package com.bradarel.activity.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.StringRequest;
import com.android.volley.VolleyError;
import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.ShortCutActivity;
import com.bradarel.activity.works.AuthorizeDocActivity;
import com.bradarel.activity.files.CompanyDocActivity;
import com.bradarel.activity.files.DocLogActivity;
import com.bradarel.activity.files.DocPasteActivity;
import com.bradarel.activity.files.DocVersionActivity;
import com.bradarel.activity.files.MineDocActivity;
import com.bradarel.activity.files.PreviewDocActivity;
import com.bradarel.activity.files.ShareLinkDocActivity;
import com.bradarel.activity.main.FilesFragment;
import com.bradarel.activity.main.files.CompanyDocFragment;
import com.bradarel.activity.main.files.MineDocFragment;
import com.bradarel.activity.message.forward.ChatForwardActivity;
import com.bradarel.cache.AuthManager;
import com.bradarel.cache.ServerManager;
import com.bradarel.log.Log;
import com.bradarel.model.BaseBizEx;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.TalkUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;
import com.bradarel.widget.MessageDialog;

import java.util.ArrayList;

/**
 * Holds no state beyond the three fields below. Every network action reads mConnect when it is
 * called, and every callback reports through mContext, so one instance is tied to one context and
 * one server connection.
 */
public class MenuImpl {
    /** 日志标签 */
    private static final String TAG = MenuImpl.class.getName();
    /**
     * Used for toasts, the VolleyHelper queue lookup, starting activities and the current-user
     * check. openFolder shows the rights dialog only when this is an Activity.
     */
    private Context mContext;
    /**
     * Server connection passed to URL.url for every request, and the source of the server code
     * handed on by openFolder. It stays null until connect() is called.
     */
    private ConnectInfo mConnect;
    /**
     * Optional, and every callback checks it for null. It is only ever called with true after a
     * success reply, never on failure or on a network error.
     */
    private OnResultListener mListener;

    /**
     * Returns this so it can be chained after instance() and connect().
     */
    public MenuImpl setOnResultListener(OnResultListener listener) {
        mListener = listener; return this;
    }

    /**
     * Sets the connection used by every later URL build; returns this for chaining.
     */
    public MenuImpl connect(ConnectInfo connect) {
        mConnect = connect; return this;
    }

    /**
     * Private, so instances come only from instance(), which makes a new object on each call
     * rather than sharing one.
     */
    private MenuImpl(Context context) {
        mContext = context;
    }

    public static MenuImpl instance(Context context) {
        return new MenuImpl(context);
    }

    /** 创建文件夹 */
    public void createFolder(long fId, final CharSequence filename) {
        // The parent folder id and the new name go to URL.url as arguments after the path; how
        // they are placed in the URL is up to URL.url.
        final String url = URL.url(mConnect, "/services/rest/operate/addFolder2", fId, filename);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String result) {
                // Logs the request URL and the raw reply before any check, so empty replies are
                // logged too.
                Log.i(TAG, "get create folder url > " + url + "   result=" + result);
                // An empty body is treated as a failure before parsing, so Converter never sees
                // it.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(mContext, R.string.toast_create_fail, Toast.LENGTH_SHORT).show(); return;
                }

                // Any parsed value of zero or below is a failure, so creation needs a positive
                // result. This differs from favorite, delete and rename, which accept only -1.
                int state = Converter.toResult(result);
                if (state <= 0) {
                    Toast.makeText(mContext, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.toast_create_success, Toast.LENGTH_SHORT).show();
                    // Only success reaches the listener, so a caller that refreshes its list in
                    // onResult will not refresh after a failure.
                    if (mListener != null) {
                        mListener.onResult(true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors arrive here instead of onResponse, and the user sees the
                // same failure toast as for a rejected reply.
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
            }
        });
        // The request is only queued. The method returns at once, and the outcome is handled later
        // in the callbacks above.
        VolleyHelper.get(mContext).add(request);
    }

    /** 创建文件 */
    public void createFile(long fId, CharSequence filename) {
        // Same flow as createFolder, but the reply is parsed with Converter.toLong rather than
        // toResult; a result of zero or below is a failure.
        final String url = URL.url(mConnect, "/services/rest/operate/createFile", fId, filename);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String result) {
                Log.i(TAG, "get create file url > " + url + "   result=" + result);
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(mContext, R.string.toast_create_fail, Toast.LENGTH_SHORT).show(); return;
                }

                long state = Converter.toLong(result);
                if (state <= 0) {
                    Toast.makeText(mContext, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.toast_create_success, Toast.LENGTH_SHORT).show();
                    if (mListener != null) {
                        mListener.onResult(true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.get(mContext).add(request);
    }

    /** 收藏 */
    public void favorite(long fId, boolean isFolder) {
        // The flag picks the folder endpoint or the file endpoint; both take only the item id.
        String param = isFolder ? "/services/rest/operate/addFolderFavorite2" : "/services/rest/operate/addFileFavorite2";
        final String url = URL.url(mConnect, param, fId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String result) {
                Log.i(TAG, "get favorite doc url > " + url + "   result=" + result);
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(mContext, R.string.toast_favorite_fail, Toast.LENGTH_SHORT).show(); return;
                }

                int state = Converter.toResult(result);
                // Success here is exactly -1, and any other parsed value, including a positive
                // one, shows the failure toast. For example, a reply that parses to 1 is reported
                // as a failed favorite.
                if (state != -1) {
                    Toast.makeText(mContext, R.string.toast_favorite_fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.toast_favorite_success, Toast.LENGTH_SHORT).show();
                    if (mListener != null) {
                        mListener.onResult(true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_favorite_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.get(mContext).add(request);
    }

    /** 取消收藏 */
    public void favorite_cancel(long fId, boolean isFolder) {
        // Mirror of favorite using the delete-favorite endpoints; success again requires the
        // parsed result to equal -1.
        String param = isFolder ? "/services/rest/operate/delFolderFavorite2" : "/services/rest/operate/delFileFavorite2";
        final String url = URL.url(mConnect, param, fId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String result) {
                Log.i(TAG, "get cancel favorite doc url > " + url + "   result=" + result);
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(mContext, R.string.toast_favorite_cancel_fail, Toast.LENGTH_SHORT).show(); return;
                }

                int state = Converter.toResult(result);
                if (state != -1) {
                    Toast.makeText(mContext, R.string.toast_favorite_cancel_fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.toast_favorite_cancel_success, Toast.LENGTH_SHORT).show();
                    if (mListener != null) {
                        mListener.onResult(true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_favorite_cancel_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.get(mContext).add(request);
    }

    /** 关注 */
    public void interest(long fId, boolean isFolder) {
        // Same request shape and -1 success rule as favorite, sent to the interest endpoints.
        String param = isFolder ? "/services/rest/operate/addFolderInterest2" : "/services/rest/operate/addFileInterest2";
        final String url = URL.url(mConnect, param, fId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String result) {
                Log.i(TAG, "get interest doc url > " + url + "   result=" + result);
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(mContext, R.string.toast_interest_fail, Toast.LENGTH_SHORT).show(); return;
                }

                int state = Converter.toResult(result);
                if (state != -1) {
                    Toast.makeText(mContext, R.string.toast_interest_fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.toast_interest_success, Toast.LENGTH_SHORT).show();
                    if (mListener != null) {
                        mListener.onResult(true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_interest_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.get(mContext).add(request);
    }

    /** 取消关注 */
    public void interest_cancel(long fId, boolean isFolder) {
        // Removes an interest, with the same shape and -1 success rule as interest.
        String param = isFolder ? "/services/rest/operate/delFolderInterest2" : "/services/rest/operate/delFileInterest2";
        final String url = URL.url(mConnect, param, fId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String result) {
                Log.i(TAG, "get cancel interest doc url > " + url + "   result=" + result);
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(mContext, R.string.toast_interest_cancel_fail, Toast.LENGTH_SHORT).show(); return;
                }

                int state = Converter.toResult(result);
                if (state != -1) {
                    Toast.makeText(mContext, R.string.toast_interest_cancel_fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.toast_interest_cancel_success, Toast.LENGTH_SHORT).show();
                    if (mListener != null) {
                        mListener.onResult(true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_interest_cancel_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.get(mContext).add(request);
    }

    /** 删除 */
    public void delete(long fId, boolean isFolder) {
        // The flag chooses the folder or file delete endpoint; the reply must parse to -1 to count
        // as deleted.
        String param = isFolder ? "/services/rest/operate/deleteFolder2" : "/services/rest/operate/deleteFile2";
        final String url = URL.url(mConnect, param, fId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String result) {
                Log.i(TAG, "get delete doc url > " + url + "   result=" + result);
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(mContext, R.string.toast_delete_fail, Toast.LENGTH_SHORT).show(); return;
                }

                int state = Converter.toResult(result);
                if (state != -1) {
                    Toast.makeText(mContext, R.string.toast_delete_fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.toast_delete_success, Toast.LENGTH_SHORT).show();
                    if (mListener != null) {
                        mListener.onResult(true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_delete_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.get(mContext).add(request);
    }

    /** 删除 */
    public void delete(ArrayList<BaseBizExInfo> array) {
        // Sends one independent delete request per item, in list order, without waiting for
        // earlier replies. A list of three items gives three toasts and up to three onResult
        // calls, and an empty list sends nothing.
        for (BaseBizExInfo info : array) {
            // An item is sent as a folder only when its type equals DOC_TYPE_FOLDER; every other
            // type uses the file endpoint.
            delete(info.getFid(), info.getfType() == Constant.Doc.DOC_TYPE_FOLDER);
        }
    }

    /** 复制 */
    public void copy(long fId, long folderId, boolean isFolder) {
        String param = isFolder ? "/services/rest/operate/copyFolder2" : "/services/rest/operate/copyFile2";
        // The URL arguments put the target folder first and the item id second, the reverse of the
        // single-id calls such as rename.
        final String url = URL.url(mConnect, param, folderId, fId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String result) {
                Log.i(TAG, "get copy doc url > " + url + "   result=" + result);
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(mContext, R.string.toast_copy_fail, Toast.LENGTH_SHORT).show(); return;
                }

                int state = Converter.toResult(result);
                // Copy needs a positive result, so zero or below, including -1, is reported as a
                // failure.
                if (state <= 0) {
                    Toast.makeText(mContext, R.string.toast_copy_fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.toast_copy_success, Toast.LENGTH_SHORT).show();
                    if (mListener != null) {
                        mListener.onResult(true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_copy_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.get(mContext).add(request);
    }

    /** 剪切 */
    public void cut(long fId, long folderId, boolean isFolder) {
        // Moves the item into folderId, with the URL arguments in the same target-first order as
        // copy.
        String param = isFolder ? "/services/rest/operate/moveFolder2" : "/services/rest/operate/moveFile2";
        final String url = URL.url(mConnect, param, folderId, fId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String result) {
                Log.i(TAG, "get cut doc url > " + url + "   result=" + result);
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(mContext, R.string.toast_cut_fail, Toast.LENGTH_SHORT).show(); return;
                }

                // Parsed as a long, as in createFile; a result above zero means the move
                // succeeded.
                long state = Converter.toLong(result);
                if (state <= 0) {
                    Toast.makeText(mContext, R.string.toast_cut_fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.toast_cut_success, Toast.LENGTH_SHORT).show();
                    if (mListener != null) {
                        mListener.onResult(true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_cut_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.get(mContext).add(request);
    }

    /** 修改名称 */
    public void rename(long fId, boolean isFolder, CharSequence filename) {
        // Renames the item; the id comes before the new name in the URL arguments.
        String param = isFolder ? "/services/rest/operate/renameFolder2" : "/services/rest/operate/renameFile2";
        final String url = URL.url(mConnect, param, fId, filename);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String result) {
                Log.i(TAG, "get rename doc url > " + url + "   result=" + result);
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(mContext, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show(); return;
                }

                // As with favorite and delete, only -1 counts as success.
                int state = Converter.toResult(result);
                if (state != -1) {
                    Toast.makeText(mContext, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.toast_modify_success, Toast.LENGTH_SHORT).show();
                    if (mListener != null) {
                        mListener.onResult(true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.get(mContext).add(request);
    }

    /** 打开文件夹 */
    public void openFolder(final long fId, final int external) {
        // Opens the folder in two steps: this request fetches the folder's info, and the reply
        // decides where to go, so nothing opens until the server answers.
        final String url_folder = URL.url(mConnect, "/services/json/query/getFolderInfo2", fId);
        StringRequest request_folder = StringRequest.get(url_folder, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String result) {
                Log.i(TAG, "get folder doc url > " + url + "\n" + result);
                // Converter.check gates the body before JSON parsing. A failed check, a null parse
                // and a result code other than -1 all end with the same open-error toast.
                if (!Converter.check(result)) {
                    Toast.makeText(mContext, R.string.toast_folder_open_error, Toast.LENGTH_SHORT).show(); return;
                }

                BaseBizEx baseBizEx_folder = Converter.fromJson(result, BaseBizEx.class);
                if (baseBizEx_folder == null) {
                    Toast.makeText(mContext, R.string.toast_folder_open_error, Toast.LENGTH_SHORT).show(); return;
                }

                // The wrapped result code must be -1; any other value stops here without opening
                // anything.
                if (baseBizEx_folder.getResult().getResult() != -1) {
                    Toast.makeText(mContext, R.string.toast_folder_open_error, Toast.LENGTH_SHORT).show(); return;
                }

                // ownerId and the server code are read now, so the final openFolder call can
                // choose between the owner's view and the shared view.
                BaseBizExInfo info = baseBizEx_folder.getInfo();
                int ownerId = info.getOwnerId();
                // This read needs connect() to have been called on this instance.
                final String serverCode = mConnect.getCode();

                // 无权限访问时提示申请授权
                if (info.getFid() == Constant.Doc.DOC_ERROR_NO_RIGHTS && info.getfType() == Constant.Doc.DOC_TYPE_ERROR) {
                    // The no-rights case is recognised by the info's id being DOC_ERROR_NO_RIGHTS
                    // together with type DOC_TYPE_ERROR. The dialog needs an Activity, so any
                    // other context only gets a toast.
                    if (mContext instanceof Activity) {
                        Activity context = (Activity) MenuImpl.this.mContext;

                        MessageDialog dialog = new MessageDialog(context);
                        // setCancelable(false) and setCanceledOnTouchOutside(false) keep the
                        // dialog open until a button is used; setPositive gives it the apply
                        // button.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setPositive(R.string.dialog_rights_apply);
                        dialog.setMessage(R.string.toast_file_open_error_rights);

                        dialog.setOnPositiveListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Pressing apply sends the folder id and the fixed argument 1 to
                                // the authorization request endpoint. The folder is not opened
                                // afterwards; the user only learns whether the request was
                                // accepted.
                                String url = URL.url(mConnect, "/services/rest/operate/applyFolderAuthorization", fId, 1);
                                StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String url, String result) {
                                        Log.v(TAG, "apply folder rights url > " + url + "\n" + result);
                                        int status = Converter.toResult(result);
                                        if (status == -1) {         //申请成功
                                            Toast.makeText(mContext, R.string.toast_apply_success, Toast.LENGTH_SHORT).show();
                                        } else {                    //申请失败
                                            Toast.makeText(mContext, R.string.toast_apply_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        error.printStackTrace();
                                        Toast.makeText(mContext, R.string.toast_apply_fail, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                VolleyHelper.get(mContext).add(request);
                            }
                        });
                        dialog.show();
                    } else {
                        // A context that is not an Activity cannot host the dialog, so only the
                        // rights message is shown as a toast.
                        Toast.makeText(mContext, R.string.toast_folder_open_error_rights, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Normal case: hands over to the Intent-based overload, which compares ownerId
                    // with the signed-in user.
                    openFolder(ownerId, fId, serverCode, external);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_folder_open_error, Toast.LENGTH_SHORT).show();
            }
        });
        // Only the info request is queued here; the authorization request is queued later, from
        // the dialog button.
        VolleyHelper.get(mContext).add(request_folder);
    }

    /** 打开文件夹 */
    public void openFolder(int ownerId, long fId, String code, int external) {
        // A folder owned by the user that AuthManager.userId returns opens MineDocActivity, and
        // any other owner opens CompanyDocActivity. Both get the same three extras.
        if (ownerId == AuthManager.userId(mContext)) {
            Intent intent = new Intent(mContext, MineDocActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity,
            // which Android requires in that case.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("_id", fId);
            intent.putExtra("_code", code);
            intent.putExtra("_external", external);
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent(mContext, CompanyDocActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("_id", fId);
            intent.putExtra("_code", code);
            intent.putExtra("_external", external);
            mContext.startActivity(intent);
        }
    }

    /** 打开文件夹 */
    public void openFolder(int ownerId, long fId, String code, FilesFragment fragment, int external) {
        // Fragment version of the routing above. The same owner test picks MineDocFragment or
        // CompanyDocFragment, and the same keys go into a Bundle instead of Intent extras.
        if (ownerId == AuthManager.userId(mContext)) {
            MineDocFragment mineDocFragment = new MineDocFragment();

            Bundle bundle = new Bundle();
            bundle.putLong("_id", fId);
            bundle.putString("_code", code);
            bundle.putInt("_external", external);
            mineDocFragment.setArguments(bundle);
            // With a null host fragment, the new fragment is built but never shown, and no error
            // is raised.
            if (fragment != null) fragment.open(mineDocFragment, true);
        } else {
            CompanyDocFragment companyDocFragment = new CompanyDocFragment();

            Bundle bundle = new Bundle();
            bundle.putLong("_id", fId);
            bundle.putString("_code", code);
            bundle.putInt("_external", external);

            companyDocFragment.setArguments(bundle);
            if (fragment != null) fragment.open(companyDocFragment, true);
        }
    }

    /** 打开分享外链 */
    public void openShareLink(long fId, int fType, String code, String name) {
        // Starts the share-link screen. Its extras use the data_ prefix, unlike the _id style keys
        // used for folders.
        Intent intent = new Intent(mContext, ShareLinkDocActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data_fId", fId);
        intent.putExtra("data_type", fType);
        intent.putExtra("data_code", code);
        intent.putExtra("data_name", name);

        mContext.startActivity(intent);
    }

    /** 打开授权 */
    public void openAuthorize(long fId, int fType, int userId, String code) {
        // Passes the item, its type, the user id and the server code to the authorization screen;
        // nothing is checked here.
        Intent intent = new Intent(mContext, AuthorizeDocActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data_fId", fId);
        intent.putExtra("data_type", fType);
        intent.putExtra("data_userId", userId);
        intent.putExtra("data_code", code);
        mContext.startActivity(intent);
    }

    /** 打开聊天转发 */
    public void openForward(int type, long folderId, long fileId, String serverCode, String filename) {
        // The server code is looked up to get a ServerInfo, whose server id goes into the
        // forwarded content. An unknown code makes the whole call do nothing, with no toast.
        ServerInfo server = ServerManager.getServer(serverCode, mContext);
        if (server != null) {
            // TalkUtils.makeFile builds the message content from the server id, folder id, file id
            // and name.
            String content = TalkUtils.makeFile(server.getServerId(), folderId, fileId, filename);
            // Folders are forwarded as talk type 3, and every other type as 2.
            int talkType = (type == Constant.Doc.DOC_TYPE_FOLDER) ? 3 : 2;

            Intent intent = new Intent(mContext, ChatForwardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("data_code", serverCode);
            intent.putExtra("data_fromId", folderId);
            intent.putExtra("data_content", content);
            intent.putExtra("data_type", talkType);
            // data_fromId carries the folder id, and data_start is always true from this method.
            intent.putExtra("data_start", true);
            mContext.startActivity(intent);
        }
    }

    /** 打开版本 */
    public void openVersion(long fileId, long folderId, String filename, String code) {
        // The version screen gets the file id, folder id, name and code; no request is made here.
        Intent intent = new Intent(mContext, DocVersionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data_fileId", fileId);
        intent.putExtra("data_folderId", folderId);
        intent.putExtra("data_name", filename);
        intent.putExtra("data_code", code);
        mContext.startActivity(intent);
    }

    /** 打开日志 */
    public void openLog(long fileId, long folderId, long size, int type, String filename, String code) {
        // The log screen reuses the data_fId key for the file id, alongside the size and type.
        Intent intent = new Intent(mContext, DocLogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data_fId", fileId);
        intent.putExtra("data_folderId", folderId);
        intent.putExtra("data_size", size);
        intent.putExtra("data_type", type);
        intent.putExtra("data_name", filename);
        intent.putExtra("data_code", code);
        mContext.startActivity(intent);
    }

    /** 打开复制 */
    public void openCopy(ArrayList<BaseBizExInfo> array) {
        // Copy and cut open the same DocPasteActivity, and data_mode tells it which one: 1 here, 2
        // in openCut.
        Intent intent = new Intent(mContext, DocPasteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putParcelableArrayListExtra("data_data", array);
        intent.putExtra("data_mode", 1);
        mContext.startActivity(intent);
    }

    /** 打开复制 */
    public void openCopy(BaseBizExInfo item) {
        // Wraps a single item in a new list so that the list overload does the work.
        ArrayList<BaseBizExInfo> array = new ArrayList<>();
        array.add(item); openCopy(array);
    }

    /** 打开复制 */
    public void openCopy(LogBizInfo item) {
        // Converts a log entry through the BaseBizExInfo constructor, then continues as a
        // single-item copy.
        openCopy(new BaseBizExInfo(item));
    }

    /** 打开剪切 */
    public void openCut(ArrayList<BaseBizExInfo> array) {
        Intent intent = new Intent(mContext, DocPasteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putParcelableArrayListExtra("data_data", array);
        // Mode 2 marks a cut, against mode 1 in openCopy.
        intent.putExtra("data_mode", 2);
        mContext.startActivity(intent);
    }

    /** 打开剪切 */
    public void openCut(BaseBizExInfo item) {
        // Single-item wrapper, the same as the one for openCopy.
        ArrayList<BaseBizExInfo> array = new ArrayList<>();
        array.add(item); openCut(array);
    }

    /** 打开预览 */
    public void openPreview(long fileId, String filename, String version, String code) {
        // The file name decides the branch, and order matters: a name matched as an image never
        // reaches the document check. A name of no known kind starts nothing.
        if (FileUtils.isImageFile(filename)) {
            // 图片不在此处预览
        } else if (FileUtils.isDocFile(filename)) {
            Intent intent = new Intent(mContext, PreviewDocActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("data_code", code);
            intent.putExtra("data_version", version);
            intent.putExtra("data_fileId", fileId);
            mContext.startActivity(intent);
        } else if (FileUtils.isVideoFile(filename)) {
            // 视频不在此处预览
        }
    }

    /** 发送桌面快捷方式 */
    public void sendShortCut(long fId, long folderId, int fType, int ownerId,
                             String fName, String version, String code) {
        Bundle bundle = new Bundle();// 存储快捷方式相关数据信息
        bundle.putLong("fId", fId);
        bundle.putLong("folderId", folderId);
        bundle.putInt("fType", fType);
        bundle.putInt("ownerId", ownerId);
        bundle.putString("fName", fName);
        bundle.putString("version", version);
        bundle.putString("code", code);

        // The whole Bundle travels under the one extra key data, so ShortCutActivity gets every
        // field back together when the shortcut is used.
        Intent shortCutIntent = new Intent(mContext, ShortCutActivity.class);
        shortCutIntent.putExtra("data", bundle);
        // ACTION_MAIN with the launcher category makes the shortcut intent a launch entry.
        // CLEAR_TOP with NEW_TASK closes any activities above an existing ShortCutActivity in its
        // task.
        shortCutIntent.setAction(Intent.ACTION_MAIN);
        shortCutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortCutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // The shortcut is requested by broadcasting the launcher install action, so whether a
        // shortcut appears depends on the launcher handling it.
        final String shortCutAction = "com.android.launcher.action.INSTALL_SHORTCUT";
        Intent intent = new Intent(shortCutAction);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, fName);
        // duplicate set to false asks the launcher not to add a second shortcut with the same
        // name.
        intent.putExtra("duplicate", false);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);

        // Folder and file types both get the app icon resource; any other type is broadcast with
        // no icon extra.
        if (fType == Constant.Doc.DOC_TYPE_FOLDER) {
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(mContext, R.mipmap.icon);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        } else if (fType == Constant.Doc.DOC_TYPE_FILE) {
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(mContext, R.mipmap.icon);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        }
        // Nothing comes back from the broadcast, and the listener is not called.
        mContext.sendBroadcast(intent);
    }

    /**
     * Callback for the network actions; in this class the flag passed is always true.
     */
    public interface OnResultListener {
        void onResult(boolean isSuccess);
    }
}
