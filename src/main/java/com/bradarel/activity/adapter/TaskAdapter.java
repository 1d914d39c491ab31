/*
 * Backs a RecyclerView list of cached documents: make turns each DocCacheInfo into an ItemInfo
 * whose icon, date text and size text are worked out once, and add swaps those rows in as the
 * whole list. Edit mode shows a selection mark on every row; checked(int) flips one row, checked()
 * collects the marked documents and removeChecked drops them. The count field mirrors the list
 * size and is what getCount reports, so it is reset after each change to the list.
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
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.ViewInject;

import java.util.ArrayList;
import java.util.Date;

public class TaskAdapter extends RecyclerViewAdapter<TaskAdapter.ViewHolder> {
    LayoutInflater inflater;
    ArrayList<ItemInfo> data;
    boolean isEdit;
    int count;

    public TaskAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        data = new ArrayList<>();
        count = 0;
        isEdit = false;
    }

    public void add(ArrayList<ItemInfo> list) {
        // Clearing first makes add a full replacement of the rows, not an append.
        data.clear();
        data.addAll(list);

        count = data.size();
        notifyDataSetChanged();
    }

    public ItemInfo make(DocCacheInfo info) {
        ItemInfo item = new ItemInfo();
        item.resId = MimeResource.get(info.getName());
        item.name = info.getName();
        item.date = TimeUtils.formatYearDayTime(new Date(info.getTime()));
        item.size = FileUtils.formatSize(info.getSize());
        // New rows always start unmarked, whatever was marked in a list shown before.
        item.checked = false;
        item.docCacheInfo = info;
        return item;
    }

    /**
     * Rebinds every row so the selection marks appear or vanish at once.
     */
    public void setEdit(boolean edit) {
        isEdit = edit;
        notifyDataSetChanged();
    }

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * Flips the mark of one row and redraws only that row; position must lie in 0..count-1 or
     * data.get throws.
     */
    public void checked(int position) {
        ItemInfo item = getItem(position);
        item.checked = !item.checked;
        data.set(position, item);
        notifyItemChanged(position);
    }

    public ArrayList<DocCacheInfo> checked() {
        ArrayList<DocCacheInfo> list = new ArrayList<>();
        for (ItemInfo info : data) if (info.checked) list.add(info.docCacheInfo);
        return list;
    }

    /**
     * @return true:已删除选中
     */
    public boolean removeChecked() {
        // Marked rows are gathered first and removed afterwards, since removing from data while
        // iterating it would throw ConcurrentModificationException.
        ArrayList<ItemInfo> items = new ArrayList<>();
        for (ItemInfo info : data) {
            if (info.checked) items.add(info);
        }

        // With nothing marked, the list and count stay untouched and false is returned, so the
        // caller can skip saving.
        if (items.isEmpty()) return false;

        data.removeAll(items);
        items.clear();

        count = data.size();
        notifyDataSetChanged();
        return true;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public ItemInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.layout_task_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {

        ItemInfo item = getItem(position);
        holder.iv_icon.setImageResource(item.resId);
        holder.tv_name.setText(item.name);
        holder.tv_time.setText(item.date);
        holder.tv_size.setText(item.size);
        // The selected state is set even while the mark is hidden, so it is right as soon as edit
        // mode turns on; both visibility branches are needed because recycled views keep whatever
        // state they had before.
        holder.iv_selected.setSelected(item.checked);
        if (isEdit) holder.iv_selected.setVisibility(View.VISIBLE);
        else holder.iv_selected.setVisibility(View.GONE);
    }

    public static final class ItemInfo {
        public int resId;
        public String name;
        public String date;
        public String size;
        public boolean checked;
        public DocCacheInfo docCacheInfo;
    }

    /**
     * Holds one row's views; ViewInject.inject fills the annotated fields from itemView by their
     * ids.
     */
    final class ViewHolder extends RecyclerView.ViewHolder {
        @ViewInject.id(R.id.iv_icon)
        ImageView iv_icon;

        @ViewInject.id(R.id.tv_name)
        TextView tv_name;

        @ViewInject.id(R.id.tv_time)
        TextView tv_time;

        @ViewInject.id(R.id.tv_size)
        TextView tv_size;

        @ViewInject.id(R.id.iv_selected)
        ImageView iv_selected;

        public ViewHolder(View itemView) {
            super(itemView);
            ViewInject.inject(this, itemView);
        }
    }
}
