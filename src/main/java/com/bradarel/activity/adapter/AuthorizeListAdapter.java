/*
 * Turns authorization records into display rows for a RecyclerView and binds them to an item
 * layout. Callers convert records with the public make methods, which pick an icon, status text
 * and color from the record's state (0, 1 or 2). They then pass the rows to set, which keeps every
 * row when the adapter type is 0 and otherwise keeps only rows whose state maps to that type. The
 * count field is reset to the list size after each change, and getCount reports it. A tap on a
 * row's menu icon passes the row's bound position to a registered listener.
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
import com.bradarel.model.biz.AuthorizationBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Date;

/**
 * 授权申请
 */
public class AuthorizeListAdapter extends RecyclerViewAdapter<AuthorizeListAdapter.ViewHolder> {
    private final Context mContext;
    /**
     * A value of 0 shows all rows; any other value keeps only rows whose state the private
     * make(int) maps to it, for example 1 for state 0.
     */
    private final int mType;
    private OnMenuListener mMenuListener;
    private LayoutInflater inflater;
    private ArrayList<ItemInfo> data;
    /**
     * getCount reports this value, not the list size, so edits made through the list returned by
     * get() are not counted until clear, set or remove runs.
     */
    private int count;

    public AuthorizeListAdapter(Context context, int type) {
        this.mContext = context;
        this.mType = type;
        this.inflater = LayoutInflater.from(context);
        this.data = new ArrayList<>();
        this.count = 0;
    }

    public synchronized ArrayList<ItemInfo> get() {
        return data;
    }

    public void clear() {
        data.clear();
        count = 0;
        notifyDataSetChanged();
    }

    public void set(ArrayList<ItemInfo> list) {
        if (mType == 0) {
            data.clear();
            data.addAll(list);
            count = data.size();
            notifyDataSetChanged();
        } else {
            ArrayList<ItemInfo> temp = new ArrayList<>();
            for (ItemInfo info : list) {
                // Example: with mType 2, a state-1 row maps to 2 and is kept, while a state-0 row
                // maps to 1 and is dropped. Any state outside 0 to 2 maps to 0, so such rows are
                // dropped for every non-zero type.
                if (mType == (make(info.state))) {
                    temp.add(info);
                }
            }
            data.clear();
            data.addAll(temp);
            count = data.size();
            notifyDataSetChanged();
        }
    }

    public void remove(final String authorizationId) {
        // Only the first row with a matching ID is removed. If none matches, the list is unchanged
        // but the view is still refreshed.
        for (int i = 0; i < count; i++) {
            if (data.get(i).info.getAuthorizationId().equals(authorizationId)) {
                data.remove(i);
                break;
            }
        }
        count = data.size();
        notifyDataSetChanged();
    }

    public ArrayList<ItemInfo> make(ArrayList<AuthorizationBizInfo> list) {
        ArrayList<ItemInfo> temp = new ArrayList<>();
        for (AuthorizationBizInfo info : list) {
            temp.add(make(info));
        }
        return temp;
    }

    public ItemInfo make(final AuthorizationBizInfo info) {
        final ItemInfo item = new ItemInfo();
        // For a state other than 0, 1 or 2, resId, stateText and stateColor keep their defaults of
        // 0, null and 0.
        final int state = info.getAuthorizationState();
        if (state == 0) {
            item.resId = R.drawable.icon_authorize_wait;
        } else if (state == 1) {
            item.resId = R.drawable.icon_authorize_pass;
        } else if (state == 2) {
            item.resId = R.drawable.icon_authorize_reject;
        }
        item.name = info.getfName();
        final String applicant = info.getUserName();
        final String applyDate = TimeUtils.formatYearDayTime(new Date(info.getCreateTime()));
        // The date line puts the applicant name and the formatted creation time into a string
        // resource template.
        item.date = mContext.getString(R.string.authorize_list_date, applicant, applyDate);
        item.state = state;
        if (state == 0) {
            item.stateText = mContext.getString(R.string.authorize_item_wait);
            item.stateColor = DimensionUtils.color(mContext, R.color.color_fff49e91);
        } else if (state == 1) {
            item.stateText = mContext.getString(R.string.authorize_item_pass);
            item.stateColor = DimensionUtils.color(mContext, R.color.color_ff1abc9c);
        } else if (state == 2) {
            item.stateText = mContext.getString(R.string.authorize_item_reject);
            item.stateColor = DimensionUtils.color(mContext, R.color.color_ffff5858);
        }
        item.checked = false;
        item.info = info;
        return item;
    }

    /**
     * Flips the row's checked flag; onBindView shows it by calling setSelected on the row view.
     */
    public void checked(int position) {
        ItemInfo item = getItem(position);
        item.checked = !item.checked;
        data.set(position, item);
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
        final View view = inflater.inflate(R.layout.layout_authorize_biz_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        final ItemInfo item = getItem(position);
        holder.iv_icon.setImageResource(item.resId);
        holder.tv_name.setText(item.name);
        holder.tv_time.setText(item.date);
        holder.tv_stateText.setText(item.stateText);
        holder.tv_stateText.setTextColor(item.stateColor);
        // The position is stored as the tag when the row is bound, so one shared listener can tell
        // which row's menu was tapped.
        holder.iv_menu.setTag(position);
        holder.iv_menu.setOnClickListener(mMenuClick);
        if (item.checked) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
    }

    private final View.OnClickListener mMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps on views whose tag is not an Integer are ignored, and so are all taps when no
            // listener has been set.
            if (v.getTag() instanceof Integer) {
                int index = (int) v.getTag();
                if (mMenuListener != null) {
                    mMenuListener.onMenu(v, index);
                }
            }
        }
    };

    public void setOnMenuListener(OnMenuListener listener) {
        this.mMenuListener = listener;
    }

    // Maps an authorization state to the filter type used by set()
    private int make(int state) {
        if (state == 0) {
            return 1;
        }
        if (state == 1) {
            return 2;
        }
        if (state == 2) {
            return 4;
        }
        return 0;
    }

    /**
     * Holds the display values computed in make, plus the source record; callers can read and
     * change checked and info directly.
     */
    public static final class ItemInfo {
        int resId;
        String name;
        String date;
        int state;
        String stateText;
        int stateColor;
        public boolean checked;
        public AuthorizationBizInfo info;
    }

    /**
     * Looks up the item layout's child views once, so binding a row needs no further searches.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_time;
        TextView tv_stateText;
        ImageView iv_menu;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_stateText = itemView.findViewById(R.id.tv_stateText);
            iv_menu = itemView.findViewById(R.id.iv_menu);
        }
    }
}
