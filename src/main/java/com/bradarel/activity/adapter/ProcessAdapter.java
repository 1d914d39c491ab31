/*
 * Shows process records as rows of icon, name and summary text, where the rows can come from
 * several servers. make converts ProcessBizInfo records into rows, and add swaps in one server's
 * rows while keeping those of the others. After each add, data and count drive getItem, getCount
 * and binding.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.model.biz.bpm.ProcessBizInfo;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Date;

public class ProcessAdapter extends RecyclerViewAdapter<ProcessAdapter.ViewHolder> {
    public static final int STATE_TODO = 0;
    public static final int STATE_LAUNCH = 1;
    public static final int STATE_DONE = 2;
    public static final int STATE_COMPLETE = 3;
    Context mContext;
    LayoutInflater inflater;
    int mState;
    ArrayList<ItemInfo> data;
    /**
     * Number of shown rows; stays 0 until add is first called.
     */
    int count;

    public ProcessAdapter(Context context, int state) {
        mContext = context;
        mState = state;
        data = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces every row whose code equals the given code with the new rows, which are appended
     * after the rows kept; for example rows [a(s1), b(s2)] with code s1 and [c] give [b, c]. code
     * must not be null.
     */
    public void add(String code, ArrayList<ItemInfo> data) {
        ArrayList<ItemInfo> merged = new ArrayList<>();
        // Loops to count, which equals data.size() after each add.
        for (int i = 0; i < count; i++) {
            ItemInfo itemInfo = this.data.get(i);
            if (code.equals(itemInfo.code)) {
                //删除指定代码的条目
            } else {
                //记录其他要显示的条目
                merged.add(itemInfo);
            }
        }
        //新添加的条目
        merged.addAll(data);

        this.data.clear();
        this.data.addAll(merged);
        count = this.data.size();
        notifyDataSetChanged();
    }

    /**
     * Null or empty input gives an empty list.
     */
    public ArrayList<ItemInfo> make(ArrayList<ProcessBizInfo> data) {
        ArrayList<ItemInfo> temp = new ArrayList<>();
        if (data == null || data.isEmpty()) {
            return temp;
        }
        for (ProcessBizInfo bizInfo : data) {
            ItemInfo info = new ItemInfo();
            info.name = bizInfo.getProcessName();
            int state = bizInfo.getProcessState();
            // The process state picks the icon: 0 not launched, 1 under approval, 2 passed, 3
            // failed, 5 withdrawn; any other value leaves icon at 0.
            if (state == 0) {
                //未发起。
                info.icon = R.drawable.icon_process_un_launch;
            } else if (state == 1) {
                //已发起，审批中。
                info.icon = R.drawable.icon_process_launch;
            } else if (state == 2) {
                //通过。
                info.icon = R.drawable.icon_process_pass;
            } else if (state == 3) {
                //不通过。
                info.icon = R.drawable.icon_process_fail;
            } else if (state == 5) {
                //已撤回。
                info.icon = R.drawable.icon_process_back;
            }
            // Unlaunched processes get a fixed text; all others show the launcher's name and the
            // formatted start time.
            if (state == 0) {
                info.content = mContext.getString(R.string.process_content_notLaunch);
            } else {
                String time = TimeUtils.formatYearDayTime(new Date(bizInfo.getStartTime()));
                info.content = mContext.getString(R.string.process_content, bizInfo.getLauncherName(), time);
            }
            // The server code stored here is what add matches on when it replaces one server's
            // rows.
            info.code = bizInfo.getServerCode();
            info.info = bizInfo;
            temp.add(info);
        }
        return temp;
    }

    @Override
    public void onBindView(@NonNull ViewHolder holder, int position) {
        ItemInfo info = getItem(position);
        holder.iv_icon.setImageResource(info.icon);
        holder.tv_name.setText(info.name);
        holder.tv_content.setText(info.content);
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
    public ProcessAdapter.ViewHolder onCreateView(@NonNull ViewGroup parent, int viewType) {
        View itemView = this.inflater.inflate(R.layout.layout_process_item, parent, false);
        return new ViewHolder(itemView);
    }

    public static final class ItemInfo {
        public int icon;
        public String name;
        public String content;
        public String code;
        public ProcessBizInfo info;//流程信息。
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_content;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.iv_icon = itemView.findViewById(R.id.iv_icon);
            this.tv_name = itemView.findViewById(R.id.tv_name);
            this.tv_content = itemView.findViewById(R.id.tv_content);
        }
    }
}
