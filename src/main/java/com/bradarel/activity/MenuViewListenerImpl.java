/*
 * Turns a menu choice on one document-list item (a file, folder or link) into an action on that
 * item. A caller gets an instance from newInstance, fills in the item's details through the
 * setters, and registers it as the menu's listener. onItemClick then reads the stored fields and
 * does one of three things: starts another screen with an Intent, opens a dialog, or enqueues a
 * web service call created for the stored code. Asynchronous calls report success with a toast and
 * by calling the result callback with true. Folder navigation and menu dismissal go to their own
 * callbacks. The setters must run before a click, since every action reads the fields at that
 * moment.
 */
package com.bradarel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.browser.DocBrowserActivity;
import com.bradarel.activity.files.DocActivity;
import com.bradarel.activity.files.DocLogActivity;
import com.bradarel.activity.files.DocVersionActivity;
import com.bradarel.activity.files.OnLineEditActivity;
import com.bradarel.activity.files.SecretActivity;
import com.bradarel.activity.works.AuthorizeDocActivity;
import com.bradarel.activity.works.AuthorizeDocApplyActivity;
import com.bradarel.activity.works.DocNotifyActivity;
import com.bradarel.activity.works.ExchangeLaunchActivity;
import com.bradarel.activity.works.ProcessTemplateActivity;
import com.bradarel.activity.works.SigningLaunchActivity;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.ServerInfo;
import com.bradarel.core.http.api.DocWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.BatchOperateBiz;
import com.bradarel.model.JResult;
import com.bradarel.model.folder.SimpleFileInfo;
import com.bradarel.model.param.BatchOperateParamInfo;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.widget.dialog.DownloadDialog;
import com.bradarel.widget.dialog.InputDialog;
import com.bradarel.widget.dialog.MenuView;
import com.bradarel.widget.dialog.MessageDialog;
import com.bradarel.widget.dialog.ShareMenuDialog;
import com.google.common.collect.Lists;

import java.util.ArrayList;

public class MenuViewListenerImpl implements MenuView.OnMenuListener {
    /**
     * Used to build and start every Intent, and as the context for toasts, dialogs,
     * Retrofit.create and the stored-server lookup.
     */
    private final Activity mContext;
    private OnResultCallback mResultCallback;
    private OnDismissCallback mDismissCallback;
    private OnOpenFolderCallback mOpenFolderCallback;
    /**
     * Passed to Retrofit.create and Preferences.Connect.getServer, and put into most Intents as
     * "data_code"; it is separate from the code argument that onItemClick receives from the menu.
     */
    private String mCode;
    private long mFileId;
    /**
     * Compared with DOC_TYPE_FILE and DOC_TYPE_FOLDER. With any other value, favorite, interest,
     * copy, cut, delete and rename start nothing, unless the link id takes over first.
     */
    private int mFileType;
    private String mItemId;
    private long mParentFolderId;
    private String mParentItemId;
    private String mFileName;
    private String mParentFileName;
    private String mVersion;
    private long mFileSize;
    private int mRights;
    private int mOwnerId;
    private String mSecretName;
    /**
     * A value above zero marks the item as a link. Copy, cut, delete and rename then act on this
     * id alone and ignore the file type; the default 0 means not a link.
     */
    private long mLinkId;
    /**
     * Only forwarded to ShareMenuDialog.
     */
    private boolean mDisableExternal;
    /**
     * Read only when the menu code is "DOC" and id 3 is chosen, where it is handed to the preview
     * together with the file id.
     */
    private ArrayList<SimpleFileInfo> mFileList;

    /**
     * Private, so instances come only from newInstance; the activity cannot be swapped afterwards.
     */
    private MenuViewListenerImpl(Activity context) {
        mContext = context;
    }

    public static MenuViewListenerImpl newInstance(Activity context) {
        return new MenuViewListenerImpl(context);
    }

