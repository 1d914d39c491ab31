/*
 * Offers three choices, open, next and back, and reports the chosen one to the listener as
 * ID_OPEN, ID_NEXT or ID_BACK. The back key and outside taps are disabled, so the dialog closes
 * only through these buttons. Every button click dismisses it, whether or not a listener is set.
 */
package com.bradarel.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

public class TalkForwardDialog extends ClouDocDialog implements View.OnClickListener {

    public static final int ID_OPEN = 1;
    public static final int ID_NEXT = 2;
    public static final int ID_BACK = 3;

    private OnItemClickListener mListener;

    public TalkForwardDialog(Context context) {
        super(context, R.style.DialogStyle);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_forward, null);
        // Minimum width of 260dp, whatever the screen size.
        view.setMinimumWidth(DimensionUtils.dp2px(260f, getContext()));

        view.findViewById(R.id.tv_forward_open).setOnClickListener(this);
        view.findViewById(R.id.tv_forward_next).setOnClickListener(this);
        view.findViewById(R.id.tv_forward_back).setOnClickListener(this);

        setContentView(view);
    }

    @Override
    public void onClick(View v) {

        // The listener is called before the dismiss at the end of this method.
        if (v.getId() == R.id.tv_forward_open) {
            if (mListener != null) {
                mListener.onItemClick(ID_OPEN);
            }
        }

        if (v.getId() == R.id.tv_forward_next) {
            if (mListener != null) {
                mListener.onItemClick(ID_NEXT);
            }
        }

        if (v.getId() == R.id.tv_forward_back) {
            if (mListener != null) {
                mListener.onItemClick(ID_BACK);
            }
        }

        dismiss();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public interface OnItemClickListener {

        void onItemClick(int id);
    }
}
