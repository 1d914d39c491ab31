/*
 * Turns a list of LogBizInfo operation-log records into list rows. Each row shows a type icon, a
 * status overlay, an operation icon, the name, path, operator and date. setData converts each
 * record once into an ItemInfo of precomputed resource ids and strings, and getView only copies
 * those values into recycled row views through a ViewHolder kept in the row tag.
 * updateProgess_Down and downloadCompleted work directly on the on-screen row for a file id,
 * resizing or hiding its progress strip without a data refresh, and getView hides that strip again
 * whenever the row is rebound.
 */
package com.bradarel.ui.adapter;

import android.app.Application;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.logic.DocHandler;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.utils.ImageUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class LogBizAdapter extends BaseAdapter {
    /**
     * Decides only which background drawable the download progress strip uses.
     */
    public enum ViewMode {
        LIST_SMALL,
        LIST_LARGE
    }

    /**
     * Row count reported to the list; it is set from data.size() at the end of setData, so it and
     * data stay in step only through that method.
     */
    int count;
    Application context;
    LayoutInflater inflater;
    List<LogBizAdapter.ItemInfo> data;
    /**
     * When true, every row shows its selection image; there is no per-row checked state here.
     */
    boolean isMultiple;
    ViewMode viewMode = ViewMode.LIST_SMALL;

    public LogBizAdapter(Application context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context.getApplicationContext());
        this.data = new ArrayList<LogBizAdapter.ItemInfo>();
        count = 0;
    }

    /**
     * Rebuilds all rows from bizInfos and refreshes the list. A null argument is ignored and
     * leaves the current rows in place; an empty list clears them.
     */
    public void setData(List<LogBizInfo> bizInfos) {
        if (bizInfos != null) {
            data.clear();

            ItemInfo item;
            for (LogBizInfo bizInfo : bizInfos) {
                item = new ItemInfo();

                // Folder rows get the fixed folder icon and at most the share overlay.
                if (bizInfo.getFType() == Constant.Doc.DOC_TYPE_FOLDER) {
                    item.isFolder = true;
                    item.icon = R.drawable.ico_folder;
                    item.icon_overlay = bizInfo.getIsShareSetting() ? R.drawable.ico_overlay_share : 0;
                } else {
                    item.isFolder = false;
                    item.icon = ImageUtils.getFileResId_48(context, bizInfo.getFName());

                    // For files the overlay reflects local download state: a finished download
                    // shows the ok overlay when isNewVersion holds and the update overlay when it
                    // does not, and an unfinished one falls back to the share overlay or none (0).
                    boolean down = DocHandler.isDownloadFinish(bizInfo.getFid(), bizInfo.getVersion(), PreferencesUtils.getMainCode(context), context);
                    boolean newVersion = DocHandler.isNewVersion(bizInfo.getFid(), bizInfo.getVersion(), PreferencesUtils.getMainCode(context), context);

                    if (down) {
                        if (newVersion) {
                            item.icon_overlay = R.drawable.ico_overlay_ok;
                        } else {
                            item.icon_overlay = R.drawable.ico_overlay_update;
                        }
                    } else {
                        item.icon_overlay = bizInfo.getIsShareSetting() ? R.drawable.ico_overlay_share : 0;
                    }
                }

                item.name = bizInfo.getFName();
                item.path = bizInfo.getPathString();
                item.username = bizInfo.getOperatorName();
                item.date = TimeUtils.getRowDateStr(bizInfo.getOperateTime());
                // A record with no operate time is never marked as today.
                item.isToday = bizInfo.getOperateTime() == null ? false : TimeUtils.isToday(bizInfo.getOperateTime().getTime());
                item.icon_operate = ImageUtils.operateToIcon(bizInfo.getOperate(), true);
                item.logBizInfo = bizInfo;
                data.add(item);
            }

            count = data.size();
            notifyDataSetChanged();
        }
    }

    /**
     * Re-runs setData on the records already held, so icons, overlays and dates are recomputed,
     * for example after a download changes a file's local state.
     */
    public void update() {
        List<LogBizInfo> bizInfos = new ArrayList<LogBizInfo>();

        for (ItemInfo info : data) {
            bizInfos.add(info.logBizInfo);
        }

        setData(bizInfos);
    }

    @Override
    public int getCount() {
        // Returns the cached count rather than data.size().
        return count;
    }

    @Override
    public ItemInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across setData.
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogBizAdapter.ViewHolder holder = null;

        // A new row is inflated and its child views are looked up once; recycled rows reuse the
        // ViewHolder stored in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_logbiz_item, parent, false);

            holder = new LogBizAdapter.ViewHolder();
            holder.iv_progress = (ImageView) convertView.findViewById(R.id.iv_progress);
            holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.iv_icon_overlay = (ImageView) convertView.findViewById(R.id.iv_overlay_icon);
            holder.iv_icon_operate = (ImageView) convertView.findViewById(R.id.iv_typeIcon);
            holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
            holder.txt_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.txt_path = (TextView) convertView.findViewById(R.id.tv_path);
            holder.txt_username = (TextView) convertView.findViewById(R.id.tv_username);
            holder.txt_date = (TextView) convertView.findViewById(R.id.tv_date);
            convertView.setTag(holder);
        } else {
            holder = (LogBizAdapter.ViewHolder) convertView.getTag();
        }

        LogBizAdapter.ItemInfo item = data.get(position);
        // The progress strip is hidden on every bind, so a strip drawn by updateProgess_Down
        // disappears when its row scrolls away and is rebound.
        holder.iv_progress.setVisibility(View.GONE);


        holder.iv_icon.setImageResource(item.icon);

        // Overlay id 0 means no overlay; the image is also cleared so a recycled row does not keep
        // a previous overlay.
        if (item.icon_overlay != 0) {
            holder.iv_icon_overlay.setImageResource(item.icon_overlay);
            holder.iv_icon_overlay.setVisibility(View.VISIBLE);
        } else {
            holder.iv_icon_overlay.setImageDrawable(null);
            holder.iv_icon_overlay.setVisibility(View.GONE);
        }

        holder.iv_icon_operate.setImageResource(item.icon_operate);

        holder.txt_name.setText(item.name);
        holder.txt_path.setText(item.path);
        holder.txt_username.setText(item.username);
        holder.txt_date.setText(item.date);
        // Today's entries show their date in red, others in grey.
        if (item.isToday) {
            holder.txt_date.setTextColor(Color.RED);
        } else {
            holder.txt_date.setTextColor(0xff7c7c7c);
        }

        if (isMultiple) {
            holder.iv_select.setVisibility(View.VISIBLE);
        } else {
            holder.iv_select.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Finds the first non-folder row whose file id equals fileId and, if that row is on screen,
     * sizes its progress strip to the download percentage. For example, lengthDone 512 of a
     * 2048-byte file gives 512*100/2048 = 25, which is passed to DocHandler.getProgressWidth. A
     * zero file size gives 0 percent, and no match or an off-screen row changes nothing.
     */
    public void updateProgess_Down(long lengthDone, long fileId, ListView lv) {
        int position = -1;
        long fileSize = 0;

        LogBizAdapter.ItemInfo info;
        LogBizInfo bizInfo;

        for (int i = 0; i < count; i++) {
            info = data.get(i);

            if (info.logBizInfo != null) {
                bizInfo = info.logBizInfo;

                if (bizInfo.getFType() != Constant.Doc.DOC_TYPE_FOLDER && bizInfo.getFid() == fileId) {
                    position = i;
                    fileSize = bizInfo.getFileSize();
                    break;
                }
            }
        }

        ImageView iv_progress = getProgressView(position, lv);

        if (iv_progress != null) {
            // LIST_LARGE rows use the second background variant.
            iv_progress.setBackgroundResource(viewMode == ViewMode.LIST_LARGE ? R.drawable.browser_item_down_bg_2 : R.drawable.browser_item_down_bg);

            ViewGroup.LayoutParams params = iv_progress.getLayoutParams();
            int progress = fileSize > 0 ? (int) (lengthDone * 100 / fileSize) : 0;
            params.width = DocHandler.getProgressWidth(context, progress);
            iv_progress.setLayoutParams(params);
            iv_progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the progress strip of the on-screen row for fileId once its download ends; rows are
     * matched the same way as in updateProgess_Down.
     */
    public void downloadCompleted(long fileId, ListView lv) {
        int position = -1;

        LogBizAdapter.ItemInfo info;
        LogBizInfo bizInfo;

        for (int i = 0; i < count; i++) {
            info = data.get(i);

            if (info != null) {
                bizInfo = info.logBizInfo;

                if (bizInfo != null) {
                    if (bizInfo.getFType() != Constant.Doc.DOC_TYPE_FOLDER && bizInfo.getFid() == fileId) {
                        position = i;
                        break;
                    }
                }
            }
        }

        ImageView iv_progress = getProgressView(position, lv);
        if (iv_progress != null) {
            iv_progress.setVisibility(View.GONE);
        }
    }

    /**
     * Maps an adapter position to the progress ImageView of its on-screen row. It returns null
     * when position is -1, the position lies outside the visible range, or there is no child at
     * the computed index.
     */
    private ImageView getProgressView(int position, ListView lv) {
        ImageView iv_progress = null;

        if (position != -1) {
            int fVP = lv.getFirstVisiblePosition();
            int lVP = lv.getLastVisiblePosition();

            if (position >= fVP && position <= lVP) {
                // The child index is position minus the first visible position plus one; e.g.
                // position 7 with first visible 5 reads child 3.
                View child = lv.getChildAt(position - fVP + 1);



                if (child != null) {
                    // Rows made by getView carry a ViewHolder; a child without a tag is searched
                    // by id instead.
                    if (child.getTag() != null) {
                        LogBizAdapter.ViewHolder holder = (LogBizAdapter.ViewHolder) child.getTag();
                        iv_progress = holder.iv_progress;
                    } else {
                        iv_progress = (ImageView) child.findViewById(R.id.iv_progress);
                    }
                }
            }
        }

        return iv_progress;
    }

    /**
     * Display values for one row, computed in setData. Icon fields hold drawable ids and
     * icon_overlay 0 means none; logBizInfo keeps the source record so update and the progress
     * methods can find the file again.
     */
    public final class ItemInfo {
        public boolean isFolder;

        public LogBizInfo logBizInfo;
        public int icon;
        public int icon_operate;
        public int icon_overlay;
        public String name;
        public String path;
        public String username;
        public String date;
        public boolean isToday;
    }

    /**
     * Cached child views of one row, stored in the row tag.
     */
    final class ViewHolder {

        ImageView iv_progress;
        ImageView iv_icon;
        ImageView iv_icon_operate;
        ImageView iv_icon_overlay;
        ImageView iv_select;
        TextView txt_name;
        TextView txt_path;
        TextView txt_username;
        TextView txt_date;
    }
}
