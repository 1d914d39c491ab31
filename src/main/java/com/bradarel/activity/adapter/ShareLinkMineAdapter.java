/*
 * Turns share-link records into list rows and shows them in a RecyclerView, with an edit mode for
 * picking several rows. make converts each ExternalBizInfo into an ItemInfo with its icons and
 * localized text worked out up front. add then merges those rows into the shared list by server
 * code and sorts them by creation day. Selection lives in each ItemInfo's checked flag, which
 * setEdit, checked, checkedAll, removeChecked and onBindView all read or write. The count field
 * mirrors the list size and is refreshed only by add and removeChecked.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.model.biz.ExternalBizInfo;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ShareLinkMineAdapter extends RecyclerViewAdapter<ShareLinkMineAdapter.ViewHolder> {
    private Context mContext;
    private LayoutInflater inflater;
    private boolean isEdit;
    private ArrayList<ItemInfo> data;
    /**
     * Cached row count returned by getCount and used as the loop bound in setEdit and checkedAll;
     * it must be reset after every change to data's size.
     */
    private int count;

    public ShareLinkMineAdapter(Context mContext) {
        this.mContext = mContext;
        this.inflater = LayoutInflater.from(mContext);
        this.data = new ArrayList<>();
        this.count = 0;
    }

    /**
     * serverCode must be non-null because equals is called on it. Incoming items are not checked
     * against serverCode, so the caller must pass only that server's rows.
     */
    public synchronized void add(String serverCode, ArrayList<ItemInfo> data) {
        // replace all existing items of this server with the new ones
        ArrayList<ItemInfo> remove = new ArrayList<>();
        for (int i = 0, size = this.data.size(); i < size; i++) {
            ItemInfo item = this.data.get(i);
            if (serverCode.equals(item.externalBizInfo.getServerCode())) {
                remove.add(item);
            }
        }
        // Matches are gathered first and removed afterwards, so the list is not changed while the
        // index loop is running. ItemInfo does not override equals, so removal goes by object
        // identity.
        this.data.removeAll(remove);
        remove.clear();

        // Collections.sort is stable, so rows with the same day keep their order: rows already
        // present come before the newly appended ones.
        this.data.addAll(data);
        // Sorts ascending by the day parsed from the create time, so the oldest links come first.
        // Items whose create time parses to 0 sort before all others and equal to each other.
        Collections.sort(this.data, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo itemInfo, ItemInfo other) {
                long day1 = TimeUtils.parseDay(itemInfo.externalBizInfo.getCreateTimeString());
                long day2 = TimeUtils.parseDay(other.externalBizInfo.getCreateTimeString());
                // Example: day1 0 and day2 5 gives -1, day1 5 and day2 0 gives 1, and both 0 gives
                // 0.
                if (day1 == 0 || day2 == 0) {
                    return day1 == day2 ? 0 : (day1 == 0 ? -1 : 1);
                }
                // Longs are compared directly rather than subtracted, so a large gap cannot
                // overflow an int result.
                if (day1 < day2) {
                    return -1;
                } else if (day1 == day2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        count = this.data.size();
        notifyDataSetChanged();
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        // Turning edit mode on clears every check. Turning it off keeps the flags, but onBindView
        // then hides them.
        if (edit) {
            for (int i = 0, size = count; i < size; i++) {
                ItemInfo item = this.data.get(i);
                item.checked = false;
                this.data.set(i, item);
            }
        }
        isEdit = edit;
        notifyDataSetChanged();
    }

    /**
     * position must be a valid index into data. Only that row is refreshed.
     */
    public void checked(int position) {
        if (isEmpty()) {
            return;
        }
        ItemInfo item = getItem(position);
        item.checked = !item.checked;
        this.data.set(position, item);
        notifyItemChanged(position);
    }

    public void checkedAll(boolean checked) {
        for (int i = 0, size = count; i < size; i++) {
            ItemInfo item = this.data.get(i);
            item.checked = checked;
            this.data.set(i, item);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the selected records in their current display order, or an empty list when none are
     * checked.
     */
    public ArrayList<ExternalBizInfo> checked() {
        ArrayList<ExternalBizInfo> externalBizInfos = new ArrayList<>();
        for (ItemInfo item : this.data) {
            if (item.checked) {
                externalBizInfos.add(item.externalBizInfo);
            }
        }
        return externalBizInfos;
    }

    /**
     * When nothing is checked, it returns false without notifying, so callers can tell whether
     * anything was deleted.
     */
    public boolean removeChecked() {
        ArrayList<ItemInfo> checked = new ArrayList<>();
        for (ItemInfo item : this.data) {
            if (item.checked) {
                checked.add(item);
            }
        }
        if (checked.isEmpty()) {
            return false;
        }

        this.data.removeAll(checked);
        checked.clear();

        count = this.data.size();
        notifyDataSetChanged();
        return true;
    }

    /**
     * Builds a row but does not add it to the adapter. numberResId and visibleResId are set only
     * for folders; other types keep 0, which onBindView treats as hidden.
     */
    public ItemInfo make(ExternalBizInfo externalBizInfo) {
        ItemInfo item = new ItemInfo();
        // type 2 is a folder
        if (externalBizInfo.getfType() == Constant.Doc.DOC_TYPE_FOLDER) {
            item.icon = R.drawable.icon_share_link_folder;
        } else {
            item.icon = R.drawable.icon_share_link_file;
        }
        item.name = externalBizInfo.getfName();

        String deadline = externalBizInfo.getAvailableDeadlineString();
        if (TextUtils.isEmpty(deadline)) {
            item.date = mContext.getString(R.string.share_link_time_empty);
        } else {
            item.date = mContext.getString(R.string.share_link_time, deadline);
        }

        if (externalBizInfo.getfType() == Constant.Doc.DOC_TYPE_FOLDER) {
            // Each icon pair is picked by a separate bit test. For example, confidential 6 sets
            // both bits 4 and 2, so both the number and visible icons are used, while 4 alone
            // picks the number icon and visible_not.
            if ((externalBizInfo.getConfidential() & 4) == 4) {
                item.numberResId = R.drawable.icon_share_link_number;
            } else {
                item.numberResId = R.drawable.icon_share_link_number_not;
            }
            if ((externalBizInfo.getConfidential() & 2) == 2) {
                item.visibleResId = R.drawable.icon_share_link_visible;
            } else {
                item.visibleResId = R.drawable.icon_share_link_visible_not;
            }
        }
        // Bit 0x40 of the external rights picks between the edit and edit_not icons, for files and
        // folders alike.
        if ((externalBizInfo.getExternalRights() & 0x40) == 0x40) {
            item.editResId = R.drawable.icon_share_link_edit;
        } else {
            item.editResId = R.drawable.icon_share_link_edit_not;
        }

        int used = externalBizInfo.getDownloadNum();
        int avail = externalBizInfo.getAvailableNum();
        // An available count of 0 uses the empty text. Otherwise the used and available counts are
        // formatted in, for example 3 and 10.
        if (avail == 0) {
            item.browse = mContext.getString(R.string.share_link_count_empty);
        } else {
            item.browse = mContext.getString(R.string.share_link_count, used, avail);
        }

        item.checked = false;
        item.externalBizInfo = externalBizInfo;
        return item;
    }

    /**
     * Keeps the input order; sorting happens only in add.
     */
    public ArrayList<ItemInfo> make(ArrayList<ExternalBizInfo> externalBizInfos) {
        ArrayList<ItemInfo> data = new ArrayList<>();
        for (ExternalBizInfo externalBizInfo : externalBizInfos) {
            data.add(make(externalBizInfo));
        }
        return data;
    }

    @Override
    public ItemInfo getItem(int i) {
        return data.get(i);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        View layout = inflater.inflate(R.layout.layout_share_link_item, parent, false);
        return new ViewHolder(layout);
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        ItemInfo item = getItem(position);

        if (isEdit) {
            holder.iv_selected.setVisibility(View.VISIBLE);
            holder.iv_selected.setSelected(item.checked);
            holder.itemView.setSelected(item.checked);
        } else {
            holder.iv_selected.setVisibility(View.GONE);
            holder.itemView.setSelected(false);
        }

        holder.iv_icon.setImageResource(item.icon);
        holder.tv_name.setText(item.name);
        holder.tv_time.setText(item.date);
        // A resource id of 0 means make left the icon unset, so the view is hidden instead of
        // getting an image.
        if (item.numberResId == 0) {
            holder.iv_number.setVisibility(View.GONE);
        } else {
            holder.iv_number.setVisibility(View.VISIBLE);
            holder.iv_number.setImageResource(item.numberResId);
        }
        if (item.visibleResId == 0) {
            holder.iv_visible.setVisibility(View.GONE);
        } else {
            holder.iv_visible.setVisibility(View.VISIBLE);
            holder.iv_visible.setImageResource(item.visibleResId);
        }
        if (item.editResId == 0) {
            holder.iv_edit.setVisibility(View.GONE);
        } else {
            holder.iv_edit.setVisibility(View.VISIBLE);
            holder.iv_edit.setImageResource(item.editResId);
        }
        holder.tv_browse.setText(item.browse);
    }

    /**
     * Display values precomputed by make, plus the mutable checked flag and the source record that
     * checked() returns.
     */
    public static final class ItemInfo {
        public int icon, numberResId, visibleResId, editResId;
        public String name, date, browse;
        public boolean checked;
        public ExternalBizInfo externalBizInfo;
    }

    /**
     * Looks up each child view once when the holder is created, so onBindView only sets values.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_selected, iv_icon, iv_number, iv_visible, iv_edit;
        TextView tv_name, tv_time, tv_browse;

        public ViewHolder(View layout) {
            super(layout);
            iv_selected = layout.findViewById(R.id.iv_selected);
            iv_icon = layout.findViewById(R.id.iv_icon);
            tv_name = layout.findViewById(R.id.tv_name);
            tv_time = layout.findViewById(R.id.tv_time);
            iv_number = layout.findViewById(R.id.iv_number);
            iv_visible = layout.findViewById(R.id.iv_visible);
            iv_edit = layout.findViewById(R.id.iv_edit);
            tv_browse = layout.findViewById(R.id.tv_browse);
        }
    }
}
