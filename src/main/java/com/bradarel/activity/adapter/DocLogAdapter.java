/*
 * Turns DocLogBizInfo operation records into list rows and shows them in a RecyclerView. make
 * prepares each row's icon, name, "time | operation" line and a today flag. set or add then loads
 * the rows, keeping count in step with the list. onBindView paints the time red for today's
 * entries and grey for the rest.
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

import com.bradarel.R;
import com.bradarel.model.biz.DocLogBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;

public class DocLogAdapter extends RecyclerViewAdapter<DocLogAdapter.ViewHolder> {

    Context mContext;
    LayoutInflater inflater;
    ArrayList<ItemInfo> data;

    /**
     * Cached list size, refreshed in add and returned by getCount.
     */
    int count;

    public DocLogAdapter(Context context) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.data = new ArrayList<>();
        this.count = 0;
    }

    /**
     * Clears first and then reuses add, so the list is replaced and redrawn once.
     */
    public void set(ArrayList<ItemInfo> data) {
        this.data.clear();
        add(data);
    }

    public void add(ArrayList<ItemInfo> data) {
        this.data.addAll(data);
        this.count = this.data.size();
        notifyDataSetChanged();
    }

    public ItemInfo make(DocLogBizInfo log) {
        ItemInfo info = new ItemInfo();
        // Only a record with fileId 0 and a positive folderId gets the folder icon. Every other
        // record, including one with both ids 0, gets the icon MimeResource picks from the item
        // name.
        info.icon = (log.fileId == 0 && log.folderId > 0) ? R.drawable.icon_folder_normal : MimeResource.get(log.itemName);
        info.name = log.itemName;
        // Joins the formatted time and the localized operate label with " | ". toOperate maps the
        // operate code to its label.
        info.date = TimeUtils.formatYearDayTime(log.operateDateLong) + " | " + toOperate(log.operate);
        info.username = log.userName;
        // The today flag is computed once here, so a row keeps its time color until make builds it
        // again.
        info.today = TimeUtils.isToday(log.operateDateLong);
        info.log = log;
        return info;
    }

    /**
     * Inflates the loading layout against recyclerView without attaching it, then registers the
     * holder as the list footer with the base adapter.
     */
    public void addFooter(RecyclerView recyclerView) {
        View footer = inflater.inflate(R.layout.layout_list_item_bottom_loading, recyclerView, false);
        addFooter(new ViewHolder(footer));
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
        View view = inflater.inflate(R.layout.layout_doc_log_item, parent, Boolean.FALSE);
        return new ViewHolder(view);
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        ItemInfo info = getItem(position);
        holder.iv_icon.setImageResource(info.icon);
        holder.tv_name.setText(info.name);
        holder.tv_time.setText(info.date);
        holder.tv_username.setText(info.username);
        // Today's entries get a red time. Others use the grey color resource, resolved through the
        // inflater's context.
        if (info.today) {
            holder.tv_time.setTextColor(Color.RED);
        } else {
            holder.tv_time.setTextColor(DimensionUtils.color(inflater.getContext(), R.color.color_ff999999));
        }
    }

    /**
     * Maps each known operate code to its string resource using exact, case-sensitive equals. Null
     * and any unknown code, such as "Download", yield an empty string, which leaves the date line
     * ending in " | ".
     */
    public String toOperate(String type) {
        if (type == null) return "";
        if (type.equals("download")) {
            return mContext.getString(R.string.operate_download);
        } else if (type.equals("add")) {
            return mContext.getString(R.string.operate_add);
        } else if (type.equals("edit")) {
            return mContext.getString(R.string.operate_edit);
        } else if (type.equals("delete")) {
            return mContext.getString(R.string.operate_delete);
        } else if (type.equals("restore")) {
            return mContext.getString(R.string.operate_restore);
        } else if (type.equals("copy")) {
            return mContext.getString(R.string.operate_copy);
        } else if (type.equals("move")) {
            return mContext.getString(R.string.operate_move);
        } else if (type.equals("rename")) {
            return mContext.getString(R.string.operate_rename);
        } else if (type.equals("conflict")) {
            return mContext.getString(R.string.operate_conflict);
        } else if (type.equals("solve")) {
            return mContext.getString(R.string.operate_solve);
        } else if (type.equals("rights")) {
            return mContext.getString(R.string.operate_rights);
        }
        return "";
    }

    public final static class ItemInfo {
        public int icon;
        public String name;
        public CharSequence date;
        public boolean today;
        public String username;
        public DocLogBizInfo log;


    }

    final static class ViewHolder extends RecyclerView.ViewHolder {
        View v_progress;
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_time;
        TextView tv_username;


        public ViewHolder(View view) {
            super(view);
            v_progress = view.findViewById(R.id.v_progress);

            iv_icon = view.findViewById(R.id.iv_icon);
            tv_name = view.findViewById(R.id.tv_name);
            tv_time = view.findViewById(R.id.tv_time);
            tv_username = view.findViewById(R.id.tv_username);

        }
    }
}
