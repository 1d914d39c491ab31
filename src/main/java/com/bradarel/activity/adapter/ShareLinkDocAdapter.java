/*
 * Lists external share links for files and folders, with an edit mode in which rows can be
 * selected and removed. make turns each ExternalDetailBizInfo into a row, choosing icons from its
 * permission bits and texts from its deadline and download counts. Rows are loaded with add,
 * selected through checked or checkedAll, and read back or removed with checked() and
 * removeChecked(). Selection is drawn only while isEdit is true.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.model.biz.ExternalDetailBizInfo;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;

public class ShareLinkDocAdapter extends RecyclerViewAdapter<ShareLinkDocAdapter.ViewHolder> {
    private final Context mContext;
    private final LayoutInflater inflater;
    private final ArrayList<ItemInfo> data;
    /**
     * Cached row count, set to data.size() after each change to the number of rows.
     */
    private int count;
    /**
     * Edit mode; while false, onBindView hides the selector and draws no row as selected.
     */
    private boolean isEdit;

    public ShareLinkDocAdapter(Context context) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.data = new ArrayList<>();
        this.count = 0;
    }

    /**
     * Appends one row after the existing ones.
     */
    public synchronized void add(ItemInfo data) {
        this.data.add(data);
        this.count = this.data.size();
        notifyDataSetChanged();
    }

    /**
     * Replaces all rows with the given list.
     */
    public synchronized void add(ArrayList<ItemInfo> data) {
        this.data.clear();
        this.data.addAll(data);
        this.count = this.data.size();
        notifyDataSetChanged();
    }

    public synchronized void clear() {
        this.data.clear();
        this.count = 0;
        notifyDataSetChanged();
    }

    public ItemInfo make(ExternalDetailBizInfo data) {
        ItemInfo info = new ItemInfo();
        if (data.fileType == Constant.Doc.DOC_TYPE_FOLDER) {
            //目录
            info.resId = R.drawable.icon_share_link_folder;
        } else {
            //文件
            info.resId = R.drawable.icon_share_link_file;
        }
        info.name = data.fileName;
        String date = data.availableDeadlineString;
        // An empty or null deadline shows the share_link_time_empty text; otherwise the deadline
        // fills the share_link_time string.
        if (TextUtils.isEmpty(date)) {
            info.date = mContext.getString(R.string.share_link_time_empty);
        } else {
            info.date = mContext.getString(R.string.share_link_time, date);
        }
        // Only folders get download and visibility icons, from confidential bits tested on their
        // own (4 allows download, 2 allows browsing, so 6 allows both); for files numberResId and
        // visibleResId stay 0 and onBindView hides those views. Both kinds get an edit icon from
        // rights bit 0x40.
        if (data.fileType == Constant.Doc.DOC_TYPE_FOLDER) {
            //目录有下载数量。
            if ((data.confidential & 4) == 4) {
                //允许下载
                info.numberResId = R.drawable.icon_share_link_number;
            } else {
                //不允许下载
                info.numberResId = R.drawable.icon_share_link_number_not;
            }
            //目录有可视/不可视。
            if ((data.confidential & 2) == 2) {
                //允许浏览
                info.visibleResId = R.drawable.icon_share_link_visible;
            } else {
                //不允许浏览
                info.visibleResId = R.drawable.icon_share_link_visible_not;
            }
        }
        //文件/目录有可编辑/不可编辑。
        if ((data.rights & 0x40) == 0x40) {
            //可编辑
            info.editResId = R.drawable.icon_share_link_edit;
        } else {
            //不可编辑
            info.editResId = R.drawable.icon_share_link_edit_not;
        }
        int downloadNum = data.downloadNum;
        int availableNum = data.availableNum;
        // An availableNum of 0 shows the share_link_count_empty text; otherwise both counts fill
        // share_link_count, so downloadNum 3 and availableNum 10 are passed as 3 and 10.
        if (availableNum == 0) {
            info.browse = mContext.getString(R.string.share_link_count_empty);
        } else {
            info.browse = mContext.getString(R.string.share_link_count, downloadNum, availableNum);
        }
        info.checked = false;
        info.externalDetailBizInfo = data;
        return info;
    }

    /**
     * A null list gives an empty list; each record is converted by make in order.
     */
    public ArrayList<ItemInfo> make(ArrayList<ExternalDetailBizInfo> data) {
        ArrayList<ItemInfo> source = new ArrayList<>();
        if (data == null) {
            return source;
        }
        for (ExternalDetailBizInfo info : data) {
            source.add(make(info));
        }
        return source;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        // Entering edit mode clears every selection so it starts with none; leaving it keeps the
        // flags, but onBindView stops drawing them.
        if (edit) {
            //清理选中状态
            for (int i = 0; i < this.count; i++) {
                ItemInfo info = this.data.get(i);
                info.checked = false;
                this.data.set(i, info);
            }
        }
        this.isEdit = edit;
        notifyDataSetChanged();
    }

    /**
     * Toggles one row's selection and redraws only that row.
     */
    public void checked(int position) {
        ItemInfo info = getItem(position);
        info.checked = !info.checked;
        this.data.set(position, info);
        notifyItemChanged(position);
    }

    public void checkedAll(boolean checked) {
        for (int i = 0; i < this.count; i++) {
            ItemInfo info = this.data.get(i);
            info.checked = checked;
            this.data.set(i, info);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the records of the selected rows in display order.
     */
    public ArrayList<ExternalDetailBizInfo> checked() {
        ArrayList<ExternalDetailBizInfo> data = new ArrayList<>();
        for (ItemInfo info : this.data) {
            if (info.checked) {
                data.add(info.externalDetailBizInfo);
            }
        }
        return data;
    }

    public boolean removeChecked() {
        ArrayList<ItemInfo> data = new ArrayList<>();
        for (ItemInfo info : this.data) {
            if (info.checked) {
                data.add(info);
            }
        }
        // Returns false and leaves the list untouched when nothing is selected.
        if (data.isEmpty()) {
            return false;
        }
        // ItemInfo defines no equals, so removeAll matches these same row objects by identity.
        this.data.removeAll(data);
        data.clear();
        this.count = this.data.size();
        notifyDataSetChanged();
        return true;
    }

    @Override
    public ItemInfo getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        View itemView = this.inflater.inflate(R.layout.layout_share_link_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        ItemInfo info = getItem(position);
        if (isEdit) {
            holder.iv_selected.setVisibility(View.VISIBLE);
            holder.iv_selected.setSelected(info.checked);
            holder.itemView.setSelected(info.checked);
        } else {
            holder.iv_selected.setVisibility(View.GONE);
            holder.itemView.setSelected(false);
        }
        holder.iv_icon.setImageResource(info.resId);
        holder.tv_name.setText(info.name);
        holder.tv_time.setText(info.date);
        // A resource id of 0 means no icon for that column, so the view is hidden; recycled
        // holders need visibility set either way.
        if (info.numberResId == 0) {
            holder.iv_number.setVisibility(View.GONE);
        } else {
            holder.iv_number.setVisibility(View.VISIBLE);
            holder.iv_number.setImageResource(info.numberResId);
        }
        if (info.visibleResId == 0) {
            holder.iv_visible.setVisibility(View.GONE);
        } else {
            holder.iv_visible.setVisibility(View.VISIBLE);
            holder.iv_visible.setImageResource(info.visibleResId);
        }
        if (info.editResId == 0) {
            holder.iv_edit.setVisibility(View.GONE);
        } else {
            holder.iv_edit.setVisibility(View.VISIBLE);
            holder.iv_edit.setImageResource(info.editResId);
        }
        holder.tv_browse.setText(info.browse);
    }

    final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_selected;
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_time;
        ImageView iv_number;//下载数量。
        ImageView iv_visible;//可视/不可视。
        ImageView iv_edit;//编辑
        TextView tv_browse;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.iv_selected = itemView.findViewById(R.id.iv_selected);
            this.iv_icon = itemView.findViewById(R.id.iv_icon);
            this.tv_name = itemView.findViewById(R.id.tv_name);
            this.tv_time = itemView.findViewById(R.id.tv_time);
            this.iv_number = itemView.findViewById(R.id.iv_number);
            this.iv_visible = itemView.findViewById(R.id.iv_visible);
            this.iv_edit = itemView.findViewById(R.id.iv_edit);
            this.tv_browse = itemView.findViewById(R.id.tv_browse);
        }
    }

    /**
     * One row's display data made by make; the three permission icon ids default to 0, which hides
     * their views.
     */
    public static final class ItemInfo {
        public int resId;
        public String name;
        public String date;
        public int numberResId;//下载数量。
        public int visibleResId;//可视/不可视。
        public int editResId;//编辑。
        public String browse;//下载次数。
        public boolean checked;//是否选中。
        public ExternalDetailBizInfo externalDetailBizInfo;//外链信息。
    }
}
