/*
 * Small popup menu pinned to the top end corner, with a vertical offset that follows the row it
 * was opened for. It offers open, delete (shown only when allowed) and open parent folder, and
 * reports the choice as one of the ITEM_ID constants. Any dismissal, including an outside touch or
 * back press, reports the row position to the listener.
 */
package com.bradarel.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

public class AuthorizeListMenuDialog extends ClouDocDialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    public final static int NONE = 0;
    public final static int ITEM_ID_OPEN = 1;
    public final static int ITEM_ID_DELETE = 2;
    public final static int ITEM_ID_OPEN_PARENT_FOLDER = 3;
    private boolean mDelete;
    private OnMenuListener mListener;
    private int mPosition, mFirst;

    public AuthorizeListMenuDialog(int position, int first, boolean delete, Context context) {
        super(context, R.style.MenuStyle);
        mPosition = position;
        mFirst = first;
        mDelete = delete;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // The dialog is its own dismiss listener; replacing it through setOnDismissListener would
        // stop OnMenuListener.onDismiss from firing.
        setOnDismissListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int width = DimensionUtils.dp2px(185, getContext());
        View contentView = View.inflate(getContext(), R.layout.dialog_authorize_list_menu, null);
        contentView.setMinimumWidth(Float.valueOf(width).intValue());
        View open = contentView.findViewById(R.id.layout_menu_open);
        View delete = contentView.findViewById(R.id.layout_menu_delete);
        View menu = contentView.findViewById(R.id.layout_menu_open_parentFolder);
        open.setOnClickListener(this);
        delete.setOnClickListener(this);
        menu.setOnClickListener(this);
        if (mDelete) delete.setVisibility(View.VISIBLE);
        else delete.setVisibility(View.GONE);
        if (getWindow() != null) {
            // The offset is 45 dp per row between mFirst and mPosition, with a floor of two rows.
            // Position 7 with first 3 gives 4 x 45 = 180 dp, while position 3 with first 3 gives
            // 90 dp.
            int offset = Math.max(mPosition - mFirst, 2) * 45;
            offset = DimensionUtils.dp2px(offset, getContext());
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.gravity = Gravity.TOP | Gravity.END;
            lp.y = offset;
            onWindowAttributesChanged(lp);
        }
        setCanceledOnTouchOutside(true);
        setContentView(contentView);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mListener != null) mListener.onDismiss(mPosition);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int itemId = NONE;
        if (id == R.id.layout_menu_open) {
            itemId = ITEM_ID_OPEN;
        } else if (id == R.id.layout_menu_delete) {
            itemId = ITEM_ID_DELETE;
        } else if (id == R.id.layout_menu_open_parentFolder) {
            itemId = ITEM_ID_OPEN_PARENT_FOLDER;
        }
        // Unknown ids report NONE. Because dismiss() triggers onDismiss, the listener gets
        // onItemClick first and onDismiss after it.
        if (mListener != null) mListener.onItemClick(itemId);
        dismiss();
    }

    public void setOnMenuListener(OnMenuListener listener) {
        this.mListener = listener;
    }

    public interface OnMenuListener {
        void onDismiss(int position);

        void onItemClick(int id);
    }
}
