/*
 * Presents a bottom sheet of sort columns, marks the current column and direction, and lets the
 * caller accept or reject each change before the display updates and the choice is optionally
 * saved to a server. The constructor stores the starting sort code and state. onCreate collects
 * each row's label and arrow views into two lists and calls initView to mark the selection.
 * onClick works out the new sort code and state, asks the listener through onSort, re-runs
 * initView only if onSort returns true, and then calls save. Sort codes are 1 auto, 2 name, 3
 * size, 4 modify time, 5 type and 6 modify user; state 1 is ascending and 2 descending.
 */
package com.bradarel.widget;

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
import com.bradarel.model.param.SortParamInfo;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.webservice.api.DocService;

import java.util.ArrayList;

/**
 * 排序对话框
 *
 */
public class OptionSortDialog extends LanguageDialog implements View.OnClickListener {
    private OnSortClickListener mListener;
    private Context mContext;
    /**
     * Passed to Retrofit.create in save to obtain the DocService.
     */
    private String mCode;
    private long mFolderId;
    /**
     * When true, the auto sort row is made visible; otherwise it keeps the visibility it was
     * inflated with.
     */
    private boolean mCustom;
    /**
     * When false, save returns at once and nothing is sent.
     */
    private boolean mSave;
    /**
     * mSort and mState are the current sort code and state. Only initView updates them, so they
     * keep their previous values whenever the listener rejects a change.
     */
    private int mSort;
    private int mState;
    /**
     * Holds the layout ID of the row that initView marked, and stays 0 until a known sort code is
     * marked. onClick compares the tapped row with it to decide whether to flip the direction.
     */
    private int mId;    // 文件夹排序按钮选中的ID
    /**
     * Both lists are filled in onCreate in the same row order, but initView matches entries by
     * view ID, not by position.
     */
    private ArrayList<TextView> mTextViewList = new ArrayList<>();
    private ArrayList<ImageView> mImageViewList = new ArrayList<>();