    public void setCode(String code) {
        mCode = code;
    }

    public void setFileId(long fileId) {
        mFileId = fileId;
    }

    public void setFileType(int fileType) {
        mFileType = fileType;
    }

    public void setItemId(String itemId) {
        mItemId = itemId;
    }

    public void setParentFolderId(long parentFolderId) {
        mParentFolderId = parentFolderId;
    }

    public void setParentItemId(String parentItemId) {
        mParentItemId = parentItemId;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public void setParentFileName(String parentFileName) {
        mParentFileName = parentFileName;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public void setRights(int rights) {
        mRights = rights;
    }

    public void setOwnerId(int ownerId) {
        mOwnerId = ownerId;
    }

    public void setDisableExternal(boolean disableExternal) {
        mDisableExternal = disableExternal;
    }

    /**
     * Used twice: to build the download file name, and to strip the "[name]" prefix from the
     * rename hint.
     */
    public void setSecretName(String secretName) {
        mSecretName = secretName;
    }

    public void setLinkId(long linkId) {
        mLinkId = linkId;
    }

    public void setSimpleFileList(ArrayList<SimpleFileInfo> list) {
        mFileList = list;
    }

    public void setOnDismissCallback(OnDismissCallback callback) {
        mDismissCallback = callback;
    }

    public void setOnResultCallback(OnResultCallback callback) {
        mResultCallback = callback;
    }

    public void setOnOpenFolderCallback(OnOpenFolderCallback callback) {
        mOpenFolderCallback = callback;
    }

    /**
     * Chooses the action by id alone; only id 3 also looks at code. Ids not listed here do
     * nothing. Actions read the stored fields, not the code argument, except for that one check.
     */
    @Override
    public void onItemClick(String code, int id) {
        // Id 1 opens the item itself. A folder goes through the open-folder callback with a file
        // id of 0 and its own item id, id and name. Anything else goes to OpenDoc.openDoc. With no
        // callback set, a folder open does nothing.
        if (id == 1) {
            if (isFolderType()) {
                if (mOpenFolderCallback != null) {
                    mOpenFolderCallback.onOpen(mItemId, mFileId, 0, Constant.Doc.DOC_TYPE_FOLDER, mFileName, mCode);
                }
            } else {
                OpenDoc.openDoc(mFileId, mFileName, mCode, mContext);
            }
        } else if (id == 4) {
            // Id 4 opens the parent instead. It passes the parent's item id, folder id and name
            // together with this item's id and type, where id 1 passes 0 and the folder type.
            if (mOpenFolderCallback != null) {
                mOpenFolderCallback.onOpen(mParentItemId, mParentFolderId, mFileId, mFileType, mParentFileName, mCode);
            }
        } else if (id == 2) {
            openEditMulti(mFileId, mFileName, mCode);
        } else if (id == 3) {
            // Built from the stored fields before the branch, but read only on the non-"DOC" path.
            SimpleFileInfo info = SimpleFileInfo.newInstance(mFileId, mFileSize, mFileName, mVersion, mCode, mRights, false);
            // With menu code "DOC" the preview gets the file id plus the stored list; any other
            // code previews just the single item built above.
            if ("DOC".equals(code)) {
                OpenDoc.openPreview(mFileId, mFileList, mContext);
            } else {
                OpenDoc.openPreview(info, mContext);
            }
        } else if (id == 22) {
            // The saved name comes from OpenDoc.getDownloadFileName using the secret name, not
            // from mFileName as stored.
            String fileName = OpenDoc.getDownloadFileName(mFileName, mSecretName, mContext);
            saveFile(mFileId, mParentFolderId, mFileSize, fileName, mCode);
        } else if (id == 13) {
            openLog(mFileId, mParentFolderId, mFileSize, mFileType, mFileName, mCode);
        } else if (id == 12) {
            openVersion(mFileId, mParentFolderId, mRights, mFileName, mCode);
        } else if (id == 14) {
            // Ids 14/15 and 16/17 are add/cancel pairs that differ only in the boolean passed.
            favorite(mFileId, mFileType, mCode, true);
        } else if (id == 15) {
            favorite(mFileId, mFileType, mCode, false);
        } else if (id == 16) {
            interest(mFileId, mFileType, mCode, true);
        } else if (id == 17) {
            interest(mFileId, mFileType, mCode, false);
        } else if (id == 18) {
            // Copy and cut carry the owner id and the link id; delete and rename read the fields
            // themselves.
            copy(mOwnerId, mFileId, mFileType, mCode, mLinkId);
        } else if (id == 19) {
            cut(mOwnerId, mFileId, mFileType, mCode, mLinkId);
        } else if (id == 20) {
            this.delete();
        } else if (id == 21) {
            this.rename();
        } else if (id == 5) {
            openAuthorize(mFileId, mFileType, mOwnerId, mFileName, mCode);
        } else if (id == 6) {
            openSecret(mFileId, mParentFolderId, mFileType, mFileName, mCode);
        } else if (id == 7) {
            openAuthorizeApply(mFileId, mFileType, mRights, mFileName, mCode);
        } else if (id == 24) {
            openSigningApply(mFileId, mParentFolderId, mFileName, mParentFileName, mCode);
        } else if (id == 8) {
            // The share dialog gets its values straight from the fields; this is the only place
            // mDisableExternal is used.
            ShareMenuDialog.show(mContext, mFileType, mFileId, mParentFolderId,
                    mFileSize, mRights, mFileName, mVersion, mCode, mDisableExternal);
        } else if (id == 10) {
            // Ids 11 and 23 pass no server code; every other launcher here includes one.
            openNotify(mFileId, mFileType, mFileName, mCode);
        } else if (id == 11) {
            openProcess(mFileId);
        } else if (id == 23) {
            openExchangeLaunch(mFileId, mFileType, mFileName);
        }
    }

    @Override
    public void onDismiss(int type) {
        if (mDismissCallback != null) {
            mDismissCallback.onDismiss(type);
        }
    }

    private boolean isLinkType() {
        // The link test looks only at the sign of the id, so a zero or negative link id means the
        // item is not a link.
        return mLinkId > 0;
    }

    private boolean isFileType() {
        return mFileType == Constant.Doc.DOC_TYPE_FILE;
    }

    private boolean isFolderType() {
        return mFileType == Constant.Doc.DOC_TYPE_FOLDER;
    }

    // Strips a leading "[secretName]" prefix from the file name.
    private String removeSecretFileName(final String fileName, final String secretName) {
        // Example: fileName "[A]report.doc" with secretName "A" builds head "[A]" and returns
        // "report.doc". A null or empty secretName, or a name without that prefix, comes back
        // unchanged. Only one leading prefix is removed, so "[A][A]x" becomes "[A]x".
        final String head = secretName != null && !secretName.isEmpty()
                ? "[" + secretName + "]" : null;
        String newName = fileName;
        if (head != null && newName.startsWith(head)) {
            newName = newName.substring(head.length());
        }
        return newName;
    }

    private void saveFile(long fileId, long parentId, long fileSize, String fileName, String code) {
        // The download setting is checked first. When it is disabled, only the explanatory dialog
        // is shown and no save dialog opens.
        if (SettingsUtils.isDisabledDownload(mContext)) {
            DialogUtils.showDisabledDownloadDialog(mContext);
            return;
        }
        // The single item is wrapped in a one-element list because showSaveDialog takes a list.
        // The trailing 8 is passed as written.
        DownloadDialog.ItemInfo info = new DownloadDialog.ItemInfo(code, fileId, parentId, fileName, fileSize, 8);
        DownloadDialog.showSaveDialog(mContext, Lists.newArrayList(info));
    }

    /**
     * 收藏文件/文件夹
     */
    private void favorite(long fileId, int fileType, String code, boolean isFavorite) {
        // Retrofit.create can return null for the code; the method then returns with no request
        // and no message.
        final DocWebService service = Retrofit.create(code, DocWebService.class, mContext);
        if (service == null) {
            return;
        }
        // Four separate endpoints cover file or folder crossed with add or cancel. The two type
        // checks are separate ifs, and a type matching neither sends nothing.
        if (fileType == Constant.Doc.DOC_TYPE_FILE) {
            if (isFavorite) {
                service.addFileFavorite(fileId).enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String s) {
                        // The body is parsed as an int, and only -1 counts as success. Any other
                        // value, and the empty onFailure, give no toast and no result callback.
                        int result = Json.toInt(s);
                        if (result == -1) {
                            Toast.makeText(mContext, R.string.toast_favorite_success, Toast.LENGTH_SHORT).show();
                            if (mResultCallback != null) {
                                mResultCallback.onResult(true);
                            }
                        }
                    }

                    @Override
                    protected void onFailure() {

                    }
                });
            } else {
                service.cancelFileFavorite(fileId).enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String s) {
                        int result = Json.toInt(s);
                        if (result == -1) {
                            Toast.makeText(mContext, R.string.toast_cancel_success, Toast.LENGTH_SHORT).show();
                            if (mResultCallback != null) {
                                mResultCallback.onResult(true);
                            }
                        }
                    }

                    @Override
                    protected void onFailure() {

                    }
                });
            }
        }
        // Same as the file branch, but with the folder endpoints; the success toasts are identical
        // for both types.
        if (fileType == Constant.Doc.DOC_TYPE_FOLDER) {
            if (isFavorite) {
                service.addFolderFavorite(fileId).enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String s) {
                        int result = Json.toInt(s);
                        if (result == -1) {
                            Toast.makeText(mContext, R.string.toast_favorite_success, Toast.LENGTH_SHORT).show();
                            if (mResultCallback != null) {
                                mResultCallback.onResult(true);
                            }
                        }
                    }

                    @Override
                    protected void onFailure() {

                    }
                });
            } else {
                service.cancelFolderFavorite(fileId).enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String s) {
                        int result = Json.toInt(s);
                        if (result == -1) {
                            Toast.makeText(mContext, R.string.toast_cancel_success, Toast.LENGTH_SHORT).show();
                            if (mResultCallback != null) {
                                mResultCallback.onResult(true);
                            }
                        }
                    }

                    @Override
                    protected void onFailure() {

                    }
                });
            }
        }
    }

    /**
     * 关注文件/文件夹
     */
    private void interest(long fileId, int fileType, String code, boolean isInterest) {
        // Mirrors favorite exactly, with interest endpoints and the interest-success toast; cancel
        // reuses the same cancel toast.
        final DocWebService service = Retrofit.create(code, DocWebService.class, mContext);
        if (service == null) {
            return;
        }
        if (fileType == Constant.Doc.DOC_TYPE_FILE) {
            if (isInterest) {
                service.addFileInterest(fileId).enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String s) {
                        // Only -1 from the parsed int counts as success; other values give no
                        // toast and no callback.
                        int result = Json.toInt(s);
                        if (result == -1) {
                            Toast.makeText(mContext, R.string.toast_interest_success, Toast.LENGTH_SHORT).show();
                            if (mResultCallback != null) {
                                mResultCallback.onResult(true);
                            }
                        }
                    }

                    @Override
                    protected void onFailure() {

                    }
                });
            } else {
                service.cancelFileInterest(fileId).enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String s) {
                        int result = Json.toInt(s);
                        if (result == -1) {
                            Toast.makeText(mContext, R.string.toast_cancel_success, Toast.LENGTH_SHORT).show();
                            if (mResultCallback != null) {
                                mResultCallback.onResult(true);
                            }
                        }
                    }

                    @Override
                    protected void onFailure() {

                    }
                });
            }
        }
        if (fileType == Constant.Doc.DOC_TYPE_FOLDER) {
            if (isInterest) {
                service.addFolderInterest(fileId).enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String s) {
                        int result = Json.toInt(s);
                        if (result == -1) {
                            Toast.makeText(mContext, R.string.toast_interest_success, Toast.LENGTH_SHORT).show();
                            if (mResultCallback != null) {
                                mResultCallback.onResult(true);
                            }
                        }
                    }

                    @Override
                    protected void onFailure() {

                    }
                });
            } else {
                service.cancelFolderInterest(fileId).enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String s) {
                        int result = Json.toInt(s);
                        if (result == -1) {
                            Toast.makeText(mContext, R.string.toast_cancel_success, Toast.LENGTH_SHORT).show();
                            if (mResultCallback != null) {
                                mResultCallback.onResult(true);
                            }
                        }
                    }

                    @Override
                    protected void onFailure() {

                    }
                });
            }
        }
    }

    public void openEditMulti(long fileId, String fileName, String code) {
        // The extra keys differ between target screens (for example "data_fId", "data_fid" and
        // "data_fileId" all carry the file id in different launchers), so each key must stay as
        // written for its target.
        Intent intent = new Intent(mContext, OnLineEditActivity.class);
        intent.putExtra("data_code", code);
        intent.putExtra("data_filename", fileName);
        intent.putExtra("data_fileId", fileId);
        mContext.startActivity(intent);
    }

    public void openAuthorize(long fileId, int fileType, int userId, String fileName, String code) {
        Intent intent = new Intent(mContext, AuthorizeDocActivity.class);
        intent.putExtra("data_fId", fileId);
        intent.putExtra("data_type", fileType);
        intent.putExtra("data_userId", userId);
        intent.putExtra("data_name", fileName);
        intent.putExtra("data_code", code);
        mContext.startActivity(intent);
    }

    public void openSecret(long fileId, long parentId, int fileType, String fileName, String code) {
        Intent intent = new Intent(mContext, SecretActivity.class);
        intent.putExtra("data_fid", fileId);
        intent.putExtra("data_parentId", parentId);
        intent.putExtra("data_type", fileType);
        intent.putExtra("data_name", fileName);
        intent.putExtra("data_code", code);
        mContext.startActivity(intent);
    }

    public void openAuthorizeApply(long fileId, int fileType, int rights, String fileName, String code) {
        Intent intent = new Intent(mContext, AuthorizeDocApplyActivity.class);
        intent.putExtra("data_fId", fileId);
        intent.putExtra("data_type", fileType);
        intent.putExtra("data_rights", rights);
        intent.putExtra("data_name", fileName);
        intent.putExtra("data_code", code);
        mContext.startActivity(intent);
    }

    public void openSigningApply(long fileId, long parentId, String fileName, String parentName, String code) {
        Intent intent = new Intent(mContext, SigningLaunchActivity.class);
        intent.putExtra("data_code", code);
        intent.putExtra("data_fileId", fileId);
        intent.putExtra("data_folderId", parentId);
        intent.putExtra("data_fileName", fileName);
        intent.putExtra("data_folderName", parentName);
        mContext.startActivity(intent);
    }

    public void openNotify(long fileId, int fileType, String fileName, String code) {
        // Opening stops silently when no server is stored for the code; the Intent itself does not
        // carry the server.
        ServerInfo server = Preferences.Connect.getServer(code, mContext);
        if (server == null) {
            return;
        }
        Intent intent = new Intent(mContext, DocNotifyActivity.class);
        intent.putExtra("data_code", code);
        intent.putExtra("data_type", fileType);
        intent.putExtra("data_fid", fileId);
        intent.putExtra("data_name", fileName);
        mContext.startActivity(intent);
    }

    public void openProcess(long fileId) {
        // Only the file id is sent; there is no code or name.
        Intent intent = new Intent(mContext, ProcessTemplateActivity.class);
        intent.putExtra("data_fileId", fileId);
        mContext.startActivity(intent);
    }

    public void openExchangeLaunch(long fileId, int fileType, String fileName) {
        Intent intent = new Intent(mContext, ExchangeLaunchActivity.class);
        intent.putExtra("data_fileId", fileId);
        intent.putExtra("data_fileType", fileType);
        intent.putExtra("data_fileName", fileName);
        mContext.startActivity(intent);
    }

    public void openVersion(long fileId, long parentId, int rights, String fileName, String code) {
        Intent intent = new Intent(mContext, DocVersionActivity.class);
        intent.putExtra("data_fileId", fileId);
        intent.putExtra("data_folderId", parentId);
        intent.putExtra("data_rights", rights);
        intent.putExtra("data_name", fileName);
        intent.putExtra("data_code", code);
        mContext.startActivity(intent);
    }

    public void openLog(long fileId, long parentId, long fileSize, int fileType, String fileName, String code) {
        Intent intent = new Intent(mContext, DocLogActivity.class);
        intent.putExtra("data_fId", fileId);
        intent.putExtra("data_folderId", parentId);
        intent.putExtra("data_size", fileSize);
        intent.putExtra("data_type", fileType);
        intent.putExtra("data_name", fileName);
        intent.putExtra("data_code", code);
        mContext.startActivity(intent);
    }

    public void copy(int ownerId, long fileId, int fileType, String code, long linkId) {
        // The link check comes before the type check. With linkId 5 the browser gets file [],
        // folder [] and link [5], whatever the type is.
        if (linkId > 0) {
            copy(ownerId, new long[]{}, new long[]{}, new long[]{linkId}, code);
            return;
        }
        // Example: a folder with id 42 produces file [], folder [42], link []. Unused groups get
        // empty arrays, not null.
        if (fileType == Constant.Doc.DOC_TYPE_FILE) {
            copy(ownerId, new long[]{fileId}, new long[]{}, new long[]{}, code);
        }
        if (fileType == Constant.Doc.DOC_TYPE_FOLDER) {
            copy(ownerId, new long[]{}, new long[]{fileId}, new long[]{}, code);
        }
    }

    public void copy(int ownerId, long[] fileIdArray, long[] folderIdArray, long[] linkId, String code) {
        Intent intent = new Intent(mContext, DocBrowserActivity.class);
        intent.putExtra("data_ownerId", ownerId);
        intent.putExtra("data_list_file", fileIdArray);
        intent.putExtra("data_list_folder", folderIdArray);
        intent.putExtra("data_list_link", linkId);
        intent.putExtra("data_code", code);
        // Operate value 3 here and 4 in cut is the only extra that differs between the two
        // launchers.
        intent.putExtra("data_operate", 3);
        mContext.startActivity(intent);
    }

    public void cut(int ownerId, long fileId, int fileType, String code, long linkId) {
        // Same selection as copy: a link wins and returns early; otherwise one array gets the
        // single id.
        if (linkId > 0) {
            cut(ownerId, new long[]{}, new long[]{}, new long[]{linkId}, code);
            return;
        }
        if (fileType == Constant.Doc.DOC_TYPE_FILE) {
            cut(ownerId, new long[]{fileId}, new long[]{}, new long[]{}, code);
        }
        if (fileType == Constant.Doc.DOC_TYPE_FOLDER) {
            cut(ownerId, new long[]{}, new long[]{fileId}, new long[]{}, code);
        }
    }

    public void cut(int ownerId, long[] fileIdArray, long[] folderIdArray, long[] linkId, String code) {
        Intent intent = new Intent(mContext, DocBrowserActivity.class);
        intent.putExtra("data_ownerId", ownerId);
        intent.putExtra("data_list_file", fileIdArray);
        intent.putExtra("data_list_folder", folderIdArray);
        intent.putExtra("data_list_link", linkId);
        intent.putExtra("data_code", code);
        intent.putExtra("data_operate", 4);
        mContext.startActivity(intent);
    }

    public void delete() {
        // Nothing is removed until the positive button is pressed. The fields are read at that
        // moment, so setters called while the dialog is open change what gets deleted.
        MessageDialog dialog = new MessageDialog(mContext);
        dialog.setMessage(R.string.list_edit_delete_message);
        dialog.setPositive(R.string.list_edit_delete);
        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
            @Override
            public void onPositive() {
                // A link sends only its link id. Otherwise a folder or a file id goes into its own
                // one-element array, always with the parent folder id as the target.
                if (isLinkType()) {
                    delete(mParentFolderId, new long[]{}, new long[]{}, new long[]{mLinkId}, mCode);
                } else {
                    if (isFolderType()) {
                        delete(mParentFolderId, new long[]{}, new long[]{mFileId}, new long[]{}, mCode);
                    }
                    if (isFileType()) {
                        delete(mParentFolderId, new long[]{mFileId}, new long[]{}, new long[]{}, mCode);
                    }
                }
            }

            @Override
            public void onNegative() {

            }
        });
        dialog.show();
    }

    public void delete(long parentId, long[] fileId, long[] folderId, long[] linkId, String code) {
        // Returns with no request and no toast when no service can be created for the code.
        final DocWebService service = Retrofit.create(code, DocWebService.class, mContext);
        if (service == null) {
            return;
        }
        // All three id groups travel in one batch body; the parent id goes in targetFolderId.
        final BatchOperateParamInfo param = new BatchOperateParamInfo();
        param.targetFolderId = parentId;
        param.fileIdArray = fileId;
        param.folderIdArray = folderId;
        param.linkIdArray = linkId;
        service.batchDelete(Retrofit.body(param)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String s) {
                // A non-JSON body and a parsed result other than -1 both route to onFailure, so
                // both show the delete-failed toast. The result callback runs only on success.
                if (Json.isNotJson(s)) {
                    onFailure();
                    return;
                }
                final BatchOperateBiz info = Json.fromJson(s, BatchOperateBiz.class);
                if (info.result != -1) {
                    onFailure();
                    return;
                }
                Toast.makeText(mContext, R.string.toast_delete_success, Toast.LENGTH_SHORT).show();
                if (mResultCallback != null) {
                    mResultCallback.onResult(true);
                }
            }

            @Override
            protected void onFailure() {
                Toast.makeText(mContext, R.string.toast_delete_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void rename() {
        // The hint shows the current name without its secret prefix, so the user edits the bare
        // name.
        InputDialog dialog = new InputDialog(mContext);
        dialog.title(mContext.getString(R.string.doc_rename));
        dialog.filename(true);
        dialog.hint(removeSecretFileName(mFileName, mSecretName));
        dialog.onInputListener((edit, rawText, newText) -> {
            // Both texts go through String.valueOf, so null compares as "null". An unchanged entry
            // returns without dismissing and leaves the dialog open.
            if (String.valueOf(rawText).equals(String.valueOf(newText))) {
                return;
            }
            // The request is sent and the dialog dismissed straight away, before the server
            // answers; the outcome appears only as a toast.
            String fileName = String.valueOf(newText);
            rename(mFileId, mFileType, fileName, mCode, mLinkId);
            edit.dismiss();
        });
        dialog.show();
    }

    public void rename(long fileId, int fileType, String name, String code, long linkId) {
        // Returns quietly when no service exists for the code.
        final DocWebService service = Retrofit.create(code, DocWebService.class, mContext);
        if (service == null) {
            return;
        }
        // Links use their own endpoint and return early, so the type branches below never run for
        // a link.
        if (linkId > 0) {
            service.renameLink(linkId, name).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String s) {
                    if (Json.isNotJson(s)) {
                        onFailure();
                        return;
                    }
                    // Link responses are JSON with a nested result. A missing nested object counts
                    // as failure, just like any value other than -1.
                    JResult jResult = Json.fromJson(s, JResult.class);
                    if (jResult.result == null || jResult.result.result != -1) {
                        onFailure();
                        return;
                    }
                    Toast.makeText(mContext, R.string.toast_modify_success, Toast.LENGTH_SHORT).show();
                    if (mResultCallback != null) {
                        mResultCallback.onResult(true);
                    }
                }

                @Override
                protected void onFailure() {
                    Toast.makeText(mContext, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        if (fileType == Constant.Doc.DOC_TYPE_FILE) {
            service.renameFile(fileId, name).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String s) {
                    // File and folder responses are parsed as a long instead. For example "-1"
                    // gives the success toast and callback, while "0" gives the modify-failed
                    // toast.
                    long result = Json.toLong(s);
                    if (result != -1L) {
                        onFailure();
                        return;
                    }
                    Toast.makeText(mContext, R.string.toast_modify_success, Toast.LENGTH_SHORT).show();
                    if (mResultCallback != null) {
                        mResultCallback.onResult(true);
                    }
                }

                @Override
                protected void onFailure() {
                    Toast.makeText(mContext, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (fileType == Constant.Doc.DOC_TYPE_FOLDER) {
            service.renameFolder(fileId, name).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String s) {
                    long result = Json.toLong(s);
                    if (result != -1L) {
                        onFailure();
                        return;
                    }
                    Toast.makeText(mContext, R.string.toast_modify_success, Toast.LENGTH_SHORT).show();
                    if (mResultCallback != null) {
                        mResultCallback.onResult(true);
                    }
                }

                @Override
                protected void onFailure() {
                    Toast.makeText(mContext, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Static, so it can be called without an instance or stored fields.
     */
    public static void startDocActivity(String code, String parentItemId, long parentId, long nameId, int nameType,
                                        String nameTitle, Context context) {
        Intent intent = new Intent(context, DocActivity.class);
        intent.putExtra("data_code", code);
        intent.putExtra("data_itemId", parentItemId);
        intent.putExtra("data_folderId", parentId);
        // Target, type and name are added only when positive or non-empty. With nameId 0, for
        // example, the Intent carries no "data_target" at all, not a zero.
        if (nameId > 0) {
            intent.putExtra("data_target", nameId);
        }
        if (nameType > 0) {
            intent.putExtra("data_type", nameType);
        }
        if (nameTitle != null && !nameTitle.isEmpty()) {
            intent.putExtra("data_name", nameTitle);
        }
        context.startActivity(intent);
    }

    /**
     * Opens a folder as the middle generation's chat screens ask, through OpenDoc.openFolder (the
     * server names it): with parentId 0, folder id itself; else folder parentId. The item's type
     * is not given, so item id is not sought in view; name is not used.
     */
    public static void openFolder(long id, long parentId, String name, String code, Activity activity) {
        // Example: id 7 with parentId 0 opens folder 7; id 7 with parentId 3 opens folder 3.
        OpenDoc.openFolder(parentId == 0 ? id : parentId, code, activity);
    }

    public interface OnResultCallback {
        /**
         * Within this class it is only ever called with true, after a successful server reply.
         */
        void onResult(boolean result);
    }

    public interface OnDismissCallback {
        /**
         * Receives the menu's dismiss type as passed to onDismiss.
         */
        void onDismiss(int id);
    }

    public interface OnOpenFolderCallback {
        /**
         * From id 1, fileId is 0 and fileType is the folder type; from id 4, they are the item's
         * own id and type, with the parent's details in the other arguments.
         */
        void onOpen(String itemId, long folderId, long fileId, int fileType, String fileName, String code);
    }
}
