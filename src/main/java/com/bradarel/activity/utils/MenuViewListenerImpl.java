package com.bradarel.activity.utils;

import android.app.Activity;

import com.bradarel.Constant;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.widget.MenuView;

import java.util.ArrayList;

/**
 * The middle generation's item menu (widget.MenuView) handler: the item comes in whole through
 * load(), and each pick is carried out by activity.MenuViewListenerImpl, the newest handler, whose
 * folder picker also takes copy and cut. Listeners are told of the menu closing, of a server action
 * that succeeded, and of a folder to open.
 */
public class MenuViewListenerImpl implements MenuView.OnMenuListener {
    private final Activity mActivity;
    private final com.bradarel.activity.MenuViewListenerImpl mImpl;
    private BaseBizExInfo mInfo;
    private ArrayList<BaseBizExInfo> mList;
    private OnDismissListener mDismissListener;
    private OnResultListener mResultListener;
    private OnOpenListener mOpenListener;

    private MenuViewListenerImpl(Activity activity) {
        this.mActivity = activity;
        this.mImpl = com.bradarel.activity.MenuViewListenerImpl.newInstance(activity);
        this.mImpl.setOnResultCallback(result -> {
            if (this.mResultListener != null) this.mResultListener.onResult(result);
        });
    }

    public static MenuViewListenerImpl newInstance(Activity activity) {
        return new MenuViewListenerImpl(activity);
    }

    /** The item the menu is shown for. */
    public void load(BaseBizExInfo info) {
        this.mInfo = info;
        this.mImpl.setCode(info.getServerCode());
        this.mImpl.setFileId(info.getFid());
        this.mImpl.setFileType(info.getfType());
        this.mImpl.setParentFolderId(info.getParentFolderId());
        this.mImpl.setParentFileName(info.getParentFolderName());
        this.mImpl.setFileName(info.getfName());
        this.mImpl.setVersion(info.getVersion());
        this.mImpl.setFileSize(info.getFileSize());
        this.mImpl.setRights(info.getRights());
        this.mImpl.setOwnerId(info.getOwnerId());
    }

    /** The items shown beside it (the list a preview pages through). */
    public void list(ArrayList<BaseBizExInfo> list) {
        this.mList = list;
    }

    public void OnDismissListener(OnDismissListener listener) {
        this.mDismissListener = listener;
    }

    public void OnResultListener(OnResultListener listener) {
        this.mResultListener = listener;
    }

    public void OnOpenListener(OnOpenListener listener) {
        this.mOpenListener = listener;
    }

    @Override public void onItemClick(int id) {
        if (this.mInfo == null) return;
        BaseBizExInfo info = this.mInfo;
        String code = info.getServerCode();
        switch (id) {
            case MenuView.ITEM_ID_OPEN:
                if (info.getfType() == Constant.Doc.DOC_TYPE_FOLDER && this.mOpenListener != null) {
                    this.mOpenListener.onOpen(info.getFid(), 0, info.getfType(), info.getfName(), code);
                } else {
                    this.mImpl.onItemClick(code, 1);
                }
                break;
            case MenuView.ITEM_ID_OPEN_PARENT_FOLDER:
                if (this.mOpenListener != null) {
                    this.mOpenListener.onOpen(info.getFid(), info.getParentFolderId(), info.getfType(),
                            info.getfName(), code);
                }
                break;
            case MenuView.ITEM_ID_EDIT:           this.mImpl.onItemClick(code, 2); break;
            case MenuView.ITEM_ID_PREVIEW:        this.mImpl.onItemClick(code, 3); break;
            case MenuView.ITEM_ID_AUTHORIZE:      this.mImpl.onItemClick(code, 5); break;
            case MenuView.ITEM_ID_SECRET:         this.mImpl.onItemClick(code, 6); break;
            case MenuView.ITEM_ID_AUTHORIZE_APPLY: this.mImpl.onItemClick(code, 7); break;
            case MenuView.ITEM_ID_SHARE:          this.mImpl.onItemClick(code, 8); break;
            case MenuView.ITEM_ID_SEND_NOTIFY:    this.mImpl.onItemClick(code, 10); break;
            case MenuView.ITEM_ID_SEND_PROCESS:   this.mImpl.onItemClick(code, 11); break;
            case MenuView.ITEM_ID_SEND_SIGNING:   this.mImpl.onItemClick(code, 24); break;
            case MenuView.ITEM_ID_VERSION:        this.mImpl.onItemClick(code, 12); break;
            case MenuView.ITEM_ID_LOG:            this.mImpl.onItemClick(code, 13); break;
            case MenuView.ITEM_ID_FAVORITE:       this.mImpl.onItemClick(code, 14); break;
            case MenuView.ITEM_ID_FAVORITE_CANCEL: this.mImpl.onItemClick(code, 15); break;
            case MenuView.ITEM_ID_INTEREST:       this.mImpl.onItemClick(code, 16); break;
            case MenuView.ITEM_ID_INTEREST_CANCEL: this.mImpl.onItemClick(code, 17); break;
            case MenuView.ITEM_ID_DELETE:         this.mImpl.onItemClick(code, 20); break;
            case MenuView.ITEM_ID_RENAME:         this.mImpl.onItemClick(code, 21); break;
            case MenuView.ITEM_ID_SAVE:           this.mImpl.onItemClick(code, 22); break;
            case MenuView.ITEM_ID_COPY:           copy(single(info), code, this.mActivity); break;
            case MenuView.ITEM_ID_CUT:            cut(single(info), code, this.mActivity); break;
            default: break;
        }
    }

