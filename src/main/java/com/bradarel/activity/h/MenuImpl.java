/*
 * Carries out the actions of the app's document menu. On the server it creates, favorites, marks
 * as interest, deletes, copies, moves and renames files and folders, and it checks a folder before
 * opening it. It also launches the screens for sharing, authorization, secret settings, versions,
 * logs, forwarding, notifications, shortcuts and chats. A caller gets an instance bound to an
 * Activity from instance, then chains connect to choose the server connection and, if wanted,
 * setOnResultListener. Each server action builds a GET URL from the connection and submits it
 * through VolleyHelper. It turns the reply into a toast and calls the listener with true only on
 * success. Screen actions put their arguments into Intent extras or Bundles, whose keys the
 * receiving screens must read back exactly.
 */
package com.bradarel.activity.h;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.request.StringRequest;
import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.ShortCutActivity;
import com.bradarel.activity.files.CompanyDocActivity;
import com.bradarel.activity.files.DocLogActivity;
import com.bradarel.activity.files.DocPasteActivity;
import com.bradarel.activity.files.DocVersionActivity;
import com.bradarel.activity.files.MineDocActivity;
import com.bradarel.activity.files.SecretActivity;
import com.bradarel.activity.files.ShareLinkDocActivity;
import com.bradarel.activity.main.FilesFragment;
import com.bradarel.activity.main.files.CompanyDocFragment;
import com.bradarel.activity.main.files.MineDocFragment;
import com.bradarel.activity.message.ChatTransitionActivity;
import com.bradarel.activity.message.forward.ChatForwardActivity;
import com.bradarel.activity.works.AuthorizeDocActivity;
import com.bradarel.activity.works.AuthorizeDocApplyActivity;
import com.bradarel.activity.works.DocNotifyActivity;
import com.bradarel.config.AuthorizationConfig;
import com.bradarel.config.BasicConfig;
import com.bradarel.config.ServerManager;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.BaseBizEx;
import com.bradarel.model.LoginBiz.LoginAccountInfo;
import com.bradarel.model.TalkBiz;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.utils.DialogManager;
import com.bradarel.utils.TalkUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;
import com.bradarel.widget.CLDDialog;
import com.bradarel.widget.DownloadDialog;
import com.bradarel.widget.dialog.ShareMenuDialog;

import java.util.ArrayList;

/**
 * Keeps no per-request state beyond the activity, listener and connection, so one instance can run
 * many actions. Reply callbacks read mListener and mConnect when the reply arrives, so changing
 * either after a request is sent changes how that reply is handled.
 */
public class MenuImpl {

    private static final String TAG = MenuImpl.class.getName();

    /**
     * Used for every toast, every startActivity call, config and database lookups, and as the
     * context passed with each request. Screens are started without FLAG_ACTIVITY_NEW_TASK, which
     * Android allows only from an Activity context.
     */
    private Activity mContext;

    /**
     * Optional. It is called with true after a server change succeeds, never with false by this
     * class, and not at all when a request fails.
     */
    private OnResultListener mListener;

    /**
     * Supplies the base and code for every request URL. openFolder's checking overload and both
     * openTalk methods call getCode() on it with no null check, so connect must be called before
     * them.
     */
    private ConnectInfo mConnect;

