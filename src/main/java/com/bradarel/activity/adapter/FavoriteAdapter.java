/*
 * Shows files and folders as RecyclerView rows, each with an icon, a name, the last-operation time
 * (with the size for files) and the last operator. The make overloads build rows.
 * notifyDataSetChanged(list) or set replaces everything. notifyDataSetChanged(list, code) or add
 * swaps the rows of one server code and sorts all rows newest first. The mutators and get()
 * synchronize on the adapter, so get() can copy the list while another thread calls them.
 * make(ItemInfo) sets a file's state badge, and one shared click listener reports a row's menu
 * position.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class FavoriteAdapter extends RecyclerViewAdapter<FavoriteAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final ArrayList<ItemInfo> data;
    /**
     * Row count returned by getCount; both notifyDataSetChanged overloads set it to data.size()
     * after changing data.
     */
    private int count;

    public FavoriteAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        data = new ArrayList<>();
        count = 0;
    }

    /**
     * Replaces all rows and keeps the order given; unlike the server-code overload, it does not
     * sort.
     */
    public synchronized void notifyDataSetChanged(ArrayList<ItemInfo> datas) {
        data.clear();
        data.addAll(datas);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Drops every row whose serveCode equals serveCode (which must not be null), appends datas,
     * then sorts all rows by lastOperatorDate, newest first. For example, kept dates 300 and new
     * dates 100 and 200 end as 300, 200, 100. Collections.sort is stable, so rows with equal dates
     * keep the kept rows ahead of the new ones.
     */
    public synchronized void notifyDataSetChanged(ArrayList<ItemInfo> datas, String serveCode) {
        ArrayList<ItemInfo> cache = new ArrayList<>();
        for (ItemInfo item : data) {
            if (serveCode.equals(item.fileInfo.serveCode)) {
                cache.add(item);
            }
        }
        data.removeAll(cache);
        data.addAll(datas);
        count = data.size();
        cache.clear();

        Collections.sort(data, (o1, o2) -> {
            long d1 = o1.fileInfo.lastOperatorDate;
            long d2 = o2.fileInfo.lastOperatorDate;
            return Long.compare(d2, d1);
        });
        notifyDataSetChanged();
    }

    public ItemInfo make(FileInfo fileInfo) {
        ItemInfo item = new ItemInfo();
        // Folders get a fixed folder icon; any other type gets the MIME icon for its name.
        if (fileInfo.fType == Constant.Doc.DOC_TYPE_FOLDER) {
            item.isFolderType = true;
            item.icon = R.drawable.icon_folder_normal;
        } else {
            item.isFolderType = false;
            item.icon = MimeResource.get(fileInfo.fName);
        }

        item.name = fileInfo.fName;

        long date = fileInfo.lastOperatorDate;
        item.date = TimeUtils.formatYearDayTime(date);
        // Only DOC_TYPE_FILE rows show a size after the time; folders and other types show the
        // time alone.
        if (fileInfo.fType == Constant.Doc.DOC_TYPE_FILE) {
            item.date += " | " + FileUtils.formatSize(fileInfo.fileSize);
        }

        item.username = fileInfo.lastOperatorName;
        // onBindView draws the time in red when this is true.
        item.today = TimeUtils.isToday(date);
        item.fileInfo = fileInfo;
        return item;
    }

    /** A row for an item of the middle generation's lists; it keeps the item as bizExInfo. */
    public ItemInfo make(BaseBizExInfo info) {
        ItemInfo item = make(info.toFileInfo());
        item.bizExInfo = info;
        return item;
    }

    /** Replaces one server's rows, as notifyDataSetChanged(items, code) does. */
    public void add(String code, ArrayList<ItemInfo> items) {
        notifyDataSetChanged(items, code);
    }

    /** A copy of the rows, for recomputing their state off the main thread. */
    public synchronized ArrayList<ItemInfo> get() {
        return new ArrayList<>(data);
    }

    public void set(ArrayList<ItemInfo> items) {
        notifyDataSetChanged(items);
    }

    /** The middle generation's items of the rows. */
    public ArrayList<BaseBizExInfo> list() {
        ArrayList<BaseBizExInfo> list = new ArrayList<>();
        for (ItemInfo item : get()) {
            list.add(item.bizExInfo);
        }
        return list;
    }

    /**
     * Updates the given row in place and returns it. Null returns null, and rows that are not
     * files come back untouched. For a file, icon_state is reset to 0 and then set to the finished
     * badge only when OpenDoc.isExistFile returns true for its id, size, version and server code.
     */
    public ItemInfo make(ItemInfo itemInfo) {
        if (itemInfo == null) {
            return null;
        }

        FileInfo fileInfo = itemInfo.fileInfo;
        if (fileInfo.fType != Constant.Doc.DOC_TYPE_FILE) {
            return itemInfo;
        }

        long fid = fileInfo.fId;
        long fileSize = fileInfo.fileSize;
        String version = fileInfo.version;
        String serveCode = fileInfo.serveCode;

        itemInfo.icon_state = 0;
        Context context = inflater.getContext();
        if (OpenDoc.isExistFile(fid, fileSize, version, serveCode, context)) {
            itemInfo.icon_state = R.drawable.icon_state_finish;
        }
        return itemInfo;
    }

    /**
     * Returns the live list, not a copy; changes made through it skip count and the refresh calls.
     */
    public ArrayList<ItemInfo> getList() {
        return data;
    }

    public ArrayList<FileInfo> getFileInfoList() {
        ArrayList<FileInfo> result = new ArrayList<>();
        int N = data.size();
        for (int i = 0; i < N; i++) {
            result.add(data.get(i).fileInfo);
        }

        return result;
    }

    /**
     * Does nothing when isEmpty() is true; otherwise position must be in range. Only that row is
     * redrawn.
     */
    public void checked(int position, boolean checked) {
        if (isEmpty()) return;

        ItemInfo itemInfo = getItem(position);
        itemInfo.checked = checked;
        data.set(position, itemInfo);
        notifyItemChanged(position);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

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
        View view = inflater.inflate(R.layout.layout_favorite_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        ItemInfo item = getItem(position);
        holder.iv_icon.setImageResource(item.icon);
        // Holders are reused, so a row without a state icon must clear and hide any badge left
        // from an earlier binding.
        if (item.icon_state > 0) {
            holder.iv_icon_state.setImageResource(item.icon_state);
            holder.iv_icon_state.setVisibility(View.VISIBLE);
        } else {
            holder.iv_icon_state.setImageBitmap(null);
            holder.iv_icon_state.setVisibility(View.GONE);
        }
        holder.tv_name.setText(item.name);
        holder.tv_time.setText(item.date);
        holder.tv_username.setText(item.username);
        // The shared mMenuClick listener reads this tag to know which row's menu was tapped.
        holder.iv_menu.setTag(position);
        holder.iv_menu.setOnClickListener(mMenuClick);
        holder.tv_time.setTextColor(item.today ? Color.RED : DimensionUtils.color(inflater.getContext(), R.color.color_ff999999));
        holder.itemView.setSelected(item.checked);
    }

    /**
     * 菜单点击事件。
     */
    private OnMenuListener mMenuListener;

    private final View.OnClickListener mMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no menu listener set, the tap is ignored.
            int position = (int) v.getTag();
            if (mMenuListener != null) {
                mMenuListener.onMenu(v, position);
            }
        }
    };

    public void setOnMenuListener(OnMenuListener listener) {
        mMenuListener = listener;
    }

    public static final class ItemInfo {
        public int icon;
        public int icon_state;
        public String name;
        public String date;
        public String username;
        public boolean isFolderType;
        public boolean today;
        public boolean checked; // Selected state of the item view
        public FileInfo fileInfo;
        public BaseBizExInfo bizExInfo;
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iv_icon;
        private final ImageView iv_icon_state;
        private final TextView tv_name;
        private final TextView tv_time;
        private final TextView tv_username;
        private final ImageView iv_menu;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            iv_icon_state = itemView.findViewById(R.id.iv_icon_state);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_username = itemView.findViewById(R.id.tv_username);
            iv_menu = itemView.findViewById(R.id.iv_menu);
        }
    }
}
