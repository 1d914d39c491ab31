/*
 * Context menu for one row of a document-notification list. onCreate hides all six entries, then
 * turns each on according to the permission bits left after UIHelper.secretFilter, the file type,
 * the server's preview settings and the launch flag. It also places the window near the pressed
 * row. A tap maps the entry to an ITEM_ID_ constant for the listener and then dismisses. Dismissal
 * reports the row position through onDismiss, so onItemClick comes before onDismiss for the same
 * tap.
 */
package com.bradarel.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.bradarel.R;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.model.Settings;
import com.bradarel.preferences.Servers;
import com.bradarel.utils.DimensionUtils;

public class DocNotifyListMenuDialog extends LanguageDialog implements
        DialogInterface.OnDismissListener, View.OnClickListener {
    /**
     * NONE is sent only when the tapped view matches none of the six ids.
     */
    public static final int NONE = 0;
    public static final int ITEM_ID_PREVIEW = 1;
    public static final int ITEM_ID_OPEN = 2;
    public static final int ITEM_ID_OPEN_PARENT_FOLDER = 3;
    public static final int ITEM_ID_LOG = 4;
    public static final int ITEM_ID_VERSION = 5;
    public static final int ITEM_ID_DELETE = 6;

    private OnMenuListener mListener;
    /**
     * The row position and the first visible row are used only to compute the window offset and to
     * report the row back on dismiss.
     */
    private int mPosition;
    private int mFirst;
    private int mFType;
    private int mRights;
    private String mFName;
    private boolean mLaunch;

    public DocNotifyListMenuDialog(int position, int firstVisibleItem, int ftype, int rights,
                                   String fname, boolean launch, Activity activity) {
        super(activity, R.style.MenuStyle);
        mPosition = position;
        mFirst = firstVisibleItem;
        mFType = ftype;
        mRights = rights;
        mFName = fname;
        mLaunch = launch;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnDismissListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float textViewWidth = DimensionUtils.dp2px(185F, getContext());
        View view = View.inflate(getContext(), R.layout.dialog_doc_notify_list_menu, null);
        view.setMinimumWidth(Float.valueOf(textViewWidth).intValue());

        View preview = view.findViewById(R.id.layout_menu_preview);
        View open = view.findViewById(R.id.layout_menu_open);
        View openParentFolder = view.findViewById(R.id.layout_menu_open_parentFolder);
        View log = view.findViewById(R.id.layout_menu_log);
        View version = view.findViewById(R.id.layout_menu_version);
        View delete = view.findViewById(R.id.layout_menu_delete);

        preview.setOnClickListener(this);
        open.setOnClickListener(this);
        openParentFolder.setOnClickListener(this);
        log.setOnClickListener(this);
        version.setOnClickListener(this);
        delete.setOnClickListener(this);

        // Everything starts hidden, so each rule below only has to switch entries on.
        preview.setVisibility(View.GONE);
        open.setVisibility(View.GONE);
        openParentFolder.setVisibility(View.GONE);
        log.setVisibility(View.GONE);
        version.setVisibility(View.GONE);
        delete.setVisibility(View.GONE);


        /** 权限判断（添加、操作按钮） **/
        int rights = UIHelper.secretFilter(mRights); //过滤隐形权限
        // ism requires rights to equal 2048 exactly, so 2048 combined with any other bit gives
        // false. The other flags each test a single bit.
        boolean ism = (rights == 2048) ? true : false;
        boolean isv = (0 != (rights & 2)) ? true : false;
        boolean isd = (0 != (rights & 4)) ? true : false;

        Settings setting = Servers.getSettings(Servers.code(getContext()), getContext());
        boolean isPreview = false;
        // Preview needs both a server feature value of 1 and a setting value of 2; a null Settings
        // object leaves it off.
        if (null != setting && setting.getFeature().getPreview() == 1) {
            if (setting.getSetting().getPreview() == 2) {
                isPreview = true;
            }
        }

        boolean isSubset = Servers.support(mFName, getContext());
        // Preview is offered only for type 1, and only when the name also passes Servers.support.
        if ((ism || isd) && mFType == 1 && isPreview && isSubset) {
            preview.setVisibility(View.VISIBLE);
        }
        // Open appears for types 1 and 2 alike when ism or isv holds; any other type never shows
        // it.
        if ((mFType == 1 && (ism || isv)) || (mFType == 2 && (ism || isv))) {
            open.setVisibility(View.VISIBLE);
        }
        if (ism || isv) {
            openParentFolder.setVisibility(View.VISIBLE);
        }
        // The log entry is shown for every row, whatever the rights.
        log.setVisibility(View.VISIBLE);
        isv = (0 != (rights & 2)) ? true : false;
        boolean isa = (0 != (rights & 4)) ? true : false;
        boolean ise = (0 != (rights & 8)) ? true : false;
        boolean isfv = (0 != (rights & 64)) ? true : false;
        // Version needs type 1 plus at least one of bits 2, 4, 8 or 64, or the exact value 2048.
        if ((ism || isv || isa || ise || isfv) && mFType == 1) {
            version.setVisibility(View.VISIBLE);
        }
        if (mLaunch) {
            delete.setVisibility(View.VISIBLE);
        }
        if (getWindow() != null) {
            // The offset is 45dp per row between the first visible row and the pressed one, with a
            // floor of two rows. Position 10 with first 6 gives 4 rows, so 180dp; position 3 with
            // first 2 gives 1, raised to 2, so 90dp.
            int y = 45 * Math.max(mPosition - mFirst, 2);
            int dp = DimensionUtils.dp2px(y, getContext());
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // END|TOP anchors the menu to the top end corner, so lp.y is measured down from the
            // top edge.
            lp.gravity = Gravity.END | Gravity.TOP;
            lp.y = dp;
            onWindowAttributesChanged(lp);
        }
        setCanceledOnTouchOutside(true);
        setContentView(view);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (null != mListener) mListener.onDismiss(mPosition);
    }

    @Override
    public void onClick(View v) {
        int item = NONE;
        int vid = v.getId();
        if (vid == R.id.layout_menu_preview) {
            item = ITEM_ID_PREVIEW;
        } else if (vid == R.id.layout_menu_open) {
            item = ITEM_ID_OPEN;
        } else if (vid == R.id.layout_menu_open_parentFolder) {
            item = ITEM_ID_OPEN_PARENT_FOLDER;
        } else if (vid == R.id.layout_menu_log) {
            item = ITEM_ID_LOG;
        } else if (vid == R.id.layout_menu_version) {
            item = ITEM_ID_VERSION;
        } else if (vid == R.id.layout_menu_delete) {
            item = ITEM_ID_DELETE;
        }
        if (null != mListener) mListener.onItemClick(item);
        dismiss();
    }

    public void setOnMenuListener(OnMenuListener listener) {
        mListener = listener;
    }

    public interface OnMenuListener {
        void onItemClick(int item);
        void onDismiss(int position);
    }
}
