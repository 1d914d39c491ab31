/*
 * Bottom-anchored dialog for choosing a sort column and direction for a folder's documents, with
 * an option to save the choice to the server. onCreate gathers the six option rows' text and icon
 * views into two lists. initView then highlights the row for mSort and shows an up, down or auto
 * icon for mState. A tap in onClick asks the listener through onSort; only a true reply moves the
 * highlight, and save() then posts mSort and mState when mSave is set. mId remembers the
 * highlighted row, so a second tap on it flips the direction.
 */
package com.bradarel.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.core.http.api.DocWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.param.SortParamInfo;

import java.util.ArrayList;

/**
 * 文档排序
 */
public class OptionSortDialog extends ClouDocDialog implements View.OnClickListener {
    /**
     * Receives each sort request; while it is null, onClick ignores every tap.
     */
    private OnSortClickListener mListener;
    private Context             mContext;
    private long                mFolderId;
    private String              mCode;
    /**
     * When true, layout_sort_auto_item is made visible; the flag is also passed unchanged to every
     * onSort call.
     */
    private boolean             mCustom;
    /**
     * Gates save(): when false, no request is ever sent.
     */
    private boolean             mSave;
    /**
     * Current sort column code, 1 to 6 as listed on OnSortClickListener.onSort; kept in step with
     * the highlight by initView.
     */
    private int                 mSort;
    /**
     * Current direction, 1 ascending or 2 descending; any other value gets the down icon in
     * initView and is toggled to 1 in onClick, just like 2.
     */
    private int                 mState;
    /**
     * Layout id of the highlighted row, set by initView; it stays 0 until initView sees a known
     * sort code, so no row counts as already selected.
     */
    private int                 mId;

    /**
     * Text and icon views of the option rows; initView matches them by view id, so their order in
     * the lists does not matter.
     */
    private ArrayList<TextView>  mTextViewList  = new ArrayList<>();
    private ArrayList<ImageView> mImageViewList = new ArrayList<>();

