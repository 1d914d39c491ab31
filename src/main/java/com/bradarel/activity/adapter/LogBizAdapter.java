/*
 * Holds operation-log rows for a RecyclerView, optionally limited to one operate type. LogBizInfo
 * records become ItemInfo rows through make, which fills the icon, the formatted date, the size
 * for files and a today flag; make(ItemInfo) adds a marker when the file is cached locally, and
 * syncState reapplies it to every row. Rows from several servers share one list: onHandler builds
 * a merged list without changing the adapter, while add(code, list) replaces one server's rows in
 * place and re-sorts, newest first. count tracks the list size after each change and is what
 * getCount reports.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LogBizAdapter extends RecyclerViewAdapter<LogBizAdapter.ViewHolder> {
    public static final int from = 0;
    public static final int rows = 500;
    LayoutInflater inflater;
    ArrayList<ItemInfo> data;
    int count;
    private OnMenuListener mMenuListener;
    /**
     * Shared by all rows. The position comes from the tag set in onBindView, and clicks are
     * ignored on views without an Integer tag or when no listener is set.
     */
    private final View.OnClickListener mMenuClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                int position = (int) v.getTag();
                if (mMenuListener != null) {
                    mMenuListener.onMenu(v, position);
                }
            }
        }
    };

    /**
     * The operate this list shows ("download", "edit", "add", "delete"); empty or null shows every
     * entry.
     */
    String type;

    public LogBizAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.data = new ArrayList<>();
        this.count = 0;
    }

    public LogBizAdapter(Context context, String type) {
        this(context);
        this.type = type;
    }

    /**
     * Shows the entries of list whose operate is this list's type, replacing the current ones;
     * list may be this adapter's own data.
     */
    public synchronized void add(ArrayList<ItemInfo> list) {
        // The filtered copy is built before data is cleared, which is what lets list be data
        // itself without losing its entries.
        ArrayList<ItemInfo> news = new ArrayList<>();
        for (ItemInfo info : list) {
            if (accept(info)) {
                news.add(info);
            }
        }
        data.clear();
        data.addAll(news);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Appends one entry (a cached row) when its operate is this list's type.
     */
    public synchronized void add(ItemInfo info) {
        if (info == null || !accept(info)) {
            return;
        }
        data.add(info);
        count = data.size();
        // Only the new last position is announced, so rows already bound are not rebound.
        notifyItemInserted(count - 1);
    }

    private boolean accept(ItemInfo info) {
        // A null or empty type accepts every entry; otherwise operate must equal type exactly, and
        // an entry with a null operate is rejected.
        return type == null || type.isEmpty() || type.equals(info.operate);
    }

    /**
     * Sets each entry's cached-file marker again and redraws the list.
     */
    public synchronized void syncState() {
        for (ItemInfo info : data) {
            make(info);
        }
        notifyDataSetChanged();
    }

    /**
     * The list after a reload of server `code`: the entries of current from other servers and
     * news, newest first. current is not changed, so this may run off the UI thread.
     */
    public ArrayList<ItemInfo> onHandler(String code, ArrayList<ItemInfo> current, ArrayList<ItemInfo> news) {
        ArrayList<ItemInfo> list = new ArrayList<>();
        // Only the read of current holds the adapter's lock; the merged list is new and is sorted
        // outside the lock. Entries of news are not filtered by type here.
        synchronized (this) {
            for (ItemInfo info : current) {
                if (!code.equals(info.logBizInfo.getServerCode())) {
                    list.add(info);
                }
            }
        }
        list.addAll(news);
        return sort(list);
    }

    public synchronized void set(ArrayList<ItemInfo> list) {
        data.clear();
        data.addAll(list);
        count = data.size();
        notifyDataSetChanged();
    }

    public synchronized void clear() {
        data.clear();
        count = 0;
        notifyDataSetChanged();
    }

    /**
     * Not synchronized; returns the live backing list.
     */
    public ArrayList<ItemInfo> get() {
        return data;
    }

    public synchronized void add(String code, ArrayList<ItemInfo> list) {
        ArrayList<ItemInfo> remove = new ArrayList<>();
        // Matches are gathered first and removed in one step afterwards, because removing while
        // iterating by index would skip entries.
        for (int i = 0, len = data.size(); i < len; i++) {
            ItemInfo info = data.get(i);
            if (code.equals(info.logBizInfo.getServerCode())) {
                remove.add(info);
            }
        }
        data.removeAll(remove);
        remove.clear();
        for (ItemInfo info : list) {
            if (accept(info)) {
                data.add(info);
            }
        }
        // sort returns the same list it sorted, so data keeps its identity.
        data = sort(data);
        count = data.size();
        notifyDataSetChanged();
    }

    public ArrayList<ItemInfo> sort(ArrayList<ItemInfo> list) {
        Collections.sort(list, new Comparator<ItemInfo>() {
            // For operate times that parse to 100 and 200, compare(first, second) is
            // Long.compare(200, 100) = 1, so the second sorts first. Collections.sort is stable,
            // so equal times keep their earlier order.
            public int compare(ItemInfo o1, ItemInfo o2) {
                // Newest first. Entries with no operate time are placed after those that have one.
                if (o1.logBizInfo.getOperateTime() != null && o2.logBizInfo.getOperateTime() != null) {
                    long t1 = TimeUtils.parseTime(o1.logBizInfo.getOperateTime());
                    long t2 = TimeUtils.parseTime(o2.logBizInfo.getOperateTime());
                    return Long.compare(t2, t1);
                }
                if (o1.logBizInfo.getOperateTime() == null && o2.logBizInfo.getOperateTime() == null) {
                    return 0;
                }
                return o1.logBizInfo.getOperateTime() == null ? 1 : -1;
            }
        });
        return list;
    }

    public ArrayList<ItemInfo> make(ArrayList<LogBizInfo> list) {
        ArrayList<ItemInfo> news = new ArrayList<>();
        for (LogBizInfo v : list) {
            news.add(make(v));
        }
        return news;
    }

    public ItemInfo make(LogBizInfo v) {
        ItemInfo item = new ItemInfo();
        // Folders get the folder icon; anything else gets an icon chosen from its file name.
        if (v.getfType() == Constant.Doc.DOC_TYPE_FOLDER) {
            item.folder = true;
            item.icon = R.drawable.icon_type_folder;
        } else {
            item.folder = false;
            item.icon = MimeResource.get(v.getfName());
        }
        item.name = v.getfName();
        long time = TimeUtils.parseTime(v.getOperateTime());
        item.date = TimeUtils.formatYearDayTime(time);
        // Only files get the size appended, giving "<formatted date> | <formatted size>".
        if (v.getfType() == Constant.Doc.DOC_TYPE_FILE) {
            item.date += " | " + FileUtils.formatSize(v.getFileSize());
        }
        item.username = v.getOperatorName();
        item.today = TimeUtils.isToday(time);
        item.logBizInfo = v;
        item.operate = v.getOperate();
        return item;
    }

    public ItemInfo make(ItemInfo item) {
        if (item == null) return null;
        LogBizInfo v = item.logBizInfo;
        // Non-file rows are returned unchanged and never carry a cached marker.
        if (v.getfType() != Constant.Doc.DOC_TYPE_FILE) return item;
        long fid = v.getFid();
        long fileSize = v.getFileSize();
        String fileVer = v.getVersion();
        String serverCode = v.getServerCode();
        // Reset first, so a row whose cached copy no longer matches fid, size, version and server
        // loses its marker when syncState runs.
        item.icon_state = 0;
        if (OpenDoc.isExistFile(fid, fileSize, fileVer, serverCode, inflater.getContext())) {
            item.icon_state = R.drawable.icon_state_finish;//缓存标识
        }
        return item;
    }

    /**
     * Collects the records behind the rows in display order, skipping those marked deleted.
     */
    public ArrayList<LogBizInfo> list() {
        ArrayList<LogBizInfo> list = new ArrayList<>();
        for (int i = 0, len = data.size(); i < len; i++) {
            ItemInfo item = data.get(i);
            if (!item.logBizInfo.isDeleted()) {
                list.add(item.logBizInfo);
            }
        }
        return list;
    }

    /**
     * Toggles the row's selection flag, which onBindView turns into the item view's selected
     * state.
     */
    public void checked(int position) {
        ItemInfo item = getItem(position);
        item.checked = !item.checked;
        data.set(position, item);
        notifyItemChanged(position);
    }

    public ItemInfo getItem(int i) {
        return data.get(i);
    }

    public int getCount() {
        return count;
    }

    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_log_biz_item, parent, false);
        return new ViewHolder(view);
    }

    public void onBindView(ViewHolder viewHolder, int position) {
        ItemInfo item = getItem(position);
        viewHolder.iv_icon.setImageResource(item.icon);
        // Both branches are needed because views are recycled: a row without a marker must clear
        // one left by an earlier binding.
        if (item.icon_state > 0) {
            viewHolder.iv_icon_state.setImageResource(item.icon_state);
            viewHolder.iv_icon_state.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iv_icon_state.setImageBitmap(null);
            viewHolder.iv_icon_state.setVisibility(View.GONE);
        }
        viewHolder.tv_name.setText(item.name);
        viewHolder.tv_time.setText(item.date);
        viewHolder.tv_username.setText(item.username);
        // The tag carries the position to mMenuClick.
        viewHolder.iv_menu.setTag(position);
        viewHolder.iv_menu.setOnClickListener(mMenuClick);
        // Times from today are shown in red, others in the grey color resource.
        viewHolder.tv_time.setTextColor((item.today) ? Color.RED : DimensionUtils.color(inflater.getContext(), R.color.color_ff999999));
        if (item.checked) {
            viewHolder.itemView.setSelected(true);
        } else {
            viewHolder.itemView.setSelected(false);
        }
    }

    public void setOnMenuListener(final OnMenuListener listener) {
        this.mMenuListener = listener;
    }

    public static final class ItemInfo {
        public boolean checked;
        public boolean folder;
        public String date;
        public String name;
        public String operate;
        public int icon;
        public int icon_state;
        public boolean today;
        public String username;
        public LogBizInfo logBizInfo;
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        ImageView iv_icon_state;
        ImageView iv_menu;
        TextView tv_name;
        TextView tv_time;
        TextView tv_username;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            iv_icon_state = (ImageView) itemView.findViewById(R.id.iv_icon_state);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_username = (TextView) itemView.findViewById(R.id.tv_username);
            iv_menu = (ImageView) itemView.findViewById(R.id.iv_menu);
        }
    }
}
