/*
 * Shows shared-link records (ExternalBizInfo) as RecyclerView rows, with an edit mode in which
 * rows can be selected and the selected ones read back or removed. make converts server records
 * into ItemInfo rows with icon resources and formatted text. add merges a batch into data by first
 * dropping every row from the same server code, then re-sorting everything by creation day. count
 * mirrors data.size() for getCount and is refreshed by add and removeChecked, the only methods
 * that change the list's size. isEdit decides whether onBindView draws the selection marker and
 * checked state.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.model.biz.ExternalBizInfo;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ShareLinkAdapter extends RecyclerViewAdapter<ShareLinkAdapter.ViewHolder> {
    private ArrayList<ItemInfo> data;
    private LayoutInflater inflater;
    /**
     * When false, onBindView hides the selection marker and draws every row unselected, though the
     * checked flags are still kept.
     */
    private boolean isEdit;
    /**
     * Cached row count reported by getCount; the loops over rows also use it as their bound.
     */
    private int count;
    private Context mContext;

    public ShareLinkAdapter(Context context) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.data = new ArrayList<>();
        this.count = 0;
    }

    /**
     * 向adapter中添加外链数据，替换同一服务器原有的数据
     *
     * @param serverCode 服务器code
     * @param itemList   列表数据
     */
    public synchronized void add(String serverCode, ArrayList<ItemInfo> itemList) {
        ArrayList<ItemInfo> remove = new ArrayList<>();
        int count = this.data.size();
        for (int i = 0; i < count; i++) {
            ItemInfo itemInfo = this.data.get(i);
            if (serverCode.equals(itemInfo.externalBizInfo.getServerCode())) {
                remove.add(itemInfo);
            }
        }
        // Matching rows are collected first and removed afterwards, so the list is not changed
        // while it is being indexed.
        data.removeAll(remove);
        remove.clear();

        data.addAll(itemList);

        // 将列表进行升序排列
        Collections.sort(data, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo o1, ItemInfo o2) {
                long date1 = TimeUtils.parseDay(o1.externalBizInfo.getCreateTimeString());
                long date2 = TimeUtils.parseDay(o2.externalBizInfo.getCreateTimeString());
                if (date1 == 0 || date2 == 0) {
                    return date1 == date2 ? 0 : (date1 == 0 ? -1 : 1);
                }
                return date1 < date2 ? -1 : (date1 == date2 ? 0 : 1);
            }
        });

        this.count = data.size();
        notifyDataSetChanged();
    }

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * 设置是否为编辑状态
     *
     * @param edit true：编辑 false：不编辑
     */
    public void setEdit(boolean edit) { // 进入编辑状态时，清除选择标志
        if (edit) {
            for (int i = 0; i < count; i++) {
                ItemInfo itemInfo = data.get(i);
                itemInfo.checked = false;
                data.set(i, itemInfo);
            }
        }
        this.isEdit = edit;
        notifyDataSetChanged();
    }

    /**
     * 选中或取消选中position处的列表
     *
     * @param position 列表位置
     */
    public void checked(int position) {
        // Skipped when isEmpty() reports true; otherwise position must be a valid index. Each call
        // flips the flag, so two calls restore it.
        if (isEmpty())
            return;
        ItemInfo itemInfo = getItem(position);
        itemInfo.checked = !itemInfo.checked;
        data.set(position, itemInfo);
        notifyItemChanged(position);
    }

    /**
     * 选中或取消选中所有列表
     *
     * @param checked true：选中 false：取消选中
     */
    public void checkedAll(boolean checked) {
        // Only the first count rows are touched, which matches data after add or removeChecked.
        for (int i = 0; i < count; i++) {
            ItemInfo itemInfo = data.get(i);
            itemInfo.checked = checked;
            data.set(i, itemInfo);
        }
        notifyDataSetChanged();
    }

    /**
     * Collects the source records of checked rows in list order, whether or not edit mode is on;
     * the result is empty when nothing is checked.
     */
    public ArrayList<ExternalBizInfo> checked() {
        ArrayList<ExternalBizInfo> externalList = new ArrayList<>();
        for (ItemInfo itemInfo : data) {
            if (itemInfo.checked) {
                externalList.add(itemInfo.externalBizInfo);
            }
        }
        return externalList;
    }

    /**
     * 删除所有选中的外链
     *
     * @return 是否有删除
     */
    public boolean removeChecked() {
        // Checked rows are gathered first and removed in one pass; when none are checked, nothing
        // changes and no refresh is sent.
        ArrayList<ItemInfo> removeList = new ArrayList<>();
        for (ItemInfo itemInfo : data) {
            if (itemInfo.checked) {
                removeList.add(itemInfo);
            }
        }
        if (removeList.isEmpty()) {
            return false;
        }
        data.removeAll(removeList);
        removeList.clear();
        this.count = data.size();
        notifyDataSetChanged();
        return true;
    }

    /**
     * 根据服务器回传的外链信息，组装列表数据
     *
     * @param externalBizInfo 服务器返回的外链数据
     * @return 列表数据
     */
    public ItemInfo make(ExternalBizInfo externalBizInfo) {
        // Builds one row. The folder-only fields stay 0 for files, which onBindView treats as a
        // signal to hide those icons.
        ItemInfo itemInfo = new ItemInfo();

        /* 外链的图标，会根据链接分享的是文件夹还是文件，会显示不同的图标 */
        if (externalBizInfo.getfType() == Constant.Doc.DOC_TYPE_FOLDER)
            itemInfo.icon = R.drawable.icon_share_link_folder;
        else
            itemInfo.icon = R.drawable.icon_share_link_file;

        /* 外链的分享文件夹或文件名称 */
        itemInfo.name = externalBizInfo.getfName();
        String time = externalBizInfo.getAvailableDeadlineString();
        // An empty or null deadline string selects the share_link_time_empty text instead of
        // formatting the deadline.
        if (TextUtils.isEmpty(time)) {
            itemInfo.date = mContext.getString(R.string.share_link_time_empty);
        } else {
            itemInfo.date = mContext.getString(R.string.share_link_time, time);
        }

        /* 文件夹情况下，根据confidential标志显示number和visible图标 */
        if (externalBizInfo.getfType() == Constant.Doc.DOC_TYPE_FOLDER) {
            // The confidential value is read as bit flags: the bit with value 4 picks the number
            // icon and the bit with value 2 picks the visible icon. For example, confidential 6
            // sets both, while 4 sets only the number icon.
            if ((externalBizInfo.getConfidential() & 4) == 4) {
                itemInfo.numberResId = R.drawable.icon_share_link_number;
            } else {
                itemInfo.numberResId = R.drawable.icon_share_link_number_not;
            }

            if ((externalBizInfo.getConfidential() & 2) == 2) {
                itemInfo.visibleResId = R.drawable.icon_share_link_visible;
            } else {
                itemInfo.visibleResId = R.drawable.icon_share_link_visible_not;
            }
        }

        // The rights bit with value 64 chooses the edit or not-edit icon for folders and files
        // alike, so editResId is never 0 for rows built here.
        if ((externalBizInfo.getExternalRights() & 64) == 64) {
            itemInfo.editResId = R.drawable.icon_share_link_edit; // 文件是否可编辑
        } else {
            itemInfo.editResId = R.drawable.icon_share_link_edit_not; // 文件是否不可编辑
        }

        // 下载次数和可用次数显示
        int downloadNumber = externalBizInfo.getDownloadNum();
        int availableNumber = externalBizInfo.getAvailableNum();
        // An available count of 0 shows the share_link_count_empty text; otherwise both counts are
        // formatted, for example 3 downloads and 10 available.
        if (availableNumber == 0) {
            itemInfo.browse = mContext.getString(R.string.share_link_count_empty);
        } else {
            itemInfo.browse = mContext.getString(R.string.share_link_count, downloadNumber, availableNumber);
        }

        itemInfo.checked = false;
        itemInfo.externalBizInfo = externalBizInfo;
        return itemInfo;
    }

    /**
     * 根据服务器回传的外链信息，组装列表数据
     *
     * @param operaList 服务器返回的外链列表数据
     * @return 列表数据
     */
    public ArrayList<ItemInfo> make(ArrayList<ExternalBizInfo> operaList) {
        // Keeps the input order, and operaList must not be null; sorting happens later in add, not
        // here.
        ArrayList<ItemInfo> itemList = new ArrayList<>();
        for (ExternalBizInfo externalBizInfo : operaList) {
            itemList.add(make(externalBizInfo));
        }
        return itemList;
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
        View itemView = inflater.inflate(R.layout.layout_share_link_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        ItemInfo itemInfo = getItem(position);
        // Outside edit mode the row is always drawn unselected, whatever its checked flag.
        if (isEdit) {
            holder.iv_selected.setVisibility(View.VISIBLE);
            holder.iv_selected.setSelected(itemInfo.checked);
            holder.itemView.setSelected(itemInfo.checked);
        } else {
            holder.iv_selected.setVisibility(View.GONE);
            holder.itemView.setSelected(false);
        }

        holder.iv_icon.setImageResource(itemInfo.icon);
        holder.tv_name.setText(itemInfo.name);
        holder.tv_time.setText(itemInfo.date);

        // A resource id of 0 means make set no icon, so the view is hidden. Visibility is set in
        // both branches because recycled views keep their previous state.
        if (itemInfo.numberResId == 0) {
            holder.iv_number.setVisibility(View.GONE);
        } else {
            holder.iv_number.setVisibility(View.VISIBLE);
            holder.iv_number.setImageResource(itemInfo.numberResId);
        }

        if (itemInfo.visibleResId == 0) {
            holder.iv_visible.setVisibility(View.GONE);
        } else {
            holder.iv_visible.setVisibility(View.VISIBLE);
            holder.iv_visible.setImageResource(itemInfo.visibleResId);
        }

        if (itemInfo.editResId == 0) {
            holder.iv_edit.setVisibility(View.GONE);
        } else {
            holder.iv_edit.setVisibility(View.VISIBLE);
            holder.iv_edit.setImageResource(itemInfo.editResId);
        }

        holder.tv_browse.setText(itemInfo.browse);
    }

    /**
     * Display row built by make. The three ResId fields are drawable ids, where 0 hides the icon.
     * externalBizInfo links back to the server record used by add, the sort and checked().
     */
    public static final class ItemInfo {
        public int icon;
        public String name;
        public String date;
        public int numberResId;
        public int visibleResId;
        public int editResId;
        public String browse;
        public ExternalBizInfo externalBizInfo;
        public boolean checked;
    }

    /**
     * Caches the row's views once per inflated layout.
     */
    final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_selected;
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_time;
        ImageView iv_number;
        ImageView iv_visible;
        ImageView iv_edit;
        TextView tv_browse;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_selected = (ImageView) itemView.findViewById(R.id.iv_selected);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            iv_number = (ImageView) itemView.findViewById(R.id.iv_number);
            iv_visible = (ImageView) itemView.findViewById(R.id.iv_visible);
            iv_edit = (ImageView) itemView.findViewById(R.id.iv_edit);
            tv_browse = (TextView) itemView.findViewById(R.id.tv_browse);
        }
    }
}