    public OptionSortDialog(Context context, long folderId, String code, boolean custom, int sort, int state, boolean save) {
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
        // noinspection ConstantConditions
        view.setMinimumWidth(10800);
        view.findViewById(R.id.layout_sort_auto).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_auto));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_auto));
        // The auto row is clickable either way; mCustom only forces layout_sort_auto_item visible,
        // otherwise its visibility comes from the layout.
        if (mCustom) {
            view.findViewById(R.id.layout_sort_auto_item).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.layout_sort_name).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_name));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_name));
        view.findViewById(R.id.layout_sort_type).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_type));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_type));
        view.findViewById(R.id.layout_sort_modify_time).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_modify_time));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_modify_time));
        view.findViewById(R.id.layout_sort_modify_user).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_modify_user));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_modify_user));
        view.findViewById(R.id.layout_sort_size).setOnClickListener(this);
        mTextViewList.add((TextView) view.findViewById(R.id.tv_sort_size));
        mImageViewList.add((ImageView) view.findViewById(R.id.iv_sort_size));
        // Runs after every view is in the lists, so the stored sort and state show when the dialog
        // first appears.
        initView(mSort, mState);
        Window window = getWindow();
        if (null != window) {
            // noinspection ConstantConditions
            WindowManager.LayoutParams params = window.getAttributes();
            // Full screen width, content height, pinned to the bottom edge.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(params);
        }
        setContentView(view);
    }

    /**
     * Maps a sort code to its text view, icon view and row id, selects that text, shows only that
     * icon and stores sort and state. Example: sort 4 with state 1 selects the modify-time text
     * with icon_sort_up; sort 1 selects the auto text with icon_sort_auto whatever the state.
     */
    private void initView(int sort, int state) {
        boolean order = state == 1;
        // Defaults used for sort 1 and for any unknown code; an unknown code leaves mId unchanged
        // and shows icon_sort_down on the auto row.
        int selectedId = R.id.tv_sort_auto;
        int imageId = R.id.iv_sort_auto;
        int resId = R.drawable.icon_sort_down;
        int upId = R.drawable.icon_sort_up;
        int downId = R.drawable.icon_sort_down;
        switch (sort) {
            case 2:
                selectedId = R.id.tv_sort_name;
                imageId = R.id.iv_sort_name;
                resId = order ? upId : downId;
                mId = R.id.layout_sort_name;
                break;
            case 5:
                selectedId = R.id.tv_sort_type;
                imageId = R.id.iv_sort_type;
                resId = order ? upId : downId;
                mId = R.id.layout_sort_type;
                break;
            case 3:
                selectedId = R.id.tv_sort_size;
                imageId = R.id.iv_sort_size;
                resId = order ? upId : downId;
                mId = R.id.layout_sort_size;
                break;
            case 4:
                selectedId = R.id.tv_sort_modify_time;
                imageId = R.id.iv_sort_modify_time;
                resId = order ? upId : downId;
                mId = R.id.layout_sort_modify_time;
                break;
            case 6:
                selectedId = R.id.tv_sort_modify_user;
                imageId = R.id.iv_sort_modify_user;
                resId = order ? upId : downId;
                mId = R.id.layout_sort_modify_user;
                break;
            case 1:
                resId = R.drawable.icon_sort_auto;
                mId = R.id.layout_sort_auto;
                break;
        }
        // 选中排序方式
        for (TextView textView : mTextViewList) {
            if (textView.getId() == selectedId) {
                textView.setSelected(true);
            } else {
                textView.setSelected(false);
            }
        }
        // 切换排序图标
        for (ImageView imageView : mImageViewList) {
            if (imageView.getId() == imageId) {
                imageView.setImageResource(resId);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
        // Besides the first call from onCreate, these fields change only here, that is only after
        // the listener has accepted a request.
        mSort = sort;
        mState = state;
    }

    /**
     * Fire-and-forget: both callbacks ignore the result, so a failed save changes nothing in the
     * dialog.
     */
    private void save() {
        if (!mSave) {
            return;
        }
        // Returns silently when no service can be created for mCode.
        DocWebService service = Retrofit.create(mCode, DocWebService.class, mContext);
        if (null == service) {
            return;
        }
        SortParamInfo info = new SortParamInfo();
        info.setFolderId(mFolderId);
        // Sends the stored fields, not the values of the last tap, so after a refused request the
        // previous choice is posted again.
        info.setOrderType(mSort);
        info.setOrderState(mState);
        service.saveUserOrderColumn(Retrofit.body(info)).enqueue(new StringCallback() {
            @Override
            protected void onFailure() {
                // ignore
            }

            @Override
            protected void onResponse(String response) {
                // ignore
            }
        });
    }

    @Override
    public void onClick(View v) {
        final int vId = v.getId();
        // Without a listener nothing changes and nothing is saved.
        if (null == mListener) {
            return;
        }
        // Auto sort has no direction toggle: it always requests code 1 with the current state.
        if (vId == R.id.layout_sort_auto) {
            if (mListener.onSort(mCustom, 1, mState)) {
                initView(1, mState);
            }
            save();
        } else if (vId == R.id.layout_sort_name) {
            // Tapping the highlighted row flips the direction (1 becomes 2, anything else becomes
            // 1); tapping another row keeps the current direction. Example: with name ascending
            // (2, 1), tapping name requests (2, 2), and if that is accepted, tapping size next
            // requests (3, 2).
            if (vId == mId) {
                if (mState == 1) {
                    if (mListener.onSort(mCustom, 2, 2)) {
                        initView(2, 2);
                    }
                } else {
                    if (mListener.onSort(mCustom, 2, 1)) {
                        initView(2, 1);
                    }
                }
            } else {
                if (mListener.onSort(mCustom, 2, mState)) {
                    initView(2, mState);
                }
            }
            // Runs whether or not onSort returned true.
            save();
        } else if (vId == R.id.layout_sort_type) {
            if (vId == mId) {
                if (mState == 1) {
                    if (mListener.onSort(mCustom, 5, 2)) {
                        initView(5, 2);
                    }
                } else {
                    if (mListener.onSort(mCustom, 5, 1)) {
                        initView(5, 1);
                    }
                }
            } else {
                if (mListener.onSort(mCustom, 5, mState)) {
                    initView(5, mState);
                }
            }
            save();
        } else if (vId == R.id.layout_sort_modify_time) {
            if (vId == mId) {
                if (mState == 1) {
                    if (mListener.onSort(mCustom, 4, 2)) {
                        initView(4, 2);
                    }
                } else {
                    if (mListener.onSort(mCustom, 4, 1)) {
                        initView(4, 1);
                    }
                }
            } else {
                if (mListener.onSort(mCustom, 4, mState)) {
                    initView(4, mState);
                }
            }
            save();
        } else if (vId == R.id.layout_sort_modify_user) {
            if (vId == mId) {
                if (mState == 1) {
                    if (mListener.onSort(mCustom, 6, 2)) {
                        initView(6, 2);
                    }
                } else {
                    if (mListener.onSort(mCustom, 6, 1)) {
                        initView(6, 1);
                    }
                }
            } else {
                if (mListener.onSort(mCustom, 6, mState)) {
                    initView(6, mState);
                }
            }
            save();
        } else if (vId == R.id.layout_sort_size) {
            if (vId == mId) {
                if (mState == 1) {
                    if (mListener.onSort(mCustom, 3, 2)) {
                        initView(3, 2);
                    }
                } else {
                    if (mListener.onSort(mCustom, 3, 1)) {
                        initView(3, 1);
                    }
                }
            } else {
                if (mListener.onSort(mCustom, 3, mState)) {
                    initView(3, mState);
                }
            }
            save();
        }
    }

    /**
     * 文档排序点击监听器
     */
    public void setOnSortClickListener(OnSortClickListener listener) {
        mListener = listener;
    }

    /**
     * A false reply leaves the highlight and fields as they were; onClick never dismisses, so the
     * dialog stays open in either case.
     */
    public interface OnSortClickListener {
        /**
         * 排序
         *
         * @param sort  一级排序（1自动、2名称、3大小、4修改时间、5类型、6修改人）
         * @param state 二级排序（1升序、2降序）
         * @return true允许排序
         */
        boolean onSort(boolean custom, int sort, int state);
    }
}
