/*
 * Shows two kinds of document-notification rows in one RecyclerView: DocNotifyListItemInfo items
 * and DocNotifyLaunchListItemInfo items. The public makeToNotify and makeToLaunch turn a batch of
 * either into ItemInfo rows that keep the source object in info. set loads the rows, remove finds
 * one by notify id through that object's type, and checked toggles selection. onBindView draws
 * state icon, name, colored date, progress text and message icon, and menu taps are reported by
 * position through OnMenuListener.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.model.biz.notify.DocNotifyLaunchListItemInfo;
import com.bradarel.model.biz.notify.DocNotifyListItemInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Date;

public class DocNotifyListAdapter extends RecyclerViewAdapter<DocNotifyListAdapter.ViewHolder> {
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<ItemInfo> data;
    /**
     * Cached list size, refreshed by clear, set and remove, and returned by getCount.
     */
    private int count;
    private OnMenuListener mMenuListener;

    public DocNotifyListAdapter(Context context) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.data = new ArrayList<>();
        this.count = 0;
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it skip the count
     * refresh and the redraw.
     */
    public synchronized ArrayList<ItemInfo> get() {
        return data;
    }

    public void clear() {
        data.clear();
        count = 0;
        notifyDataSetChanged();
    }

    public void set(ArrayList<ItemInfo> data) {
        this.data.clear();
        this.data.addAll(data);
        this.count = this.data.size();
        notifyDataSetChanged();
    }

    /**
     * Removes only the first row whose source object, of either kind, has this notify id; rows
     * holding any other type are skipped. With no match the list is unchanged, but count is still
     * refreshed and the whole list redrawn.
     */
    public void remove(long notifyId) {
        for (int i = 0; i < count; i++) {
            ItemInfo itemInfo = this.data.get(i);
            Object object = itemInfo.info;
            if (object instanceof DocNotifyListItemInfo) {
                if (((DocNotifyListItemInfo) object).getNotifyId() == notifyId) {
                    this.data.remove(i);
                    break;
                }
            } else if (object instanceof DocNotifyLaunchListItemInfo) {
                if (((DocNotifyLaunchListItemInfo) object).getNotifyId() == notifyId) {
                    this.data.remove(i);
                    break;
                }
            }
        }
        this.count = this.data.size();
        notifyDataSetChanged();
    }

    /**
     * Converts each source item in order and tags every row with the same code. An empty input
     * gives an empty list.
     */
    public ArrayList<ItemInfo> makeToNotify(String code, ArrayList<DocNotifyListItemInfo> data) {
        ArrayList<ItemInfo> newData = new ArrayList<>();
        for (DocNotifyListItemInfo notifyInfo : data) {
            ItemInfo newInfo = makeToNotify(code, notifyInfo);
            newData.add(newInfo);
        }
        return newData;
    }

    public ArrayList<ItemInfo> makeToLaunch(String code, ArrayList<DocNotifyLaunchListItemInfo> data) {
        ArrayList<ItemInfo> newData = new ArrayList<>();
        for (DocNotifyLaunchListItemInfo launchInfo : data) {
            ItemInfo newInfo = makeToLaunch(code, launchInfo);
            newData.add(newInfo);
        }
        return newData;
    }

    /**
     * 转换到通知
     */
    private ItemInfo makeToNotify(String code, DocNotifyListItemInfo info) {
        ItemInfo newInfo = new ItemInfo();
        newInfo.code = code;

        // 处理状态
        if (info.getNotifyType() == 2 && info.getHandleState() == 2) {
            info.setHandleState(1);
        }
        // Handle states other than 1, 2 and 4 leave resId at 0.
        if (info.getHandleState() == 1) {
            newInfo.resId = R.drawable.icon_doc_notify_state_pending;
        } else if (info.getHandleState() == 2) {
            newInfo.resId = R.drawable.icon_doc_notify_state_read;
        } else if (info.getHandleState() == 4) {
            newInfo.resId = R.drawable.icon_doc_notify_state_comleted;
        }
        newInfo.name = info.getfName();

        /**
         * 如果没有处理时间,就显示接收时间
         * 否则显示处理时间
         */
        long messageDate;
        if (info.getHandleTime() == 0) {
            messageDate = info.getCreateTime();
        } else {
            messageDate = info.getHandleTime();
        }
        // The chosen value is read as epoch milliseconds by the Date constructor.
        newInfo.date = TimeUtils.formatYearDay(new Date(messageDate));
        // Read items get the grey date and unread ones the accent color, so the date color alone
        // marks unread rows.
        if (info.isRead()) {
            newInfo.dateColor = DimensionUtils.color(mContext, R.color.color_ff999999);
        } else {
            newInfo.dateColor = DimensionUtils.color(mContext, R.color.color_ff1abc9c);
        }
        // For these items the progress line carries the user name rather than a count.
        newInfo.progress = info.getUserName();
        // A new message outranks the message count. With neither, messageResId is 0, which
        // onBindView treats as hiding the message icon.
        if (info.isNewMessage()) {
            newInfo.messageResId = R.drawable.icon_doc_notify_message_unread;
        } else if (info.getMessageCount() > 0) {
            newInfo.messageResId = R.drawable.icon_doc_notify_message;
        } else {
            newInfo.messageResId = 0;
        }

        newInfo.checked = false;
        newInfo.info = info;
        return newInfo;
    }

    /**
     * 转换到发起
     */
    private ItemInfo makeToLaunch(String code, DocNotifyLaunchListItemInfo info) {
        ItemInfo item = new ItemInfo();
        item.code = code;

        // 通知状态
        if (info.getNotifyState() == 1) {
            item.resId = R.drawable.icon_doc_notify_state_pending_launch;
        } else if (info.getNotifyState() == 8) {
            item.resId = R.drawable.icon_doc_notify_state_comleted;
        }
        item.name = info.getfName();

        /**
         * 如果没有最后处理时间,就显示发起时间
         * 否则显示最后处理时间
         */
        long messageDate;
        if (info.getLastHandleTime() == 0) {
            messageDate = info.getCreateTime();
        } else {
            messageDate = info.getLastHandleTime();
        }
        item.date = TimeUtils.formatYearDay(new Date(messageDate));
        if (info.isRead()) {
            item.dateColor = DimensionUtils.color(mContext, R.color.color_ff999999);
        } else {
            item.dateColor = DimensionUtils.color(mContext, R.color.color_ff1abc9c);
        }

        // Builds handled over total; for example, 3 handled of 5 gives "3/5", which is then placed
        // into the doc_notify_list_item_progress string.
        String process = info.getHandleCount() + "/" + info.getCount();
        item.progress = mContext.getString(R.string.doc_notify_list_item_progress, process);
        if (info.isNewMessage()) {
            item.messageResId = R.drawable.icon_doc_notify_message_unread;
        } else if (info.getMessageCount() > 0) {
            item.messageResId = R.drawable.icon_doc_notify_message;
        } else {
            item.messageResId = 0;
        }
        item.checked = false;
        item.info = info;
        return item;
    }

    /**
     * Flips one row's checked flag and redraws only that row. Other rows keep their state, so
     * several rows can be checked at once.
     */
    public void checked(int position) {
        ItemInfo info = getItem(position);
        info.checked = !info.checked;
        data.set(position, info);
        notifyItemChanged(position);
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
        View view = inflater.inflate(R.layout.layout_doc_notify_list_item, parent, Boolean.FALSE);
        return new ViewHolder(view);
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        ItemInfo info = getItem(position);
        // 状态
        holder.iv_icon.setImageResource(info.resId);
        // 文件名称
        holder.tv_name.setText(info.name);
        // 时间
        holder.tv_date.setText(info.date);
        holder.tv_date.setTextColor(info.dateColor);
        // 进度
        holder.tv_process.setText(info.progress);
        if (info.messageResId > 0) {
            // 显示消息
            holder.iv_message.setImageResource(info.messageResId);
            holder.iv_message.setVisibility(View.VISIBLE);
        } else {
            // 隐藏消息
            holder.iv_message.setVisibility(View.GONE);
        }
        // 菜单
        holder.iv_menu.setTag(position);
        // The tag holds the bound position so mMenuClick can report it. It is reset on each bind
        // because holders are reused.
        holder.iv_menu.setOnClickListener(mMenuClick);
        // The item view's selected state follows checked on every bind.
        if (info.checked) {
            // 选中
            holder.itemView.setSelected(true);
        } else {
            // 取消选中
            holder.itemView.setSelected(false);
        }
    }

    /**
     * Acts only when the tag is an Integer. The value is parsed back from its string form and
     * passed on; taps are ignored while no OnMenuListener is set.
     */
    private final View.OnClickListener mMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                int position = Integer.valueOf(v.getTag().toString());
                if (mMenuListener != null) {
                    mMenuListener.onMenu(v, position);
                }
            }
        }
    };

    public void setOnMenuListener(OnMenuListener listener) {
        this.mMenuListener = listener;
    }

    /**
     * info holds the source DocNotifyListItemInfo or DocNotifyLaunchListItemInfo, and remove
     * relies on that to match notify ids.
     */
    public final static class ItemInfo {
        public String code;
        public boolean checked;
        int resId;
        String name;
        String date;
        int dateColor;
        String progress;
        int messageResId;
        public Object info;
    }

    final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_date;
        TextView tv_process;
        ImageView iv_message;
        ImageView iv_menu;
        ImageView iv_selected;

        public ViewHolder(View view) {
            super(view);
            iv_icon = view.findViewById(R.id.iv_icon);
            tv_name = view.findViewById(R.id.tv_name);
            tv_date = view.findViewById(R.id.tv_date);
            tv_process = view.findViewById(R.id.tv_process);
            iv_message = view.findViewById(R.id.iv_message);
            iv_menu = view.findViewById(R.id.iv_menu);
            iv_selected = view.findViewById(R.id.iv_selected);
        }
    }
}
