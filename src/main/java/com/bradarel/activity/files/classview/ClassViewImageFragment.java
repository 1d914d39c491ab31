/*
 * Shows a three-column grid of image entries for one folder, with a multi-select edit mode for
 * copy, move and delete. The entry list arrives in the fragment arguments or later through
 * onReceive. LoadTask turns each entry, on a background thread, into an ItemInfo pointing at
 * either a fully downloaded file or a cached thumbnail path, then hands the result to the inner
 * adapter. The adapter draws each cell from that local file when it exists and otherwise downloads
 * a thumbnail into the same path. Edit state lives in the adapter's isEdit flag and each
 * ItemInfo.isChecked; the click handlers rebuild the header text and action buttons from
 * adapter.checked() after every change.
 */
package com.bradarel.activity.files.classview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bradarel.R;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.files.ClassViewActivity;
import com.bradarel.activity.utils.MenuViewListenerImpl;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.log.Cache;
import com.bradarel.log.Log;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.ProgressCallback;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.service.core.KeyUtils;
import com.bradarel.utils.AnimationUtils;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.api.PreviewService;
import com.bradarel.widget.MessageDialog;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;

import java.io.File;
import java.util.ArrayList;

public class ClassViewImageFragment extends ClouDocFragment implements View.OnClickListener,
        RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener {
    protected static final String TAG = ClassViewImageFragment.class.getName();
    
    /**
     * Pull-to-refresh container; its gesture is switched off in onActivityCreated, so onRefresh
     * only runs if something else enables it.
     */
    protected RefreshLayout mRefresh;
    protected RecyclerView mList;
    protected TextView tv_empty;

    protected RelativeLayout layout_edit_top; //编辑模式-顶部菜单。
    protected TextView tv_edit_all, tv_edit_selected, tv_edit_cancel; //全选、选中数量、取消。
    protected LinearLayout layout_edit_bottom; //编辑模式-底部菜单。
    protected TextView tv_copy, tv_cut, tv_delete; //拷贝、转移、删除。

    /**
     * Folder id taken from the "_id" argument (0 when absent) and passed to the host activity by
     * load().
     */
    protected long mFid;
    ClassViewImageAdapter adapter;
    RequestManager mRequestImage;

    /**
     * Only looks up views here; listeners, the adapter and the initial data are wired in
     * onActivityCreated, after mActivity is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_files_doc_class_view_image, container, false);

        mRefresh = view.findViewById(R.id.refresh);
        mList = view.findViewById(R.id.list);
        tv_empty = view.findViewById(R.id.tv_empty);
        layout_edit_top = view.findViewById(R.id.layout_edit_top);
        tv_edit_all = view.findViewById(R.id.tv_edit_all);
        tv_edit_selected = view.findViewById(R.id.tv_edit_selected);
        tv_edit_cancel = view.findViewById(R.id.tv_edit_cancel);
        layout_edit_bottom = view.findViewById(R.id.layout_edit_bottom);
        tv_copy = view.findViewById(R.id.tv_copy);
        tv_cut = view.findViewById(R.id.tv_cut);
        tv_delete = view.findViewById(R.id.tv_delete);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tv_empty.setText(R.string.doc_class_view_empty);

        mRefresh.setOnRefreshListener(this);
        mRefresh.setEnabled(false);

        tv_edit_all.setOnClickListener(this);
        tv_edit_cancel.setOnClickListener(this);

        tv_copy.setOnClickListener(this);
        tv_cut.setOnClickListener(this);
        tv_delete.setOnClickListener(this);

        layout_edit_top.setVisibility(View.GONE);
        layout_edit_bottom.setVisibility(View.GONE);

        // Shared Glide defaults for every cell. The same drawable is used while loading and on
        // error, and the image is centre-cropped into the square cell. DiskCacheStrategy.NONE
        // keeps no disk copy of its own, because every source is already a local file.
        RequestOptions option = new RequestOptions();
        option.diskCacheStrategy(DiskCacheStrategy.NONE);
        option.placeholder(R.drawable.image_default);
        option.error(R.drawable.image_default);
        option.centerCrop();
        this.mRequestImage = Glide.with(this).setDefaultRequestOptions(option);

        // The adapter needs mRequestImage, so it must be built after the Glide options above.
        adapter = new ClassViewImageAdapter(mActivity, mRequestImage);
        adapter.setOnItemListener(this);
        // The span count 3 must match ClassViewImageAdapter.COLUMN and the 2.5f spacing must match
        // DECORATION. The adapter computes the cell height from those constants, so changing only
        // one side leaves cells that are no longer square.
        GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 3);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        mList.setLayoutManager(layoutManager);
        mList.addItemDecoration(new RecyclerViewDecoration(mList, DimensionUtils.color(mActivity,
                R.color.color_ff313548), 2.5f));
        mList.setAdapter(adapter);

        // With no arguments, or an empty or missing "_data" list, nothing is loaded and only the
        // empty-state text is shown.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFid = bundle.getLong("_id", 0);
            ArrayList<BaseBizExInfo> list = bundle.getParcelableArrayList("_data");
            if (null != list && !list.isEmpty()) {
                new LoadTask(list).execute();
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
        // Replaces the grid when an "_action" intent carries a "_data" list. A null list is
        // ignored, while an empty one clears the grid and shows the empty text via LoadTask.
        if (action.equals("_action")) {
            ArrayList<BaseBizExInfo> list = intent.getParcelableArrayListExtra("_data");
            if (null != list) {
                new LoadTask(list).execute();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Acts as a toggle. When every item is already checked, this clears all selections and
        // disables the three actions. Otherwise it checks all items and enables each action only
        // if UIHelper grants that right for the whole selection.
        if (v.getId() == R.id.tv_edit_all) {
            if (adapter.checked().size() == adapter.getItemCount()) {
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

                ArrayList<BaseBizExInfo> list = adapter.checked();
                final int size = list.size();

                tv_edit_all.setText(R.string.list_edit_all_cancel);
                tv_edit_selected.setText(mActivity.getString(R.string.list_edit_selected, size));

                // Each action needs a non-empty selection plus the matching UIHelper right over
                // all selected entries; disabled buttons get the shared disabled colour.
                final boolean copy = size > 0 && UIHelper.copyRights(list);
                tv_copy.setEnabled(copy);
                tv_copy.setTextColor(DimensionUtils.color(mActivity, copy ? R.color.color_ff1abc9c : R.color.color_ff999999));
                boolean cut = size > 0 && UIHelper.moveRights(list);
                tv_cut.setEnabled(cut);
                tv_cut.setTextColor(DimensionUtils.color(mActivity, cut ? R.color.color_ff1abc9c : R.color.color_ff999999));
                boolean delete = size > 0 && UIHelper.deleteRights(list);
                tv_delete.setEnabled(delete);
                tv_delete.setTextColor(DimensionUtils.color(mActivity, delete ? R.color.color_ffff5858 : R.color.color_ff999999));
            }
        } else if (v.getId() == R.id.tv_edit_cancel) {
            exitEdit();
        } else if (v.getId() == R.id.tv_copy) {
            ArrayList<BaseBizExInfo> list = adapter.checked();
            MenuViewListenerImpl.copy(list, Servers.code(mActivity), mActivity);
            exitEdit();
        } else if (v.getId() == R.id.tv_cut) {
            ArrayList<BaseBizExInfo> list = adapter.checked();
            MenuViewListenerImpl.cut(list, Servers.code(mActivity), mActivity);
            exitEdit();
        } else if (v.getId() == R.id.tv_delete) {
            MessageDialog dialog = new MessageDialog(mActivity);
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
    public void onItemClick(View view, int position) {
        ClassViewImageAdapter.ItemInfo item = adapter.getItem(position);
        if (adapter.isEdit()) {
            adapter.checked(position);

            ArrayList<BaseBizExInfo> list = adapter.checked();
            final int size = list.size();
            // The "select all" label flips to its cancel wording only when every item is checked,
            // keeping it in step with the toggle logic in onClick.
            if (size == adapter.getItemCount()) {
                tv_edit_all.setText(R.string.list_edit_all_cancel);
            } else {
                tv_edit_all.setText(R.string.list_edit_all);
            }
            tv_edit_selected.setText(mActivity.getString(R.string.list_edit_selected, size));

            final boolean copy = size > 0 && UIHelper.copyRights(list);
            tv_copy.setEnabled(copy);
            tv_copy.setTextColor(DimensionUtils.color(mActivity, copy ? R.color.color_ff1abc9c : R.color.color_ff999999));
            final boolean cut = size > 0 && UIHelper.moveRights(list);
            tv_cut.setEnabled(cut);
            tv_cut.setTextColor(DimensionUtils.color(mActivity, cut ? R.color.color_ff1abc9c : R.color.color_ff999999));
            final boolean delete = size > 0 && UIHelper.deleteRights(list);
            tv_delete.setEnabled(delete);
            tv_delete.setTextColor(DimensionUtils.color(mActivity, delete ? R.color.color_ffff5858 : R.color.color_ff999999));
        } else {
            OpenDoc.open(OpenDoc.make(item.info), OpenDoc.makeToBase(adapter.list()), mActivity);
        }
    }

    /**
     * Returns true so the long press counts as handled.
     */
    @Override
    public boolean onItemLongClick(View view, int position) {
        return true;
    }

    @Override
    public void onRefresh() {
        load(mFid);
    }

    /**
     * While editing, a key press leaves edit mode and is consumed. Otherwise false lets the host
     * handle it, for example as a normal back press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (adapter.isEdit()) {
            exitEdit();
            return true;
        }
        return false;
    }

    /**
     * Builds ItemInfo objects off the main thread because adapter.make checks files on disk. Its
     * mList is the entry list and shadows the fragment's RecyclerView field of the same name.
     */
    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<ClassViewImageAdapter.ItemInfo>> {
        ArrayList<BaseBizExInfo> mList;

        LoadTask(ArrayList<BaseBizExInfo> list) {
            this.mList = list;
        }

        @Override
        protected ArrayList<ClassViewImageAdapter.ItemInfo> doInBackground(Void... voids) {
            ArrayList<ClassViewImageAdapter.ItemInfo> list = new ArrayList<>();
            for (BaseBizExInfo info : mList) {
                list.add(adapter.make(info));
            }
            return list;
        }

        /**
         * Runs on the main thread. It replaces the adapter data in one step and then shows or
         * hides the empty text to match.
         */
        @Override
        protected void onPostExecute(ArrayList<ClassViewImageAdapter.ItemInfo> list) {
            adapter.set(list);
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reloading is delegated to the host; if it is not a ClassViewActivity the call does nothing.
     */
    protected void load(long fid) {
        if (mActivity instanceof ClassViewActivity) {
            ((ClassViewActivity) mActivity).load(fid);
        }
    }

    /**
     * Starts with nothing selected, so the counter shows 0 and all three actions are disabled
     * until a cell is tapped. The top and bottom menus slide into view, and a ClassViewActivity
     * host is told through toggleView.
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
     * Mirrors enterEdit: setEdit(false) clears every check, the labels and buttons are reset, and
     * both menus slide out and are hidden. Because this is the only exit path, the host's
     * toggleView is called once per enter and once per exit.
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
     * Holds the grid data and selection state. Each cell is a square sized from the screen width,
     * and its image comes from a local file or from a thumbnail download.
     */
    private class ClassViewImageAdapter extends RecyclerViewAdapter<ClassViewImageAdapter.ViewHolder> {
        static final int COLUMN = 3;
        static final float DECORATION = 2.5f;
        Context mContext;
        LayoutInflater inflater;
        ArrayList<ItemInfo> data;
        /**
         * Mirrors data.size() and is updated only in set(); setEdit and checkedAll loop up to it.
         */
        int count;
        boolean isEdit;
        /**
         * mWidth and mHeight are one third of the screen width and height. They are sent as the
         * requested thumbnail size, so a 1080×1920 screen asks for 360×640.
         */
        int mWidth;
        int mHeight;
        int mItemHeight;
        RequestManager mRequestImage;

        /**
         * mItemHeight takes off the spacing on both sides before dividing by the column count. For
         * example, with a 1080 px wide screen and a 2.5 dp spacing that converts to 7.5 px, the
         * height is (1080 - 15) / 3 = 355 px.
         */
        ClassViewImageAdapter(Context context, RequestManager requestManager) {
            this.mContext = context;
            this.mRequestImage = requestManager;
            this.inflater = LayoutInflater.from(context);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            mWidth = displayMetrics.widthPixels / COLUMN;
            mHeight = displayMetrics.heightPixels / COLUMN;
            float decoration = DimensionUtils.dp2px(DECORATION, context);
            mItemHeight = (int) ((displayMetrics.widthPixels - 2 * decoration) / COLUMN);
            this.data = new ArrayList<>();
            this.count = 0;
        }

        public void set(ArrayList<ItemInfo> list) {
            this.data.clear();
            this.data.addAll(list);
            this.count = data.size();
            notifyDataSetChanged();
        }

        /**
         * Every new item starts unchecked. If the downloaded copy exists and its length equals the
         * entry's reported size, that full file is shown. Otherwise the cached thumbnail path,
         * keyed on fid, version and server code, is used even if no file exists there yet.
         */
        public ItemInfo make(BaseBizExInfo info) {
            ItemInfo i = new ItemInfo();
            i.isChecked = false;
            i.isVideo = false;
            i.info = info;

            long fid = info.getFid();
            String version = info.getVersion();
            String serverCode = info.getServerCode();
            String key = Cache.generate(KeyUtils.toKey(fid, version, serverCode));

            File file = Cache.download(mActivity, fid, version, serverCode);
            if (file.exists() && file.length() == info.getFileSize()) {
                i.file = file;
            } else {
                i.file = Cache.thumbnail(mActivity, key);
            }
            return i;
        }

        /**
         * Leaving edit mode unchecks every item, so selections never carry over into the next edit
         * session. A full rebind then shows or hides the check boxes.
         */
        public void setEdit(boolean isEdit) {
            if (!isEdit) {
                for (int i = 0; i < count; i++) {
                    ItemInfo item = data.get(i);
                    item.isChecked = false;
                    data.set(i, item);
                }
            }
            this.isEdit = isEdit;
            notifyDataSetChanged();
        }

        public boolean isEdit() {
            return isEdit;
        }

        /**
         * Returns the entries in grid order; onItemClick passes this list to OpenDoc.
         */
        public ArrayList<BaseBizExInfo> list() {
            ArrayList<BaseBizExInfo> list = new ArrayList<>();
            for (int i = 0, size = data.size(); i < size; i++) {
                list.add(data.get(i).info);
            }
            return list;
        }

        /**
         * Returns the checked entries in grid order. Callers compare its size with getItemCount()
         * to decide whether everything is selected.
         */
        public ArrayList<BaseBizExInfo> checked() {
            ArrayList<BaseBizExInfo> list = new ArrayList<>();
            for (int i = 0, size = data.size(); i < size; i++) {
                if (data.get(i).isChecked) {
                    list.add(data.get(i).info);
                }
            }
            return list;
        }

        /**
         * Flips one item's check and rebinds only that cell.
         */
        public void checked(int position) {
            ItemInfo item = getItem(position);
            item.isChecked = !item.isChecked;
            data.set(position, item);
            notifyItemChanged(position);
        }

        public void checkedAll(boolean isChecked) {
            for (int i = 0; i < count; i++) {
                ItemInfo item = data.get(i);
                item.isChecked = isChecked;
                data.set(i, item);
            }
            notifyDataSetChanged();
        }

        @Override
        public ItemInfo getItem(int position) {
            return data.get(position);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.layout_browser_image_item, parent, false);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = mItemHeight;
            v.setLayoutParams(params);
            return new ViewHolder(v);
        }

        /**
         * A checked cell in edit mode shows the mask and a selected check box. Outside edit mode
         * both are hidden whatever isChecked holds.
         */
        @Override
        public void onBindView(ViewHolder holder, int position) {
            ItemInfo item = getItem(position);
            if (isEdit) {
                if (item.isChecked) {
                    holder.iv_mask.setVisibility(View.VISIBLE);
                    holder.iv_check_box.setSelected(true);
                } else {
                    holder.iv_mask.setVisibility(View.GONE);
                    holder.iv_check_box.setSelected(false);
                }
                holder.iv_check_box.setVisibility(View.VISIBLE);
            } else {
                holder.iv_check_box.setVisibility(View.GONE);
                holder.iv_mask.setVisibility(View.GONE);
            }

            // Tags the ImageView with the file it should show, so a late download callback can
            // tell whether this recycled view still belongs to the same item.
            holder.iv_thumbnail.setTag(R.id.iv_thumbnail, item.file);
            // A missing file means no full download and no cached thumbnail yet, so a thumbnail is
            // fetched and written to that path.
            if (item.file.exists()) {
                mRequestImage.load(item.file).into(holder.iv_thumbnail);
            } else {
                loadImage(holder.iv_thumbnail, item);
            }
        }

        final class ViewHolder extends RecyclerView.ViewHolder {
            ImageView iv_thumbnail, iv_mask, iv_check_box;

            ViewHolder(View itemView) {
                super(itemView);
                this.iv_thumbnail = itemView.findViewById(R.id.iv_thumbnail);
                this.iv_mask = itemView.findViewById(R.id.iv_mask);
                this.iv_check_box = itemView.findViewById(R.id.iv_check_box);
            }
        }

        /**
         * Requests a thumbnail sized mWidth × mHeight for the entry's fid from the current server.
         * The response is streamed to the item's file path by OnDownloadCallback.
         */
        private void loadImage(ImageView imageView, ItemInfo info) {
            long fid = info.info.getFid();
            int width = mWidth;
            int height = mHeight;
            String serverCode = Servers.code(mActivity);
            String url = URL.thumbnail(serverCode, mActivity, fid, width, height);
            OnDownloadCallback callback = new OnDownloadCallback(imageView, info.file);
            Retrofit.download(mActivity, url, callback).create(PreviewService.class).thumbnail(url).enqueue(callback);
        }

        class OnDownloadCallback extends ProgressCallback {
            ImageView imageView;

            OnDownloadCallback(ImageView imageView, File file) {
                super(file, type.write);
                this.imageView = imageView;
            }

            @Override
            protected void onProgress(long read, long total) {
            }

            @Override
            protected void onResponse(String message) {
                // Draws the image only if the file was written and the view's tag still names this
                // file. A cell recycled for another item while the download ran keeps its new
                // image.
                if (mFile.exists() && mFile.equals(imageView.getTag(R.id.iv_thumbnail))) {
                    mRequestImage.load(mFile).into(imageView);
                }
            }

            @Override
            protected void onFailure(int status) {
            }
        }

        /**
         * Per-cell state: the selection flag, the wrapped entry and the local file, full download
         * or thumbnail path, that the cell draws from.
         */
        class ItemInfo {
            boolean isChecked;
            boolean isVideo;
            File file;
            BaseBizExInfo info;

            ItemInfo() {
            }
        }
    }
}
