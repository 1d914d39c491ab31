/*
 * Bottom-anchored, full-width menu offering four upload sources. Each row reports its ID_ constant
 * to the listener, if one is set, and then closes the dialog, so a tap on any row always dismisses
 * it.
 */
package com.bradarel.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bradarel.R;

/**
 * 文档上传
 */
public class OptionUploadDialog extends ClouDocDialog implements View.OnClickListener {
    /**
     * Optional; when null, taps still dismiss the dialog but report nothing.
     */
    private OnItemClickListener mListener;
    /**
     * Values passed to OnItemClickListener.onItemClick, one per menu row: file 1, image 2, camera
     * 3, music 4.
     */
    public static final int ID_FILE   = 1;
    public static final int ID_IMAGE  = 2;
    public static final int ID_CAMERA = 3;
    public static final int ID_MUSIC  = 4;

    public OptionUploadDialog(Context context) {
        super(context, R.style.DialogBottomStyle);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.dialog_option_upload, null);
        // noinspection ConstantConditions
        view.setMinimumWidth(10800);
        // All four rows share this dialog as click handler; onClick tells them apart by view id.
        view.findViewById(R.id.layout_menu_option_add_file).setOnClickListener(this);
        view.findViewById(R.id.layout_menu_option_add_image).setOnClickListener(this);
        view.findViewById(R.id.layout_menu_option_add_camera).setOnClickListener(this);
        view.findViewById(R.id.layout_menu_option_add_music).setOnClickListener(this);
        Window window = getWindow();
        if (null != window) {
            // noinspection ConstantConditions
            WindowManager.LayoutParams params = window.getAttributes();
            // Stretches the window to the screen width and pins it to the bottom; the height
            // follows the content.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(params);
        }
        setContentView(view);
    }

    /**
     * 上传文档菜单栏点击监听器
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        final int vId = v.getId();
        // The listener is called before dismiss().
        if (vId == R.id.layout_menu_option_add_file) {
            if (null != mListener) {
                mListener.onItemClick(ID_FILE);
            }
            dismiss();
        } else if (vId == R.id.layout_menu_option_add_image) {
            if (null != mListener) {
                mListener.onItemClick(ID_IMAGE);
            }
            dismiss();
        } else if (vId == R.id.layout_menu_option_add_camera) {
            if (null != mListener) {
                mListener.onItemClick(ID_CAMERA);
            }
            dismiss();
        } else if (vId == R.id.layout_menu_option_add_music) {
            if (null != mListener) {
                mListener.onItemClick(ID_MUSIC);
            }
            dismiss();
        }
    }

    /**
     * Receives exactly one of the four ID_ values per row tap.
     */
    public interface OnItemClickListener {
        /**
         * 上传文档菜单栏点击监听器
         *
         * @param id 菜单栏按钮（{@link OptionUploadDialog#ID_FILE}、
         *           {@link OptionUploadDialog#ID_IMAGE}、{@link OptionUploadDialog#ID_CAMERA}、
         *           {@link OptionUploadDialog#ID_MUSIC}）
         */
        void onItemClick(int id);
    }
}
