/*
 * Shows a centred, cancellable dialog offering five things to create, and turns a tap on one of
 * them into a numeric ID from 1 to 5 for an optional listener. onCreate inflates the layout and
 * wires each item to onClick. onClick maps the tapped view's ID to its constant, notifies the
 * listener if one is set, and then dismisses the dialog.
 */
package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bradarel.R;

/**
 * 新建菜单
 *
 */
public class OptionNewDialog extends LanguageDialog implements View.OnClickListener {
    /**
     * These values are what OnItemClickListener.onItemClick receives, from folder as 1 to text as
     * 5.
     */
    public static final int ID_FOLDER = 1;
    public static final int ID_WORD = 2;
    public static final int ID_EXCEL = 3;
    public static final int ID_PPT = 4;
    public static final int ID_TXT = 5;
    /**
     * Read at click time, so it may be set before or after the dialog is shown; while null, a tap
     * only dismisses.
     */
    private OnItemClickListener mListener;

    public OptionNewDialog(Context context) {
        super(context, R.style.DialogStyle);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.dialog_option_create, null);
        view.findViewById(R.id.tv_menu_option_create_folder).setOnClickListener(this);
        view.findViewById(R.id.tv_menu_option_create_word).setOnClickListener(this);
        view.findViewById(R.id.tv_menu_option_create_excel).setOnClickListener(this);
        view.findViewById(R.id.tv_menu_option_create_ppt).setOnClickListener(this);
        view.findViewById(R.id.tv_menu_option_create_txt).setOnClickListener(this);
        setContentView(view);
    }

    /**
     * 设置点击事件
     *
     * @param listener 点击事件
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * 赋予动作
     *
     * @param view 按钮
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each branch notifies before dismissing, so the listener runs while the dialog is still
        // showing; a view ID matching no branch leaves the dialog open.
        if (id == R.id.tv_menu_option_create_folder) {
            if (mListener != null) {
                mListener.onItemClick(ID_FOLDER);
            }
            dismiss();
        } else if (id == R.id.tv_menu_option_create_word) {
            if (mListener != null) {
                mListener.onItemClick(ID_WORD);
            }
            dismiss();
        } else if (id == R.id.tv_menu_option_create_excel) {
            if (mListener != null) {
                mListener.onItemClick(ID_EXCEL);
            }
            dismiss();
        } else if (id == R.id.tv_menu_option_create_ppt) {
            if (mListener != null) {
                mListener.onItemClick(ID_PPT);
            }
            dismiss();
        } else if (id == R.id.tv_menu_option_create_txt) {
            if (mListener != null) {
                mListener.onItemClick(ID_TXT);
            }
            dismiss();
        }
    }

    /**
     * 点击事件
     */
    public interface OnItemClickListener {
        void onItemClick(int id);
    }
}
