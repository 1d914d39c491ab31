/*
 * Shows a small popup menu anchored near a list row, offering open, delete and open-parent-folder
 * actions, and reports the chosen action id and the row's position to one listener. The vertical
 * offset comes from the row's position relative to the first visible one, and the delete entry
 * appears only when the constructor's flag allows it. Every click reports an id and then
 * dismisses, so the listener receives onItemClick before onDismiss.
 */
package com.bradarel.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

public class AuthorizeListMenuDialog extends LanguageDialog implements DialogInterface.OnDismissListener,
        View.OnClickListener {
    /**
     * Reported for a click on a view that is none of the three menu entries.
     */
    public static final int NONE = 0;
    public static final int ITEM_ID_OPEN = 1;
    public static final int ITEM_ID_DELETE = 2;
    public static final int ITEM_ID_OPEN_PARENT_FOLDER = 3;

    public interface OnMenuListener {
        void onDismiss(int postion);

        void onItemClick(int id);
    }

    private int mFirst;
    private int mPosition;

    private boolean mDelete;

    private OnMenuListener mListener;

    /**
     * position and first are used only for the offset and the dismiss callback; the back key and
     * outside touches also cancel the dialog, and every dismissal reaches onDismiss.
     */
    public AuthorizeListMenuDialog(int position, int first, boolean delete, Context context) {
        super(context, R.style.MenuStyle);
        this.mPosition = position;
        this.mFirst = first;
        this.mDelete = delete;
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        this.setOnDismissListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Float width = (float) DimensionUtils.dp2px(185, getContext());

        View view = View.inflate(this.getContext(), R.layout.dialog_authorize_list_menu, null);
        view.setMinimumWidth(width.intValue());

        View open = view.findViewById(R.id.layout_menu_open);
        View delete = view.findViewById(R.id.layout_menu_delete);
        View open_parent = view.findViewById(R.id.layout_menu_open_parentFolder);

        open.setOnClickListener(this);
        delete.setOnClickListener(this);
        open_parent.setOnClickListener(this);

        if (mDelete) {
            delete.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
        }

        if (this.getWindow() != null) {
            // The offset is 45dp per row between first and position, with at least two rows:
            // position 7 with first 3 gives 180dp, and position 3 with first 3 gives 90dp.
            int top = DimensionUtils.dp2px(45 * Math.max(mPosition - mFirst, 2), getContext());

            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.gravity = Gravity.END | Gravity.TOP;
            params.y = top;
            this.onWindowAttributesChanged(params);
        }
        this.setCanceledOnTouchOutside(true);
        this.setContentView(view);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onDismiss(mPosition);
        }
    }

    @Override
    public void onClick(View v) {
        int id = NONE;
        int vid = v.getId();
        if (vid == R.id.layout_menu_open) {
            id = ITEM_ID_OPEN;
        } else if (vid == R.id.layout_menu_delete) {
            id = ITEM_ID_DELETE;
        } else if (vid == R.id.layout_menu_open_parentFolder) {
            id = ITEM_ID_OPEN_PARENT_FOLDER;
        }
        if (mListener != null) {
            mListener.onItemClick(id);
        }
        this.dismiss();
    }

    public void setOnMenuListener(OnMenuListener listener) {
        this.mListener = listener;
    }
}
