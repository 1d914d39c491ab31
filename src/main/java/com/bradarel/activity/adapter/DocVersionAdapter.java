/*
 * Shows the version history of one document as a list, one row per version. Each row has an icon
 * picked from the file name, the update time, a version label, the uploader, and a marker when
 * that exact version is already in the local download cache. Callers build rows with make and load
 * them with add. While a version downloads they push byte counts through progress, which widens a
 * bar across the row, and they finish with complete, which hides the bar and shows the marker.
 * Rows are found by their version string.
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
import com.bradarel.app.Cache;
import com.bradarel.model.biz.DocVersionBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.io.File;
import java.util.ArrayList;

public class DocVersionAdapter extends RecyclerViewAdapter<DocVersionAdapter.ViewHolder> {
    private final Context mContext;
    private final LayoutInflater inflater;
    private final ArrayList<ItemInfo> data;
    /**
     * Full screen width in pixels, which is the width the progress bar reaches once every byte has
     * arrived.
     */
    private final int mProgressWidth;
    /**
     * Mirrors data.size() and is refreshed by both add methods; getCount and the version searches
     * read this value rather than the list.
     */
    private int count;

    public DocVersionAdapter(Context context) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.data = new ArrayList<>();
        this.mProgressWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.count = 0;
    }

    /**
     * Appends one row and redraws the whole list.
     */
    public synchronized void add(ItemInfo item) {
        data.add(item);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Replaces every row with the given ones, so passing an empty list clears the adapter.
     */
    public synchronized void add(ArrayList<ItemInfo> items) {
        data.clear();
        data.addAll(items);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Each row starts with no progress. isToday makes onBindView colour the date red, and the
     * version gets a V prefix, so version 3 shows as V3.
     */
    public ItemInfo make(DocVersionBizInfo info, String name) {
        ItemInfo item = new ItemInfo();
        item.progress = 0;
        item.resId = MimeResource.get(name);
        item.name = name;
        item.date = TimeUtils.formatYearDayTime(info.getUpdateDateLong());
        item.isDownload = isDownload(info.getFileId(), info.getFileSize(), info.getVersion(), info.getServerCode());
        item.version = "V" + info.getVersion();
        item.username = info.getUserName();
        item.isToday = TimeUtils.isToday(info.getUpdateDateLong());
        item.bizInfo = info;
        return item;
    }

    /**
     * A cached file counts as downloaded only when it exists and its length matches the server
     * size exactly, so a partial file left by an interrupted download reads as not downloaded.
     */
    private boolean isDownload(long fileId, long size, String version, String serveCode) {
        File cacheFile = Cache.getDownloadFile(mContext, fileId, version, serveCode);
        return cacheFile.exists() && cacheFile.length() == size;
    }

    /**
     * Stores the bytes received so far on the first row whose version equals ver and redraws only
     * that row; an unknown version is ignored. A progress of zero or less hides the bar.
     */
    public void progress(String ver, long progress) {
        long position = -1;
        for (int i = 0; i < count; i++) {
            if (ver.equals(getItem(i).bizInfo.getVersion())) {
                position = i;
                break;
            }
        }

        if (position == -1) {
            return;
        }

        ItemInfo item = getItem((int) position);
        item.progress = progress;
        data.set((int) position, item);
        notifyItemChanged((int) position);
    }

    /**
     * Marks the first row matching ver as downloaded and resets its progress to zero, so
     * onBindView hides the bar and shows the cached marker; an unknown version is ignored.
     */
    public void complete(String ver) {
        long position = -1;
        for (int i = 0; i < count; i++) {
            if (ver.equals(getItem(i).bizInfo.getVersion())) {
                position = i;
                break;
            }
        }

        if (position == -1) {
            return;
        }

        ItemInfo item = getItem((int) position);
        item.progress = 0;
        item.isDownload = true;
        data.set((int) position, item);
        notifyItemChanged((int) position);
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
        View view = inflater.inflate(R.layout.layout_doc_version_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        ItemInfo item = getItem(position);
        holder.iv_icon.setImageResource(item.resId);
        holder.iv_icon_state.setVisibility(item.isDownload ? View.VISIBLE : View.GONE);
        holder.tv_name.setText(item.name);
        holder.tv_time.setText(item.date);
        holder.tv_version.setText(item.version);
        holder.tv_username.setText(item.username);

        if (item.isToday) {
            holder.tv_time.setTextColor(0xFFFF0000);
        } else {
            holder.tv_time.setTextColor(DimensionUtils.color(inflater.getContext(), R.color.color_ff999999));
        }

        // Bar width is the received fraction of the file size times the screen width. For example,
        // 512 of 2048 bytes on a 1080 pixel screen gives 0.25 times 1080, which is 270 pixels.
        if (item.progress > 0) {
            ViewGroup.LayoutParams params = holder.progress.getLayoutParams();
            params.width = (int) (((double) item.progress / item.bizInfo.getFileSize()) * mProgressWidth);
            holder.progress.setLayoutParams(params);
            holder.progress.setVisibility(View.VISIBLE);
        } else {
            holder.progress.setVisibility(View.GONE);
        }
    }

    public static final class ItemInfo {
        public int resId;
        public String name;
        public String version;
        public String username;
        public String date;
        public boolean isDownload;
        public boolean isToday;
        /**
         * Private, yet the enclosing adapter reads and writes it directly, as Java allows for
         * nested classes. It holds bytes received, and onBindView divides it by the file size when
         * drawing.
         */
        private long progress;
        public DocVersionBizInfo bizInfo;
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        ImageView iv_icon_state;
        TextView tv_name;
        TextView tv_time;
        TextView tv_version;
        TextView tv_username;
        View progress;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            progress = itemView.findViewById(R.id.progress);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            iv_icon_state = itemView.findViewById(R.id.iv_icon_state);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_version = itemView.findViewById(R.id.tv_version);
            tv_username = itemView.findViewById(R.id.tv_username);
        }
    }
}