    /**
     * Returns this so the call can be chained after instance; passing null turns notifications
     * off.
     */
    public MenuImpl setOnResultListener(OnResultListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Chainable. Call it before any server action, because the field is read when the URL is built
     * and again inside the reply callbacks.
     */
    public MenuImpl connect(ConnectInfo connect) {
        mConnect = connect;
        return this;
    }

    /**
     * Private, so instances are made only through instance.
     */
    private MenuImpl(Activity context) {
        mContext = context;
    }

    /**
     * Builds a new, unconfigured helper on each call; nothing is shared between instances.
     */
    public static MenuImpl instance(Activity context) {
        return new MenuImpl(context);
    }

    /**
     * The flag is always true in this class, so any call means a server change succeeded.
     */
    public interface OnResultListener {
        void onResult(boolean update);
    }

    /**
     * Asks the server to add a folder named fName under the parent fId. The reply goes through
     * Converter.toResult and is read as the new folder's id, so 0, -1 or any lower value counts as
     * failure. This is the opposite of the favorite and delete calls, where -1 means success.
     */
    public void createFolder(final long fId, final CharSequence fName) {
        String url = URL.url(mConnect, "/services/rest/operate/addFolder2", fId, fName);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                Log.i(TAG, "get create folder url > " + url + "   result=" + response);
                // An empty body fails at once, before any parsing.
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(mContext, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example: a reply that parses to 57 shows the success toast and calls the
                // listener. A reply that parses to 0 or -1 shows the failure toast and leaves the
                // listener uncalled.
                long folderId = Converter.toResult(response);
                if (folderId <= 0) {
                    Toast.makeText(mContext, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(mContext, R.string.toast_create_success, Toast.LENGTH_SHORT).show();
                // The listener is optional; without one, success still shows its toast.
                if (mListener != null) {
                    mListener.onResult(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors only log and toast; the listener is not called, so the
                // caller sees no change.
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
            }
        });
        // Building the StringRequest sends nothing; this hand-off submits it. The callbacks above
        // run later, after this method has returned.
        VolleyHelper.instance().auth(request, mContext);
    }

    /**
     * Same flow as createFolder but with the createFile endpoint. The reply is parsed with
     * Converter.toLong instead of toResult, and success again needs a value above 0.
     */
    public void createFile(final long fId, final CharSequence fName) {
        String url = URL.url(mConnect, "/services/rest/operate/createFile", fId, fName);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                Log.i(TAG, "get create file url > " + url + "   result=" + response);
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(mContext, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                long fileId = Converter.toLong(response);
                if (fileId <= 0) {
                    Toast.makeText(mContext, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(mContext, R.string.toast_create_success, Toast.LENGTH_SHORT).show();
                if (mListener != null) {
                    mListener.onResult(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.instance().auth(request, mContext);
    }

    public void favorite(long fId, boolean isFolder) {
        // isFolder alone picks the folder or the file endpoint; only the id is sent.
        String path = isFolder ? "/services/rest/operate/addFolderFavorite2" : "/services/rest/operate/addFileFavorite2";
        String url = URL.url(mConnect, path, fId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                Log.i(TAG, "get favorite doc url > " + url + "   result=" + response);
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(mContext, R.string.toast_favorite_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Success here is exactly -1. Example: a reply that toResult turns into -1 shows
                // the success toast and calls the listener; one that gives 0 or 1 shows the
                // failure toast.
                int code = Converter.toResult(response);
                if (code != -1) {
                    Toast.makeText(mContext, R.string.toast_favorite_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(mContext, R.string.toast_favorite_success, Toast.LENGTH_SHORT).show();
                if (mListener != null) {
                    mListener.onResult(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_favorite_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.instance().auth(request, mContext);
    }

    /**
     * Mirror of favorite, using the del endpoints and the cancel toasts. Success still requires
     * exactly -1.
     */
    public void favorite_cancel(long fId, boolean isFolder) {
        String path = isFolder ? "/services/rest/operate/delFolderFavorite2" : "/services/rest/operate/delFileFavorite2";
        String url = URL.url(mConnect, path, fId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                Log.i(TAG, "get cancel favorite doc url > " + url + "   result=" + response);
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(mContext, R.string.toast_favorite_cancel_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                int code = Converter.toResult(response);
                if (code != -1) {
                    Toast.makeText(mContext, R.string.toast_favorite_cancel_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(mContext, R.string.toast_favorite_cancel_success, Toast.LENGTH_SHORT).show();
                if (mListener != null) {
                    mListener.onResult(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_favorite_cancel_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.instance().auth(request, mContext);
    }

    /**
     * Same shape as favorite with the interest endpoints. Success is exactly -1 and brings the
     * interest toasts.
     */
    public void interest(long fId, boolean isFolder) {
        String path = isFolder ? "/services/rest/operate/addFolderInterest2" : "/services/rest/operate/addFileInterest2";
        String url = URL.url(mConnect, path, fId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                Log.i(TAG, "get interest doc url > " + url + "   result=" + response);
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(mContext, R.string.toast_interest_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                int code = Converter.toResult(response);
                if (code != -1) {
                    Toast.makeText(mContext, R.string.toast_interest_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(mContext, R.string.toast_interest_success, Toast.LENGTH_SHORT).show();
                if (mListener != null) {
                    mListener.onResult(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_interest_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.instance().auth(request, mContext);
    }

    /**
     * Undoes interest through the del endpoints. The -1 success rule and the single listener call
     * on success are the same as in the other toggles.
     */
    public void interest_cancel(long fId, boolean isFolder) {
        String path = isFolder ? "/services/rest/operate/delFolderInterest2" : "/services/rest/operate/delFileInterest2";
        String url = URL.url(mConnect, path, fId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                Log.i(TAG, "get cancel interest doc url > " + url + "   result=" + response);
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(mContext, R.string.toast_interest_cancel_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                int code = Converter.toResult(response);
                if (code != -1) {
                    Toast.makeText(mContext, R.string.toast_interest_cancel_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(mContext, R.string.toast_interest_cancel_success, Toast.LENGTH_SHORT).show();
                if (mListener != null) {
                    mListener.onResult(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_interest_cancel_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.instance().auth(request, mContext);
    }

    /**
     * Deletes one file or folder. Success is exactly -1, and on success the listener is called
     * once for this item.
     */
    public void delete(long fId, boolean isFolder) {
        String path = isFolder ? "/services/rest/operate/deleteFolder2" : "/services/rest/operate/deleteFile2";
        String url = URL.url(mConnect, path, fId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                Log.i(TAG, "get delete doc url > " + url + "   result=" + response);
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(mContext, R.string.toast_delete_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                int code = Converter.toResult(response);
                if (code != -1) {
                    Toast.makeText(mContext, R.string.toast_delete_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(mContext, R.string.toast_delete_success, Toast.LENGTH_SHORT).show();
                if (mListener != null) {
                    mListener.onResult(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_delete_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.instance().auth(request, mContext);
    }

    /**
     * Sends one independent delete per entry, each with its own toast and listener call. A list of
     * three can give three toasts and three onResult calls, in whatever order the replies arrive.
     * An entry counts as a folder only when fType equals DOC_TYPE_FOLDER; every other type goes to
     * the file endpoint. An empty list sends nothing, and a null list throws.
     */
    public void delete(ArrayList<BaseBizExInfo> data) {
        for (BaseBizExInfo info : data) {
            delete(info.getFid(), info.getfType() == Constant.Doc.DOC_TYPE_FOLDER);
        }
    }

    public void copy(long fId, long targetId, boolean isFolder) {
        String path = isFolder ? "/services/rest/operate/copyFolder2" : "/services/rest/operate/copyFile2";
        // The URL takes the target first and the source second, the reverse of this method's
        // parameter order; cut follows the same order.
        String url = URL.url(mConnect, path, targetId, fId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                Log.i(TAG, "get copy doc url > " + url + "   result=" + response);
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(mContext, R.string.toast_copy_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Success is a toResult value above 0, read as the id of the copy, so -1 means
                // failure here, unlike in favorite and delete.
                int id = Converter.toResult(response);
                if (id <= 0) {
                    Toast.makeText(mContext, R.string.toast_copy_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(mContext, R.string.toast_copy_success, Toast.LENGTH_SHORT).show();
                if (mListener != null) {
                    mListener.onResult(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_copy_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.instance().auth(request, mContext);
    }

    /**
     * Moves fId into targetId with the same target-then-source URL order as copy. The reply is
     * parsed with Converter.toLong, and success needs a value above 0.
     */
    public void cut(long fId, long targetId, boolean isFolder) {
        String path = isFolder ? "/services/rest/operate/moveFolder2" : "/services/rest/operate/moveFile2";
        String url = URL.url(mConnect, path, targetId, fId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                Log.i(TAG, "get cut doc url > " + url + "   result=" + response);
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(mContext, R.string.toast_cut_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                long id = Converter.toLong(response);
                if (id <= 0) {
                    Toast.makeText(mContext, R.string.toast_cut_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(mContext, R.string.toast_cut_success, Toast.LENGTH_SHORT).show();
                if (mListener != null) {
                    mListener.onResult(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_cut_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.instance().auth(request, mContext);
    }

    /**
     * Sends the id, then the new name. The -1 success rule applies, with the modify toasts.
     */
    public void rename(long fId, boolean isFolder, CharSequence fName) {
        String path = isFolder ? "/services/rest/operate/renameFolder2" : "/services/rest/operate/renameFile2";
        String url = URL.url(mConnect, path, fId, fName);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                Log.i(TAG, "get rename doc url > " + url + "   result=" + response);
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(mContext, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                int code = Converter.toResult(response);
                if (code != -1) {
                    Toast.makeText(mContext, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(mContext, R.string.toast_modify_success, Toast.LENGTH_SHORT).show();
                if (mListener != null) {
                    mListener.onResult(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.instance().auth(request, mContext);
    }

    /**
     * Checks a folder on the server before opening it. The reply must pass Converter.check, parse
     * into BaseBizEx and carry result -1; any miss shows the open-error toast. Only folderId is
     * sent. fId, type, parent and external pass unchanged to the opening overload, and fName is
     * used only as a fallback title. The listener is never called here.
     */
    public void openFolder(final long folderId, final long fId, final String fName, final int type, final boolean parent, final int external) {
        String url = URL.url(mConnect, "/services/json/query/getFolderInfo2", folderId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                Log.i(TAG, "get folder doc url > " + url + "\n" + response);
                if (!Converter.check(response)) {
                    Toast.makeText(mContext, R.string.toast_folder_open_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Converter.check screens the raw text first; a null from fromJson is handled
                // separately because the check alone does not guarantee a parse.
                BaseBizEx bizEx = Converter.fromJson(response, BaseBizEx.class);
                if (bizEx == null) {
                    Toast.makeText(mContext, R.string.toast_folder_open_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (bizEx.getResult().getResult() != -1) {
                    Toast.makeText(mContext, R.string.toast_folder_open_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                BaseBizExInfo info = bizEx.getInfo();

                // The server reports a removed folder with a marker fid paired with the error
                // type. Both must match, and this case ends with its own toast before any rights
                // work.
                if (info.getFid() == Constant.Doc.DOC_ERROR_NOT_EXIST && info.getfType() == Constant.Doc.DOC_TYPE_ERROR) {
                    Toast.makeText(mContext, R.string.toast_del_message, Toast.LENGTH_SHORT).show();
                    return;
                }

                // root is true when the reply carries the no-rights marker pair. In that case the
                // rights dialog is shown, whatever the rights bits say.
                boolean root = info.getFid() == Constant.Doc.DOC_ERROR_NO_RIGHTS && info.getfType() == Constant.Doc.DOC_TYPE_ERROR;
                // Whether the older rights rules apply is decided per connection code. makeRights
                // and then secretFilter turn the raw rights into the value tested below.
                boolean oldRights = UIHelper.isOldRights(mConnect.getCode(), mContext);

                String code = mConnect.getCode();

                int rights = UIHelper.secretFilter(UIHelper.makeRights(info.getRights(), oldRights));

                // secret tests only bit 2, while special needs the whole value to be exactly 2048.
                // Example: 2050 has bit 2 and opens; 2048 opens through special; 2049 has neither
                // and shows the dialog; 3 has bit 2 and opens.
                boolean secret = (rights & 2) == 2;
                boolean special = rights == 2048;

                // The server's name wins; the caller's fName is used only when the reply's name is
                // empty.
                String rName = TextUtils.isEmpty(info.getfName()) ? fName : info.getfName();
                // open directly when the filtered rights allow it, otherwise show the rights dialog
                if (!root && (secret || special)) {
                    // The owner id from the reply decides which screen the next overload opens,
                    // and the code read above goes with it.
                    openFolder(info.getOwnerId(), folderId, fId, type, parent, code, external);
                } else {
                    // The rights dialog gets the folder id, the fixed value 2, the chosen name and
                    // the connection code.
                    DialogManager.showRights(folderId, 2, rName, code, mContext, false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_folder_open_error, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.instance().auth(request, mContext);
    }

    /**
     * Opens a folder screen without asking the server. If userId equals the signed-in user's id it
     * opens MineDocActivity, otherwise CompanyDocActivity. Both get the same six extras under the
     * same keys.
     */
    public void openFolder(int userId, final long folderId, final long fId, final int type, final boolean parent, String code, final int external) {
        if (userId == AuthorizationConfig.userId(mContext)) {
            LoginAccountInfo accountInfo = AuthorizationConfig.account(code, mContext);
            long id = fId;
            // Only on this branch, an fId of -2 is replaced by the account's root id when one
            // above 0 is stored for this code. Example: fId -2 with root id 57 sends _id 57. With
            // no account or a root id of 0 it stays -2, and any other fId is kept as it is.
            if (id == -2 && accountInfo != null && accountInfo.getMyRootId() > 0) {
                id = accountInfo.getMyRootId();
            }
            Intent intent = new Intent(mContext, MineDocActivity.class);
            intent.putExtra("_id_folder", folderId);
            intent.putExtra("_id", id);
            intent.putExtra("_type", type);
            intent.putExtra("_parent", parent);
            intent.putExtra("_code", code);
            intent.putExtra("_external", external);
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent(mContext, CompanyDocActivity.class);
            intent.putExtra("_id_folder", folderId);
            // The company branch passes fId unchanged, even when it is -2.
            intent.putExtra("_id", fId);
            intent.putExtra("_type", type);
            intent.putExtra("_parent", parent);
            intent.putExtra("_code", code);
            intent.putExtra("_external", external);
            mContext.startActivity(intent);
        }
    }

    /**
     * Fragment form of the previous overload, with the same branch choice, the same -2 replacement
     * and the same argument keys. Instead of starting an activity, it builds a fragment and hands
     * it to parentFragment.open.
     */
    public void openFolder(int userId, final long folderId, final long fId, final int type, final boolean parent, String code, FilesFragment parentFragment, final int external) {
        if (userId == AuthorizationConfig.userId(mContext)) {
            LoginAccountInfo accountInfo = AuthorizationConfig.account(code, mContext);
            long id = fId;
            if (id == -2 && accountInfo != null && accountInfo.getMyRootId() > 0) {
                id = accountInfo.getMyRootId();
            }
            MineDocFragment fragment = new MineDocFragment();
            Bundle args = new Bundle();
            args.putLong("_id_folder", folderId);
            args.putLong("_id", id);
            args.putInt("_type", type);
            args.putBoolean("_parent", parent);
            args.putString("_code", code);
            args.putInt("_external", external);
            fragment.setArguments(args);
            // With a null parentFragment the fragment is built and then dropped, so nothing opens
            // and no error is shown.
            if (parentFragment != null) {
                parentFragment.open(fragment);
            }
        } else {
            CompanyDocFragment fragment = new CompanyDocFragment();
            Bundle args = new Bundle();
            args.putLong("_id_folder", folderId);
            args.putLong("_id", fId);
            args.putInt("_type", type);
            args.putBoolean("_parent", parent);
            args.putString("_code", code);
            args.putInt("_external", external);
            fragment.setArguments(args);
            if (parentFragment != null) {
                parentFragment.open(fragment);
            }
        }
    }

    /**
     * Chooses one of three share paths. When UIHelper.isShareToOn is false, it goes straight to
     * the share-link screen. Otherwise close skips the menu and calls shareCLD, asking first
     * through CLDDialog when the reminder setting is on. In every other case a ShareMenuDialog
     * lets the user choose; its second argument is true only for DOC_TYPE_FILE.
     */
    public void share(final int fType, final long fId, final long folderId, final long fSize, final String fName, final String version, final String code, final int rights, boolean close) {
        if (!UIHelper.isShareToOn(mContext)) {
            Intent intent = new Intent(mContext, ShareLinkDocActivity.class);
            intent.putExtra("data_fId", fId);
            intent.putExtra("data_type", fType);
            intent.putExtra("data_code", code);
            intent.putExtra("data_name", fName);
            intent.putExtra("data_rights", rights);
            mContext.startActivity(intent);
        } else if (close) {
            // With the reminder on, shareCLD runs only from the dialog's positive listener, not
            // when the dialog is shown.
            if (BasicConfig.isCLDRemind(mContext)) {
                CLDDialog dialog = new CLDDialog(mContext);
                dialog.setOnPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIHelper.shareCLD(fId, fType, fName, code, mContext);
                    }
                });
                dialog.show();
            } else {
                UIHelper.shareCLD(fId, fType, fName, code, mContext);
            }
        } else {
            ShareMenuDialog dialog = new ShareMenuDialog(mContext, fType == Constant.Doc.DOC_TYPE_FILE);
            dialog.setOnClickListener(new ShareMenuDialog.OnClickListener() {
                @Override
                public void onClick(int state) {
                    // State 1 repeats the direct share-link launch, state 2 repeats the close path
                    // with its reminder check, and state 3 sends the file itself. Any other state
                    // does nothing.
                    if (state == 1) {
                        Intent intent = new Intent(mContext, ShareLinkDocActivity.class);
                        intent.putExtra("data_fId", fId);
                        intent.putExtra("data_type", fType);
                        intent.putExtra("data_code", code);
                        intent.putExtra("data_name", fName);
                        intent.putExtra("data_rights", rights);
                        mContext.startActivity(intent);
                    } else if (state == 2) {
                        if (BasicConfig.isCLDRemind(mContext)) {
                            CLDDialog dialog = new CLDDialog(mContext);
                            dialog.setOnPositiveListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UIHelper.shareCLD(fId, fType, fName, code, mContext);
                                }
                            });
                            dialog.show();
                        } else {
                            UIHelper.shareCLD(fId, fType, fName, code, mContext);
                        }
                    } else if (state == 3) {
                        // A cacheState of 1 lets the file be shared at once. Any other value opens
                        // DownloadDialog instead, which gets fName twice along with the ids,
                        // version, size and rights.
                        if (UIHelper.cacheState(fId, version, code, mContext) == 1) {
                            UIHelper.shareFile(fId, fName, version, code, mContext);
                        } else {
                            DownloadDialog dialog = new DownloadDialog(mContext);
                            dialog.set(fName, code, fId, folderId, fName, version, fSize, rights);
                            dialog.show();
                        }
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Only packs extras and starts the authorization screen; there is no server call and no
     * listener.
     */
    public void openAuthorize(long fId, int fType, int userId, String fName, String code) {
        Intent intent = new Intent(mContext, AuthorizeDocActivity.class);
        intent.putExtra("data_fId", fId);
        intent.putExtra("data_type", fType);
        intent.putExtra("data_userId", userId);
        intent.putExtra("data_name", fName);
        intent.putExtra("data_code", code);
        mContext.startActivity(intent);
    }

    public void openSecretSetting(long fid, int fType, String fName, String code) {
        Intent intent = new Intent(mContext, SecretActivity.class);
        // The key here is data_fid with a lower-case i, unlike data_fId in the nearby launchers.
        // SecretActivity must read this exact spelling.
        intent.putExtra("data_fid", fid);
        intent.putExtra("data_type", fType);
        intent.putExtra("data_name", fName);
        intent.putExtra("data_code", code);
        mContext.startActivity(intent);
    }

    /**
     * Passes the caller's current rights value under data_rights so the apply screen has it.
     */
    public void openAuthorizeApply(long fId, int fType, int fRights, String fName, String code) {
        Intent intent = new Intent(mContext, AuthorizeDocApplyActivity.class);
        intent.putExtra("data_fId", fId);
        intent.putExtra("data_type", fType);
        intent.putExtra("data_rights", fRights);
        intent.putExtra("data_name", fName);
        intent.putExtra("data_code", code);
        mContext.startActivity(intent);
    }

    /**
     * Prepares a file or folder message for chat forwarding. The server for pCode is looked up
     * first, and without one the method returns silently. The message is built from that server's
     * id, the item id, the parent pId and the name.
     */
    public void openForward(int fType, long fId, long pId, String pCode, String fName) {
        ServerInfo server = ServerManager.getServer(pCode, mContext);
        if (server == null) {
            return;
        }
        String message = TalkUtils.makeFile(server.getServerId(), fId, pId, fName);
        // Folders are sent as type 3 and every other fType as 2; for example, a file gives 2.
        int type = fType == Constant.Doc.DOC_TYPE_FOLDER ? 3 : 2;

        Intent intent = new Intent(mContext, ChatForwardActivity.class);
        intent.putExtra("data_code", pCode);
        intent.putExtra("data_fromId", fId);
        intent.putExtra("data_content", message);
        intent.putExtra("data_type", type);
        intent.putExtra("data_start", true);
        mContext.startActivity(intent);
    }

    /**
     * The server lookup is only a guard here: an unknown pCode ends the call with no screen and no
     * message, and nothing from the server goes into the intent.
     */
    public void sendNotify(int fType, long fId, long pId, String pCode, String fName) {
        ServerInfo server = ServerManager.getServer(pCode, mContext);
        if (server == null) {
            return;
        }
        Intent intent = new Intent(mContext, DocNotifyActivity.class);
        intent.putExtra("data_code", pCode);
        intent.putExtra("data_type", fType);
        intent.putExtra("data_fid", fId);
        intent.putExtra("data_name", fName);
        mContext.startActivity(intent);
    }

    /**
     * The file id goes under data_fileId and the parent id under data_folderId, keys that differ
     * from the data_fId used elsewhere.
     */
    public void openVersion(long fId, long pId, int fRights, String fName, String code) {
        Intent intent = new Intent(mContext, DocVersionActivity.class);
        intent.putExtra("data_fileId", fId);
        intent.putExtra("data_folderId", pId);
        intent.putExtra("data_rights", fRights);
        intent.putExtra("data_name", fName);
        intent.putExtra("data_code", code);
        mContext.startActivity(intent);
    }

    /**
     * Only packs extras and starts the log screen, passing size and type so that screen need not
     * fetch them.
     */
    public void openLog(long fId, long pId, long fSize, int fType, String fName, String code) {
        Intent intent = new Intent(mContext, DocLogActivity.class);
        intent.putExtra("data_fId", fId);
        intent.putExtra("data_folderId", pId);
        intent.putExtra("data_size", fSize);
        intent.putExtra("data_type", fType);
        intent.putExtra("data_name", fName);
        intent.putExtra("data_code", code);
        mContext.startActivity(intent);
    }

    /**
     * Sends the selection to the paste screen with data_mode 1; openCut uses the same screen and
     * key with 2. putParcelableArrayListExtra only compiles because BaseBizExInfo is Parcelable.
     */
    public void openCopy(ArrayList<BaseBizExInfo> data) {
        Intent intent = new Intent(mContext, DocPasteActivity.class);
        intent.putParcelableArrayListExtra("data_data", data);
        intent.putExtra("data_mode", 1);
        mContext.startActivity(intent);
    }

    /**
     * Wraps one item in a new one-element list, so the paste screen always receives a list.
     */
    public void openCopy(BaseBizExInfo data) {
        ArrayList<BaseBizExInfo> list = new ArrayList<>();
        list.add(data);
        openCopy(list);
    }

    /**
     * Converts a log entry through the BaseBizExInfo constructor, then takes the single-item path.
     */
    public void openCopy(LogBizInfo data) {
        openCopy(new BaseBizExInfo(data));
    }

    /**
     * Same as the list form of openCopy except data_mode is 2, which is the only thing that tells
     * the paste screen which operation to run.
     */
    public void openCut(ArrayList<BaseBizExInfo> data) {
        Intent intent = new Intent(mContext, DocPasteActivity.class);
        intent.putParcelableArrayListExtra("data_data", data);
        intent.putExtra("data_mode", 2);
        mContext.startActivity(intent);
    }

    /**
     * Wraps one item in a new list before calling the list form.
     */
    public void openCut(BaseBizExInfo data) {
        ArrayList<BaseBizExInfo> list = new ArrayList<>();
        list.add(data);
        openCut(list);
    }

    /**
     * Asks the launcher to add a home-screen shortcut that reopens this item. The ids, type,
     * owner, name, version and code go into a Bundle stored under the single extra data on an
     * intent for ShortCutActivity.
     */
    public void sendShortCut(long fId, long folderId, int fType, int ownerId, String fName, String version, String code) {
        Bundle data = new Bundle();
        data.putLong("fId", fId);
        data.putLong("folderId", folderId);
        data.putInt("fType", fType);
        data.putInt("ownerId", ownerId);
        data.putString("fName", fName);
        data.putString("version", version);
        data.putString("code", code);

        Intent secretShortcutIntent = new Intent(mContext, ShortCutActivity.class);
        secretShortcutIntent.putExtra("data", data);
        // ACTION_MAIN with the launcher category, plus the new-task and clear-top flags, lets the
        // home screen start ShortCutActivity in its own task.
        secretShortcutIntent.setAction(Intent.ACTION_MAIN);
        secretShortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        secretShortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request goes out as an INSTALL_SHORTCUT broadcast labelled with fName. The duplicate
        // extra set to false asks the receiver not to add a second shortcut with that name.
        Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, fName);
        addShortcutIntent.putExtra("duplicate", false);

        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, secretShortcutIntent);
        // Folders and files get the same app icon; any other fType is sent with no icon extra.
        if (fType == Constant.Doc.DOC_TYPE_FOLDER) {
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(mContext, R.mipmap.icon));
        } else if (fType == Constant.Doc.DOC_TYPE_FILE) {
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(mContext, R.mipmap.icon));
        }
        // Sent as a broadcast, so nothing reports back whether a shortcut was added.
        mContext.sendBroadcast(addShortcutIntent);
    }

    /**
     * Opens a one-to-one chat with userId. A talk already stored for this type and user opens at
     * once; otherwise it is fetched from the server by user id, saved, then opened. type is used
     * only for the local lookup and is not sent. Both paths set data_workshop to false.
     */
    public void openTalk(int type, final int userId) {
        TalkBizInfo talkBizInfo = SQLiteHelper.instance(mContext).getTalkBizDao().getByUser(type, userId);
        if (talkBizInfo != null) {
            Intent intent = new Intent(mContext, ChatTransitionActivity.class);
            intent.putExtra("data_code", talkBizInfo.getCode());
            intent.putExtra("data_talkId", talkBizInfo.getTalkId());
            intent.putExtra("data_talkName", talkBizInfo.getTalkName());
            intent.putExtra("data_workshop", false);
            intent.putExtra("data_userId", userId);
            mContext.startActivity(intent);
            return;
        }

        String url = URL.url(mConnect, "/services/json/talk/getTalkByUserId", userId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                // The reply must pass check, parse and carry result -1. Any failure shows the
                // load-error toast and opens nothing.
                if (!Converter.check(response)) {
                    Toast.makeText(mContext, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                TalkBiz talkBiz = Converter.fromJson(response, TalkBiz.class);
                if (talkBiz == null) {
                    Toast.makeText(mContext, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (talkBiz.getResult().getResult() != -1) {
                    Toast.makeText(mContext, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                TalkBizInfo talkBizInfo = talkBiz.getInfo();
                // Before saving, the record is stamped with the connection code and, through set,
                // the signed-in user's id.
                talkBizInfo.setCode(mConnect.getCode());
                talkBizInfo.setTalkName(talkBizInfo.getTalkName());
                talkBizInfo.set(AuthorizationConfig.userId(mContext));
                // The save comes before the screen starts, so the record is already stored when
                // the chat opens.
                SQLiteHelper.instance(mContext).getTalkBizDao().save(talkBizInfo);

                Intent intent = new Intent(mContext, ChatTransitionActivity.class);
                intent.putExtra("data_code", talkBizInfo.getCode());
                intent.putExtra("data_talkId", talkBizInfo.getTalkId());
                intent.putExtra("data_talkName", talkBizInfo.getTalkName());
                intent.putExtra("data_workshop", false);
                intent.putExtra("data_userId", userId);
                mContext.startActivity(intent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.instance().auth(request, mContext);
    }

    /**
     * Workshop counterpart of openTalk: it looks the talk up by connection code and talk id and
     * falls back to the server by talk id. Both paths set data_workshop to true and pass the talk
     * owner's id as data_userId. mConnect is read immediately here, so connect must have been
     * called first.
     */
    public void openTalk(long talkId) {
        TalkBizInfo biz = SQLiteHelper.instance(mContext).getTalkBizDao().get(mConnect.getCode(), talkId);
        if (biz != null) {
            Intent intent = new Intent(mContext, ChatTransitionActivity.class);
            intent.putExtra("data_code", biz.getCode());
            intent.putExtra("data_talkId", talkId);
            intent.putExtra("data_talkName", biz.getTalkName());
            intent.putExtra("data_workshop", true);
            intent.putExtra("data_userId", biz.getOwnerId());
            mContext.startActivity(intent);
            return;
        }
        String url = URL.url(mConnect, "/services/json/talk/getTalkByTalkId", talkId);
        StringRequest request = StringRequest.get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                // Same validation chain as the other openTalk: check, parse, then result -1, with
                // the load-error toast on any miss.
                if (!Converter.check(response)) {
                    Toast.makeText(mContext, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                TalkBiz talkBiz = Converter.fromJson(response, TalkBiz.class);
                if (talkBiz == null) {
                    Toast.makeText(mContext, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (talkBiz.getResult().getResult() != -1) {
                    Toast.makeText(mContext, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                TalkBizInfo biz = talkBiz.getInfo();
                // The fetched talk is stamped with the connection code and the signed-in user's id
                // before it is saved, as in the other openTalk, so the later local lookup by code
                // and talk id has the code to match.
                biz.setCode(mConnect.getCode());
                biz.set(AuthorizationConfig.userId(mContext));
                SQLiteHelper.instance(mContext).getTalkBizDao().save(biz);

                Intent intent = new Intent(mContext, ChatTransitionActivity.class);
                intent.putExtra("data_code", biz.getCode());
                intent.putExtra("data_talkId", biz.getTalkId());
                intent.putExtra("data_talkName", biz.getTalkName());
                intent.putExtra("data_workshop", true);
                intent.putExtra("data_userId", biz.getOwnerId());
                mContext.startActivity(intent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.instance().auth(request, mContext);
    }
}
