/*
 * Lists requests to release a document's edit lock, each row showing the applicant, group, file,
 * submit time and an icon for its state. State 0 is waiting for a decision, while 1, 2 and 3 are
 * finished and show a coloured result with its completion time. make turns server records into
 * rows and set loads them. Pending rows expose pass and reject buttons that report the row
 * position to an OnUnlockListener through two shared click listeners, which read the position from
 * the button's tag. Afterwards update restyles a row, remove drops it, and clear discards every
 * finished row while keeping pending ones.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.model.biz.EditLockBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Date;

public class EditLockToApplyAdapter extends RecyclerViewAdapter<EditLockToApplyAdapter.ViewHolder> {
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<ItemInfo> data;
    private int count;
    private OnUnlockListener mListener;

    /**
     * Shared by every row's pass button; onBindView stores the row position in the button's tag,
     * and the Integer is unboxed here. Clicks are dropped while no listener is set.
     */
    private View.OnClickListener mPassListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            if (mListener != null) {
                mListener.onPass(v, pos);
            }
        }
    };

    /**
     * Same scheme as the pass listener, reporting a reject instead.
     */
    private View.OnClickListener mRejectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            if (mListener != null) {
                mListener.onReject(v, pos);
            }
        }
    };

    public EditLockToApplyAdapter(Context context) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.data = new ArrayList<>();
        this.count = 0;
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it bypass count and
     * trigger no redraw.
     */
    public synchronized ArrayList<ItemInfo> get() {
        return data;
    }

    /**
     * Replaces every row with the given ones and redraws the whole list; count follows the new
     * size.
     */
    public void set(ArrayList<ItemInfo> items) {
        data.clear();
        data.addAll(items);
        count = data.size();
        notifyDataSetChanged();
    }

    public ArrayList<ItemInfo> make(ArrayList<EditLockBizInfo> infos) {
        ArrayList<ItemInfo> items = new ArrayList<>();
        for (EditLockBizInfo info : infos) {
            items.add(make(info));
        }
        return items;
    }

    /**
     * Maps state to an icon; states 1 and 3 share the pass icon, and any other value leaves resId
     * at 0. Completion time is formatted only for non-zero states, so a pending row keeps it null.
     * Rows always start unchecked.
     */
    public ItemInfo make(EditLockBizInfo info) {
        ItemInfo item = new ItemInfo();
        int state = info.getState();
        switch (state) {
            case 0:
                item.resId = R.drawable.icon_unlock_apply;
                break;
            case 1:
                item.resId = R.drawable.icon_unlock_pass;
                break;
            case 2:
                item.resId = R.drawable.icon_unlock_reject;
                break;
            case 3:
                item.resId = R.drawable.icon_unlock_pass;
                break;
        }

        item.userName = info.getUserName();
        item.groupName = info.getGroupName();
        item.fileName = info.getFileName();
        item.pushTime = TimeUtils.formatDayTime(new Date(info.getPushTime()));

        if (state != 0) {
            item.completeTime = TimeUtils.formatDayTime(new Date(info.getCompleteTime()));
        }

        item.state = state;
        item.checked = false;
        item.info = info;
        return item;
    }

    /**
     * Toggles the row's checked flag, which onBindView turns into the row view's selected state.
     */
    public void checked(int position) {
        ItemInfo item = getItem(position);
        item.checked = !item.checked;
        data.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Writes the new state into the server record and rebuilds the row from it, so the icon,
     * completion time and button layout follow the new state. The rebuilt row starts unchecked
     * again.
     */
    public void update(int position, int state) {
        ItemInfo item = getItem(position);
        item.info.setState(state);
        item = make(item.info);
        data.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * A full redraw rather than a single removal notice rebinds every visible row, so the position
     * tags on the pass and reject buttons follow the rows that shift up behind the removed one.
     */
    public void remove(int position) {
        data.remove(position);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Keeps only rows whose state is not 1, 2 or 3; for example, rows with states 0, 2 and 1 leave
     * just the pending row. Nothing happens when the adapter already reports being empty.
     */
    public void clear() {
        if (this.isEmpty()) return;
        ArrayList<ItemInfo> applys = new ArrayList<>();
        int size = data.size();
        ItemInfo itemInfo;
        for (int i = 0; i < size; i++) {
            itemInfo = data.get(i);
            if (itemInfo.state == 1 || itemInfo.state == 2 || itemInfo.state == 3) continue;
            applys.add(itemInfo);
        }
        data.clear();
        data.addAll(applys);
        count = data.size();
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
        View view = inflater.inflate(R.layout.layout_edit_lock_un_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindView(EditLockToApplyAdapter.ViewHolder holder, int position) {
        ItemInfo item = getItem(position);
        holder.iv_icon.setImageResource(item.resId);
        holder.tv_username.setText(item.userName);
        holder.tv_groupName.setText(item.groupName);
        holder.tv_name.setText(item.fileName);
        holder.tv_edit_lock_pushTime.setText(item.pushTime);

        // Pending rows show the decision buttons and hide the result. The tag set here is the
        // position the click listeners report.
        if (item.state == 0) {
            // 申请中
            holder.layout_edit_lock_apply.setVisibility(View.VISIBLE);
            holder.layout_edit_lock_complete.setVisibility(View.GONE);

            holder.tv_edit_lock_pass.setTag(position);
            holder.tv_edit_lock_pass.setOnClickListener(mPassListener);

            holder.tv_edit_lock_reject.setTag(position);
            holder.tv_edit_lock_reject.setOnClickListener(mRejectListener);
        } else {
            // 审批完成
            holder.layout_edit_lock_apply.setVisibility(View.GONE);
            holder.layout_edit_lock_complete.setVisibility(View.VISIBLE);

            // Each finished state picks its own result string and colour, and applies that colour
            // to both the result text and the completion time.
            if ((item.state == 1)) {
                holder.tv_edit_lock_state.setText(R.string.edit_lock_apply_pass);
                holder.tv_edit_lock_state.setTextColor(DimensionUtils.color(mContext, R.color.color_ff52ccb4));
                holder.tv_edit_lock_completeTime.setText(item.completeTime);
                holder.tv_edit_lock_completeTime.setTextColor(DimensionUtils.color(mContext, R.color.color_ff52ccb4));
            } else if ((item.state == 2)) {
                holder.tv_edit_lock_state.setText(R.string.edit_lock_apply_reject);
                holder.tv_edit_lock_state.setTextColor(DimensionUtils.color(mContext, R.color.color_fff49e91));
                holder.tv_edit_lock_completeTime.setText(item.completeTime);
                holder.tv_edit_lock_completeTime.setTextColor(DimensionUtils.color(mContext, R.color.color_fff49e91));
            } else if ((item.state == 3)) {
                holder.tv_edit_lock_state.setText(R.string.edit_lock_apply_auto);
                holder.tv_edit_lock_state.setTextColor(DimensionUtils.color(mContext, R.color.color_ff666666));
                holder.tv_edit_lock_completeTime.setText(item.completeTime);
                holder.tv_edit_lock_completeTime.setTextColor(DimensionUtils.color(mContext, R.color.color_ff666666));
            }
        }

        // The selected state is set in both directions because row views are recycled and would
        // otherwise keep an earlier row's selection.
        if (item.checked) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.mListener = listener;
    }

    /**
     * state and checked drive how the row is drawn, and info keeps the server record so that
     * update can rebuild the row from it.
     */
    public static final class ItemInfo {
        int resId;

        boolean checked;

        String userName;
        String groupName;
        String fileName;
        String pushTime;
        String completeTime;

        int state;

        public EditLockBizInfo info;
    }

    final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        TextView tv_username;
        TextView tv_groupName;
        TextView tv_name;
        TextView tv_edit_lock_pushTime;

        LinearLayout layout_edit_lock_apply;
        TextView tv_edit_lock_pass;
        TextView tv_edit_lock_reject;

        LinearLayout layout_edit_lock_complete;
        TextView tv_edit_lock_state;
        TextView tv_edit_lock_completeTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_username = itemView.findViewById(R.id.tv_username);
            tv_groupName = itemView.findViewById(R.id.tv_groupName);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_edit_lock_pushTime = itemView.findViewById(R.id.tv_edit_lock_pushTime);

            layout_edit_lock_apply = itemView.findViewById(R.id.layout_edit_lock_apply);
            tv_edit_lock_pass = itemView.findViewById(R.id.tv_edit_lock_pass);
            tv_edit_lock_reject = itemView.findViewById(R.id.tv_edit_lock_reject);

            layout_edit_lock_complete = itemView.findViewById(R.id.layout_edit_lock_complete);
            tv_edit_lock_state = itemView.findViewById(R.id.tv_edit_lock_state);
            tv_edit_lock_completeTime = itemView.findViewById(R.id.tv_edit_lock_completeTime);
        }
    }

    /**
     * Receives the tapped button and its row position; the position is the one stored when the row
     * was last bound.
     */
    public interface OnUnlockListener {
        void onPass(View view, int position);

        void onReject(View view, int position);
    }
}