    @Override public void onDismiss(int position) {
        if (this.mDismissListener != null) this.mDismissListener.onDismiss(position);
    }

    /** Deletes files and folders of the folder on the server; the result listener hears of success. */
    public void delete(long folderId, String code, long[] files, long[] folders) {
        this.mImpl.delete(folderId, files, folders, new long[0], code);
    }

    public void openAuthorizeApply(long fileId, int fileType, int rights, String fileName, String code) {
        this.mImpl.openAuthorizeApply(fileId, fileType, rights, fileName, code);
    }

    /** Opens the folder picker to copy the items into a folder the user picks. */
    public static void copy(ArrayList<BaseBizExInfo> list, String code, Activity activity) {
        paste(list, code, true, activity);
    }

    /** Opens the folder picker to move the items into a folder the user picks. */
    public static void cut(ArrayList<BaseBizExInfo> list, String code, Activity activity) {
        paste(list, code, false, activity);
    }

    /** Opens a folder as activity.MenuViewListenerImpl.openFolder does. */
    public static void openFolder(long id, long parentId, String name, String code, Activity activity) {
        com.bradarel.activity.MenuViewListenerImpl.openFolder(id, parentId, name, code, activity);
    }

    /** The folder an operation-log entry names, as openFolder opens it. */
    public static void startDocActivity(long id, long parentId, String name, String code, Activity activity) {
        openFolder(id, parentId, name, code, activity);
    }

    /** The files (type 1) and folders of the list go to the newest handler's copy or cut. */
    private static void paste(ArrayList<BaseBizExInfo> list, String code, boolean copy, Activity activity) {
        ArrayList<Long> files = new ArrayList<>();
        ArrayList<Long> folders = new ArrayList<>();
        for (BaseBizExInfo info : list) {
            if (info.getfType() == Constant.Doc.DOC_TYPE_FILE) files.add(info.getFid());
            else folders.add(info.getFid());
        }
        int ownerId = list.get(0).getOwnerId();
        com.bradarel.activity.MenuViewListenerImpl impl = com.bradarel.activity.MenuViewListenerImpl.newInstance(activity);
        if (copy) impl.copy(ownerId, toArray(files), toArray(folders), new long[0], code);
        else impl.cut(ownerId, toArray(files), toArray(folders), new long[0], code);
    }

    private static long[] toArray(ArrayList<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) array[i] = list.get(i);
        return array;
    }

    private static ArrayList<BaseBizExInfo> single(BaseBizExInfo info) {
        ArrayList<BaseBizExInfo> list = new ArrayList<>();
        list.add(info);
        return list;
    }

    public interface OnDismissListener {
        void onDismiss(int position);
    }

    /** Told true after a server action succeeded. */
    public interface OnResultListener {
        void onResult(boolean result);
    }

    public interface OnOpenListener {
        void onOpen(long id, long parentId, int type, String name, String serverCode);
    }
}
