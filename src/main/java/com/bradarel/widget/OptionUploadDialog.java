/*
 * Shows a full-width, bottom-aligned, cancellable dialog with four upload sources and reports the
 * chosen one to an optional listener as an ID from 1 to 4. onCreate inflates the layout, wires
 * each source row to onClick and adjusts the window. onClick maps the tapped row's view ID to its
 * constant, notifies the listener if one is set, and dismisses the dialog.
 */
package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bradarel.R;

/**
 * 新增菜单
 *
 */
public class OptionUploadDialog extends LanguageDialog implements View.OnClickListener {
    public static final int ID_FILE = 1;    // 文件ID
    public static final int ID_IMAGE = 2;    // 相册ID
    public static final int ID_CAMERA = 3;    // 相机ID
    public static final int ID_MUSIC = 4;    // 音频ID
    /**
     * Read when a row is tapped, so it can be set any time before that; while null, a tap only
     * closes the dialog.
     */
    private OnItemClickListener mListener;

    public OptionUploadDialog(Context context) {
        super(context, R.style.DialogBottomStyle);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.dialog_option_upload, null);
        view.setMinimumWidth(10800);
        view.findViewById(R.id.layout_menu_option_add_file).setOnClickListener(this);
        view.findViewById(R.id.layout_menu_option_add_image).setOnClickListener(this);
        view.findViewById(R.id.layout_menu_option_add_camera).setOnClickListener(this);
        view.findViewById(R.id.layout_menu_option_add_music).setOnClickListener(this);
        // Full width, a height that follows the content and bottom gravity together place the
        // dialog as a sheet along the lower edge of the screen.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(params);
        }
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
        // Every handled row notifies the listener before dismissing, so the listener runs while
        // the dialog is still showing; an unmatched view ID leaves the dialog open.
        if (id == R.id.layout_menu_option_add_file) {
            if (mListener != null) {
                mListener.onItemClick(ID_FILE);
            }
            dismiss();
        } else if (id == R.id.layout_menu_option_add_image) {
            if (mListener != null) {
                mListener.onItemClick(ID_IMAGE);
            }
            dismiss();
        } else if (id == R.id.layout_menu_option_add_camera) {
            if (mListener != null) {
                mListener.onItemClick(ID_CAMERA);
            }
            dismiss();
        } else if (id == R.id.layout_menu_option_add_music) {
            if (mListener != null) {
                mListener.onItemClick(ID_MUSIC);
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
