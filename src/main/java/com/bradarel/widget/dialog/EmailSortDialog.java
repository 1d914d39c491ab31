/*
 * Bottom sheet for picking a mail sort column and direction. Codes map to columns: 2 name, 3 size,
 * 4 modify time, 6 modify user, 7 title; state 1 is ascending, 2 descending. initView highlights
 * the chosen column and shows an arrow only beside it, then stores the pair. onClick asks the
 * listener to apply a new pair and redraws only when it returns true. Tapping the current column
 * flips direction; tapping another keeps the direction.
 */
package com.bradarel.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.R;

import java.util.ArrayList;

public class EmailSortDialog extends ClouDocDialog implements View.OnClickListener {
    /**
     * Filled in onCreate with one label and one arrow per column; initView matches them by view
     * id, so their order does not matter.
     */
    private final ArrayList<TextView> mTextViewList = new ArrayList<>();
    private final ArrayList<ImageView> mImageViewList = new ArrayList<>();
    private OnSortClickListener mListener;
    private int mSort;
    private int mState; /* 1:升序 2:降序 */
    /**
     * Layout id of the highlighted column, which onClick uses to tell a repeat tap from a switch;
     * it stays 0 until a known code is drawn.
     */
    private int mId;

    /**
     * The pair is only drawn in onCreate; back or an outside tap closes the sheet.
     */
    public EmailSortDialog(Context context, int sort, int state) {
        super(context, R.style.DialogBottomStyle);
        this.mSort = sort;
        this.mState = state;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.dialog_option_sort_mail, null);
        view.setMinimumWidth(10800);
        view.findViewById(R.id.layout_sort_name).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_name));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_name));
        view.findViewById(R.id.layout_sort_title).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_title));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_title));
        view.findViewById(R.id.layout_sort_modify_time).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_modify_time));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_modify_time));
        view.findViewById(R.id.layout_sort_modify_user).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_modify_user));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_modify_user));
        view.findViewById(R.id.layout_sort_size).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_size));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_size));
        // Must come after the lists are filled, since initView walks both of them.
        initView(mSort, mState);
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(lp);
        }
        setContentView(view);
    }

    /**
     * An unknown code highlights modify time with an up arrow whatever the state and leaves mId
     * unchanged; e.g. with sort 5 and mId still 0, a tap on modify time counts as a switch, not a
     * flip.
     */
    private void initView(int sort, int state) {
        /* 未知排序方式时默认选中修改日期 */
        int ivId = R.id.iv_sort_modify_time;
        int tid = R.id.tv_sort_modify_time;
        int resId = R.drawable.icon_sort_up;
        // Any state other than 1 draws the down arrow.
        boolean ascending = (state == 1);
        switch (sort) {
            case 2:
                /* 名称排序 */
                tid = R.id.tv_sort_name;
                ivId = R.id.iv_sort_name;
                resId = ascending ? R.drawable.icon_sort_up : R.drawable.icon_sort_down;
                this.mId = R.id.layout_sort_name;
                break;
            case 3:
                /* 尺寸排序 */
                tid = R.id.tv_sort_size;
                ivId = R.id.iv_sort_size;
                resId = ascending ? R.drawable.icon_sort_up : R.drawable.icon_sort_down;
                this.mId = R.id.layout_sort_size;
                break;
            case 4:
                /* 修改日期排序 */
                tid = R.id.tv_sort_modify_time;
                ivId = R.id.iv_sort_modify_time;
                resId = ascending ? R.drawable.icon_sort_up : R.drawable.icon_sort_down;
                this.mId = R.id.layout_sort_modify_time;
                break;
            case 6:
                /* 修改人排序 */
                tid = R.id.tv_sort_modify_user;
                ivId = R.id.iv_sort_modify_user;
                resId = ascending ? R.drawable.icon_sort_up : R.drawable.icon_sort_down;
                this.mId = R.id.layout_sort_modify_user;
                break;
            case 7:
                /* 标题排序 */
                tid = R.id.tv_sort_title;
                ivId = R.id.iv_sort_title;
                resId = ascending ? R.drawable.icon_sort_up : R.drawable.icon_sort_down;
                this.mId = R.id.layout_sort_title;
                break;
        }
        // Only the matching label stays selected, so an earlier selection is cleared.
        for (TextView tv : mTextViewList) {
            if (tv.getId() == tid) {
                tv.setSelected(true);
            } else {
                tv.setSelected(false);
            }
        }
        for (ImageView v : mImageViewList) {
            if (v.getId() == ivId) {
                v.setImageResource(resId);
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }

        // Stored even for unknown codes; mState is the value onClick flips or carries to another
        // column.
        this.mSort = sort;
        this.mState = state;
    }

    /**
     * Taps never dismiss the sheet, so the new arrow is shown in place.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With no listener every tap is ignored.
        if (mListener == null) return;
        if (id == R.id.layout_sort_name) {
            // Repeat tap on the current column flips direction: from name ascending (2, 1), a tap
            // on name requests (2, 2).
            if (id == mId) {
                if (mState == 1) {
                    // The view changes only if the listener accepts, so a refused sort leaves the
                    // old selection drawn.
                    if (mListener.onSort(2, 2)) {
                        initView(2, 2);
                    }
                } else {
                    if (mListener.onSort(2, 1)) {
                        initView(2, 1);
                    }
                }
            } else {
                // Switching column keeps the direction: from (4, 2), a tap on name requests (2,
                // 2).
                if (mListener.onSort(2, mState)) {
                    initView(2, mState);
                }
            }
            return;
        }
        // Same flip-or-switch rule for title, code 7.
        if (id == R.id.layout_sort_title) {
            if (id == mId) {
                if (mState == 1) {
                    if (mListener.onSort(7, 2)) {
                        initView(7, 2);
                    }
                } else {
                    if (mListener.onSort(7, 1)) {
                        initView(7, 1);
                    }
                }
            } else {
                if (mListener.onSort(7, mState)) {
                    initView(7, mState);
                }
            }
            return;
        }
        // Same rule for modify time, code 4.
        if (id == R.id.layout_sort_modify_time) {
            if (id == mId) {
                if (mState == 1) {
                    if (mListener.onSort(4, 2)) {
                        initView(4, 2);
                    }
                } else {
                    if (mListener.onSort(4, 1)) {
                        initView(4, 1);
                    }
                }
            } else {
                if (mListener.onSort(4, mState)) {
                    initView(4, mState);
                }
            }
            return;
        }
        // Same rule for modify user, code 6.
        if (id == R.id.layout_sort_modify_user) {
            if (id == mId) {
                if (mState == 1) {
                    if (mListener.onSort(6, 2)) {
                        initView(6, 2);
                    }
                } else {
                    if (mListener.onSort(6, 1)) {
                        initView(6, 1);
                    }
                }
            } else {
                if (mListener.onSort(6, mState)) {
                    initView(6, mState);
                }
            }
            return;
        }
        // Same rule for size, code 3.
        if (id == R.id.layout_sort_size) {
            if (id == mId) {
                if (mState == 1) {
                    if (mListener.onSort(3, 2)) {
                        initView(3, 2);
                    }
                } else {
                    if (mListener.onSort(3, 1)) {
                        initView(3, 1);
                    }
                }
            } else {
                if (mListener.onSort(3, mState)) {
                    initView(3, mState);
                }
            }
        }
    }

    public void setOnSortClickListener(OnSortClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Return true to confirm the sort was applied; only then is the sheet redrawn.
     */
    public interface OnSortClickListener {
        /**
         * 排序回调
         *
         * @param sort  排序方式
         * @param state 排序状态
         */
        boolean onSort(int sort, int state);
    }
}
