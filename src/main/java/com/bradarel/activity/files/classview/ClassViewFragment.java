/*
 * Lists the documents handed in through fragment arguments or a broadcast, and runs a multi-select
 * edit mode over them. onActivityCreated wires the views and a DocAdapter, then gives the "_data"
 * list to LoadTask, which turns each entry into an adapter item in the background and shows or
 * hides the empty text. A long press enters edit mode; row taps then toggle checks, and onClick
 * and onChecked recount the selection and enable copy, cut and delete only when at least one row
 * is checked and the matching UIHelper rights check accepts the checked list. Outside edit mode a
 * tap opens the document through OpenDoc. enterEdit and exitEdit reset the action buttons, slide
 * the edit bars, and call toggleView on a ClassViewActivity host.
 */
package com.bradarel.activity.files.classview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.adapter.DocAdapter;
import com.bradarel.activity.adapter.OnCheckBoxListener;
import com.bradarel.activity.adapter.OnMenuListener;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.files.ClassViewActivity;
import com.bradarel.activity.utils.MenuViewListenerImpl;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.log.Log;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.preferences.Servers;
import com.bradarel.utils.AnimationUtils;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.widget.MessageDialog;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;

import java.util.ArrayList;

public class ClassViewFragment extends ClouDocFragment implements
        View.OnClickListener, RefreshLayout.OnRefreshListener,
        RecyclerViewAdapter.OnItemListener,
        OnMenuListener, OnCheckBoxListener {

    protected static final String TAG = ClassViewFragment.class.getName();

    /**
     * 编辑模式视图。
     */
    protected LinearLayout layout_edit_bottom;
    protected RelativeLayout layout_edit_top;
    protected TextView tv_copy;
    protected TextView tv_cut;
    protected TextView tv_delete;
    protected TextView tv_edit_all;
    protected TextView tv_edit_cancel;
    protected TextView tv_edit_selected;

    protected RefreshLayout mRefresh;
    protected RecyclerView mList;
    protected TextView tv_empty;

    /**
     * Holds both the rows and the check state; LoadTask fills it and every selection handler reads
     * from it.
     */
    protected DocAdapter adapter;
    /**
     * Connection from Servers.connect; its code goes to the copy and cut helpers.
     */
    protected ConnectInfo mConnect;
    /**
     * Folder id taken from the "_id" argument (0 if absent) and passed to the host on refresh.
     */
    protected long mFid = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_files_doc_class_view, container, false);
        mRefresh = (RefreshLayout) view.findViewById(R.id.refresh);
        mList = (RecyclerView) view.findViewById(R.id.list);
        tv_empty = (TextView) view.findViewById(R.id.tv_empty);

        /**
         * 编辑模式视图。
         */
        layout_edit_top = (RelativeLayout) view.findViewById(R.id.layout_edit_top);
        tv_edit_all = (TextView) view.findViewById(R.id.tv_edit_all);
        tv_edit_selected = (TextView) view.findViewById(R.id.tv_edit_selected);
        tv_edit_cancel = (TextView) view.findViewById(R.id.tv_edit_cancel);

        layout_edit_bottom = (LinearLayout) view.findViewById(R.id.layout_edit_bottom);
        tv_copy = (TextView) view.findViewById(R.id.tv_copy);
        tv_cut = (TextView) view.findViewById(R.id.tv_cut);
        tv_delete = (TextView) view.findViewById(R.id.tv_delete);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mConnect = Servers.connect(mActivity);
        tv_empty.setText(R.string.doc_class_view_empty);

        mRefresh.setOnRefreshListener(this);
        // Refresh starts disabled, so swiping does not call onRefresh until it is enabled again.
        mRefresh.setEnabled(false);

        tv_edit_all.setOnClickListener(this);
        tv_edit_cancel.setOnClickListener(this);
        tv_copy.setOnClickListener(this);
        tv_cut.setOnClickListener(this);
        tv_delete.setOnClickListener(this);

        // The edit bars stay hidden until enterEdit slides them in.
        layout_edit_top.setVisibility(View.GONE);
        layout_edit_bottom.setVisibility(View.GONE);

        adapter = new DocAdapter(mActivity, mList, 1);
        // The fragment registers as menu, checkbox and item listener, so every row event comes
        // back to it.
        adapter.setOnMenuListener(this);
        adapter.setOnCheckBoxListener(this);
        adapter.setOnItemListener(this);

        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mList.addItemDecoration(new RecyclerViewDecoration(mList,
                DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
        mList.setAdapter(adapter);

        Bundle args = getArguments();
        if (args != null) {
            mFid = args.getLong("_id", 0);

            ArrayList<BaseBizExInfo> docList = args.getParcelableArrayList("_data");
            // A missing or empty list shows the empty text without starting a LoadTask.
            if (docList != null && !docList.isEmpty()) {
                new LoadTask(docList).execute();
            } else {
                tv_empty.setVisibility(View.VISIBLE);
            }
        } else {
            tv_empty.setVisibility(View.VISIBLE);
        }

        Log.v(TAG, "onActivityCreated() > " + this);
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        // Only the "_action" broadcast reloads; a null list is ignored, while an empty one still
        // runs LoadTask, which shows the empty text.
        if (action.equals("_action")) {
            ArrayList<BaseBizExInfo> docList = intent.getParcelableArrayListExtra("_data");
            if (docList != null) {
                new LoadTask(docList).execute();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Select-all toggles: if every row is checked, all are cleared and the actions are
        // disabled; otherwise all are checked, e.g. 3 of 5 checked becomes 5 of 5 and the label
        // switches to cancel.
        if (view.getId() == R.id.tv_edit_all) {
            ArrayList<BaseBizExInfo> checked = adapter.checked();
            int size = checked.size();
            int total = adapter.list().size();
            if (size == total) {
                adapter.checkedAll(false);
                tv_edit_all.setText(R.string.list_edit_all);
                tv_edit_selected.setText(mActivity.getString(R.string.list_edit_selected, 0));
                tv_copy.setEnabled(false);
                tv_cut.setEnabled(false);
                tv_delete.setEnabled(false);
                tv_copy.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
                tv_cut.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
                tv_delete.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));

            } else {
                adapter.checkedAll(true);
                // Read the selection again, because the first snapshot was taken before
                // checkedAll(true).
                checked = adapter.checked();
                size = checked.size();
                tv_edit_all.setText(R.string.list_edit_all_cancel);
                tv_edit_selected.setText(mActivity.getString(R.string.list_edit_selected, size));
                // Each action button is enabled only if the selection is non-empty and its own
                // rights check passes for the whole checked list; disabled buttons turn grey.
                boolean enable = ((size > 0) && UIHelper.copyRights(checked));
                tv_copy.setEnabled(enable);
                tv_copy.setTextColor(DimensionUtils.color(mActivity,
                        enable ? R.color.color_ff1abc9c : R.color.color_ff999999));
                enable = ((size > 0) && UIHelper.moveRights(checked));
                tv_cut.setEnabled(enable);
                tv_cut.setTextColor(DimensionUtils.color(mActivity,
                        enable ? R.color.color_ff1abc9c : R.color.color_ff999999));
                enable = ((size > 0) && UIHelper.deleteRights(checked));
                tv_delete.setEnabled(enable);
                tv_delete.setTextColor(DimensionUtils.color(mActivity,
                        enable ? R.color.color_ffff5858 : R.color.color_ff999999));
            }
        } else if (view.getId() == R.id.tv_edit_cancel) {
            exitEdit();
        } else if (view.getId() == R.id.tv_copy) {
            ArrayList<BaseBizExInfo> exInfoList = adapter.checked();
            // Copy and cut act on the checked items, then leave edit mode, which clears the
            // selection UI.
            MenuViewListenerImpl.copy(exInfoList, mConnect.code, mActivity);
            exitEdit();
        } else if (view.getId() == R.id.tv_cut) {
            ArrayList<BaseBizExInfo> exInfoList = adapter.checked();
            MenuViewListenerImpl.cut(exInfoList, mConnect.code, mActivity);
            exitEdit();
        } else if (view.getId() == R.id.tv_delete) {
            // Delete first asks for confirmation in a dialog whose confirm button uses the red
            // delete colour.
            final MessageDialog dialog = new MessageDialog(mActivity);
            dialog.setMessage(R.string.list_edit_delete_message);
            dialog.setPositive(R.string.list_edit_delete);
            dialog.setPositiveColor(DimensionUtils.color(mActivity, R.color.color_ffff5858));
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {

                }

                @Override
                public void onNegative() {
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onMenu(View anchor, int position) {

    }

    @Override
    public void onChecked(View anchor, int position) {
        // Flips this row's check, then recomputes everything from the adapter, e.g. 4 rows with 3
        // checked: tapping the fourth gives size 4 = total, so the label becomes cancel-all.
        boolean checked = adapter.isChecked(position);
        adapter.checked(position, !checked);
        ArrayList<BaseBizExInfo> checkedList = adapter.checked();
        int size = checkedList.size();
        if (size == adapter.list().size()) {
            tv_edit_all.setText(R.string.list_edit_all_cancel);

        } else {
            tv_edit_all.setText(R.string.list_edit_all);
        }
        tv_edit_selected.setText(mActivity.getString(R.string.list_edit_selected, size));

        boolean enable = ((size > 0) && UIHelper.copyRights(checkedList));
        tv_copy.setEnabled(enable);
        tv_copy.setTextColor(DimensionUtils.color(mActivity,
                enable ? R.color.color_ff1abc9c : R.color.color_ff999999));
        enable = ((size > 0) && UIHelper.moveRights(checkedList));
        tv_cut.setEnabled(enable);
        tv_cut.setTextColor(DimensionUtils.color(mActivity,
                enable ? R.color.color_ff1abc9c : R.color.color_ff999999));
        enable = ((size > 0) && UIHelper.deleteRights(checkedList));
        tv_delete.setEnabled(enable);
        tv_delete.setTextColor(DimensionUtils.color(mActivity,
                enable ? R.color.color_ffff5858 : R.color.color_ff999999));
    }

    @Override
    public void onItemClick(View view, int position) {
        DocAdapter.ItemInfo itemInfo = adapter.getItem(position);
        // In edit mode a row tap acts like its checkbox.
        if (adapter.isEdit()) {
            onChecked(view, position);
        } else {
            // The tapped item and the whole adapter list are converted through OpenDoc before
            // opening.
            BaseBizExInfo bizExInfo = OpenDoc.make(itemInfo.bizExInfo);
            ArrayList<BaseBizExInfo> bizExInfoList = OpenDoc.makeToBase(adapter.list());
            OpenDoc.open(bizExInfo, bizExInfoList, mActivity);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // A long press only enters edit mode when not already in it, and is always consumed.
        if (!adapter.isEdit()) {
            enterEdit();
        }
        return true;
    }

    @Override
    public void onRefresh() {
        load(mFid);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while editing only leaves edit mode and is consumed; otherwise false lets the host
        // handle the key.
        if (adapter.isEdit()) {
            exitEdit();
            return true;
        }
        return false;
    }

    protected void load(long fid) {
        // Reloading is delegated to the host, and only a ClassViewActivity host reacts.
        if (mActivity instanceof ClassViewActivity) {
            ((ClassViewActivity) mActivity).load(fid);
        }
    }

    /**
     * Opens edit mode with nothing selected: count 0, all three actions disabled and grey, bars
     * slid in from top and bottom.
     */
    protected void enterEdit() {
        adapter.setEdit(true);
        tv_edit_all.setText(R.string.list_edit_all);
        tv_edit_selected.setText(mActivity.getString(R.string.list_edit_selected, 0));
        tv_edit_selected.setVisibility(View.VISIBLE);
        tv_copy.setEnabled(false);
        tv_cut.setEnabled(false);
        tv_delete.setEnabled(false);
        tv_copy.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
        tv_cut.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
        tv_delete.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
        layout_edit_top.startAnimation(AnimationUtils.moveToViewTopLocation());
        layout_edit_top.setVisibility(View.VISIBLE);
        layout_edit_bottom.startAnimation(AnimationUtils.moveToViewBottomLocation());
        layout_edit_bottom.setVisibility(View.VISIBLE);

        if (mActivity instanceof ClassViewActivity) {
            ((ClassViewActivity) mActivity).toggleView();
        }
    }

    /**
     * Mirrors enterEdit with the same reset of the selection UI, but slides the bars out and hides
     * them.
     */
    protected void exitEdit() {
        adapter.setEdit(false);
        tv_edit_all.setText(R.string.list_edit_all);
        tv_edit_selected.setText(mActivity.getString(R.string.list_edit_selected, 0));
        tv_edit_selected.setVisibility(View.VISIBLE);
        tv_copy.setEnabled(false);
        tv_cut.setEnabled(false);
        tv_delete.setEnabled(false);
        tv_copy.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
        tv_cut.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
        tv_delete.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
        layout_edit_top.startAnimation(AnimationUtils.moveToViewTop());
        layout_edit_top.setVisibility(View.GONE);
        layout_edit_bottom.startAnimation(AnimationUtils.moveToViewBottom());
        layout_edit_bottom.setVisibility(View.GONE);

        if (mActivity instanceof ClassViewActivity) {
            ((ClassViewActivity) mActivity).toggleView();
        }
    }

    /**
     * Builds adapter items from BaseBizExInfo entries in doInBackground, then hands them to the
     * adapter on the main thread in onPostExecute; each instance can run once.
     */
    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<DocAdapter.ItemInfo>> {

        /**
         * Inside the task this name is the source list, hiding the fragment's RecyclerView field
         * of the same name.
         */
        ArrayList<BaseBizExInfo> mList;

        LoadTask(ArrayList<BaseBizExInfo> list) {
            this.mList = list;
        }

        @Override
        protected ArrayList<DocAdapter.ItemInfo> doInBackground(Void... args) {
            ArrayList<DocAdapter.ItemInfo> itemInfoList = new ArrayList<>();
            for (BaseBizExInfo bizExInfo : mList) {
                DocAdapter.ItemInfo itemInfo = adapter.make(bizExInfo);
                itemInfoList.add(itemInfo);
            }
            return itemInfoList;
        }

        @Override
        protected void onPostExecute(ArrayList<DocAdapter.ItemInfo> itemInfoList) {
            // After handing the items to the adapter, the empty text follows adapter.isEmpty(), so
            // an empty source list still ends with it visible.
            adapter.set(itemInfoList);
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }
}
