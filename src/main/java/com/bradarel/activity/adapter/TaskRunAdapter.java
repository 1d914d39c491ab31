/*
 * Backs a RecyclerView list of upload and download tasks. Each DocCacheInfo is wrapped by make
 * into an ItemInfo that holds a progress ratio, an icon, a formatted size and a status label. The
 * bulk updates (add, both status overloads, remove, removeChecked) rebuild data through sort,
 * which groups rows by status and puts the newest first within each group. progress instead
 * patches one running row in place. count mirrors data.size() and bounds every lookup loop, so it
 * is reset wherever the list length changes. Edit mode swaps each row's status button for a
 * selection marker, and status-button clicks reach the listener with the row position read from
 * the view tag.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.model.biz.DocCacheInfo;
import com.bradarel.service.IoService;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.ViewInject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 下载、上传任务列表 适配器。
 */
public class TaskRunAdapter extends RecyclerViewAdapter<TaskRunAdapter.ViewHolder> {

    private Context mContext;
    private OnTaskClickListener mListener;
    private LayoutInflater inflater;
    private ArrayList<ItemInfo> data;
    /**
     * Cached size of data, returned by getCount and used as the bound of the search loops; any
     * method that adds or removes rows must refresh it.
     */
    private int         count;          // 列表数量
    private boolean     isEdit;         // 是否编辑
    /**
     * Full screen width in pixels; onBindView multiplies it by an item's scale to size the
     * progress bar, so a task at 0.5 fills half the screen width.
     */
    private int         mProgressWidth; // 上传下载进度的最大宽度

