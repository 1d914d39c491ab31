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
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A lighter variant of the operation-log list adapter, with the same merge and ordering rules but
 * no operate filter and no cached-file marker. make turns LogBizInfo records into rows with a
 * formatted date, the file size for files and a today flag. add(list) replaces the rows, add(item)
 * appends one, and add(code, list) swaps in one server's rows and re-sorts newest first. onHandler
 * builds a merged, sorted list from a snapshot without touching the adapter's data, and count
 * follows the list size for getCount.
 */
public class LogBizSimpleAdapter extends RecyclerViewAdapter<LogBizSimpleAdapter.ViewHolder> {
    public static final int from = 0;
    public static final int rows = 50;
    LayoutInflater inflater;
    ArrayList<ItemInfo> data;
    int count;
    private OnMenuListener mMenuListener;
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

    public LogBizSimpleAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.data = new ArrayList<>();
        this.count = 0;
    }

    /**
     * Returns the live backing list, not a copy; changes made through it bypass count and change
     * notifications.
     */
    public synchronized ArrayList<ItemInfo> get() {
        return data;
    }

    /**
     * Replaces every row with the given ones, unfiltered, and redraws the whole list.
     */
    public synchronized void add(ArrayList<ItemInfo> list) {
        data.clear();
        data.addAll(list);
        count = data.size();
        notifyDataSetChanged();
    }

    /** Appends one row, as cached entries come in one by one. */
    public synchronized void add(ItemInfo item) {
        data.add(item);
        count = data.size();
        // Only the new last position is announced, so rows already bound are not rebound.
        notifyItemInserted(count - 1);
    }

    /**
     * The list after a reload of server `code`: the entries of current from other servers and
     * news, newest first. current is not changed, so this may run off the UI thread.
     */
    public ArrayList<ItemInfo> onHandler(String code, ArrayList<ItemInfo> current, ArrayList<ItemInfo> news) {
        ArrayList<ItemInfo> list = new ArrayList<>();
        // Only the read of current holds the adapter's lock; news is appended and the result is
        // sorted outside it.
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

    public synchronized void clear() {
        data.clear();
        count = 0;
        notifyDataSetChanged();
    }

    public synchronized void add(String code, ArrayList<ItemInfo> list) {
        ArrayList<ItemInfo> remove = new ArrayList<>();
        // Rows of the given server are collected first and removed in one step, then all of list
        // is appended with no filtering.
        int size = data.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                ItemInfo info = data.get(i);
                if (code.equals(info.logBizInfo.getServerCode())) {
                    remove.add(info);
                }
            }
        }
        data.removeAll(remove);
        data.addAll(list);
        // sort works in place and returns its argument, so data stays the same object.
        data = sort(data);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Same ordering as LogBizAdapter: newest first, with entries missing a time placed last.
     */
    public ArrayList<ItemInfo> sort(ArrayList<ItemInfo> list) {
        Collections.sort(list, new Comparator<ItemInfo>() {
            // When both times exist, times 100 and 200 give Long.compare(200, 100) = 1, putting
            // the later one first. When only o1 lacks a time it returns 1 and o1 sorts after; when
            // only o2 lacks one it returns -1.
            public int compare(ItemInfo o1, ItemInfo o2) {
                if (o1.logBizInfo.getOperateTime() != null && o2.logBizInfo.getOperateTime() != null) {
                    long t1 = TimeUtils.parseTime(o1.logBizInfo.getOperateTime());
                    long t2 = TimeUtils.parseTime(o2.logBizInfo.getOperateTime());
                    return Long.compare(t2, t1);
                }
                if (o1.logBizInfo.getOperateTime() == null) {
                    return o2.logBizInfo.getOperateTime() == null ? 0 : 1;
                }
                return -1;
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
        item.folder = v.getfType() == Constant.Doc.DOC_TYPE_FOLDER;
        item.name = v.getfName();
        long time = TimeUtils.parseTime(v.getOperateTime());
        item.date = TimeUtils.formatYearDayTime(time);
        // Only files get the size appended, giving "<formatted date> | <formatted size>".
        if (v.getfType() == Constant.Doc.DOC_TYPE_FILE) {
            item.date += " | " + FileUtils.formatSize(v.getFileSize());
        }
        item.today = TimeUtils.isToday(time);
        item.logBizInfo = v;
        return item;
    }

    /**
     * Records behind the rows in display order, leaving out those marked deleted.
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
     * Toggles the row's selection, shown through the item view's selected state in onBindView.
     */
    public void checked(int position) {
        ItemInfo item = getItem(position);
        item.checked = !item.checked;
        data.set(position, item);
        notifyItemChanged(position);
    }

    public void checked(int position, boolean checked) {
        // Positions outside 0 to count - 1 are ignored, and the flag is set rather than toggled.
        if(position>=0 && position<count) {
            ItemInfo item = getItem(position);
            item.checked = checked;
            data.set(position, item);
            notifyItemChanged(position);
        }
    }

    public ItemInfo getItem(int i) {
        return data.get(i);
    }

    public int getCount() {
        return count;
    }

    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_log_biz_simple_item, parent, false);
        return new ViewHolder(view);
    }

    public void onBindView(ViewHolder viewHolder, int position) {
        ItemInfo item = getItem(position);
        // iv_icon is only set and shown for a positive resource id; otherwise the view is left as
        // it was.
        if (item.icon > 0) {
            viewHolder.iv_icon.setImageResource(item.icon);
            viewHolder.iv_icon.setVisibility(View.VISIBLE);
        }
        viewHolder.tv_name.setText(item.name);
        viewHolder.tv_time.setText(item.date);
        viewHolder.iv_menu.setTag(position);
        viewHolder.iv_menu.setOnClickListener(mMenuClick);
        // Today's entries get red time text, others the grey color resource.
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
        private int icon;
        public boolean today;
        public LogBizInfo logBizInfo;
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        ImageView iv_menu;
        TextView tv_name;
        TextView tv_time;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            iv_menu = (ImageView) itemView.findViewById(R.id.iv_menu);
        }
    }
}
