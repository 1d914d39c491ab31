/*
 * Lists recently operated files and folders from one or more servers in a RecyclerView, newest
 * operation first, with an optional filter by operation type. It keeps two lists: source holds
 * every loaded entry, while data holds what is shown and is what getItem, getCount and binding
 * read. make(FileInfo) turns server records into rows, make(ItemInfo) adds a downloaded badge, and
 * the notifyDataSetChanged overloads either merge one server's rows or re-filter source by the
 * bitmask in mQueryOperate. Taps on a row's menu icon go to the OnMenuListener with the row
 * position.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class LastVisitAdapter extends RecyclerViewAdapter<LastVisitAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Every loaded entry across all servers, kept unfiltered so a new query mode can be applied
     * again without reloading.
     */
    private final ArrayList<ItemInfo> source;
    /**
     * Entries currently shown, filtered and sorted; positions passed to getItem and checked index
     * into this list.
     */
    private final ArrayList<ItemInfo> data;
    /**
     * Row count reported by getCount; each method that replaces the contents of data sets it to
     * data.size() before notifying.
     */
    private int count;
    /**
     * Operation filter bitmask: 0 shows everything, otherwise each set bit from 2 to 256 admits
     * one operation type.
     */
    private int mQueryOperate;

    public LastVisitAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.source = new ArrayList<>();
        this.data = new ArrayList<>();
        this.count = 0;
        this.mQueryOperate = 0;
    }

    /**
     * 是否全部查询
     *
     * @return true 表示全部查询。
     */
    private boolean isQueryAllOperate() {
        return mQueryOperate == 0;
    }

    /**
     * 是否查询方式。 <item value="2">文件下载</item> <item value="4">文件上传</item> <item value="8">文件编辑</item> <item value="16">文件删除</item>
     * <item value="32">文件还原</item> <item value="64">文件复制</item> <item value="128">文件移动</item> <item value="256">文件重命名</item>
     *
     * @return true 表示匹配此操作。
     */
    private boolean isQueryOperate(String operate) {
        // Each bit is tested on its own, so types can be combined; for example mQueryOperate 6
        // (2|4) admits both "download" and "add" and rejects "edit".
        boolean download = (mQueryOperate & 2) == 2;
        boolean edit = (mQueryOperate & 8) == 8;
        boolean upload = (mQueryOperate & 4) == 4;
        boolean delete = (mQueryOperate & 16) == 16;
        boolean restore = (mQueryOperate & 32) == 32;
        boolean copy = (mQueryOperate & 64) == 64;
        boolean move = (mQueryOperate & 128) == 128;
        boolean rename = (mQueryOperate & 256) == 256;

        if (download && "download".equals(operate)) {
            return true;
        }
        if (edit && "edit".equals(operate)) {
            return true;
        }
        // The upload bit matches the operation string "add", not "upload".
        if (upload && "add".equals(operate)) {
            return true;
        }
        if (delete && "delete".equals(operate)) {
            return true;
        }
        if (restore && "restore".equals(operate)) {
            return true;
        }
        if (copy && "copy".equals(operate)) {
            return true;
        }
        if (move && "move".equals(operate)) {
            return true;
        }
        // An operate string not listed here, or null, never matches, so such a row appears only in
        // query-all mode.
        return rename && "rename".equals(operate);
    }

    /**
     * 直接添加全部数据。
     *
     * @param data 全部数据。
     */
    public void notifyDataSetChanged(ArrayList<ItemInfo> data) {
        // Replaces the shown rows exactly as given, with no filtering, sorting or change to
        // source, so a later notifyDataSetChanged(int) rebuilds only from source.
        this.data.clear();
        this.data.addAll(data);
        this.count = this.data.size();
        notifyDataSetChanged();
    }

    /**
     * Empties only the shown rows; source is kept, so notifyDataSetChanged(int) can bring them
     * back.
     */
    public synchronized void clear() {
        this.data.clear();
        this.count = 0;
        notifyDataSetChanged();
    }

    /**
     * 注意：最后更新日期多选排序。
     *
     * @param data   只包括当前地址的数据。
     * @param domain 服务器的地址。
     */
    public synchronized void notifyDataSetChanged(ArrayList<ItemInfo> data, String domain) {
        // Step one: drop this server's old entries from source and append the fresh ones, so
        // source holds one current set per serveCode; domain must not be null. For example source
        // [A(x), B(y)] with domain x and data [C] becomes [B, C].
        ArrayList<ItemInfo> dataTmp = new ArrayList<>();
        for (ItemInfo info : this.source) {
            if (domain.equals(info.fileInfo.serveCode)) {
                continue;//移除当前地址
            }
            dataTmp.add(info);
        }
        this.source.clear();
        this.source.addAll(dataTmp);
        this.source.addAll(data);

        // Step two: rows of other servers already on screen are kept as they are, since they were
        // filtered by the current mode when added.
        ArrayList<ItemInfo> sourceAdapter = new ArrayList<>();
        for (ItemInfo info : this.data) {
            if (domain.equals(info.fileInfo.serveCode)) {
                continue;//移除当前地址
            }
            sourceAdapter.add(info);
        }
        ArrayList<ItemInfo> eventData = new ArrayList<>();
        // Only the new rows are filtered here, by the current mQueryOperate.
        if (isQueryAllOperate()) {
            //全部查询
            eventData.addAll(data);
        } else {
            //查询当前
            for (ItemInfo info : data) {
                if (isQueryOperate(info.operate)) {
                    eventData.add(info);
                }
            }
        }
        this.data.clear();
        this.data.addAll(sourceAdapter);
        this.data.addAll(eventData);
        this.count = this.data.size();
        //日期排序
        Collections.sort(this.data, (o1, o2) -> {
            long date1 = o1.fileInfo.lastOperatorDate;
            long date2 = o2.fileInfo.lastOperatorDate;
            return Long.compare(date2, date1);
        });
        notifyDataSetChanged();
    }

    /**
     * 注意：最后更新日期多选排序。
     *
     * @param data 是mQueryOperate查询模式。 <item value="0">全部查询</item> <item value="2">文件下载</item> <item value="4">文件上传</item>
     *             <item value="8">文件编辑</item> <item value="16">文件删除</item> <item value="32">文件还原</item>
     *             <item value="64">文件复制</item> <item value="128">文件移动</item> <item value="256">文件重命名</item>
     */
    public synchronized void notifyDataSetChanged(int data) {
        // The mode is stored before filtering so isQueryAllOperate and isQueryOperate read the new
        // value.
        this.mQueryOperate = data;
        if (isQueryAllOperate()) {
            //全部操作
            this.data.clear();
            // Mode 0 shows every entry in source.
            this.data.addAll(this.source);
            this.count = this.data.size();

            Collections.sort(this.data, (o1, o2) -> {
                long date1 = o1.fileInfo.lastOperatorDate;
                long date2 = o2.fileInfo.lastOperatorDate;
                return Long.compare(date2, date1);
            });
            notifyDataSetChanged();
            return;
        }

        // Any other mode keeps the source entries whose operate matches a set bit; a value such as
        // 1, with no known bits set, yields an empty list.
        ArrayList<ItemInfo> dataTmp = new ArrayList<>();
        for (ItemInfo info : this.source) {
            if (isQueryOperate(info.operate)) {
                dataTmp.add(info);
            }
        }
        this.data.clear();
        this.data.addAll(dataTmp);
        this.count = this.data.size();

        Collections.sort(this.data, (o1, o2) -> {
            long date1 = o1.fileInfo.lastOperatorDate;
            long date2 = o2.fileInfo.lastOperatorDate;
            return Long.compare(date2, date1);
        });
        notifyDataSetChanged();
    }

    /**
     * Builds a display row from a server record: the icon is the folder drawable or one chosen
     * from the file name's MIME type, and the date text gets " | " plus the formatted size only
     * for plain files.
     */
    public ItemInfo make(final FileInfo data) {
        ItemInfo info = new ItemInfo();
        if (data.fType == Constant.Doc.DOC_TYPE_FOLDER) {
            //目录
            info.folder = true;
            info.icon = R.drawable.icon_folder_normal;
        } else {
            //文件
            info.folder = false;
            info.icon = MimeResource.get(data.fName);
        }
        // 0 means no badge, so onBindView hides the badge view; make(ItemInfo) may set it later.
        info.icon_state = 0;//无角标
        info.name = data.fName;
        info.date = TimeUtils.formatYearDayTime(data.lastOperatorDate);
        if (data.fType == Constant.Doc.DOC_TYPE_FILE) {
            info.date += (" | " + FileUtils.formatSize(data.fileSize));
        }
        info.username = data.lastOperatorName;
        info.operate = data.operateType;
        // Rows dated today get red time text in onBindView.
        info.today = TimeUtils.isToday(data.lastOperatorDate);
        info.checked = false;
        info.fileInfo = data;
        return info;
    }

    /**
     * Adds the downloaded badge to an existing row and returns that same object; null gives null,
     * and non-file rows come back unchanged.
     */
    public ItemInfo make(ItemInfo info) {
        if (info == null) {
            return null;
        }
        FileInfo data = info.fileInfo;
        if (data.fType != Constant.Doc.DOC_TYPE_FILE) {
            return info;
        }
        long fId = data.fId;
        long fSize = data.fileSize;
        String version = data.version;
        String serveCode = data.serveCode;
        // Reset first so a file that OpenDoc no longer finds locally loses an earlier badge.
        info.icon_state = 0;//无角标
        boolean exist = OpenDoc.isExistFile(fId, fSize, version, serveCode, this.inflater.getContext());
        if (exist) {
            info.icon_state = R.drawable.icon_state_finish;//标志文件已下载到本地
        }
        return info;
    }

    public int getQueryOperate() {
        return mQueryOperate;
    }

    /**
     * Returns the live shown list, not a copy; changes made through it do not update count or
     * notify the view.
     */
    public ArrayList<ItemInfo> getDataList() {
        return data;
    }

    /**
     * 排除已删除的数据。
     *
     * @return 显示的数据。
     */
    public ArrayList<FileInfo> getFileInfoList() {
        // Builds a new list of the shown records, leaving out those whose itemStatus
        // ActivityUtils.isDelete flags.
        ArrayList<FileInfo> data = new ArrayList<>();
        for (ItemInfo info : this.data) {
            if (ActivityUtils.isDelete(info.fileInfo.itemStatus)) {
                continue;
            }
            data.add(info.fileInfo);
        }
        return data;
    }

    /**
     * 选中/取消选中条目。
     */
    public void checked(int position, boolean checked) {
        // position indexes the shown list; the row object is updated in place and only that row is
        // redrawn.
        ItemInfo info = getItem(position);
        info.checked = checked;

        this.data.set(position, info);
        notifyItemChanged(position);
    }

    @Override
    public ItemInfo getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public int getCount() {
        // Reads the cached count rather than data.size().
        return this.count;
    }

    @Override
    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.layout_log_last_visit_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindView(ViewHolder holder, final int position) {
        ItemInfo info = getItem(position);
        holder.iv_icon.setImageResource(info.icon);
        // Holders are recycled, so the badge must be cleared and hidden explicitly when a row has
        // none.
        if (info.icon_state > 0) {
            holder.iv_icon_state.setImageResource(info.icon_state);
            holder.iv_icon_state.setVisibility(View.VISIBLE);
        } else {
            holder.iv_icon_state.setImageBitmap(null);
            holder.iv_icon_state.setVisibility(View.GONE);
        }
        holder.tv_name.setText(info.name);
        holder.tv_time.setText(info.date);
        holder.tv_username.setText(info.username);
        // The position is stored in the menu view's tag so the single shared mMenuClick can tell
        // which row was tapped.
        holder.iv_menu.setTag(position);
        holder.iv_menu.setOnClickListener(this.mMenuClick);
        //标志
        holder.tv_time.setTextColor(info.today ? Color.RED : DimensionUtils.color(this.inflater.getContext(), R.color.color_ff999999));
        //选中效果
        holder.itemView.setSelected(info.checked);
    }

    /**
     * Caches a row's views once per inflated layout so binding avoids repeated findViewById
     * lookups.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iv_icon;
        private final ImageView iv_icon_state;
        private final TextView tv_name;
        private final TextView tv_time;
        private final TextView tv_username;
        private final ImageView iv_menu;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.iv_icon = itemView.findViewById(R.id.iv_icon);
            this.iv_icon_state = itemView.findViewById(R.id.iv_icon_state);
            this.tv_name = itemView.findViewById(R.id.tv_name);
            this.tv_time = itemView.findViewById(R.id.tv_time);
            this.tv_username = itemView.findViewById(R.id.tv_username);
            this.iv_menu = itemView.findViewById(R.id.iv_menu);
        }
    }

    /**
     * One row's display data built by make(FileInfo); operate is the raw operation string that
     * isQueryOperate matches, and fileInfo is the record the row came from.
     */
    public static final class ItemInfo {
        public int icon;
        public int icon_state;
        public String name;
        public String date;
        public String username;
        public String operate;
        public boolean folder;
        public boolean today;
        public boolean checked;
        public FileInfo fileInfo;
    }

    /**
     * Shared by every row: the tag must hold an Integer position, and with no listener set the tap
     * is ignored.
     */
    private final View.OnClickListener mMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if (mMenuListener != null) {
                mMenuListener.onMenu(v, position);
            }
        }
    };

    private OnMenuListener mMenuListener;

    public void setOnMenuListener(OnMenuListener l) {
        this.mMenuListener = l;
    }
}