    public TaskRunAdapter(Context context, OnTaskClickListener listener) {
        mContext    = context;
        mListener   = listener;
        inflater    = LayoutInflater.from(mContext);
        data        = new ArrayList<>();
        count       = 0;
        isEdit      = false;
        mProgressWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 刷新列表数据。
     * 按照任务状态排序。
     *
     * @param list  数据源
     */
    public void add(ArrayList<ItemInfo> list) {
        // sort builds a fresh list before data is cleared, so this works even when list is data
        // itself.
        ArrayList<ItemInfo> sorted = sort(list);
        data.clear();
        data.addAll(sorted);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * 包装上传下载任务。
     *
     * @param docCacheInfo  任务
     * @return  包装任务
     */
    public ItemInfo make(DocCacheInfo docCacheInfo) {
        ItemInfo itemInfo = new ItemInfo();
        // Fraction done, for example 512 of 2048 bytes gives 0.25, shown as 25%. Because the
        // division is in double, a zero size does not throw but yields NaN or Infinity.
        itemInfo.scale  = (double) docCacheInfo.getLength() / docCacheInfo.getSize();
        itemInfo.resId  = MimeResource.get(docCacheInfo.getName());
        itemInfo.name   = docCacheInfo.getName();
        itemInfo.size   = FileUtils.formatSize(docCacheInfo.getSize());
        itemInfo.status = docCacheInfo.getStatus();

        // The label depends on direction and status: running (2) and paused (3) show the
        // percentage, waiting (1) and failed (-1) show fixed text. Any other status, or a type
        // that is neither download nor upload, leaves type null.
        if(IoService.isDownload(docCacheInfo.getType())){
            // The cast truncates rather than rounds, so 0.999 shows as 99%.
            int progress = (int) (itemInfo.scale * 100);
            switch (itemInfo.status) {
                case 2:
                    itemInfo.type = mContext.getString(R.string.task_file_downloading, progress + "%");
                    break;
                case 1:
                    itemInfo.type = mContext.getString(R.string.task_file_wait);
                    break;
                case 3:
                    itemInfo.type = mContext.getString(R.string.task_file_downloaded, progress + "%");
                    break;
                case -1:
                    itemInfo.type = mContext.getString(R.string.task_file_download_fail);
                    break;
            }
        } else if (IoService.isUpload(docCacheInfo.getType())) {
            int progress = (int) (itemInfo.scale * 100);
            switch (itemInfo.status) {
                case 2:
                    itemInfo.type = mContext.getString(R.string.task_file_uploading, progress + "%");
                    break;
                case 1:
                    itemInfo.type = mContext.getString(R.string.task_file_wait);
                    break;
                case 3:
                    itemInfo.type = mContext.getString(R.string.task_file_uploaded, progress + "%");
                    break;
                case -1:
                    itemInfo.type = mContext.getString(R.string.task_file_uploading_fail);
                    break;
            }
        }

        // A freshly wrapped item is always unchecked, so rebuilding a row through make also drops
        // its selection.
        itemInfo.checked    = false;
        itemInfo.docCacheInfo = docCacheInfo;
        return itemInfo;
    }

    /** 更新任务进度。 */
    public void progress(long fId, String version, String serverCode, long progress) {
        // A task is identified by fId, version and serverCode together, and the first match wins;
        // the stored version and serverCode must be non-null, since equals is called on them.
        int index = -1;
        for (int i = 0; i < count; i++) {
            ItemInfo itemInfo = getItem(i);
            if (itemInfo.docCacheInfo.getfId() == fId
                    && itemInfo.docCacheInfo.getVersion().equals(version)
                    && itemInfo.docCacheInfo.getServerCode().equals(serverCode)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return; // item not found
        }

        ItemInfo itemInfo = getItem(index);
        // Only running rows accept progress, so late updates for waiting, paused or failed tasks
        // are ignored.
        if (itemInfo.status != 2) {
            return;
        }

        DocCacheInfo docCacheInfo = itemInfo.docCacheInfo;
        // This writes into the same DocCacheInfo the row holds, so all() and the selection queries
        // see the new length too.
        docCacheInfo.setLength(progress);
        itemInfo.scale  = (double) docCacheInfo.getLength() / docCacheInfo.getSize();
        itemInfo.status = docCacheInfo.getStatus();
        itemInfo.docCacheInfo = docCacheInfo;
        if (IoService.isDownload(docCacheInfo.getType())) {
            // The status is known to be 2 here, so only the in-progress label is needed.
            String p = ((int)(itemInfo.scale * 100)) + "%";
            itemInfo.type = mContext.getString(R.string.task_file_downloading, p);
        } else if (IoService.isUpload(docCacheInfo.getType())) {
            String p = ((int)(itemInfo.scale * 100)) + "%";
            itemInfo.type = mContext.getString(R.string.task_file_uploading, p);
        }

        // sort is not rerun, so the row keeps its index and a single-item refresh is enough.
        data.set(index, itemInfo);
        notifyItemChanged(index);
    }

    /** 暂停/开始下载任务。 */
    public void status(int position, int status) {
        // position is an index into the current sorted list, such as the one the click listener
        // passes on.
        ItemInfo itemInfo = getItem(position);
        DocCacheInfo docCacheInfo = itemInfo.docCacheInfo;
        docCacheInfo.setStatus(status);
        // Rebuilding through make recomputes scale and the label for the new status, and clears
        // the checked flag.
        itemInfo = make(docCacheInfo);
        data.set(position, itemInfo);
        // Re-sorting after a status change can move the item to another index, so the whole list
        // is redrawn.
        ArrayList<ItemInfo> list = sort(data);
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    /** 根据状态刷新任务列表。 */
    public void status(long fId, String version, String serverCode, int status) {
        // Same fId, version and serverCode match as progress; an unknown task is silently ignored.
        int index = -1;
        for (int i = 0; i < count; i++) {
            ItemInfo itemInfo = getItem(i);
            if (itemInfo.docCacheInfo.getfId() == fId
                    && itemInfo.docCacheInfo.getVersion().equals(version)
                    && itemInfo.docCacheInfo.getServerCode().equals(serverCode)){
                index = i;
                break;
            }
        }
        if (index == -1) {
            return; // item not found
        }

        ItemInfo itemInfo = getItem(index);
        DocCacheInfo docCacheInfo = itemInfo.docCacheInfo;
        docCacheInfo.setStatus(status);
        itemInfo = make(docCacheInfo);
        data.set(index, itemInfo);
        ArrayList<ItemInfo> list = sort(data);
        data.clear();
        data.addAll(list);
        // As in the positional overload, the re-sorted list may no longer hold this item at index;
        // the whole list is refreshed.
        notifyDataSetChanged();
    }

    /**
     * 设置是否可以多选。
     *
     * @param isEdit    true-多选；false-单选。
     */
    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        // Leaving edit mode clears every check, so the next edit session starts with nothing
        // selected.
        if (!this.isEdit) {
            for (int i = 0; i < count; i++) {
                ItemInfo itemInfo = data.get(i);
                itemInfo.checked = false;
                data.set(i, itemInfo);
            }
        }
        notifyDataSetChanged();
    }

    /** 当前列表是否可以多选。 */
    public boolean isEdit() {
        return isEdit;
    }

    /** 选中条目。 */
    public void checked(int position) {
        ItemInfo itemInfo = getItem(position);
        // Toggles the row, so a second tap deselects it.
        itemInfo.checked = !itemInfo.checked;
        data.set(position, itemInfo);
        notifyItemChanged(position);
    }

    /** 全选或者反选。 */
    public void checkedAll(boolean selected) {
        // Sets every row to the same state rather than inverting each one.
        for (int i = 0; i < count; i++) {
            ItemInfo itemInfo = data.get(i);
            itemInfo.checked = selected;
            data.set(i, itemInfo);
        }
        notifyDataSetChanged();
    }

    /** 当前列表所有任务。 */
    public ArrayList<DocCacheInfo> all() {
        // Tasks come back in display order, that is, in sorted order.
        ArrayList<DocCacheInfo> list = new ArrayList<>();
        for (ItemInfo itemInfo : data) {
            list.add(itemInfo.docCacheInfo);
        }
        return list;
    }

    /** 所有已暂停、下载失败的任务。 */
    public ArrayList<DocCacheInfo> startAll() {
        ArrayList<DocCacheInfo> list = new ArrayList<>();
        for (ItemInfo itemInfo : data) {
            // Collects paused (3) and failed (-1) rows.
            if (itemInfo.status == 3
                    || itemInfo.status == -1) {
                list.add(itemInfo.docCacheInfo);
            }
        }
        return list;
    }

    /** 所有未暂停、未下载失败的任务。 */
    public ArrayList<DocCacheInfo> stopAll() {
        ArrayList<DocCacheInfo> list = new ArrayList<>();
        for (ItemInfo itemInfo : data) {
            // Collects waiting (1) and running (2) rows, which complement the set returned by
            // startAll.
            if (itemInfo.status == 1
                    || itemInfo.status == 2) {
                list.add(itemInfo.docCacheInfo);
            }
        }
        return list;
    }

    /** 当前列表所有选中的任务。 */
    public ArrayList<DocCacheInfo> checked() {
        ArrayList<DocCacheInfo> list = new ArrayList<>();
        for (ItemInfo itemInfo : data) {
            if (itemInfo.checked) {
                list.add(itemInfo.docCacheInfo);
            }
        }
        return list;
    }

    /**
     * 删除指定任务。
     *
     * @return  true-删除成功；false-删除失败
     */
    public boolean remove(long fId, String version, String serverCode) {
        // Returns false without touching the list when no row matches.
        int index = -1;
        for (int i = 0; i < count; i++) {
            ItemInfo itemInfo = getItem(i);
            if (itemInfo.docCacheInfo.getfId() == fId
                    && itemInfo.docCacheInfo.getVersion().equals(version)
                    && itemInfo.docCacheInfo.getServerCode().equals(serverCode)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return false; // item not found
        }

        data.remove(index);
        ArrayList<ItemInfo> list = sort(data);
        data.clear();
        data.addAll(list);
        // The list has shrunk, so count must follow or getCount would overrun data.
        count = data.size();
        notifyDataSetChanged();
        return true;
    }

    /** 删除选中的任务。 */
    public boolean removeChecked() {
        // Matches are gathered first and removed afterwards, because removing inside the for-each
        // loop would throw ConcurrentModificationException.
        ArrayList<ItemInfo> removeList = new ArrayList<>();
        for (ItemInfo itemInfo : data) {
            if (itemInfo.checked) {
                removeList.add(itemInfo);
            }
        }
        if (removeList.isEmpty()) {
            return false; // item not exist
        }

        // ItemInfo does not override equals, so removeAll drops exactly these instances.
        data.removeAll(removeList);
        // removeList is reused as the buffer for the sorted result before it is copied back into
        // data.
        removeList.clear();
        removeList.addAll(sort(data));
        data.clear();
        data.addAll(removeList);
        count = data.size();
        notifyDataSetChanged();
        return true;
    }

    /** 删除当前列表中的所有任务。 */
    public void removeAll() {
        data.clear();
        count = 0;
        notifyDataSetChanged();
    }

    /** 按照任务状态排序。 */
    private ArrayList<ItemInfo> sort(ArrayList<ItemInfo> list) {
        // Splits rows into one bucket per status; a row whose status is none of 2, 1, 3 or -1 is
        // left out of the result.
        ArrayList<ItemInfo> srcList   = list;
        ArrayList<ItemInfo> runList   = new ArrayList<>();
        ArrayList<ItemInfo> waitList  = new ArrayList<>();
        ArrayList<ItemInfo> stopList  = new ArrayList<>();
        ArrayList<ItemInfo> errorList = new ArrayList<>();
        for (ItemInfo itemInfo : srcList) {
            switch (itemInfo.status) {
                case 2:
                    runList.add(itemInfo);
                    break;
                case 1:
                    waitList.add(itemInfo);
                    break;
                case 3:
                    stopList.add(itemInfo);
                    break;
                case -1:
                    errorList.add(itemInfo);
                    break;
            }
        }

        if (!runList.isEmpty()) {
            // Each bucket is ordered by mComparator, newest time first; Collections.sort is
            // stable, so equal times keep their input order.
            Collections.sort(runList, mComparator);
        }
        if (!waitList.isEmpty()) {
            Collections.sort(waitList, mComparator);
        }
        if (!stopList.isEmpty()) {
            Collections.sort(stopList, mComparator);
        }
        if (!errorList.isEmpty()) {
            Collections.sort(errorList, mComparator);
        }

        // Final order is running, then waiting, then paused, then failed, so active work stays at
        // the top.
        ArrayList<ItemInfo> destList = new ArrayList<>();
        destList.addAll(runList);
        destList.addAll(waitList);
        destList.addAll(stopList);
        destList.addAll(errorList);
        return destList;
    }

    @Override
    public int getCount() {
        // This reports the cached count, not data.size(), so it only changes where count is
        // reassigned.
        return count;
    }

    @Override
    public ItemInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_task_run_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindView(ViewHolder vh, int position) {
        ItemInfo itemInfo = getItem(position);
        vh.iv_selected.setSelected(itemInfo.checked);
        vh.iv_icon.setImageResource(itemInfo.resId);
        vh.tv_name.setText(itemInfo.name);
        vh.tv_size.setText(itemInfo.size);
        vh.tv_type.setText(itemInfo.type);
        // The tag records the bind-time position; mClickListener reads it back to tell the
        // listener which row was tapped.
        vh.iv_status.setTag(position);
        vh.iv_status.setOnClickListener(mClickListener);
        // Waiting and running share the start icon and one bar colour; paused and failed share the
        // stop icon and another bar colour.
        switch (itemInfo.status) {
            case 2:
            case 1:
                vh.iv_status.setImageResource(R.drawable.icon_task_status_start);
                vh.v_progress.setBackgroundColor(0xFFC9F6ED);
                break;
            case 3:
                vh.iv_status.setImageResource(R.drawable.icon_task_status_stop);
                vh.v_progress.setBackgroundColor(0xFFF2F2F2);
                break;
            case -1:
                vh.iv_status.setImageResource(R.drawable.icon_task_status_stop);
                vh.v_progress.setBackgroundColor(0xFFF2F2F2);
                break;
        }
        // Failed rows get a distinct label colour; every other status uses the default one.
        if (itemInfo.status == -1) {
            vh.tv_type.setTextColor(0xFFFF0000);
        } else {
            vh.tv_type.setTextColor(0xFF999999);
        }
        // For example, a scale of 0.25 on a 1080-pixel screen gives a 270-pixel bar. NaN fails
        // this test, so a zero-size task hides its bar.
        if (itemInfo.scale > 0.0) {
            ViewGroup.LayoutParams params = vh.v_progress.getLayoutParams();
            params.width = (int) (itemInfo.scale * mProgressWidth);
            vh.v_progress.setLayoutParams(params);
            vh.v_progress.setVisibility(View.VISIBLE);
        } else {
            vh.v_progress.setVisibility(View.GONE);
        }

        // In edit mode the selection marker replaces the status button, so status clicks cannot
        // fire while selecting.
        if (isEdit) {
            vh.iv_selected.setVisibility(View.VISIBLE);
            vh.iv_status.setVisibility(View.GONE);
        } else {
            vh.iv_selected.setVisibility(View.GONE);
            vh.iv_status.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds one row's views; each field's annotation names the view id it is bound to when
     * ViewInject.inject runs in the constructor.
     */
    final class ViewHolder extends RecyclerView.ViewHolder {
        @ViewInject.id(R.id.iv_selected)
        ImageView iv_selected;
        @ViewInject.id(R.id.iv_status)
        ImageView iv_status;
        @ViewInject.id(R.id.iv_icon)
        ImageView iv_icon;
        @ViewInject.id(R.id.tv_name)
        TextView  tv_name;
        @ViewInject.id(R.id.tv_size)
        TextView  tv_size;
        @ViewInject.id(R.id.tv_type)
        TextView  tv_type;
        @ViewInject.id(R.id.v_progress)
        View      v_progress;
        public ViewHolder(View itemView) {
            super(itemView);
            ViewInject.inject(this, itemView);
        }
    }

    /**
     * Display-ready row data built by make. scale is private but still readable and writable from
     * the enclosing adapter.
     */
    public static final class ItemInfo {
        public String        name;
        public String        size;
        public int           status;
        public int           resId;
        public String        type;
        public boolean       checked;
        public DocCacheInfo  docCacheInfo;
        private double       scale; // 下载或上传的进度比例
    }

    /**
     * Receives status-button taps with the clicked view and its row position.
     */
    public interface OnTaskClickListener {
        void onClick(View v, int position);
    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views without an Integer tag are ignored, which keeps the parse below from failing.
            if (!(v.getTag() instanceof Integer)) {
                return;
            }
            // The tag is turned into a string and parsed back into the same int position.
            int position = Integer.valueOf(String.valueOf(v.getTag()));
            if (mListener != null) {
                mListener.onClick(v, position);
            }
        }
    };

    /**
     * Orders by time in descending order. It compares explicitly instead of subtracting, so large
     * long values cannot overflow into a wrong sign.
     */
    private final Comparator<ItemInfo> mComparator = new Comparator<ItemInfo>() {
        @Override
        public int compare(ItemInfo o1, ItemInfo o2) {
            if (o2.docCacheInfo.getTime() > o1.docCacheInfo.getTime()) {
                return 1;
            } else if (o2.docCacheInfo.getTime() < o1.docCacheInfo.getTime()) {
                return -1;
            }
            return 0;
        }
    };
}
