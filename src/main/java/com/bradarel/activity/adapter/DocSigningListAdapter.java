/*
 * Turns signing records from a SigningListResult into display rows and binds them into a
 * RecyclerView list. Callers build rows with make, passing the server code each row should carry,
 * then hand them to set; clear empties the list. count mirrors the list size after each set or
 * clear, and getCount reports it.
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
import com.bradarel.model.SigningListResult;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;

public class DocSigningListAdapter extends RecyclerViewAdapter<DocSigningListAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final ArrayList<ItemInfo> data;
    private int count;

    public DocSigningListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.data = new ArrayList<>();
        this.count = 0;
    }

    /**
     * Returns the live backing list, not a copy. count changes only in clear and set, so edits
     * made through this list are not reflected in getCount until the next set or clear.
     */
    public synchronized ArrayList<ItemInfo> get() {
        return data;
    }

    public void clear() {
        data.clear();
        count = 0;
        notifyDataSetChanged();
    }

    /**
     * Copies the element references, so later changes to the caller's list do not alter the rows.
     */
    public void set(ArrayList<ItemInfo> list) {
        data.clear();
        data.addAll(list);
        count = data.size();
        notifyDataSetChanged();
    }

    public ArrayList<ItemInfo> make(String code, ArrayList<SigningListResult.Data> list) {
        ArrayList<ItemInfo> news = new ArrayList<>();
        for (SigningListResult.Data v : list) {
            news.add(make(code, v));
        }
        return news;
    }


    /**
     * Joins user names with ", " by prefixing each name with the separator and then deleting the
     * first two characters: users a and b give ", a, b", then "a, b". A null or empty user list
     * leaves username empty.
     */
    private DocSigningListAdapter.ItemInfo make(String code, SigningListResult.Data v) {
        ItemInfo item = new ItemInfo();
        item.title = v.signingTitle;
        item.date = TimeUtils.formatYearDayTime(v.startTime);
        StringBuilder stringBuilder = new StringBuilder();
        if (v.userList != null && v.userList.size() > 0) {
            for (SigningListResult.UserInfo userInfo : v.userList) {
                stringBuilder.append(", ");
                stringBuilder.append(userInfo.username);
            }
            stringBuilder.delete(0, 2);
        }
        item.username = stringBuilder.toString();
        item.code = code;
        item.info = v;
        return item;
    }

    public ItemInfo getItem(int i) {
        return data.get(i);
    }

    public int getCount() {
        return count;
    }

    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_doc_signing_list_item, parent, false);
        return new ViewHolder(view);
    }

    public void onBindView(ViewHolder viewHolder, int position) {
        ItemInfo item = getItem(position);
        viewHolder.iv_icon.setImageResource(item.resId);
        viewHolder.tv_name.setText(item.title);
        viewHolder.tv_time.setText(item.date);
        viewHolder.tv_username.setText(item.username);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_time;
        TextView tv_username;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_username = (TextView) itemView.findViewById(R.id.tv_username);
        }
    }

    /**
     * code and info are public so callers can read back the server code and the source record of a
     * row.
     */
    public static final class ItemInfo {
        public String code;
        public SigningListResult.Data info;
        int resId;
        String title;
        String date;
        String username;
    }
}
