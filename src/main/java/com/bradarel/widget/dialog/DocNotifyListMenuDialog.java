package com.bradarel.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.bradarel.R;
import com.bradarel.app.Preferences;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.SettingsUtils;

/**
 * Context menu for a document notification entry. Which items show depends on the rights bits, the
 * type, the preview settings and ownership, and the dialog is placed next to the tapped row.
 */
public class DocNotifyListMenuDialog extends ClouDocDialog implements DialogInterface.OnDismissListener, View.OnClickListener {

    /**
     * 无文件操作。
     */
    public static final int NONE = 0;

    /**
     * 预览文件。
     */
    public static final int ITEM_ID_PREVIEW = 1;

    /**
     * 用相关应用程序打开文件。
     */
    public static final int ITEM_ID_OPEN = 2;

    /**
     * 打开文件所在文件夹。
     */
    public static final int ITEM_ID_OPEN_PARENT_FOLDER = 3;

    /**
     * 查看文件卷宗记录。
     */
    public static final int ITEM_ID_LOG = 4;

    /**
     * 文件历史版本。
     */
    public static final int ITEM_ID_VERSION = 5;

    /**
     * 删除
     */
    public static final int ITEM_ID_DELETE = 6;

    /**
     * 索引位置。
     */
    private final int mPosition;

    /**
     * 显示的第一项文档条目的位置索引值。
     */
    private final int mFirst;

    /**
     * 文档的类型。
     */
    private final int mFType;

    /**
     * 文档权限。
     */
    private final int mRights;

    /**
     * 文档名称。
     */
    private final String mFName;

    /**
     * 文档来源。{@code True} 我启动的。
     */
    private final boolean mLaunch;

    private OnMenuListener mListener;

    /**
     * 构造函数。
     *
     * @param position 索引位置。
     * @param first    显示的第一项文档条目的位置索引值。
     * @param fType    文档的类型。0 文件夹；1 文件；2 流程。
     * @param rights   文档操作权限。
     * @param fName    文档名称。
     * @param owner    文档是否由我启动。
     * @param context  上下文对象。
     */
    public DocNotifyListMenuDialog(int position, int first, int fType, int rights, String fName, boolean owner, Activity context) {
        super(context, R.style.MenuStyle);

        mPosition = position;
        mFirst = first;
        mFType = fType;
        mRights = rights;
        mFName = fName;
        mLaunch = owner;

        // Dismissing by back press or by touching outside still reaches onDismiss, so the listener
        // learns the row position in every case.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnDismissListener(this);
    }

    /**
     * Called when the dialog is starting.
     *
     * @param savedInstanceState If this dialog is being reinitialized after a the hosting
     *                           activity was previously shut down, holds the result from the most recent call to
     *                           {@link #onSaveInstanceState}, or null if this is the first time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int width = DimensionUtils.dp2px(185.0f, getContext());

        View content = View.inflate(getContext(), R.layout.dialog_doc_notify_list_menu, null);
        content.setMinimumWidth(Float.valueOf(width).intValue());

        View preview = content.findViewById(R.id.layout_menu_preview);
        View open = content.findViewById(R.id.layout_menu_open);
        View openParentFolder = content.findViewById(R.id.layout_menu_open_parentFolder);
        View log = content.findViewById(R.id.layout_menu_log);
        View version = content.findViewById(R.id.layout_menu_version);
        View delete = content.findViewById(R.id.layout_menu_delete);

        preview.setOnClickListener(this);
        open.setOnClickListener(this);
        openParentFolder.setOnClickListener(this);
        log.setOnClickListener(this);
        version.setOnClickListener(this);
        delete.setOnClickListener(this);

        // Every item starts hidden, and the checks below turn on only those that apply.
        preview.setVisibility(View.GONE);
        open.setVisibility(View.GONE);
        openParentFolder.setVisibility(View.GONE);
        log.setVisibility(View.GONE);
        version.setVisibility(View.GONE);
        delete.setVisibility(View.GONE);

        // 文档权限位。
        boolean hasPreviewRights = (mRights & 4) == 4;

        boolean hasDisplayRights = (mRights & 2) == 2;

        boolean hasDownloadRights = (mRights & 8) == 8;

        boolean hasEditRights = (mRights & 64) == 64;

        /* 0 文件夹；1 文件；2 流程 */
        boolean pathType = mFType == 1;

