/*
 * Builds a right-aligned popup of document actions and reports the chosen action as an integer id.
 * showMenu creates the dialog, stores the document's type, rights bitmask and favorite, interest,
 * secret and process flags, then shows it. onCreate runs on the first show: it hides every row,
 * then turns rows back on by testing rights bits, file or folder type, the Mode, and account or
 * global settings read through SettingsUtils. A click maps the row's view id to an ITEM_ID
 * constant, hands it to OnMenuListener.onItemClick and dismisses. Each dismissal, by click or
 * outside touch, then reports the list position through onDismiss when a listener is set.
 */
package com.bradarel.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.SettingsUtils;

/**
 * Instances come only from showMenu, because the constructor is private, so the document state is
 * always stored before the dialog is shown and before onCreate reads it.
 */
public class MenuView extends LanguageDialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    /**
     * None.
     */
    public static final int NONE = 0;
    /**
     * Open doc.
     */
    public static final int ITEM_ID_OPEN = 1;
    /**
     * Edit doc.
     */
    public static final int ITEM_ID_EDIT = 2;
    /**
     * Preview doc.
     */
    public static final int ITEM_ID_PREVIEW = 3;
    /**
     * Open parent folder.
     */
    public static final int ITEM_ID_OPEN_PARENT_FOLDER = 4;
    /**
     * Authorize doc.
     */
    public static final int ITEM_ID_AUTHORIZE = 5;
    /**
     * Secret.
     */
    public static final int ITEM_ID_SECRET = 6;
    /**
     * Authorize apply.
     */
    public static final int ITEM_ID_AUTHORIZE_APPLY = 7;
    /**
     * Share link.
     */
    public static final int ITEM_ID_SHARE = 8;
    /**
     * Send doc to talk.
     */
    public static final int ITEM_ID_SEND_TALK = 9;
    /**
     * Send doc to notify.
     */
    public static final int ITEM_ID_SEND_NOTIFY = 10;
    /**
     * Send process.
     */
    public static final int ITEM_ID_SEND_PROCESS = 11;
    /**
     * Send file to signing.
     */
    public static final int ITEM_ID_SEND_SIGNING = 12;
    /**
     * Version control.
     */
    public static final int ITEM_ID_VERSION = 13;
    /**
     * Log access.
     */
    public static final int ITEM_ID_LOG = 14;
    /**
     * Favorite add.
     */
    public static final int ITEM_ID_FAVORITE = 15;
    /**
     * Favorite remove.
     */
    public static final int ITEM_ID_FAVORITE_CANCEL = 16;
    /**
     * Interest add.
     */
    public static final int ITEM_ID_INTEREST = 17;
    /**
     * Interest remove.
     */
    public static final int ITEM_ID_INTEREST_CANCEL = 18;
    /**
     * Copy doc.
     */
    public static final int ITEM_ID_COPY = 19;
    /**
     * Cut doc.
     */
    public static final int ITEM_ID_CUT = 20;
    /**
     * Delete doc.
     */
    public static final int ITEM_ID_DELETE = 21;
    /**
     * Rename doc.
     */
    public static final int ITEM_ID_RENAME = 22;
    /**
     * Make shortcut.
     */
    public static final int ITEM_ID_SHORTCUT = 23;
    /**
     * Save doc to device.
     */
    public static final int ITEM_ID_SAVE = 24;
    /**
     * Menu item select listener.
     */
    public interface OnMenuListener {
        /**
         * Receives one of the ITEM_ID constants, or NONE when the clicked view's id matches no
         * row.
         */
        void onItemClick(int id);       // Item click.
        /**
         * Receives the position that was passed to showMenu, unchanged, whether the menu closed by
         * an item click or by an outside touch.
         */
        void onDismiss(int position);   // Dismiss.
    }
    /**
     * May be null; both callbacks are then skipped, but the dialog still dismisses.
     */
    private OnMenuListener mListener;
    /**
     * Running environment.
     */
    public enum Mode {
        DOC,       // Document.
        LOG,       // Access log.
        FAVORITE,  // Favorite.
        INTEREST,  // Interest.
        SEARCH,    // Search.
        EDIT_LOCK  // Edit lock.
    }
    /**
     * onCreate only checks whether this equals DOC, so LOG, FAVORITE, INTEREST, SEARCH and
     * EDIT_LOCK all produce the same set of rows.
     */
    private Mode mMode;
    /**
     * Passed to the SettingsUtils and OpenDoc lookups that decide several rows.
     */
    private Activity mActivity;

    private int mFType;     // File type.
    private int mRights;    // Authority value.
    /**
     * Any non-zero value counts as interested, both for the row's label and for the id sent on
     * click.
     */
    private int mInterest;  // 1 interest
    private boolean mFavorite; // is favorite?
    private boolean mSecret;   // is secret?
    private boolean mProcess;  // Is running process?
    /**
     * Used as the account key for the preview, social-app and security-document settings lookups.
     */
    private String mCode;   // Current account code.
    private String mFName;  // File name.
    /**
     * Stored only so that onDismiss can hand it back to the listener.
     */
    private int mPosition;  // Position.

    /**
     * Cancelable with outside-touch dismissal, so the user can close the menu without choosing;
     * that path still reaches onDismiss through the listener registered here.
     */
    private MenuView(int position, Mode mode, OnMenuListener listener, Activity activity) {
        super(activity, R.style.MenuStyle);
        this.mPosition = position;
        this.mMode = mode;
        this.mListener = listener;
        this.mActivity = activity;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnDismissListener(this);
    }
    /**
     * Set document data.
     * @param code     Current account code.
     * @param fType    File type.
     * @param fName    File name.
     * @param rights   Authority value.
     * @param interest Interest flags. [1 interest] [0 cancel]
     * @param fav      Favorite flags. [false cancel] [true favorite]
     * @param secret   Security flags. [true security]
     */
    private void set(String code, int fType, String fName, int rights, int interest, boolean fav, boolean secret, boolean onProcess){
        // These values must be in place before show(), because onCreate reads them once to pick
        // the visible rows and their labels.
        this.mCode = code;
        this.mFType = fType;
        this.mFName = fName;
        this.mRights = rights;
        this.mInterest = interest;
        this.mFavorite = fav;
        this.mSecret = secret;
        this.mProcess = onProcess;
    }
    /**
     * Show menu dialog.
     * @param code     Current account code.
     * @param fType    File type.
     * @param fName    File name.
     * @param rights   Authority value.
     * @param interest Interest flags. [1 interest] [0 cancel]
     * @param fav      Favorite flags. [false cancel] [true favorite]
     * @param secret   Security flags. [true security]
     * @param onProcess Is running process?
     * @param position Item position on list.
     * @param mode     Display environment.
     * @param listener Menu item listener.
     * @param activity Context.
     */
    public static void showMenu(String code, int fType, String fName, int rights, int interest, boolean fav, boolean secret, boolean onProcess, int position, Mode mode, OnMenuListener listener, Activity activity){
        // A new dialog is built on every call, so no state carries over from an earlier menu.
        MenuView menu = new MenuView(position, mode, listener, activity);
        menu.set(code, fType, fName, rights, interest, fav, secret, onProcess);
        // Triggers onCreate, which builds the rows from the values stored just above.
        menu.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float width = 185;
        // The minimum width is the number 185 scaled by DimensionUtils.sp2px for this context, not
        // raw pixels.
        int dp = DimensionUtils.sp2px(width, getContext());
        View contentView = View.inflate(getContext(), R.layout.dialog_menu, null);
        // dp is already an int, so boxing it as a Float and calling intValue() returns the same
        // number.
        contentView.setMinimumWidth(Float.valueOf(dp).intValue());

        // The dialog_menu layout must contain every one of these ids; findViewById returns null
        // otherwise, and the setOnClickListener calls below would then throw.
        View open = contentView.findViewById(R.id.layout_menu_open);
        View preview = contentView.findViewById(R.id.layout_menu_preview);
        View save = contentView.findViewById(R.id.layout_menu_save);
        View parentFolder = contentView.findViewById(R.id.layout_menu_open_parentFolder);
        View authorize = contentView.findViewById(R.id.layout_menu_authorize);
        View secret = contentView.findViewById(R.id.layout_menu_secret);
        View apply = contentView.findViewById(R.id.layout_menu_authorize_apply);
        View share = contentView.findViewById(R.id.layout_menu_share);
        View talk = contentView.findViewById(R.id.layout_menu_send_talk);
        View notify = contentView.findViewById(R.id.layout_menu_send_notify);
        View process = contentView.findViewById(R.id.layout_menu_send_process);
        View signing = contentView.findViewById(R.id.layout_menu_send_signing);
        View version = contentView.findViewById(R.id.layout_menu_version);
        View log = contentView.findViewById(R.id.layout_menu_log);
        View favorite = contentView.findViewById(R.id.layout_menu_favorite);
        View interest = contentView.findViewById(R.id.layout_menu_interest);
        View copy = contentView.findViewById(R.id.layout_menu_copy);
        View cut = contentView.findViewById(R.id.layout_menu_cut);
        View delete = contentView.findViewById(R.id.layout_menu_delete);
        View rename = contentView.findViewById(R.id.layout_menu_rename);
        View shortcut = contentView.findViewById(R.id.layout_menu_shortcut);

        ImageView openImage = contentView.findViewById(R.id.iv_menu_open);
        ImageView previewImage = contentView.findViewById(R.id.iv_menu_preview);
        ImageView saveImage = contentView.findViewById(R.id.iv_menu_save);
        ImageView parentImage = contentView.findViewById(R.id.iv_menu_open_parent);
        ImageView authorizeImage = contentView.findViewById(R.id.iv_menu_authorize);
        ImageView secretImage = contentView.findViewById(R.id.iv_menu_secret);
        ImageView authorizeApplyImage = contentView.findViewById(R.id.iv_menu_authorize_apply);
        ImageView shareImage = contentView.findViewById(R.id.iv_menu_share);
        ImageView talkImage = contentView.findViewById(R.id.iv_menu_send_talk);
        ImageView notifyImage = contentView.findViewById(R.id.iv_menu_send_notify);
        ImageView processImage = contentView.findViewById(R.id.iv_menu_send_process);
        ImageView versionImage = contentView.findViewById(R.id.iv_menu_version);
        ImageView logImage = contentView.findViewById(R.id.iv_menu_log);
        ImageView favoriteImage = contentView.findViewById(R.id.iv_menu_favorite);
        ImageView interestImage = contentView.findViewById(R.id.iv_menu_interest);
        ImageView copyImage = contentView.findViewById(R.id.iv_menu_copy);
        ImageView cutImage = contentView.findViewById(R.id.iv_menu_cut);
        ImageView deleteImage = contentView.findViewById(R.id.iv_menu_delete);
        ImageView renameImage = contentView.findViewById(R.id.iv_menu_rename);
        ImageView shortcutImage = contentView.findViewById(R.id.iv_menu_shortcut);

        // Every row shares the single onClick below, which tells rows apart by view id.
        open.setOnClickListener(this);
        preview.setOnClickListener(this);
        save.setOnClickListener(this);
        parentFolder.setOnClickListener(this);
        authorize.setOnClickListener(this);
        secret.setOnClickListener(this);
        apply.setOnClickListener(this);
        share.setOnClickListener(this);
        talk.setOnClickListener(this);
        notify.setOnClickListener(this);
        process.setOnClickListener(this);
        signing.setOnClickListener(this);
        version.setOnClickListener(this);
        log.setOnClickListener(this);
        favorite.setOnClickListener(this);
        interest.setOnClickListener(this);
        copy.setOnClickListener(this);
        cut.setOnClickListener(this);
        delete.setOnClickListener(this);
        rename.setOnClickListener(this);
        shortcut.setOnClickListener(this);

        // Every row starts hidden. The rules below only ever switch rows on, so a row is shown
        // when at least one rule allows it; for example, open has separate rules for files and for
        // folders.
        open.setVisibility(View.GONE);
        preview.setVisibility(View.GONE);
        save.setVisibility(View.GONE);
        parentFolder.setVisibility(View.GONE);
        authorize.setVisibility(View.GONE);
        secret.setVisibility(View.GONE);
        apply.setVisibility(View.GONE);
        share.setVisibility(View.GONE);
        talk.setVisibility(View.GONE);
        notify.setVisibility(View.GONE);
        process.setVisibility(View.GONE);
        signing.setVisibility(View.GONE);
        version.setVisibility(View.GONE);
        log.setVisibility(View.GONE);
        favorite.setVisibility(View.GONE);
        interest.setVisibility(View.GONE);
        copy.setVisibility(View.GONE);
        cut.setVisibility(View.GONE);
        delete.setVisibility(View.GONE);
        rename.setVisibility(View.GONE);
        shortcut.setVisibility(View.GONE);

        // If mFType matches neither constant, both flags are false: the rows that need a file or a
        // folder stay hidden, but the other rows can still show.
        boolean isFile = mFType == Constant.Doc.DOC_TYPE_FILE;
        boolean isFolder = mFType == Constant.Doc.DOC_TYPE_FOLDER;
        // This needs exact equality, so any other bit set alongside 2048 (for example 2048 | 2)
        // makes fullFlag false, and only the individual bit tests below then apply.
        boolean fullFlag = mRights == 2048;
        // Each flag tests one bit of mRights. For example, mRights = 0x0A sets OWNER_FLAG (8) and
        // EDIT_FLAG (2) and leaves the other flags false.
        boolean CHANGE_FLAG = (mRights & 0x200) == 0x200;
        boolean OWNER_FLAG = (mRights & 8) == 8;
        boolean EDIT_FLAG = (mRights & 2) == 2;
        boolean SECURITY_FLAG = (mRights & 0x80) == 0x80;
        boolean DOWNLOAD_FLAG = (mRights & 4) == 4;
        boolean DOWNLOAD_FOR_EDIT_FLAG = (mRights & 0x20) == 0x20;
        boolean SIGKEY_FLAG = (mRights & 0x40) == 0x40;
        boolean SHARE_FLAG = (mRights & 0x100) == 0x100;
        // True for every Mode except DOC. Open-folder and open-parent-folder depend on it, while
        // copy, cut, delete and rename depend on its opposite, IS_DOC_MODE.
        boolean mode = this.mMode != Mode.DOC;

        // Open doc.
        if (fullFlag || OWNER_FLAG) if (isFile) open.setVisibility(View.VISIBLE);
        // A folder can be opened only outside DOC mode.
        if (fullFlag || EDIT_FLAG)  if (isFolder && mode) open.setVisibility(View.VISIBLE);
        // Preview doc.
        boolean IS_PREVIEW = SettingsUtils.isPreviewOn(mCode, mActivity);
        // Preview shows only for files when the account's preview setting is on and OpenDoc
        // accepts the file name.
        boolean IS_AVAILABLE_FILE = OpenDoc.isPreviewFiles(mFName, mActivity);
        if (fullFlag || DOWNLOAD_FLAG)  if (isFile && IS_PREVIEW && IS_AVAILABLE_FILE) preview.setVisibility(View.VISIBLE);
        // Save doc to device.
        boolean IS_DISABLE_BACKUP = SettingsUtils.isDisableSocialApp(mCode, mActivity);
        // Uses the same rights test as opening a file, so save and open appear together for files.
        if (fullFlag || OWNER_FLAG)      if (isFile) save.setVisibility(View.VISIBLE);
        // Open parent folder.
        if (fullFlag || EDIT_FLAG) if (mode) parentFolder.setVisibility(View.VISIBLE);
        // Authorize doc.
        if (fullFlag || CHANGE_FLAG) authorize.setVisibility(View.VISIBLE);
        // Security doc.
        if (mSecret) secret.setVisibility(View.VISIBLE);
        // Authorize apply.
        boolean IS_AUTH_APPLY = SettingsUtils.isAuthorizationApplyOn(mActivity);
        // This is the only rule that depends on fullFlag being false. With mRights exactly 2048
        // the apply row stays hidden; with any other value it shows whenever the global setting is
        // on.
        if (fullFlag == false) if (IS_AUTH_APPLY)  apply.setVisibility(View.VISIBLE);
        // Share doc.
        boolean IS_EXTERNAL = SettingsUtils.isExternalOn(mActivity);
        // Both settings are read before the share rule and combined there. With IS_EXTERNAL true,
        // the social-app and security-document results have no effect.
        boolean IS_SECURITY_DOC = SettingsUtils.isSecurityDocument(mCode, mActivity);
        // External links (IS_EXTERNAL) are enough; otherwise social sharing must be allowed and
        // the document must not be a security document, both.
        if (fullFlag || SHARE_FLAG) if (IS_EXTERNAL || (IS_DISABLE_BACKUP == false && IS_SECURITY_DOC == false)) share.setVisibility(View.VISIBLE);
        // Send talk.
        boolean IS_TALK_ON = SettingsUtils.isEnableIM(mActivity);
        // Talk, notify, process and signing all need fullFlag or EDIT_FLAG, and each also needs
        // its own global setting to be on.
        if (fullFlag || EDIT_FLAG) if (IS_TALK_ON) talk.setVisibility(View.VISIBLE);
        // Send notify.
        boolean IS_NOTIFY_ON = SettingsUtils.isNotifyOn(mActivity);
        // Needs the same rights as talk; only the setting read differs.
        if (fullFlag || EDIT_FLAG) if (IS_NOTIFY_ON) notify.setVisibility(View.VISIBLE);
        // Send process.
        boolean IS_PROCESS_ON = SettingsUtils.isProcessOn(mActivity);
        // Also needs the document to be a file and mProcess to be true, so folders never get this
        // row.
        if (fullFlag || EDIT_FLAG) if (IS_PROCESS_ON)  if (isFile && mProcess) process.setVisibility(View.VISIBLE);
        // Send signing.
        boolean IS_SIGNING_ON = SettingsUtils.isEnableSigning(mActivity);
        // Read even when the signing setting is off, but it only matters when the nested test
        // below reaches it.
        boolean IS_OFFICE_FILE = FileUtils.isSupportSigning(mFName);
        // IS_OFFICE_FILE depends only on the file name, which FileUtils.isSupportSigning checks.
        if (fullFlag || EDIT_FLAG) if (IS_SIGNING_ON) if (isFile && IS_OFFICE_FILE) signing.setVisibility(View.VISIBLE);
        // Document version control.
        if (fullFlag || EDIT_FLAG || DOWNLOAD_FLAG || OWNER_FLAG || SIGKEY_FLAG) if (isFile) version.setVisibility(View.VISIBLE);
        // Log.
        log.setVisibility(View.VISIBLE);
        // Favorite.
        if (fullFlag || EDIT_FLAG){
            // The favorite row's label is chosen here from mFavorite; onClick reads the same flag,
            // so the label and the id sent always agree.
            TextView text = favorite.findViewById(R.id.tv_favorite);
            // Example: with mFavorite true, the label reads as cancel and a click sends
            // ITEM_ID_FAVORITE_CANCEL.
            if (this.mFavorite) text.setText(R.string.menu_favorite_cancel);
            else  text.setText(R.string.menu_favorite);
            // Shown regardless of the favorite state; only its label and the id it sends change.
            favorite.setVisibility(View.VISIBLE);
        }
        // Interest.
        boolean IS_INTEREST_ON = SettingsUtils.isInterestOn(mActivity);
        // Unlike favorite, this row also needs the interest setting to be on.
        if (fullFlag || EDIT_FLAG) if(IS_INTEREST_ON) {
            // The label lookup needs the tv_interest id inside the interest row.
            TextView text = interest.findViewById(R.id.tv_interest);
            // Example: mInterest = 1 gives the cancel label, and a click then sends
            // ITEM_ID_INTEREST_CANCEL.
            if (this.mInterest != 0)  text.setText(R.string.menu_interest_cancel);
            else  text.setText(R.string.menu_interest);
            // Visible only when both the rights test and the interest setting allow it.
            interest.setVisibility(View.VISIBLE);
        }
        // Media copy.
        boolean IS_DOC_MODE = this.mMode == Mode.DOC;
        // && binds tighter than ||, so this reads fullFlag || (OWNER_FLAG &&
        // DOWNLOAD_FOR_EDIT_FLAG). Example: mRights = 0x28 sets both bits and shows copy in DOC
        // mode. The cut rule below groups its three bits the same way.
        if (fullFlag || OWNER_FLAG && DOWNLOAD_FOR_EDIT_FLAG) if (IS_DOC_MODE) copy.setVisibility(View.VISIBLE);
        // Media cut.
        if (fullFlag || DOWNLOAD_FOR_EDIT_FLAG && SECURITY_FLAG && OWNER_FLAG) if (IS_DOC_MODE) cut.setVisibility(View.VISIBLE);
        // Delete.
        if (fullFlag || SECURITY_FLAG) if (IS_DOC_MODE) delete.setVisibility(View.VISIBLE);
        // Rename.
        if (fullFlag || SIGKEY_FLAG) if (IS_DOC_MODE) rename.setVisibility(View.VISIBLE);

        // getWindow() is checked for null before its attributes are touched.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams p = window.getAttributes();
            // Gravity.END places the menu against the end edge of the screen rather than centering
            // it.
            p.gravity = Gravity.END;
            // The changed attributes go to the dialog's attribute-change callback rather than to
            // Window.setAttributes.
            onWindowAttributesChanged(p);
        }
        // Repeats the setting made in the constructor, so outside touches still dismiss the menu.
        setCanceledOnTouchOutside(true);
        // The content view is set only after every row's visibility and label have been decided.
        setContentView(contentView);
    }

    /**
     * Runs after every dismissal, including the one that onClick triggers itself, so a click
     * produces onItemClick followed by onDismiss.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // A null listener makes dismissal silent.
        if (this.mListener != null){
            this.mListener.onDismiss(this.mPosition);
        }
    }

    /**
     * Maps the tapped row to its ITEM_ID constant, notifies the listener, then always dismisses
     * the menu.
     */
    @Override
    public void onClick(View v) {
        // Stays NONE if the view id matches none of the branches; the listener is still called
        // with it.
        int id = NONE;
        // Each branch compares the id of the clicked row's container, not the ids of its icon or
        // text.
        if (v.getId() == R.id.layout_menu_open)                  id = ITEM_ID_OPEN;
        else if (v.getId() == R.id.layout_menu_preview)          id = ITEM_ID_PREVIEW;
        else if (v.getId() == R.id.layout_menu_save)             id = ITEM_ID_SAVE;
        else if (v.getId() == R.id.layout_menu_open_parentFolder) id = ITEM_ID_OPEN_PARENT_FOLDER;
        else if (v.getId() == R.id.layout_menu_authorize)        id = ITEM_ID_AUTHORIZE;
        else if (v.getId() == R.id.layout_menu_secret)           id = ITEM_ID_SECRET;
        else if (v.getId() == R.id.layout_menu_authorize_apply)  id = ITEM_ID_AUTHORIZE_APPLY;
        else if (v.getId() == R.id.layout_menu_share)            id = ITEM_ID_SHARE;
        else if (v.getId() == R.id.layout_menu_send_talk)        id = ITEM_ID_SEND_TALK;
        else if (v.getId() == R.id.layout_menu_send_notify)      id = ITEM_ID_SEND_NOTIFY;
        else if (v.getId() == R.id.layout_menu_send_process)     id = ITEM_ID_SEND_PROCESS;
        else if (v.getId() == R.id.layout_menu_send_signing)     id = ITEM_ID_SEND_SIGNING;
        else if (v.getId() == R.id.layout_menu_version)          id = ITEM_ID_VERSION;
        else if (v.getId() == R.id.layout_menu_log)              id = ITEM_ID_LOG;
        else if (v.getId() == R.id.layout_menu_favorite) {
            // This mirrors the label chosen in onCreate, so a row showing the cancel label sends
            // the cancel id.
            if (mFavorite)  id = ITEM_ID_FAVORITE_CANCEL;
            else  id = ITEM_ID_FAVORITE;
        }
        else if (v.getId() == R.id.layout_menu_interest) {
            // Any non-zero mInterest sends the cancel id, matching the label test in onCreate.
            if (mInterest != 0)  id = ITEM_ID_INTEREST_CANCEL;
            else  id = ITEM_ID_INTEREST;
        }
        else if (v.getId() == R.id.layout_menu_copy)  id = ITEM_ID_COPY;
        else if (v.getId() == R.id.layout_menu_cut)   id = ITEM_ID_CUT;
        else if (v.getId() == R.id.layout_menu_delete) id = ITEM_ID_DELETE;
        else if (v.getId() == R.id.layout_menu_rename) id = ITEM_ID_RENAME;
        // Called before dismiss(), so onItemClick is delivered before onDismiss.
        if (this.mListener != null){
            this.mListener.onItemClick(id);
        }
        // Closes the menu after every click, whether or not a listener is set.
        dismiss();
    }
}
