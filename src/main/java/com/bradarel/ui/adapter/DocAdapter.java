/*
 * Android list adapter that turns three kinds of source records, server entries, pending upload
 * tasks and server documents (files and folders), into DocItem rows with the icon, overlay,
 * progress width and display text already worked out, then binds those rows into recycled item
 * views in a small or large layout. setServerList fills the rows from servers, while setData puts
 * upload rows first and document rows after them. The data list and the count field are the shared
 * state read by getCount and getView, so every method that changes data sets count again and calls
 * notifyDataSetChanged. Progress and completion callbacks find a row by id and change its
 * on-screen bar directly, without rebuilding rows. In multi-select, checkbox clicks toggle
 * fid-keyed maps, one for files and one for folders.
 */
package com.bradarel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.cache.FileManager;
import com.bradarel.logic.DocHandler;
import com.bradarel.model.DocUpInfo;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.utils.ImageUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.utils.TokenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 文档列表适配器
 */
public class DocAdapter extends BaseAdapter {
    /**
     * Chooses icon size and item layout; getItemViewType maps LIST_LARGE to view type 1 and
     * LIST_SMALL to 0.
     */
    public enum ViewMode {
        LIST_SMALL,
        LIST_LARGE
    }

    Context mContext;
    LayoutInflater inflater;

    /**
     * Cached by setServerList so that resetServerList can rebuild the server rows later.
     */
    List<ServerInfo> serverInfos;
    /**
     * The last lists given to setData; update, updateData and setMultiple rebuild rows from them.
     */
    List<DocUpInfo> docUpInfos;
    List<BaseBizExInfo> bizExInfos;
    /**
     * Rows backing the list, in display order; upload rows, when present, always come before
     * document rows.
     */
    List<DocItem> data;

    /**
     * Row count returned by getCount and used as the loop bound in the progress methods; it is set
     * to data.size() after each rebuild.
     */
    int count;
    ViewMode viewMode = ViewMode.LIST_SMALL;//视图模式
    boolean isMultiple;//多选模式
    /**
     * Keyed by fid; the value is the most recent BaseBizExInfo seen for that fid, refreshed
     * whenever getDocItem meets an already-selected fid.
     */
    HashMap<Long, BaseBizExInfo> selectedFiles;
    HashMap<Long, BaseBizExInfo> selectedFolders;
    /**
     * Only changes text colors in setValue; the rows themselves stay the same.
     */
    boolean offline;

