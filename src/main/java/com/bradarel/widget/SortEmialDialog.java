/*
 * Bottom sheet for picking a sort field and direction; the current choice appears as a selected
 * label and a visible arrow icon. The constructor takes the initial sort code and state. onCreate
 * fills two lists of five label and icon views in matching order, then calls initView to mark the
 * active field. A click asks the OnSortClickListener to apply the choice and redraws through
 * initView only when the listener returns true, so a refused sort leaves the display as it was.
 * Tapping the active field flips the state between 1 and 2, and tapping another field keeps the
 * current state.
 */
package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.R;

import java.util.ArrayList;

public class SortEmialDialog extends LanguageDialog implements View.OnClickListener {
    private int mSort;//排序类型，对应的选项显示为选中状态。
    private int mState;//对应正序和倒序。
    /**
     * Filled in onCreate; initView finds the active entry by view id, not by position.
     */
    private ArrayList<TextView> mTextViewList = new ArrayList<>();
    private ArrayList<ImageView> mImageViewList = new ArrayList<>();
    /**
     * Layout id of the active field, set by initView for a known code; onClick compares the
     * clicked id against it. It stays 0 until a known code is applied.
     */
    private int mId;
    /**
     * With no listener set, clicks do nothing.
     */
    private OnSortClickListener mListener;

    public SortEmialDialog(Context context, int sort_By, int sort_State) {
        super(context, R.style.DialogBottomStyle);
        this.mSort = sort_By;
        this.mState = sort_State;

        // Unlike the share dialogs, this sheet closes on back or an outside touch.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(getContext(), R.layout.dialog_option_sort_mail, null);
        view.setMinimumWidth(10800);

        view.findViewById(R.id.layout_sort_name).setOnClickListener(this);
        mTextViewList.add(view.findViewById(R.id.tv_sort_name));
        mImageViewList.add(view.findViewById(R.id.iv_sort_name));
        view.findViewById(R.id.layout_sort_title).setOnClickListener(this);
        mTextViewList.add(view.findViewById(R.id.tv_sort_title));
        mImageViewList.add(view.findViewById(R.id.iv_sort_title));
        view.findViewById(R.id.layout_sort_modify_time).setOnClickListener(this);
        mTextViewList.add(view.findViewById(R.id.tv_sort_modify_time));
        mImageViewList.add(view.findViewById(R.id.iv_sort_modify_time));
        view.findViewById(R.id.layout_sort_modify_user).setOnClickListener(this);
        mTextViewList.add(view.findViewById(R.id.tv_sort_modify_user));
        mImageViewList.add(view.findViewById(R.id.iv_sort_modify_user));
        view.findViewById(R.id.layout_sort_size).setOnClickListener(this);
        mTextViewList.add(view.findViewById(R.id.tv_sort_size));
        mImageViewList.add(view.findViewById(R.id.iv_sort_size));

        // Must run after both lists are filled, since initView iterates over them.
        initView(mSort, mState);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.width = WindowManager.LayoutParams.MATCH_PARENT;
            attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attr.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(attr);
        }

