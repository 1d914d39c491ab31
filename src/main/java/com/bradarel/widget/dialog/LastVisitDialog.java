/*
 * Shows three linked options in a bottom sheet, with the choice held as a bit mask in mOperate: 0
 * means all, bit 2 download and bit 8 edit. Tapping all resets the mask to 0. Tapping download or
 * edit toggles its bit, but a tap that would clear the only set bit is ignored, so at least one
 * choice stays active. After each real change, initializeCheckBoxView redraws the check marks and
 * the listener receives the new mask.
 */
package com.bradarel.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bradarel.R;

/**
 * 文档浏览选项.
 *
 */
public class LastVisitDialog extends ClouDocDialog implements View.OnClickListener {

    /**
     * 功能点击回调.
     */
    private OnOperateClickListener mListener;
    /**
     * 已选定操作功能. 0: 全部, 2: 下载, 8: 编辑.
     */
    private int mOperate;
    /**
     * check box.
     */
    private ImageView iv_log_checkbox_all;
    private ImageView iv_log_checkbox_download;
    private ImageView iv_log_checkbox_edit;

    /**
     * operate is the starting mask; it is drawn only when onCreate runs, because the views do not
     * exist before then.
     */
    public LastVisitDialog(Activity context, int operate) {
        super(context, R.style.DialogBottomStyle);
        mOperate = operate;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        @SuppressLint("InflateParams")
        final View layout = View.inflate(getContext(), R.layout.dialog_last_visit, null);
        layout.setMinimumWidth(10800);
        layout.findViewById(R.id.layout_log_all).setOnClickListener(this);
        iv_log_checkbox_all = layout.findViewById(R.id.iv_log_checkbox_all);
        layout.findViewById(R.id.layout_log_download).setOnClickListener(this);
        iv_log_checkbox_download = layout.findViewById(R.id.iv_log_checkbox_download);
        layout.findViewById(R.id.layout_log_edit).setOnClickListener(this);
        iv_log_checkbox_edit = layout.findViewById(R.id.iv_log_checkbox_edit);
        // Must run after the three image views above have been found.
        initializeCheckBoxView();

        final Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The window is stretched to full width and content height and pinned to the bottom.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(params);
        }
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_log_all) {
            // If the mask is already 0, there is no redraw and no callback.
            if (mOperate == 0) return;
            mOperate = 0;
            initializeCheckBoxView();
            if (mListener != null) {
                mListener.onClick(v, mOperate);
            }
        } else if (id == R.id.layout_log_download) {
            // Example: with mask 2, tapping download gives 2 - 2 == 0, so the tap is ignored; with
            // mask 10 the result is 8, leaving only edit.
            if ((mOperate & 2) == 2) {
                // 至少保留一个选项
                if (mOperate - 2 == 0) return;
                mOperate -= 2;
                initializeCheckBoxView();
                if (mListener != null) {
                    mListener.onClick(v, mOperate);
                }
            } else {
                // Setting a bit moves off all, e.g. 0 | 2 = 2 selects download alone.
                mOperate |= 2;
                initializeCheckBoxView();
                if (mListener != null) {
                    mListener.onClick(v, mOperate);
                }
            }
        } else if (id == R.id.layout_log_edit) {
            if ((mOperate & 8) == 8) {
                // Same guard as for download, e.g. mask 8 keeps edit selected.
                if (mOperate - 8 == 0) return;
                mOperate -= 8;
                initializeCheckBoxView();
                if (mListener != null) {
                    mListener.onClick(v, mOperate);
                }
            } else {
                mOperate |= 8;
                initializeCheckBoxView();
                if (mListener != null) {
                    mListener.onClick(v, mOperate);
                }
            }
        }
    }

    /**
     * 初始化checkbox设置.
     */
    private void initializeCheckBoxView() {
        // Mask 0 selects only the all box.
        if (mOperate == 0) {
            iv_log_checkbox_all.setSelected(true);
            iv_log_checkbox_download.setSelected(false);
            iv_log_checkbox_edit.setSelected(false);
        } else {
            boolean downloadIsSelect = (mOperate & 2) == 2;
            iv_log_checkbox_download.setSelected(downloadIsSelect);
            boolean editIsSelect = (mOperate & 8) == 8;
            iv_log_checkbox_edit.setSelected(editIsSelect);

            // The all box is cleared only when download or edit is set; otherwise it keeps its
            // previous state.
            if (downloadIsSelect || editIsSelect) {
                iv_log_checkbox_all.setSelected(false);
            }
        }
    }

    public void setOnOperateClickListener(OnOperateClickListener listener) {
        mListener = listener;
    }

    /**
     * Receives the clicked row and the mask after the change.
     */
    public interface OnOperateClickListener {
        void onClick(View view, int operate);
    }
}
