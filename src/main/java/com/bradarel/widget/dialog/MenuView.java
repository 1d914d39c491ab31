/*
 * Builds and shows a right-aligned pop-up menu of actions for one document or folder, described by
 * a Data object. The menu is created through initialize() and shown through show(listener). On
 * first creation every item is hidden, then each one is shown again if rights bits in
 * Data.mRights, the item type, the mode string and several per-account settings allow it. A tapped
 * row is turned into an ID_* constant and reported with the mode through
 * OnMenuListener.onItemClick. The dialog then dismisses, and every dismissal, including cancel or
 * a touch outside, reports Data.mPosition through OnMenuListener.onDismiss.
 */
package com.bradarel.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Preferences;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.SettingsUtils;

import java.util.ArrayList;

public class MenuView extends ClouDocDialog
        implements DialogInterface.OnDismissListener, View.OnClickListener {

    /**
     * Sent to onItemClick when the clicked view matches none of the known row ids in onClick.
     */
    public static final int NONE = 0;
    public static final int ID_OPEN = 1;
    public static final int ID_EDIT_MULTI = 2;
    public static final int ID_PREVIEW = 3;
    public static final int ID_OPEN_PARENT_FOLDER = 4;
    public static final int ID_AUTHORIZE = 5;
    public static final int ID_SECRET = 6;
    public static final int ID_AUTHORIZE_APPLY = 7;
    public static final int ID_SHARE = 8;
    public static final int ID_SEND_TALK = 9;
    public static final int ID_SEND_NOTIFY = 10;
    public static final int ID_SEND_PROCESS = 11;
    public static final int ID_VERSION = 12;
    public static final int ID_LOG = 13;
    public static final int ID_FAVORITE = 14;
    public static final int ID_FAVORITE_CANCEL = 15;
    public static final int ID_INTEREST = 16;
    public static final int ID_INTEREST_CANCEL = 17;
    public static final int ID_COPY = 18;
    public static final int ID_CUT = 19;
    public static final int ID_DELETE = 20;
    public static final int ID_RENAME = 21;
    public static final int ID_SAVE = 22;
    public static final int ID_EXCHANGE = 23;
    public static final int ID_SIGNING = 24;

    /**
     * Only MODE_DOC is compared here, to set hasMode; any mode string is passed back to the
     * listener unchanged.
     */
    public static final String MODE_DOC = "DOC";
    public static final String MODE_SEARCH = "SEARCH";
    public static final String MODE_FAVORITE = "FAVORITE";
    public static final String MODE_INTEREST = "INTEREST";
    public static final String MODE_LOG = "LOG";

    /**
     * Read in onCreate to decide which rows appear, and read again in onClick and onDismiss, so
     * later changes to its fields affect the reported ids and position.
     */
    private final Data mData;
    private final Activity mActivity;
    /**
     * Stays null unless show(OnMenuListener) is used; with plain show() the menu still works but
     * reports neither clicks nor dismissal.
     */
    private OnMenuListener mListener;

    /**
     * Registers this dialog as its own dismiss listener, so the listener's onDismiss fires however
     * the menu closes: item click, back key or a touch outside.
     */
    private MenuView(Activity activity, Data data) {
        super(activity, R.style.MenuStyle);
        mData = data;
        mActivity = activity;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnDismissListener(this);
    }

    public static MenuView initialize(Activity activity, Data data) {
        return new MenuView(activity, data);
    }

    /**
     * The listener is stored before show() so it is in place before any click or dismissal can
     * happen.
     */
    public void show(OnMenuListener listener) {
        mListener = listener;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The minimum width is 185 converted by DimensionUtils.sp2px for the current context, so
        // it scales with the device rather than being a fixed pixel count.
        int width = DimensionUtils.sp2px(185, getContext());
        View contentView = View.inflate(getContext(), R.layout.dialog_menu, null);
        contentView.setMinimumWidth(width);

        View open = contentView.findViewById(R.id.layout_menu_open);
        View editMulti = contentView.findViewById(R.id.layout_menu_edit_multi);
        View preview = contentView.findViewById(R.id.layout_menu_preview);
        View save = contentView.findViewById(R.id.layout_menu_save);
        View openParentFolder = contentView.findViewById(R.id.layout_menu_open_parentFolder);
        View authorize = contentView.findViewById(R.id.layout_menu_authorize);
        View secret = contentView.findViewById(R.id.layout_menu_secret);
        View authorizeApply = contentView.findViewById(R.id.layout_menu_authorize_apply);
        View share = contentView.findViewById(R.id.layout_menu_share);
        View sendTalk = contentView.findViewById(R.id.layout_menu_send_talk);
        View sendNotify = contentView.findViewById(R.id.layout_menu_send_notify);
        View sendProcess = contentView.findViewById(R.id.layout_menu_send_process);
        View signingApply = contentView.findViewById(R.id.layout_menu_signing_apply);
        View secretExchange = contentView.findViewById(R.id.layout_menu_send_exchange);
        View version = contentView.findViewById(R.id.layout_menu_version);
        View log = contentView.findViewById(R.id.layout_menu_log);
        View favorite = contentView.findViewById(R.id.layout_menu_favorite);
        View interest = contentView.findViewById(R.id.layout_menu_interest);
        View copy = contentView.findViewById(R.id.layout_menu_copy);
        View cut = contentView.findViewById(R.id.layout_menu_cut);
        View delete = contentView.findViewById(R.id.layout_menu_delete);
        View rename = contentView.findViewById(R.id.layout_menu_rename);

        // set listener
        open.setOnClickListener(this);
        // Every row shares this single click handler, and onClick tells rows apart by view id.
        editMulti.setOnClickListener(this);
        preview.setOnClickListener(this);
        save.setOnClickListener(this);
        openParentFolder.setOnClickListener(this);
        authorize.setOnClickListener(this);
        secret.setOnClickListener(this);
        authorizeApply.setOnClickListener(this);
        share.setOnClickListener(this);
        sendTalk.setOnClickListener(this);
        sendNotify.setOnClickListener(this);
        sendProcess.setOnClickListener(this);
        signingApply.setOnClickListener(this);
        secretExchange.setOnClickListener(this);
        version.setOnClickListener(this);
        log.setOnClickListener(this);
        favorite.setOnClickListener(this);
        interest.setOnClickListener(this);
        copy.setOnClickListener(this);
        cut.setOnClickListener(this);
        delete.setOnClickListener(this);
        rename.setOnClickListener(this);

        // hidden
        open.setVisibility(View.GONE);
        // Every row starts hidden, and each block below only switches rows to VISIBLE, so a row
        // with no matching condition stays hidden.
        editMulti.setVisibility(View.GONE);
        preview.setVisibility(View.GONE);
        save.setVisibility(View.GONE);
        openParentFolder.setVisibility(View.GONE);
        authorize.setVisibility(View.GONE);
        secret.setVisibility(View.GONE);
        authorizeApply.setVisibility(View.GONE);
        signingApply.setVisibility(View.GONE);
        share.setVisibility(View.GONE);
        sendTalk.setVisibility(View.GONE);
        sendNotify.setVisibility(View.GONE);
        sendProcess.setVisibility(View.GONE);
        secretExchange.setVisibility(View.GONE);
        version.setVisibility(View.GONE);
        log.setVisibility(View.GONE);
        favorite.setVisibility(View.GONE);
        interest.setVisibility(View.GONE);
        copy.setVisibility(View.GONE);
        cut.setVisibility(View.GONE);
        delete.setVisibility(View.GONE);
        rename.setVisibility(View.GONE);

        // rights bits
        boolean isFile = mData.mFType == Constant.Doc.DOC_TYPE_FILE;
        // Each flag tests one bit of mRights. For example, mRights 0x2A (0x2 | 0x8 | 0x20) gives
        // isOpen, isLabel and isArchive true, and the other bit flags false.
        boolean isFolder = mData.mFType == Constant.Doc.DOC_TYPE_FOLDER;
        boolean isOpen = (mData.mRights & 0x2) == 0x2;
        boolean isPreview = (mData.mRights & 0x4) == 0x4;
        boolean isLabel = (mData.mRights & 0x8) == 0x8;
        boolean isArchive = (mData.mRights & 0x20) == 0x20;
        boolean isReadWrite = (mData.mRights & 0x40) == 0x40;
        boolean isRefMove = (mData.mRights & 0x80) == 0x80;
        boolean isChange = (mData.mRights & 0x200) == 0x200;
        // True only for MODE_DOC; it enables copy, cut, delete and rename, and hides the folder
        // form of open and the open-parent-folder row.
        boolean hasMode = MODE_DOC.equals(mData.mMode);

        boolean isNoSign = !mData.mSigning;
        boolean isNoProcess = !mData.mProcess;
        boolean isSupportSigning = FileUtils.isSupportSigning(mData.mFName);
        boolean signingOn = SettingsUtils.isEnableSigning(mData.mCode, mActivity);
        int curSecretLevel = Preferences.Auth.getAccessUserSecretLevel(mData.mCode, mActivity);
        // The row is allowed when the user's level is at least the item's level: user 3 against
        // item 2 passes, and user 1 against item 2 fails.
        boolean hasSecretLevel = curSecretLevel >= mData.mSecretLevel;

        // A file needs bit 0x8, and a folder needs bit 0x2 outside MODE_DOC. Traced with 0x2A on a
        // file in MODE_DOC, the first test passes and open is shown.
        if ((isLabel && isFile) || ((isOpen && isFolder) && !hasMode)) {
            open.setVisibility(View.VISIBLE); // 打开
        }

        // 预览
        boolean previewOn = SettingsUtils.isPreviewOn(mData.mCode, mActivity);
        // Preview needs all four: bit 0x4, a file, preview enabled for this account, and a file
        // name OpenDoc accepts.
        boolean supportPreview = OpenDoc.isPreviewFiles(mData.mFName, mActivity); // 判断是否支持预览
        if (isPreview && isFile && previewOn && supportPreview) {
            preview.setVisibility(View.VISIBLE); // 预览
        }

        // 另存为
        if (isLabel && isFile) {
            save.setVisibility(View.VISIBLE);
        }

        // 打开文件所在目录
        if (isOpen && !hasMode) {
            openParentFolder.setVisibility(View.VISIBLE);
        }

        // 查看&编辑授权
        boolean shareOn = SettingsUtils.isShareFilesOn(mActivity);
        // True only when mRights equals the share-group rights exactly; any extra or missing bit
        // makes it false.
        boolean shareGroupRights = mData.mRights == ActivityUtils.
                getShareGroupRights(mData.mCode, mActivity);
        boolean allowApply = SettingsUtils.isAuthorizationApplyOn(mActivity);
        // Shown only when the item has bit 0x200 and sharing is switched on in settings.
        if (isChange && shareOn) {
            authorize.setVisibility(View.VISIBLE);
        }

        // 设置为普通文件
        if (mData.mSecret) {
            secret.setVisibility(View.VISIBLE);
        }

        // 权限申请
        if (!shareGroupRights && allowApply) {
            authorizeApply.setVisibility(View.VISIBLE);
        }

        // Shown for every item, regardless of rights or mode.
        share.setVisibility(View.VISIBLE); // 分享

        // 发送通知
        boolean sendNotifyOn = SettingsUtils.isNotifyOn(mActivity);
        // Needs bit 0x2 and the notify setting.
        if (isOpen && sendNotifyOn) {
            sendNotify.setVisibility(View.VISIBLE);
        }

        // 签批申请
        if (isLabel && isReadWrite && isArchive && isRefMove
                && signingOn && isSupportSigning && hasSecretLevel && isNoSign) {
            // Every one of the eight conditions must hold: bits 0x8, 0x40, 0x20 and 0x80, signing
            // on for the account, a file name that supports signing, enough secret level, and
            // mSigning false.
            signingApply.setVisibility(View.VISIBLE);
        }

        // 预批报审
        boolean processOn = SettingsUtils.isProcessOn(mActivity);
        // Needs bit 0x2, the process setting on, a file, and neither mProcess nor mSigning already
        // set.
        if (isOpen && processOn && isFile && isNoProcess && isNoSign) {
            sendProcess.setVisibility(View.VISIBLE);
        }

        // 密钥交换申请
        boolean isLoginUser = mData.mCode.equals(Preferences.Connect.code(mActivity));
        // mCode must be non-null, since equals is called on it in the line above. The display
        // check also receives the file flag and mPathList.
        boolean keyExchangeDisplay = ActivityUtils.isDisplayExchangeMenu(mActivity
                , mData.mCode, isFile, mData.mPathList); // 密钥交换是否显示
        boolean exchangeOn = SettingsUtils.isEnableExchangeFile(mActivity);
        if (isLabel && isLoginUser && exchangeOn && keyExchangeDisplay) {
            secretExchange.setVisibility(View.VISIBLE);
        }

        // 查看版本
        if ((isOpen || isPreview || isLabel || isReadWrite) && isFile) {
            // Any one of bits 0x2, 0x4, 0x8 or 0x40 is enough, as long as the item is a file.
            version.setVisibility(View.VISIBLE); // 查看版本
        }

        // 查看日志
        log.setVisibility(View.VISIBLE); // 查看日志

        // 收藏&取消
        boolean favoriteOn = SettingsUtils.isFavoriteOn(mActivity);
        // The same row serves both to add and to cancel; its label follows mFavorite, and onClick
        // reads mFavorite again to pick ID_FAVORITE or ID_FAVORITE_CANCEL.
        if ((isOpen && favoriteOn)) {
            TextView favoriteText = favorite.findViewById(R.id.tv_favorite);
            if (mData.mFavorite) {
                favoriteText.setText(R.string.menu_favorite_cancel);
            } else {
                favoriteText.setText(R.string.menu_favorite);
            }
            favorite.setVisibility(View.VISIBLE); // 收藏&取消
        }

        // 关注&取消
        boolean interestOn = SettingsUtils.isInterestOn(mActivity);
        if (isOpen && interestOn) {
            TextView interestText = interest.findViewById(R.id.tv_interest);
            if (mData.mInterest) {
                interestText.setText(R.string.menu_interest_cancel);
            } else {
                interestText.setText(R.string.menu_interest);
            }
            interest.setVisibility(View.VISIBLE); // 关注&取消
        }

        // With 0x2A in MODE_DOC, bits 0x8 and 0x20 are set, so copy appears; cut below also needs
        // 0x80, so it stays hidden.
        if (isLabel && isArchive && hasMode) {
            copy.setVisibility(View.VISIBLE); // 复制
        }

        if (isArchive && isRefMove && isLabel && hasMode && isNoSign) {
            cut.setVisibility(View.VISIBLE); // 剪切
        }

        // Needs bit 0x80 in MODE_DOC and mSigning false.
        if (isRefMove && hasMode && isNoSign) {
            delete.setVisibility(View.VISIBLE); // 删除
        }

        // Needs bit 0x40 in MODE_DOC and mSigning false.
        if (isReadWrite && hasMode && isNoSign) {
            rename.setVisibility(View.VISIBLE); // 重命名
        }

        if (getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // Gravity END pins the menu to the trailing edge of the screen; the modified
            // attributes are passed back through onWindowAttributesChanged.
            layoutParams.gravity = Gravity.END;
            onWindowAttributesChanged(layoutParams);
        }
        setCanceledOnTouchOutside(true);
        setContentView(contentView);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Receives the position from Data, not the clicked id, so the caller can find which list
        // entry the menu belonged to.
        if (mListener != null) {
            mListener.onDismiss(mData.mPosition);
        }
    }

    @Override
    public void onClick(View v) {
        // Kept as NONE if the view id matches no branch below, and still sent to the listener in
        // that case.
        int id = NONE;
        int viewId = v.getId();
        if (viewId == R.id.layout_menu_open) {
            id = ID_OPEN;
        } else if (viewId == R.id.layout_menu_edit_multi) {
            id = ID_EDIT_MULTI;
        } else if (viewId == R.id.layout_menu_preview) {
            id = ID_PREVIEW;
        } else if (viewId == R.id.layout_menu_save) {
            id = ID_SAVE;
        } else if (viewId == R.id.layout_menu_open_parentFolder) {
            id = ID_OPEN_PARENT_FOLDER;
        } else if (viewId == R.id.layout_menu_authorize) {
            id = ID_AUTHORIZE;
        } else if (viewId == R.id.layout_menu_secret) {
            id = ID_SECRET;
        } else if (viewId == R.id.layout_menu_authorize_apply) {
            id = ID_AUTHORIZE_APPLY;
        } else if (viewId == R.id.layout_menu_share) {
            id = ID_SHARE;
        } else if (viewId == R.id.layout_menu_send_talk) {
            id = ID_SEND_TALK;
        } else if (viewId == R.id.layout_menu_send_notify) {
            id = ID_SEND_NOTIFY;
        } else if (viewId == R.id.layout_menu_send_process) {
            id = ID_SEND_PROCESS;
        } else if (viewId == R.id.layout_menu_signing_apply) {
            id = ID_SIGNING;
        } else if (viewId == R.id.layout_menu_send_exchange) {
            id = ID_EXCHANGE;
        } else if (viewId == R.id.layout_menu_version) {
            id = ID_VERSION;
        } else if (viewId == R.id.layout_menu_log) {
            id = ID_LOG;
        } else if (viewId == R.id.layout_menu_favorite) {
            // mFavorite and mInterest are read at click time, so the same row yields the cancel id
            // when the item is already marked.
            id = mData.mFavorite ? ID_FAVORITE_CANCEL : ID_FAVORITE;
        } else if (viewId == R.id.layout_menu_interest) {
            id = mData.mInterest ? ID_INTEREST_CANCEL : ID_INTEREST;
        } else if (viewId == R.id.layout_menu_copy) {
            id = ID_COPY;
        } else if (viewId == R.id.layout_menu_cut) {
            id = ID_CUT;
        } else if (viewId == R.id.layout_menu_delete) {
            id = ID_DELETE;
        } else if (viewId == R.id.layout_menu_rename) {
            id = ID_RENAME;
        }

        // The item click is reported before dismiss(), so the listener's onItemClick always runs
        // before its onDismiss for the same tap.
        if (mListener != null) {
            mListener.onItemClick(mData.mMode, id);
        }
        dismiss();
    }

    /**
     * MenuView listener.
     */
    public interface OnMenuListener {
        /**
         * mode is Data.mMode as given, and id is one of the ID_* constants or NONE.
         */
        void onItemClick(String mode, int id);

        void onDismiss(int position);
    }

    /**
     * MenuView data.
     */
    public static class Data {
        public String mMode;
        /**
         * Not used for layout; only returned through onDismiss.
         */
        public int mPosition;
        public String mCode;
        public String mFName;
        /**
         * A bit set tested in onCreate with the masks 0x2, 0x4, 0x8, 0x20, 0x40, 0x80 and 0x200.
         */
        public int mRights;
        /**
         * Compared with Constant.Doc.DOC_TYPE_FILE and DOC_TYPE_FOLDER; a value matching neither
         * clears both isFile and isFolder.
         */
        public int mFType;
        public boolean mFavorite;
        public boolean mInterest;
        public boolean mProcess;
        /**
         * When true, it hides the signing, process, cut, delete and rename rows.
         */
        public boolean mSigning;
        public boolean mSecret;
        /**
         * Compared with the user's access level, which must be greater than or equal to it for
         * signing to be offered.
         */
        public int mSecretLevel;
        public ArrayList<Long> mPathList;
    }
}