        setContentView(view);
    }

    private void initView(int by, int state) {
        // state 1: descending
        boolean antiSort = false;
        // Only state 1 picks icon_sort_up for a known code; any other state, such as 2, picks
        // icon_sort_down.
        if (state == 1) {
            antiSort = true;
        }

        /// 初始化默认值 ↓
        int textViewId = R.id.tv_sort_modify_time;
        int imageViewId = R.id.iv_sort_modify_time;
        // For an unknown code, the modify-time label stays selected with icon_sort_up regardless
        // of state, and mId keeps its previous value.
        int rid = R.drawable.icon_sort_up;

        // sort types: 2 name, 3 size, 4 modification time, 6 modification user, 7 title
        switch (by) {
            case 2:
                textViewId = R.id.tv_sort_name;
                imageViewId = R.id.iv_sort_name;
                rid = antiSort ? R.drawable.icon_sort_up : R.drawable.icon_sort_down;
                mId = R.id.layout_sort_name;
                break;
            case 3:
                textViewId = R.id.tv_sort_size;
                imageViewId = R.id.iv_sort_size;
                rid = antiSort ? R.drawable.icon_sort_up : R.drawable.icon_sort_down;
                mId = R.id.layout_sort_size;
                break;
            case 4:
                // Code 4 reuses the default modify-time view ids and changes only the icon and
                // mId.
                rid = antiSort ? R.drawable.icon_sort_up : R.drawable.icon_sort_down;
                mId = R.id.layout_sort_modify_time;
                break;
            case 6:
                textViewId = R.id.tv_sort_modify_user;
                imageViewId = R.id.iv_sort_modify_user;
                rid = antiSort ? R.drawable.icon_sort_up : R.drawable.icon_sort_down;
                mId = R.id.layout_sort_modify_user;
                break;
            case 7:
                textViewId = R.id.tv_sort_title;
                imageViewId = R.id.iv_sort_title;
                rid = antiSort ? R.drawable.icon_sort_up : R.drawable.icon_sort_down;
                mId = R.id.layout_sort_title;
                break;
            default:
                break;
        }

        // At most one label is selected: the one whose id matches.
        for (TextView item : mTextViewList) {
            if (item.getId() == textViewId) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }

        // Only the matching arrow is shown, with the chosen icon; the other arrows are hidden.
        for (ImageView item : mImageViewList) {
            if (item.getId() == imageViewId) {
                item.setImageResource(rid);
                item.setVisibility(View.VISIBLE);
            } else {
                item.setVisibility(View.GONE);
            }
        }

        // The new values are stored after drawing, so the next click flips or keeps the right
        // state.
        this.mSort = by;
        this.mState = state;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The view id is read first, but nothing happens without a listener.
        if (mListener == null) {
            return;
        }

        if (id == R.id.layout_sort_name) {
            // Example: the name field is active with mState 1, so tapping name again requests
            // onSort(2, 2), and on success initView(2, 2) switches the arrow to icon_sort_down.
            // Tapping size instead requests onSort(3, 1).
            if (id == mId) {
                if (mState == 1) {
                    boolean success_state = mListener.onSort(2, 2);
                    if(success_state) {
                        initView(2, 2);
                    }
                } else {
                    boolean success_state = mListener.onSort(2, 1);
                    if(success_state) {
                        initView(2, 1);
                    }
                }
            } else {
                // Switching to name keeps the current direction.
                boolean success_state = mListener.onSort(2, mState);
                if(success_state) {
                    initView(2, mState);
                }
            }
        } else if (id == R.id.layout_sort_title) {
            // Same flip-or-keep rule as name, using sort code 7.
            if (id == mId) {
                if (mState == 1) {
                    boolean success_state = mListener.onSort(7, 2);
                    if(success_state) {
                        initView(7, 2);
                    }
                } else {
                    boolean success_state = mListener.onSort(7, 1);
                    if(success_state) {
                        initView(7, 1);
                    }
                }
            } else {
                boolean success_state = mListener.onSort(7, mState);
                if(success_state) {
                    initView(7, mState);
                }
            }
        } else if (id == R.id.layout_sort_modify_time) {
            // Same rule using code 4; on success initView redraws the default modify-time views.
            if (id == mId) {
                if (mState == 1) {
                    boolean success_state = mListener.onSort(4, 2);
                    if(success_state) {
                        initView(4, 2);
                    }
                } else {
                    boolean success_state = mListener.onSort(4, 1);
                    if(success_state) {
                        initView(4, 1);
                    }
                }
            } else {
                boolean success_state = mListener.onSort(4, mState);
                if(success_state) {
                    initView(4, mState);
                }
            }
        } else if (id == R.id.layout_sort_modify_user) {
            // Same rule using code 6.
            if (id == mId) {
                if (mState == 1) {
                    boolean success_state = mListener.onSort(6, 2);
                    if(success_state) {
                        initView(6, 2);
                    }
                } else {
                    boolean success_state = mListener.onSort(6, 1);
                    if(success_state) {
                        initView(6, 1);
                    }
                }
            } else {
                boolean success_state = mListener.onSort(6, mState);
                if(success_state) {
                    initView(6, mState);
                }
            }
        } else if (id == R.id.layout_sort_size) {
            // Same rule using code 3. An id that matches none of the five layouts falls through
            // and nothing happens.
            if (id == mId) {
                if (mState == 1) {
                    boolean success_state = mListener.onSort(3, 2);
                    if(success_state) {
                        initView(3, 2);
                    }
                } else {
                    boolean success_state = mListener.onSort(3, 1);
                    if(success_state) {
                        initView(3, 1);
                    }
                }
            } else {
                boolean success_state = mListener.onSort(3, mState);
                if(success_state) {
                    initView(3, mState);
                }
            }
        }
    }

    /**
     * Must be set for any click to have an effect; it can be set before or after the dialog is
     * shown.
     */
    public void setOnSortClickListener(OnSortClickListener listener) {
        this.mListener = listener;
    }

    /**
     * 当点击一个和上次相同的排序view，重置排序顺序为正序或者反序
     * @return 返回本次排序成功或者失败，如果排序错误，保持原样不变
     */
    public interface OnSortClickListener {
        /**
         * sort is one of 2, 3, 4, 6 or 7, and state is 1 or 2, as sent from onClick.
         */
        boolean onSort(int sort, int state);
    }
}