        // 是否开启文档预览功能。
        boolean setting = SettingsUtils.isPreviewOn(Preferences.Connect.code(getContext()), getContext());

        // 文档预览格式。
        boolean format = Preferences.Connect.isSupportPreviewFormat(mFName, getContext());

        /* 预览功能 */
        if (hasPreviewRights && pathType && setting && format) {
            preview.setVisibility(View.VISIBLE);
        }

        /* 打开文件 */
        if (pathType && hasDisplayRights || mFType == 2 && hasDisplayRights) {
            open.setVisibility(View.VISIBLE);
        }

        /* 打开所在目录 */
        if (hasDisplayRights) {
            openParentFolder.setVisibility(View.VISIBLE);
        }

        /* 卷宗记录 */
        log.setVisibility(View.VISIBLE);

        /* 历史版本 */
        if ((hasDisplayRights || hasPreviewRights || hasDownloadRights || hasEditRights) && pathType) {
            version.setVisibility(View.VISIBLE);
        }

        /* 删除通知 */
        if (mLaunch) {
            delete.setVisibility(View.VISIBLE);
        }

        if (getWindow() != null) {
            // Rows are taken as 45dp tall. The offset counts the visible rows above the tapped one
            // and is at least 2 rows, so the menu never sits above 90dp. For example, position 7
            // with first 3 gives 4*45=180dp.
            int y = DimensionUtils.dp2px(Math.max(mPosition - mFirst, 2) * 45, getContext());

            WindowManager.LayoutParams params = getWindow().getAttributes();
            // END|TOP puts the menu at the trailing edge, and y is measured down from the top.
            params.gravity = Gravity.END | Gravity.TOP;
            params.y = y;
            onWindowAttributesChanged(params);
        }
        setCanceledOnTouchOutside(true);
        setContentView(content);
    }

    /**
     * This method will be invoked when the dialog is dismissed.
     *
     * @param dialog The dialog that was dismissed will be passed into the method.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onDismiss(mPosition);
        }
    }

    /**
     * 点击监听器。
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // An id that matches no menu item maps to NONE, and the dialog still dismisses.
        int itemId = id == R.id.layout_menu_preview ? ITEM_ID_PREVIEW :
                (id == R.id.layout_menu_open ? ITEM_ID_OPEN :
                        (id == R.id.layout_menu_open_parentFolder ?
                                ITEM_ID_OPEN_PARENT_FOLDER : id == R.id.layout_menu_log ? ITEM_ID_LOG :
                                id == R.id.layout_menu_version ? ITEM_ID_VERSION :
                                        id == R.id.layout_menu_delete ? ITEM_ID_DELETE : NONE));
        if (mListener != null) {
            mListener.onItemClick(itemId);
        }
        dismiss();
    }

    /**
     * 设置当前对话框的监听器对象。
     *
     * @param listener The callback that will run.
     */
    public void setOnMenuListener(OnMenuListener listener) {
        mListener = listener;
    }

    public interface OnMenuListener {

        /**
         * 当文档菜单对话框消失时调用。
         *
         * @param position 对话框菜单所属的文档条目索引值。
         */
        void onDismiss(int position);

        /**
         * 当文档菜单对话框点击时调用。
         *
         * @param itemId 点击的菜单 {@link #NONE} {@link #ITEM_ID_PREVIEW} {@link #ITEM_ID_OPEN} {@link #ITEM_ID_OPEN_PARENT_FOLDER} {@link #ITEM_ID_LOG} {@link #ITEM_ID_VERSION} {@link #ITEM_ID_DELETE}。
         */
        void onItemClick(int itemId);
    }
}