    /**
     * Starts with empty collections, count 0, single-select, online and the small view mode.
     */
    public DocAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);

        serverInfos = new ArrayList<>();
        docUpInfos = new ArrayList<>();
        bizExInfos = new ArrayList<>();
        data = new ArrayList<>();
        selectedFiles = new HashMap<>();
        selectedFolders = new HashMap<>();

        serverInfos.clear();
        docUpInfos.clear();
        bizExInfos.clear();
        data.clear();
        selectedFiles.clear();
        selectedFolders.clear();

        count = 0;
        this.isMultiple = false;
        offline = false;
    }

    /**
     * Sets the view mode after the base constructor, so rows built later already use the chosen
     * icon size.
     */
    public DocAdapter(Context context, ViewMode viewMode) {
        this(context);
        this.viewMode = viewMode;
    }

    /**
     * 获取文件项
     *
     * @param item BaseBizExInfo
     * @return DocItem
     */
    private DocItem getDocItem(BaseBizExInfo item) {
        // Builds a row for a server document. A folder gets the folder icon and only a share
        // overlay. A file gets a type icon chosen from its name, an overlay based on its download
        // state, and a progress width based on its partial temp file.
        DocItem docIndexItem = new DocItem();
        boolean isLarge = viewMode == ViewMode.LIST_LARGE;
        boolean isFolder = item.getFType() == Constant.Doc.DOC_TYPE_FOLDER;//2:文件夹

        int rId;
        int rId_overlay = 0;
        int progressWidth = 0;

        if (isFolder) {
            rId = isLarge ? R.drawable.ico_folder_96 : R.drawable.ico_folder;
            rId_overlay = item.getIsShareSetting() ? R.drawable.ico_overlay_share : 0;

            // Only refreshes the stored object for a folder that is already selected, so
            // getSelectedFolders returns current data; unselected folders are never added here.
            if (selectedFolders.get(item.getFid()) != null) {
                selectedFolders.put(item.getFid(), item);
            }
        } else {
            if (isLarge) {
                rId = ImageUtils.getFileResId_96(mContext, item.getFName());
            } else {
                rId = ImageUtils.getFileResId_48(mContext, item.getFName());
            }

            // Both checks take the same fid, version and main code, so the result is tied to this
            // exact version of the file.
            boolean isDown = DocHandler.isDownloadFinish(
                    item.getFid(),
                    item.getVersion(),
                    PreferencesUtils.getMainCode(mContext),
                    mContext);

            boolean isNewVersion = DocHandler.isNewVersion(
                    item.getFid(),
                    item.getVersion(),
                    PreferencesUtils.getMainCode(mContext),
                    mContext);

            // Downloaded and newest gives the ok overlay, downloaded but not newest gives the
            // update overlay, and not downloaded falls back to the share overlay, or none if
            // sharing is not set.
            if (isDown) {
                if (isNewVersion) {
                    rId_overlay = R.drawable.ico_overlay_ok;
                } else {
                    rId_overlay = R.drawable.ico_overlay_update;
                }

                progressWidth = 0;
            } else {
                rId_overlay = item.getIsShareSetting() ? R.drawable.ico_overlay_share : 0;//如果设置共享状态未下载显示共享状态图片
            }

            // A temp file shorter than the server size counts as a download in progress. For
            // example, 300 of 1200 bytes gives p = 300*100/1200 = 25, which is turned into a
            // width. If the file is missing or already full size, the width is 0 and the bar is
            // hidden. A zero file size can never pass the length test, so the division never sees
            // zero.
            File file = FileManager.getDocFile_Temp(item.getFid(), item.getVersion(), PreferencesUtils.getMainCode(mContext));
            if (file.exists() && file.length() < item.getFileSize()) {
                int p = (int) (file.length() * 100 / item.getFileSize());
                progressWidth = DocHandler.getProgressWidth(mContext, p);
            } else {
                progressWidth = 0;
            }

            // Same rule as for folders: only an existing selection is updated, nothing is added.
            if (selectedFiles.get(item.getFid()) != null) {
                selectedFiles.put(item.getFid(), item);
            }
        }

        docIndexItem.isFolder = isFolder;
        docIndexItem.rId = rId;
        docIndexItem.rId_overlay = rId_overlay;
        docIndexItem.progressWidth = progressWidth;
        docIndexItem.filenameStr = item.getFName();
        // Size and date are formatted once here so that getView only sets text.
        docIndexItem.sizeStr = TokenUtils.formatSize(item.getFileSize());
        docIndexItem.dateStr = TimeUtils.getRowDateStr(item.getLastOperateTime());
        docIndexItem.usernameStr = item.getLastOperatorName();
        docIndexItem.info = item;

        return docIndexItem;
    }

    /**
     * 获取文件项
     *
     * @param item DocUpInfo
     * @return DocItem
     */
    private DocItem getDocItem(DocUpInfo item) {
        // Builds a row for an upload task. It is always treated as a file and always carries the
        // upload overlay.
        DocItem docIndexItem = new DocItem();

        boolean isLarge = viewMode == ViewMode.LIST_LARGE;
        boolean isFolder = false;

        int rId = isLarge ?
                ImageUtils.getFileResId_96(mContext, item.getFileName()) :
                ImageUtils.getFileResId_48(mContext, item.getFileName());

        int rId_overlay = R.drawable.ico_overlay_upload;
        int progressWidth;

        // State -1 or a zero size means no bar, and the size check also keeps the division below
        // from seeing zero. For example, 512 of 2048 bytes uploaded gives p = 25.
        if (item.getState() == -1 || item.getFileSize() == 0) {//文件上传进度
            progressWidth = 0;
        } else {
            int p = (int) (item.getUploadSize() * 100 / item.getFileSize());

            progressWidth = DocHandler.getProgressWidth(mContext, p);
        }

        docIndexItem.isFolder = isFolder;
        docIndexItem.rId = rId;
        docIndexItem.rId_overlay = rId_overlay;
        docIndexItem.progressWidth = progressWidth;
        docIndexItem.filenameStr = item.getFileName();
        docIndexItem.sizeStr = TokenUtils.formatSize(item.getFileSize());
        docIndexItem.dateStr = TimeUtils.getRowDateStr(item.getUploadDate());
        docIndexItem.usernameStr = item.getUploadUser();
        docIndexItem.info = item;

        return docIndexItem;
    }

    /**
     * 获取服务器项
     *
     * @param item ServerInfo
     * @return DocItem
     */
    private DocItem getDocItem(ServerInfo item) {
        // A server row counts as a folder, so setValue hides its detail panel; its size, date and
        // user text stay null.
        DocItem docIndexItem = new DocItem();
        boolean isLarge = viewMode == ViewMode.LIST_LARGE;
        boolean isFolder = true;

        int rId = isLarge ? R.drawable.ico_folder_96 : R.drawable.ico_folder;
        int rId_overlay = 0;
        int progressWidth = 0;

        docIndexItem.isFolder = isFolder;
        docIndexItem.rId = rId;
        docIndexItem.rId_overlay = rId_overlay;
        docIndexItem.progressWidth = progressWidth;
        docIndexItem.filenameStr = item.getServerName();
        docIndexItem.sizeStr = null;
        docIndexItem.dateStr = null;
        docIndexItem.usernameStr = null;
        docIndexItem.info = item;

        return docIndexItem;
    }

    /**
     * 设置选中文件
     *
     * @param checkFiles 选中文件
     */
    public void setSelectedFiles(List<BaseBizExInfo> checkFiles) {
        // Adds to the existing selection instead of replacing it; a repeated fid overwrites the
        // earlier entry and a null list changes nothing. No notify is sent, so checkboxes update
        // on the next bind.
        if (checkFiles != null) {
            for (BaseBizExInfo item : checkFiles) {
                selectedFiles.put(item.getFid(), item);
            }
        }
    }

    /**
     * 获取选中项
     *
     * @return 选中文件
     */
    public List<BaseBizExInfo> getSelectedFiles() {
        // Returns a new list in HashMap iteration order, which need not match the order of the
        // rows.
        List<BaseBizExInfo> list = new ArrayList<>();

        Set<Long> keys = selectedFiles.keySet();
        for (Long key : keys) {
            list.add(selectedFiles.get(key));
        }

        return list;
    }

    /**
     * 设置选中文件夹
     *
     * @param checkFiles 选中文件夹
     */
    public void setSelectedFolders(List<BaseBizExInfo> checkFiles) {
        if (checkFiles != null) {
            for (BaseBizExInfo item : checkFiles) {
                selectedFolders.put(item.getFid(), item);
            }
        }
    }

    /**
     * 获取文件夹选中项
     *
     * @return 选中文件夹
     */
    public List<BaseBizExInfo> getSelectedFolders() {
        List<BaseBizExInfo> list = new ArrayList<>();

        Set<Long> keys = selectedFolders.keySet();
        for (Long key : keys) {
            list.add(selectedFolders.get(key));
        }

        return list;
    }

    /**
     * 设置服务器列表
     *
     * @param list            服务器列表
     * @param isUpdateAdapter 是否更新当前视图
     */
    public void setServerList(List<ServerInfo> list, boolean isUpdateAdapter) {
        // With isUpdateAdapter false the list is only cached and the rows stay as they were. With
        // true the rows are rebuilt; a null list leaves data empty but keeps the previous cache.
        if (!isUpdateAdapter) {
            serverInfos = list;//缓存服务器数据
        } else {
            data.clear();

            if (list != null) {
                for (ServerInfo item : list) {
                    DocItem docIndexItem = getDocItem(item);

                    data.add(docIndexItem);//更新配置数据
                }

                serverInfos = list;//缓存服务器数据
            }

            // Set even when the list was null, so the adapter then reports 0 rows.
            count = data.size();

            notifyDataSetChanged();
        }
    }

    /**
     * 刷新服务器列表
     */
    public void resetServerList() {
        // Rebuilds the rows from the cached serverInfos, replacing any document rows.
        data.clear();
        setServerList(serverInfos, true);
    }

    /**
     * 初始化
     *
     * @param bizExInfos BaseBizExInfo
     * @param docUpInfos DocUpInfo
     */
    public void setData(List<BaseBizExInfo> bizExInfos, List<DocUpInfo> docUpInfos) {
        // Keeps references to the given lists, then rebuilds all rows: upload rows first, except
        // in multi-select, then document rows.
        data.clear();

        this.bizExInfos = bizExInfos;
        this.docUpInfos = docUpInfos;

        // Upload rows are left out in multi-select so that every row can be selected; setMultiple
        // relies on upload rows sitting at the front when it adds or removes them.
        if (this.docUpInfos != null && !isMultiple) {
            for (DocUpInfo docUpInfo : this.docUpInfos) {
                DocItem docIndexItem = getDocItem(docUpInfo);

                data.add(docIndexItem);
            }
        }

        if (this.bizExInfos != null) {
            for (BaseBizExInfo bizExInfo : this.bizExInfos) {
                // Entries with fid 0 get no row.
                if (bizExInfo.getFid() != 0) {
                    DocItem docIndexItem = getDocItem(bizExInfo);

                    data.add(docIndexItem);
                }
            }
        }

        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * 更新
     *
     * @param bizExInfos BaseBizExInfo
     * @param docUpInfos DocUpInfo
     */
    public void updateData(List<BaseBizExInfo> bizExInfos, List<DocUpInfo> docUpInfos) {
        // A null argument keeps the stored list, so callers can refresh one side only.
        if (bizExInfos == null)
            bizExInfos = this.bizExInfos;
        if (docUpInfos == null)
            docUpInfos = this.docUpInfos;

        setData(bizExInfos, docUpInfos);
    }

    /**
     * 更新
     *
     * @param docUpInfos DocUpInfo
     */
    public void updateData(List<DocUpInfo> docUpInfos) {
        // Replaces the upload list and keeps the stored document list.
        setData(bizExInfos, docUpInfos);
    }

    /**
     * 更新
     */
    public void update() {
        // Rebuilds from the stored lists, which recomputes download overlays and progress widths
        // from current file state.
        setData(bizExInfos, docUpInfos);
    }

    /**
     * 离线模式
     */
    public void offLine(boolean offline) {
        // Redraws the visible rows so setValue applies the offline or online colors.
        this.offline = offline;

        notifyDataSetChanged();
    }

    /**
     * 下载进度
     *
     * @param progress 进度
     * @param fId      文件id
     */
    public void updateProgess_Down(long progress, long fId, ListView listView) {
        // Finds the first file row whose fid matches, skipping folders that share the fid, and
        // takes its size for the percent. For example, progress 600 of 2400 gives p = 25. Only the
        // on-screen view changes; the DocItem keeps its old progressWidth, so a rebind shows that
        // value until setData recomputes it.
        int position = -1;
        long size = 0;

        for (int i = 0; i < count; i++) {
            DocItem item = data.get(i);

            if (item.info instanceof BaseBizExInfo) {
                BaseBizExInfo info = (BaseBizExInfo) item.info;
                if (info.getFType() != Constant.Doc.DOC_TYPE_FOLDER && info.getFid() == fId) {//文件
                    position = i;
                    size = info.getFileSize();

                    break;
                }
            }
        }

        ImageView iv_progress = getProgressView(position, listView);

        if (iv_progress != null) {
            boolean isLarge = viewMode == ViewMode.LIST_LARGE;
            // The background is set again because a recycled view may last have shown an upload
            // bar or none.
            iv_progress.setBackgroundResource(isLarge ? R.drawable.browser_item_down_bg_2 : R.drawable.browser_item_down_bg);

            ViewGroup.LayoutParams params = iv_progress.getLayoutParams();
            int p = size > 0 ? (int) (progress * 100 / size) : 0;
            params.width = DocHandler.getProgressWidth(mContext, p);
            iv_progress.setLayoutParams(params);
            iv_progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 下载完成
     *
     * @param fId 文件id
     */
    public void downloadCompleted(long fId, ListView listView) {
        // Hides the bar only. The overlay icon stays stale until the rows are rebuilt, for example
        // through update().
        int position = -1;

        for (int i = 0; i < count; i++) {
            DocItem item = data.get(i);

            if (item.info instanceof BaseBizExInfo) {
                BaseBizExInfo info = (BaseBizExInfo) item.info;
                if (info.getFType() != Constant.Doc.DOC_TYPE_FOLDER && info.getFid() == fId) {//文件
                    position = i;

                    break;
                }
            }
        }

        ImageView iv_progress = getProgressView(position, listView);

        if (iv_progress != null) {
            iv_progress.setVisibility(View.GONE);
        }
    }

    /**
     * 上传进度
     *
     * @param progress 进度
     * @param id       任务id
     */
    public void updateProgess_Up(long progress, int id, ListView listView) {
        // Matches upload rows by task id instead of fid; the percent is worked out the same way as
        // for downloads.
        int position = -1;
        long size = 0;
        for (int i = 0; i < count; i++) {
            DocItem item = data.get(i);

            if (item.info instanceof DocUpInfo) {
                DocUpInfo info = (DocUpInfo) item.info;
                if (info.getId() == id) {
                    position = i;
                    size = info.getFileSize();

                    break;
                }
            }
        }

        ImageView iv_progress = getProgressView(position, listView);
        if (iv_progress != null) {
            boolean isLarge = viewMode == ViewMode.LIST_LARGE;
            iv_progress.setBackgroundResource(isLarge ? R.drawable.browser_item_up_bg_2 : R.drawable.browser_item_up_bg);

            ViewGroup.LayoutParams params = iv_progress.getLayoutParams();
            int p = size > 0 ? (int) (progress * 100 / size) : 0;
            params.width = DocHandler.getProgressWidth(mContext, p);
            iv_progress.setLayoutParams(params);
            iv_progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 上传完成
     *
     * @param id       任务id
     * @param listView listView
     */
    public void uploadCompleted(long id, ListView listView) {
        // Hides the upload row's bar if it is on screen; the row itself stays in data until
        // setData runs again.
        int position = -1;

        for (int i = 0; i < count; i++) {
            DocItem item = data.get(i);

            if (item.info instanceof DocUpInfo) {
                DocUpInfo info = (DocUpInfo) item.info;

                if (info.getId() == id) {
                    position = i;

                    break;
                }
            }
        }

        ImageView iv_progress = getProgressView(position, listView);
        if (iv_progress != null) {
            iv_progress.setVisibility(View.GONE);
        }
    }

    /**
     * 获取进度条视图
     *
     * @param position 列表中的位置
     * @param listView listView
     * @return 进度条视图
     */
    private ImageView getProgressView(int position, ListView listView) {
        // -1 means no matching row was found.
        if (position == -1) {
            return null;
        }

        int fVP = listView.getFirstVisiblePosition();
        int lVP = listView.getLastVisiblePosition();

        // Rows off screen have no child view to change; they pick up their state from DocItem when
        // they scroll into view.
        if (position < fVP || position > lVP) {//不在显示区域内
            return null;
        }

        // The child index is position minus the first visible position, plus one. For example,
        // position 5 with first visible 3 reads child 3.
        View convertView = listView.getChildAt(position - fVP + 1);
        ImageView iv_progress = null;

        if (convertView != null) {
            // The tag is the ItemViewHolder stored by getView; without it the bar is looked up by
            // id.
            if (convertView.getTag() != null) {
                ItemViewHolder viewHolder = (ItemViewHolder) convertView.getTag();
                iv_progress = viewHolder.iv_progress;
            } else {
                iv_progress = convertView.findViewById(R.id.iv_progress);
            }
        }

        return iv_progress;
    }

    /**
     * 设置视图模式
     *
     * @param viewMode 视图模式
     */
    public void setViewMode(ViewMode viewMode) {
        // Only each row's main icon is recomputed for the new size; overlays and progress widths
        // stay as they are. Folder and server rows get the folder icon. With no rows, the mode is
        // just stored for the next build.
        this.viewMode = viewMode;
        if (count != 0) {
            boolean isLarge = viewMode == ViewMode.LIST_LARGE;

            for (DocItem item : data) {
                if (item.isFolder) {
                    item.rId = isLarge ? R.drawable.ico_folder_96 : R.drawable.ico_folder;
                } else {
                    if (isLarge) {
                        item.rId = ImageUtils.getFileResId_96(mContext, item.filenameStr);
                    } else {
                        item.rId = ImageUtils.getFileResId_48(mContext, item.filenameStr);
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * 获取当前视图模式
     *
     * @return 当前视图模式
     */
    public ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * 设置多选模式
     *
     * @param isMultiple 是否多选模式
     */
    public void setMultiple(boolean isMultiple) {
        // With no rows only the flag changes. Otherwise, entering multi-select drops upload rows
        // from the front of data, and leaving it clears both selections and rebuilds the upload
        // rows at the front from docUpInfos.
        this.isMultiple = isMultiple;

        if (count != 0) {
            if (isMultiple) {
                if (docUpInfos != null && !docUpInfos.isEmpty()) {
                    // Removal stops at the first non-upload row, which works because setData
                    // always places upload rows before document rows.
                    while (data.size() > 0) {
                        DocItem item = data.get(0);

                        if (item != null && item.info instanceof DocUpInfo) {
                            data.remove(0);
                        } else {
                            break;
                        }
                    }
                }
            } else {
                selectedFiles.clear();
                selectedFolders.clear();

                if (docUpInfos != null && !docUpInfos.isEmpty()) {
                    List<DocItem> list = new ArrayList<>();

                    for (DocUpInfo docUpInfo : docUpInfos) {
                        list.add(getDocItem(docUpInfo));
                    }

                    // Fresh rows are built here, so upload progress reflects the task state at
                    // this moment.
                    data.addAll(0, list);
                }
            }

            count = data.size();
            notifyDataSetChanged();
        }
    }

    /**
     * 是否多选模式
     *
     * @return 是否多选模式
     */
    public boolean isMultiple() {
        return isMultiple;
    }

    /**
     * 选择框点击事件
     */
    final View.OnClickListener checkboxListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                // setValue stores the position as an Integer, so converting it to text and back
                // restores it.
                int position = Integer.valueOf(view.getTag().toString());
                DocItem docIndexItem = getItem(position);

                if (docIndexItem.info instanceof BaseBizExInfo) {
                    BaseBizExInfo info = (BaseBizExInfo) docIndexItem.info;
                    if (info.getFType() == Constant.Doc.DOC_TYPE_FILE) {//1:文件
                        if (selectedFiles.get(info.getFid()) != null) {
                            selectedFiles.remove(info.getFid());
                        } else {
                            selectedFiles.put(info.getFid(), info);
                        }
                    } else if (info.getFType() == Constant.Doc.DOC_TYPE_FOLDER) {//2:文件夹
                        if (selectedFolders.get(info.getFid()) != null) {
                            selectedFolders.remove(info.getFid());
                        } else {
                            selectedFolders.put(info.getFid(), info);
                        }
                    }

                    notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public int getCount() {
        // Returns the count field, not data.size(); the two stay equal only because every change
        // sets count again.
        return count;
    }

    @Override
    public DocItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across rebuilds.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one type at a time, depending on the mode. Having separate types keeps
        // small and large layouts in separate recycle pools, so a view from one layout is never
        // reused for the other.
        return viewMode == ViewMode.LIST_LARGE ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must be 2 to match the two values getItemViewType can return.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder viewHolder = null;

        // Each layout is inflated once per recycled view, and its holder is kept in the tag so
        // findViewById is not repeated.
        if (getItemViewType(position) == 0) {//小图标
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_browser_item, parent, false);
                viewHolder = findView(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }
        } else if (getItemViewType(position) == 1) {//大图标
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_browser_item_2, parent, false);
                viewHolder = findView(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }
        }

        DocItem docIndexItem = getItem(position);

        setValue(docIndexItem, viewHolder, position);

        return convertView;
    }

    //查找组件
    ItemViewHolder findView(View convertView) {
        // Collects the child views of either layout; setValue null-checks only iv_selected, so
        // that is the only view allowed to be absent from a layout.
        ItemViewHolder viewHolder = new ItemViewHolder();

        viewHolder.iv_progress = convertView.findViewById(R.id.iv_progress);
        viewHolder.iv_icon = convertView.findViewById(R.id.iv_icon);
        viewHolder.iv_overlay_icon = convertView.findViewById(R.id.iv_overlay_icon);
        viewHolder.tv_name = convertView.findViewById(R.id.tv_name);
        viewHolder.tv_size = convertView.findViewById(R.id.tv_size);
        viewHolder.tv_date = convertView.findViewById(R.id.tv_date);
        viewHolder.tv_username = convertView.findViewById(R.id.tv_username);
        viewHolder.layout_detail = convertView.findViewById(R.id.layout_detail);
        viewHolder.iv_selected = convertView.findViewById(R.id.iv_select);

        return viewHolder;
    }

    //设置组件的值
    void setValue(DocItem item, ItemViewHolder viewHolder, int position) {
        // The checkbox appears only in multi-select and only on document rows. Its tag carries the
        // position that checkboxListener reads back.
        if (isMultiple && item.info instanceof BaseBizExInfo) {
            if (viewHolder.iv_selected != null) {
                viewHolder.iv_selected.setVisibility(View.VISIBLE);
                viewHolder.iv_selected.setTag(position);
                viewHolder.iv_selected.setOnClickListener(checkboxListener);

                BaseBizExInfo bizInfo = (BaseBizExInfo) item.info;
                // Checked when the fid is in the map that matches the row's type, so a file and a
                // folder with the same fid do not share a state.
                boolean b_file = bizInfo.getFType() == Constant.Doc.DOC_TYPE_FILE && (selectedFiles.get(bizInfo.getFid()) != null);
                boolean b_folder = bizInfo.getFType() == Constant.Doc.DOC_TYPE_FOLDER && (selectedFolders.get(bizInfo.getFid()) != null);
                if (b_file || b_folder) {
                    viewHolder.iv_selected.setImageResource(R.drawable.checkbox_checked);
                } else {
                    viewHolder.iv_selected.setImageResource(R.drawable.checkbox_normal);
                }
            }

        } else {
            // The listener is removed too, because a recycled view may still carry the one set for
            // an earlier document row.
            if (viewHolder.iv_selected != null) {
                viewHolder.iv_selected.setVisibility(View.GONE);
                viewHolder.iv_selected.setOnClickListener(null);
            }
        }

        viewHolder.iv_icon.setImageResource(item.rId);
        // An overlay of 0 means none and hides the overlay view.
        if (item.rId_overlay > 0) {
            viewHolder.iv_overlay_icon.setImageResource(item.rId_overlay);
            viewHolder.iv_overlay_icon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iv_overlay_icon.setVisibility(View.GONE);
        }

        viewHolder.tv_name.setText(item.filenameStr);

        // Folder and server rows hide the size, date and user panel.
        if (item.isFolder) {
            viewHolder.layout_detail.setVisibility(View.GONE);
        } else {
            viewHolder.layout_detail.setVisibility(View.VISIBLE);
            viewHolder.tv_size.setText(item.sizeStr);
            viewHolder.tv_date.setText(item.dateStr);
            viewHolder.tv_username.setText(item.usernameStr);
        }

        // The bar color comes from the row's source type, upload or download, and its width comes
        // from the stored DocItem value.
        if (item.progressWidth > 0) {
            if (item.info instanceof com.bradarel.model.DocUpInfo) {
                boolean isLarge = viewMode == ViewMode.LIST_LARGE;
                viewHolder.iv_progress.setBackgroundResource(isLarge ? R.drawable.browser_item_up_bg_2 : R.drawable.browser_item_up_bg);
            } else if (item.info instanceof com.bradarel.model.biz.BaseBizExInfo) {
                boolean isLarge = viewMode == ViewMode.LIST_LARGE;
                viewHolder.iv_progress.setBackgroundResource(isLarge ? R.drawable.browser_item_down_bg_2 : R.drawable.browser_item_down_bg);
            }

            ViewGroup.LayoutParams params = viewHolder.iv_progress.getLayoutParams();
            params.width = item.progressWidth;
            viewHolder.iv_progress.setLayoutParams(params);
            viewHolder.iv_progress.setVisibility(View.VISIBLE);
        } else {
            //无进度时隐藏进度条
            if (viewHolder.iv_progress.getVisibility() == View.VISIBLE) {
                // Only a visible bar is reset; its background and width are cleared so a recycled
                // view does not show the previous row's progress.
                viewHolder.iv_progress.setBackgroundDrawable(null);

                ViewGroup.LayoutParams params = viewHolder.iv_progress.getLayoutParams();
                params.width = 0;
                viewHolder.iv_progress.setLayoutParams(params);
                viewHolder.iv_progress.setVisibility(View.GONE);
            }
        }

        // Offline uses one shared color for all four texts; online uses one color for the name and
        // another for the details.
        if (offline) {
            viewHolder.tv_name.setTextColor(0xFF777D85);
            viewHolder.tv_size.setTextColor(0xFF777D85);
            viewHolder.tv_date.setTextColor(0xFF777D85);
            viewHolder.tv_username.setTextColor(0xFF777D85);
        } else {
            viewHolder.tv_name.setTextColor(0xFF363636);
            viewHolder.tv_size.setTextColor(0xFF7C7C7C);
            viewHolder.tv_date.setTextColor(0xFF7C7C7C);
            viewHolder.tv_username.setTextColor(0xFF7C7C7C);
        }
    }

    /**
     * Cached child views of one item layout, stored in the item view's tag.
     */
    class ItemViewHolder {
        ImageView iv_selected;  //选择状态
        ImageView iv_icon;      //文件图标
        ImageView iv_overlay_icon;  //状态图标
        TextView tv_name;       //文件名
        TextView tv_size;       //文件大小
        TextView tv_date;       //日期
        TextView tv_username;   //用户
        RelativeLayout layout_detail;//详情面板
        ImageView iv_progress;    //进度
    }

    /**
     * Display state of one row, computed when rows are built. info holds the source ServerInfo,
     * DocUpInfo or BaseBizExInfo, and instanceof checks on it decide progress colors, selection
     * and progress lookups.
     */
    public class DocItem {
        public int rId;             //资源文件
        public int rId_overlay;     //附加资源文件
        /**
         * The width returned by DocHandler.getProgressWidth; 0 or less hides the bar.
         */
        public int progressWidth;   //进度
        public Object info;         //文档对象

        public String filenameStr;  //文件名
        public String sizeStr;      //文件大小
        public String dateStr;      //日期
        public String usernameStr;  //用户
        public boolean isFolder;    //是否文件夹
    }
}