    public OptionSortDialog(Context context, long folderId, String code, boolean custom,
                            int sort, int state, boolean save) {
        super(context, R.style.DialogBottomStyle);
        mContext = context;
        mFolderId = folderId;
        mCode = code;
        mCustom = custom;
        mSort = sort;
        mState = state;
        mSave = save;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(getContext(), R.layout.dialog_option_sort, null);
        view.setMinimumWidth(10800);
        //自动排序
        view.findViewById(R.id.layout_sort_auto).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_auto));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_auto));
        if (mCustom) { // 自定义排序时可显示自动排序
            view.findViewById(R.id.layout_sort_auto_item).setVisibility(View.VISIBLE);
        }
        //按名称排序
        view.findViewById(R.id.layout_sort_name).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_name));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_name));
        //按文件类型排序
        view.findViewById(R.id.layout_sort_type).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_type));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_type));
        //按修改时间排序
        view.findViewById(R.id.layout_sort_modify_time).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_modify_time));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_modify_time));
        //按修改用户排序
        view.findViewById(R.id.layout_sort_modify_user).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_modify_user));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_modify_user));
        //按文件夹大小排序
        view.findViewById(R.id.layout_sort_size).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_size));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_size));

        // initView must run after both lists are filled, because it only changes views it finds in
        // them.
        initView(mSort, mState);

        // Stretches the window to full width, lets the height follow the content, and pins the
        // window to the bottom of the screen.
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
     * Marks the row for the given sort code: its label is selected and its arrow is shown with an
     * icon chosen from the state, while every other label is deselected and every other arrow
     * hidden. For example, sort 4 with state 2 selects the modify-time label and shows its down
     * arrow, and sort 1 shows the auto icon whatever the state.
     */
    private void initView(int sort, int state) {
        int ic_up = R.drawable.icon_sort_down, tv = R.id.tv_sort_auto, ic = R.id.iv_sort_auto;
        //排序标记：1：上箭头，0：下箭头
        int sort_state = state == 1 ? 1 : 0;
        // sort_state is 1 only for state 1, so any other state, including 2, shows the down arrow.
        // A sort code outside the cases keeps the defaults set above: the auto row is marked with
        // a down arrow and mId is left unchanged.
        switch (sort) {
            //自动排序
            case 1:
                tv = R.id.tv_sort_auto;
                ic = R.id.iv_sort_auto;
                ic_up = R.drawable.icon_sort_auto;
                mId = R.id.layout_sort_auto;
                break;
            //按名称排序
            case 2:
                tv = R.id.tv_sort_name;
                ic = R.id.iv_sort_name;
                ic_up = sort_state == 1 ? R.drawable.icon_sort_up :
                        R.drawable.icon_sort_down;
                mId = R.id.layout_sort_name;
                break;
            //按文件类型排序
            case 5:
                tv = R.id.tv_sort_type;
                ic = R.id.iv_sort_type;
                ic_up = sort_state == 1 ? R.drawable.icon_sort_up :
                        R.drawable.icon_sort_down;
                mId = R.id.layout_sort_type;
                break;
            //按修改时间排序
            case 4:
                tv = R.id.tv_sort_modify_time;
                ic = R.id.iv_sort_modify_time;
                ic_up = sort_state == 1 ? R.drawable.icon_sort_up :
                        R.drawable.icon_sort_down;
                mId = R.id.layout_sort_modify_time;
                break;
            //按修改用户排序
            case 6:
                tv = R.id.tv_sort_modify_user;
                ic = R.id.iv_sort_modify_user;
                ic_up = sort_state == 1 ? R.drawable.icon_sort_up :
                        R.drawable.icon_sort_down;
                mId = R.id.layout_sort_modify_user;
                break;
            //按文件夹大小排序
            case 3:
                tv = R.id.tv_sort_size;
                ic = R.id.iv_sort_size;
                ic_up = sort_state == 1 ? R.drawable.icon_sort_up :
                        R.drawable.icon_sort_down;
                mId = R.id.layout_sort_size;
                break;
        }
        for (TextView item : mTextViewList) {
            if (item.getId() == tv) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }
        for (ImageView item : mImageViewList) {
            if (item.getId() == ic) {
                item.setImageResource(ic_up);
                item.setVisibility(View.VISIBLE);
            } else {
                item.setVisibility(View.GONE);
            }
        }
        // Storing the values here keeps mSort and mState in step with what is displayed, and save
        // reads them afterwards.
        mSort = sort;
        mState = state;
    }

    /**
     * 保存用户排序
     */
    private void save() {
        // Sends the folder ID with the current sort code and state through an asynchronous enqueue
        // call. It returns early when saving is off or Retrofit.create gives no service.
        if (!mSave) {
            return;
        }
        DocService service = Retrofit.create(mCode, DocService.class, mContext);
        if (service == null) {
            return;
        }
        SortParamInfo param = new SortParamInfo();
        param.setFolderId(mFolderId);
        param.setOrderType(mSort);
        param.setOrderState(mState);
        service.saveUserOrderColumn(Retrofit.body(param)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String body) {
            }

            @Override
            protected void onFailure() {
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();    // 按钮ID
        // Without a listener, a tap changes nothing and nothing is saved, because the selection
        // only moves when onSort returns true.
        if (mListener == null) {
            return;
        }
        // Auto sort has no direction to flip, so it always passes the current state along.
        if (id == R.id.layout_sort_auto) {//自动排序
            if (mListener.onSort(1, mState)) {
                initView(1, mState);
            }
            // save runs even when onSort returned false, and in that case it sends the unchanged
            // previous sort code and state.
            save();
        } else if (id == R.id.layout_sort_name) {//按名称排序
            // Tapping the row that is already marked flips the direction: state 1 becomes 2, and
            // any other state becomes 1. Tapping a different row keeps the current state; for
            // example, name descending (2, 2) followed by a tap on size asks for (3, 2).
            if (id == mId) {
                if (mState == 1) { // 当前为升序
                    if (mListener.onSort(2, 2)) {
                        initView(2, 2);
                    }
                } else { // 当前为降序
                    if (mListener.onSort(2, 1)) {
                        initView(2, 1);
                    }
                }
            } else {
                if (mListener.onSort(2, mState)) {
                    initView(2, mState);
                }
            }
            save();
        } else if (id == R.id.layout_sort_type) { //按文件类型排序
            if (id == mId) {
                if (mState == 1) { // 当前为升序
                    if (mListener.onSort(5, 2)) {
                        initView(5, 2);
                    }
                } else { // 当前为降序
                    if (mListener.onSort(5, 1)) {
                        initView(5, 1);
                    }
                }
            } else {
                if (mListener.onSort(5, mState)) {
                    initView(5, mState);
                }
            }
            save();
        } else if (id == R.id.layout_sort_modify_time) { //按修改时间排序
            // Uses the same toggle logic with sort code 4.
            if (id == mId) {
                if (mState == 1) { // 当前为升序
                    if (mListener.onSort(4, 2)) {
                        initView(4, 2);
                    }
                } else { // 当前为降序
                    if (mListener.onSort(4, 1)) {
                        initView(4, 1);
                    }
                }
            } else {
                if (mListener.onSort(4, mState)) {
                    initView(4, mState);
                }
            }
            save();
        } else if (id == R.id.layout_sort_modify_user) { //按修改用户排序
            // Uses the same toggle logic with sort code 6.
            if (id == mId) {
                if (mState == 1) { // 当前为升序
                    if (mListener.onSort(6, 2)) {
                        initView(6, 2);
                    }
                } else { // 当前为降序
                    if (mListener.onSort(6, 1)) {
                        initView(6, 1);
                    }
                }
            } else {
                if (mListener.onSort(6, mState)) {
                    initView(6, mState);
                }
            }
            save();
        } else if (id == R.id.layout_sort_size) { //按文件夹大小排序
            if (id == mId) {
                if (mState == 1) { // 当前为升序
                    if (mListener.onSort(3, 2)) {
                        initView(3, 2);
                    }
                } else { // 当前为降序
                    if (mListener.onSort(3, 1)) {
                        initView(3, 1);
                    }
                }
            } else {
                if (mListener.onSort(3, mState)) {
                    initView(3, mState);
                }
            }
            save();
        }
    }

    /**
     * 设置排序事件监听
     *
     * @param listener 点击事件
     */
    public void setOnSortClickListener(OnSortClickListener listener) {
        // Must be set for any tap to take effect, since onClick returns at once while this is
        // null.
        mListener = listener;
    }

    /**
     * 排序事件
     */
    public interface OnSortClickListener {
        /**
         * @param sort  排序类型
         * @param state 排序状态：1：升序，2：降序
         * @return 是否更新界面
         */
        boolean onSort(int sort, int state);
    }
}
