/*
 * Adapts a list of files and folders for a RecyclerView. make turns each FileInfo or BaseBizExInfo
 * into an ItemInfo row, and the row fixes its icon, highlighted name, time text and state flags up
 * front. The rows sit in data, with count mirroring its size, and each row is bound into one of
 * four layouts chosen from its kind and the large or small view type. Check marks, upload progress
 * and thumbnails change rows in place and refresh them by position. In large view a missing
 * thumbnail is fetched in two network steps: first its preview URL, then the image into a cache
 * file, after which the row is rebound.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.activity.utils.OrderUtils;
import com.bradarel.app.Cache;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.PreviewWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.BaseBizExList;
import com.bradarel.model.PreviewListResult;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.model.folder.FileListResult;
import com.bradarel.model.param.PreviewImageParamInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each method here that changes data sets count again right after, and getCount and most loops
 * read count rather than data.size().
 */
public class DocAdapter extends RecyclerViewAdapter<DocAdapter.ViewHolder> {
    /**
     * onItemViewType works out 0 or 1 for a normal or simple row, then maps these to 2 or 3 when
     * the large view is on.
     */
    private static final int view_type_normal = 0;
    private static final int view_type_normal_simple = 1;
    private static final int view_type_large = 2;
    private static final int view_type_large_simple = 3;

    /**
     * Used for resources, preferences, services and sorting.
     */
    private final Context mContext;
    /**
     * Kept for selected to scroll to a row and for addFooter to inflate its footer.
     */
    private final RecyclerView mRecyclerView;
    private final ArrayList<ItemInfo> data;
    private final LayoutInflater inflater;

    /**
     * May stay null, and the menu click then does nothing; mCheckBoxListener has no such check and
     * is only attached when set.
     */
    private OnMenuListener mMenuListener;
    private OnCheckBoxListener mCheckBoxListener;
    /**
     * Last sort passed to sort(SortInfo, list), returned by sort(); mOrderTypeInfo plays the same
     * part for the FileInfo overload.
     */
    private BaseBizExList.SortInfo mSortInfo;
    private FileListResult.OrderTypeInfo mOrderTypeInfo;
    private int count;
    /**
     * Screen width in pixels; an upload row's progress bar is this width times the uploaded
     * fraction.
     */
    private final int mProgressWidth;
    private boolean mMultipleMode;

    /**
     * Thumbnail size is the intrinsic size of the 144 file icon; thumbnail rows are sized to it,
     * and the preview request asks for twice it.
     */
    private final int mThumbWidth;
    private final int mThumbHeight;
    /**
     * Every load through this manager uses no disk cache and center crop.
     */
    private final RequestManager mGlide;
    //1大列表 0小列表
    private int mViewType;

    public DocAdapter(Context context, RecyclerView listView) {
        mContext = context;
        mRecyclerView = listView;

        inflater = LayoutInflater.from(context);
        data = new ArrayList<>();
        count = 0;

        mProgressWidth = context.getResources().getDisplayMetrics().widthPixels;
        mMultipleMode = false;
        // Starts from the saved preference; the three-argument constructor replaces it without
        // saving.
        mViewType = Preferences.Basic.getListViewType(context);
        mThumbWidth = DimensionUtils.drawable(context, R.drawable.icon_file_jpg_144).getIntrinsicWidth();
        mThumbHeight = DimensionUtils.drawable(context, R.drawable.icon_file_jpg_144).getIntrinsicHeight();

        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop();
        mGlide = Glide.with(context).setDefaultRequestOptions(options);
    }

    public DocAdapter(Context context, RecyclerView listView, int type) {
        this(context, listView);
        mViewType = type;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Empties the rows; count goes back to 0 with them, so getCount agrees.
     */
    public synchronized void reset() {
        data.clear();
        count = 0;
        notifyDataSetChanged();
    }

    /**
     * Replaces all rows with the given list and redraws every row.
     */
    public synchronized void notifyDataSetChanged(ArrayList<ItemInfo> fileList) {
        data.clear();
        data.addAll(fileList);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Appends rows after the current ones, then redraws the whole list, not just the new range.
     */
    public synchronized void notifyDataAddChanged(ArrayList<ItemInfo> fileList) {
        data.addAll(fileList);
        count = data.size();
        notifyDataSetChanged();
    }

    public ItemInfo make(FileInfo info) {
        return make(info, "");
    }

    /**
     * Builds a row without a state mark (mark does that) and with progress 0. For example, a
     * folder whose androidListViewItemType is 3 gets the wechat_144 icon in large view and the
     * plain wechat icon otherwise.
     */
    public ItemInfo make(FileInfo info, String key) {
        ItemInfo item = new ItemInfo();
        item.progress = 0;

        // fType 4 is shown as a folder too, and folders never get thumbnails.
        if (info.fType == Constant.Doc.DOC_TYPE_FOLDER || info.fType == 4) {
            item.folder = true;
            if (info.androidListViewItemType == 2) {
                item.icon = isLargeViewType() ? R.drawable.icon_folder_qq_144 : R.drawable.icon_folder_qq;
            } else if (info.androidListViewItemType == 3) {
                item.icon = isLargeViewType() ? R.drawable.icon_folder_wechat_144 : R.drawable.icon_folder_wechat;
            } else if (info.androidListViewItemType == 4) {
                item.icon = isLargeViewType() ? R.drawable.icon_folder_ding_144 : R.drawable.icon_folder_ding;
            } else {
                item.icon = isLargeViewType() ? R.drawable.icon_folder_normal_144 : R.drawable.icon_folder_normal;
            }
            item.isSupportThumbnail = false;
        } else {
            item.folder = false;
            item.icon = isLargeViewType() ? MimeResource.large(info.fName) : MimeResource.get(info.fName);
            item.isSupportThumbnail = SettingsUtils.isSupportThumbnail(info.fName, info.serveCode, mContext);
        }

        // An empty or null key leaves the name as plain text.
        item.name = keyword(info.fName, key);
        item.time = TimeUtils.formatYearDayTime(info.lastOperatorDate);
        // Only DOC_TYPE_FILE rows add the size, giving "time | size".
        if (info.fType == Constant.Doc.DOC_TYPE_FILE) {
            item.time = item.time + " | " + FileUtils.formatSize(info.fileSize);
        }
        item.username = info.lastOperatorName;
        item.today = TimeUtils.isToday(info.lastOperatorDate);
        item.fileInfo = info;
        return item;
    }

    //------------------------------------------------------------------------------------------
    // The middle generation's lists (main.files.DocFragment) hold BaseBizExInfo items; a row
    // keeps its item as bizExInfo and the same item in the newest shape as fileInfo.
    //------------------------------------------------------------------------------------------

    public ItemInfo make(BaseBizExInfo info) {
        return make(info, "");
    }

    public ItemInfo make(BaseBizExInfo info, String key) {
        // The row keeps both the converted FileInfo, which drives display, and the source item for
        // list and checked.
        ItemInfo item = make(info.toFileInfo(), key);
        item.bizExInfo = info;
        return item;
    }

    public void set(ArrayList<ItemInfo> items) {
        notifyDataSetChanged(items);
    }

    public ArrayList<ItemInfo> items() {
        return getItemList();
    }

    /** The items of the rows. */
    public ArrayList<BaseBizExInfo> list() {
        ArrayList<BaseBizExInfo> list = new ArrayList<>();
        for (ItemInfo item : getItemList()) {
            list.add(item.bizExInfo);
        }
        return list;
    }

    /** The items of the checked rows. */
    public ArrayList<BaseBizExInfo> checked() {
        ArrayList<BaseBizExInfo> list = new ArrayList<>();
        for (ItemInfo item : getItemList()) {
            if (item.checked) {
                list.add(item.bizExInfo);
            }
        }
        return list;
    }

    /** Checks or clears every row that can be checked. */
    public void checkedAll(boolean checked) {
        for (int i = 0; i < count; i++) {
            ItemInfo item = data.get(i);
            if (item.fileInfo.androidListViewItemType == 0) {
                item.checked = checked;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Aliases for isMultipleMode, setMultipleMode and getViewType.
     */
    public boolean isEdit() {
        return isMultipleMode();
    }

    public void setEdit(boolean edit) {
        setMultipleMode(edit);
    }

    public int viewType() {
        return getViewType();
    }

    /** The sort the rows were last sorted by, or null. */
    public BaseBizExList.SortInfo sort() {
        return mSortInfo;
    }

    /**
     * Sorts the items as the sort says (custom order by their index) and remembers it; a null
     * sort leaves them as they are.
     */
    public ArrayList<BaseBizExInfo> sort(BaseBizExList.SortInfo sortInfo, ArrayList<BaseBizExInfo> list) {
        if (sortInfo == null) {
            return list;
        }
        mSortInfo = sortInfo;
        IdentityHashMap<FileInfo, BaseBizExInfo> items = new IdentityHashMap<>();
        ArrayList<FileInfo> files = new ArrayList<>();
        for (BaseBizExInfo info : list) {
            FileInfo file = info.toFileInfo();
            file.order = info.getIndex();
            items.put(file, info);
            files.add(file);
        }
        ArrayList<BaseBizExInfo> sorted = new ArrayList<>();
        for (FileInfo file : OrderUtils.sortFileList(mContext, sortInfo.getOrderType(), sortInfo.getOrderState(), files)) {
            sorted.add(items.get(file));
        }
        return sorted;
    }

    /** Lets go of the thumbnails held in memory. */
    public void clearThumb() {
        // Clears Glide's whole memory cache, not only the images this adapter loaded.
        Glide.get(mContext).clearMemory();
    }

    public void setOnCheckBoxListener(OnCheckBoxListener listener) {
        mCheckBoxListener = listener;
    }

    /**
     * Sets the state mark of an ordinary row: a link mark when linkId is positive, else a finished
     * mark when the file already exists locally, else none. Rows that aren't type 0, and fType 4
     * rows, are returned untouched, so any old mark they have stays.
     */
    public ItemInfo mark(ItemInfo item) {
        if (item == null) {
            return null;
        }
        if (item.fileInfo.androidListViewItemType != 0) {
            return item;
        }
        if (item.fileInfo.fType == 4) {
            return item;
        }
        long id = item.fileInfo.fId;
        long size = item.fileInfo.fileSize;
        long linkId = item.fileInfo.linkId;
        String version = item.fileInfo.version;
        String serveCode = item.fileInfo.serveCode;
        item.mark = 0;

        if (linkId > 0) {
            item.mark = R.drawable.icon_state_link;
        } else if (item.fileInfo.fType == Constant.Doc.DOC_TYPE_FILE
                && OpenDoc.isExistFile(id, size, version, serveCode, inflater.getContext())) {
            item.mark = R.drawable.icon_state_finish;
        }
        return item;
    }

    /**
     * Colours every literal, case-sensitive match of key. For example, "report_report.doc" with
     * key "report" gets spans over 0 to 6 and 7 to 13.
     */
    public CharSequence keyword(String name, String key) {
        if (key == null || key.isEmpty()) {
            return name;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(name);
        // the search key is literal text, not a regular expression
        Pattern pattern = Pattern.compile(Pattern.quote(key));
        Matcher matcher = pattern.matcher(name);

        while (matcher.find()) {
            // A fresh span for each match, since setting the same span object again would move it
            // rather than add a second one.
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(DimensionUtils.color(inflater.getContext(), R.color.color_ff1abc9c));
            builder.setSpan(colorSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Upload rows are expected at the head of the list; the scan stops at the first row of another
     * kind, so upload rows after it are not returned.
     */
    public ArrayList<ItemInfo> getUploadList() {
        ArrayList<ItemInfo> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ItemInfo item = data.get(i);
            if (item.fileInfo.androidListViewItemType != 1) {
                break;
            }
            list.add(item);
        }
        return list;
    }

    /**
     * Returns the FileInfo of checked rows in list order, whether or not multiple mode is on.
     */
    public ArrayList<FileInfo> getCheckedList() {
        ArrayList<FileInfo> list = new ArrayList<>();
        for (int i = 0, size = data.size(); i < size; i++) {
            if (data.get(i).checked) {
                list.add(data.get(i).fileInfo);
            }
        }
        return list;
    }

    /**
     * Keyed by fId; if two rows of this type share an id, the later one wins.
     */
    public LongSparseArray<FileInfo> getArrayListByFileType(int type) {
        LongSparseArray<FileInfo> files = new LongSparseArray<>();
        for (int i = 0; i < count; i++) {
            FileInfo info = getItem(i).fileInfo;
            if (info.fType == type) {
                files.put(info.fId, info);
            }
        }
        return files;
    }

    /**
     * Skips upload rows and rows whose fId is zero or negative.
     */
    public ArrayList<FileInfo> getDataList() {
        ArrayList<FileInfo> files = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ItemInfo item = getItem(i);
            if (item.fileInfo.androidListViewItemType == 1 || item.fileInfo.fId <= 0) {
                continue;
            }
            files.add(item.fileInfo);
        }
        return files;
    }

    /**
     * The list is a copy, but the ItemInfo objects are shared, so changing their fields changes
     * the rows shown.
     */
    public ArrayList<ItemInfo> getItemList() {
        return new ArrayList<>(data);
    }

    public boolean isMultipleMode() {
        return mMultipleMode;
    }

    /**
     * Clears every check both when entering and when leaving multiple mode.
     */
    public void setMultipleMode(boolean multipleMode) {
        for (int i = 0; i < count; i++) {
            ItemInfo item = data.get(i);
            item.checked = false;
            data.set(i, item);
        }
        mMultipleMode = multipleMode;
        notifyDataSetChanged();
    }

    public boolean isChecked(int position) {
        return getItem(position).checked;
    }

    /**
     * Does nothing on an empty list or on rows that aren't type 0; a position past the end throws
     * from the list.
     */
    public void checked(int position, boolean checked) {
        if (count == 0) {
            return;
        }
        ItemInfo item = getItem(position);

        if (item.fileInfo.androidListViewItemType != 0) {
            return;
        }
        item.checked = checked;
        data.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Matches only DOC_TYPE_FILE rows and returns the first one, so delete, progress and thumbnail
     * never act on folders.
     */
    private int getPosition(long id) {
        for (int i = 0; i < count; i++) {
            ItemInfo item = getItem(i);
            if (item.fileInfo.fType == Constant.Doc.DOC_TYPE_FILE && item.fileInfo.fId == id) {
                return i;
            }
        }
        return -1;
    }

    public void delete(long id) {
        int position = getPosition(id);
        if (position == -1) {
            return;
        }

        data.remove(position);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Stores bytes sent; onBindView divides by fileSize, so 512 of 1024 shows 50%.
     */
    public void progress(long fileId, long progress) {
        int position = getPosition(fileId);
        if (position == -1) {
            return;
        }
        ItemInfo item = getItem(position);
        item.progress = progress;
        data.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Only rebinds the row; onBindView then finds the cache file and loads it.
     */
    public void thumbnail(long fileId) {
        int position = getPosition(fileId);
        if (position == -1) {
            return;
        }
        notifyItemChanged(position);
    }

    public FileListResult.OrderTypeInfo getOrderTypeInfo() {
        return mOrderTypeInfo;
    }

    /**
     * Remembers the order info and returns OrderUtils' result; null leaves the list and the
     * remembered order as they are.
     */
    public ArrayList<FileInfo> sort(FileListResult.OrderTypeInfo orderInfo, ArrayList<FileInfo> files) {
        if (orderInfo == null) {
            return files;
        }

        mOrderTypeInfo = orderInfo;
        return OrderUtils.sortFileList(mContext, orderInfo.orderType, orderInfo.orderState, files);
    }

    /**
     * Runs 500 ms later on the list's handler. It finds the first row of any kind with this id,
     * scrolls it to the top and checks it, though checked ignores rows that aren't type 0. An id
     * of 0, or one not found, does nothing.
     */
    public void selected(long fileId) {
        if (fileId == 0) {
            return;
        }
        mRecyclerView.postDelayed(() -> {
            int position = -1;
            for (int i = 0; i < count; i++) {
                ItemInfo item = getItem(i);
                if (item.fileInfo.fId == fileId) {
                    position = i;
                    break;
                }
            }
            if (position == -1) {
                return;
            }
            mRecyclerView.scrollToPosition(position);

            RecyclerView.LayoutManager mgr = mRecyclerView.getLayoutManager();
            if (mgr instanceof LinearLayoutManager) {
                ((LinearLayoutManager) mgr).scrollToPositionWithOffset(position, 0);
            }

            checked(position, true);
        }, 500);
    }

    private boolean isLargeViewType() {
        return mViewType == 1;
    }

    public int getViewType() {
        return mViewType;
    }

    /**
     * Switches 0 to 1 and any other value to 0, saving it only when asked. Icons are recomputed on
     * the shared ItemInfo objects, so the adapter's rows change too, but isSupportThumbnail is
     * not, and the view only redraws when the caller sets the returned list.
     */
    public ArrayList<ItemInfo> makeViewType(boolean persistence) {
        int viewType = getViewType() == 0 ? 1 : 0;
        if (persistence) {
            Preferences.Basic.setListViewType(viewType, mContext);
        }
        mViewType = viewType;

        ArrayList<ItemInfo> data = new ArrayList<>(getItemList());
        for (int i = 0, size = data.size(); i < size; i++) {
            ItemInfo item = data.get(i);
            if (item.folder) {
                if (item.fileInfo.androidListViewItemType == 2) {
                    item.icon = isLargeViewType() ? R.drawable.icon_folder_qq_144 : R.drawable.icon_folder_qq;
                } else if (item.fileInfo.androidListViewItemType == 3) {
                    item.icon = isLargeViewType() ? R.drawable.icon_folder_wechat_144 : R.drawable.icon_folder_wechat;
                } else if (item.fileInfo.androidListViewItemType == 4) {
                    item.icon = isLargeViewType() ? R.drawable.icon_folder_ding_144 : R.drawable.icon_folder_ding;
                } else {
                    item.icon = isLargeViewType() ? R.drawable.icon_folder_normal_144 : R.drawable.icon_folder_normal;
                }
            } else {
                // item.name + "" turns the possibly highlighted name into a plain String for the
                // MIME lookup.
                item.icon = isLargeViewType() ? MimeResource.large(item.name + "") : MimeResource.get(item.name + "");
            }
            data.set(i, item);
        }
        return data;
    }

    /**
     * Handles the preview URL reply: it takes the first preview entry, builds its full URL for the
     * row's serve code, and starts the download into the cache file; failures leave the icon.
     */
    private final class GetThumbnailUrlCallback extends StringCallback {
        private final File file;
        private final ItemInfo item;

        GetThumbnailUrlCallback(File file, ItemInfo item) {
            this.file = file;
            this.item = item;
        }

        @Override
        protected void onResponse(String body) {
            // A body that isn't JSON is dropped, leaving the icon in place.
            if (Json.isNotJson(body)) {
                return;
            }

            PreviewListResult result = Json.fromJson(body, PreviewListResult.class);
            if (result.data != null && result.data.size() > 0) {
                PreviewListResult.Data preview = result.data.get(0);
                String serveCode = this.item.fileInfo.serveCode;

                String url = URL.getPreviewUrl(mContext, serveCode, preview.url, preview.uri);
                // No usable URL means no download, and the icon stays.
                if (url == null || url.isEmpty()) {
                    return;
                }

                downloadThumbnail(url, file, this.item);
            }
        }

        @Override
        protected void onFailure() {
        }
    }

    /**
     * Asks for one thumbnail at twice the shown size, for example 288 by 288 when the icon is 144
     * by 144. Without a service for the row's serve code it stops and the icon stays.
     */
    private void loadPreviewUrl(File file, ItemInfo item) {
        PreviewWebService webService = Retrofit.create(
                item.fileInfo.serveCode,
                PreviewWebService.class, mContext);
        if (webService == null) {
            return;
        }

        PreviewImageParamInfo paramInfo = new PreviewImageParamInfo();
        paramInfo.fileId = item.fileInfo.fId;
        paramInfo.width = mThumbWidth * 2;
        paramInfo.height = mThumbHeight * 2;

        ArrayList<PreviewImageParamInfo> list = new ArrayList<>();
        list.add(paramInfo);

        webService.getBatchThumbImageURIList(Retrofit.body(list)).enqueue(new GetThumbnailUrlCallback(file, item));
    }

    /**
     * The download callback gets the cache file and the id, and on success it rebinds the row by
     * id.
     */
    private void downloadThumbnail(String url, File file, ItemInfo item) {
        long fileId = item.fileInfo.fId;
        DownloadThumbCallback callback = new DownloadThumbCallback(file, fileId);

        Retrofit.getDownloadRetrofitUri(url, callback).create(PreviewWebService.class).thumbnail(url).enqueue(callback);
    }

    /**
     * Only success matters: progress and failure are ignored, and success calls thumbnail, which
     * rebinds the file row if it is still listed.
     */
    private final class DownloadThumbCallback extends ProgressCallback {
        private final long fileId;

        public DownloadThumbCallback(File file, long fileId) {
            super(file, Mode.download);
            this.fileId = fileId;
        }

        @Override
        protected void onFailure(int code) {

        }

        @Override
        protected void onProgress(long fraction, long total) {

        }

        @Override
        protected void onResponse(String body) {
            thumbnail(fileId);
        }
    }

    /**
     * The tag holds the position set in onBindView, not the adapter position at click time.
     */
    private final View.OnClickListener mMenuClick = view -> {
        int position = (int) view.getTag();
        if (mMenuListener != null) {
            mMenuListener.onMenu(view, position);
        }
    };

    /**
     * Assumes mCheckBoxListener is set; onBindView attaches this only when it is.
     */
    private final View.OnClickListener mCheckBoxClick = view -> {
        int position = (int) view.getTag();
        mCheckBoxListener.onChecked(view, position);
    };

    /**
     * Adds the bottom loading row as a footer holder, whose missing fields are null.
     */
    public void addFooter() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View footerView = inflater.inflate(R.layout.layout_list_item_bottom_loading, mRecyclerView, false);
        addFooter(new ViewHolder(footerView));
    }

    @Override
    public ItemInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Rows with a negative fId or fType 4 use the simple layout. For example, fId -1 in large view
     * gives view_type_large_simple, 3.
     */
    @Override
    public int onItemViewType(int position) {
        ItemInfo item = getItem(position);
        FileInfo file = item.fileInfo;
        int easyType = 0;
        if (file.fId < 0 || file.fType == 4) {
            easyType = 1;
        }

        if (isLargeViewType()) {
            if (easyType == 0) {
                easyType = view_type_large;
            } else {
                easyType = view_type_large_simple;
            }
        }
        return easyType;
    }

    @Override
    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        View view;
        if (viewType == view_type_large_simple) {
            view = inflater.inflate(R.layout.layout_doc_item_large_simple, parent, false);
        } else if (viewType == view_type_large) {
            view = inflater.inflate(R.layout.layout_doc_item_large, parent, false);
        } else if (viewType == view_type_normal_simple) {
            view = inflater.inflate(R.layout.layout_doc_item_normal_simple, parent, false);
        } else {
            view = inflater.inflate(R.layout.layout_doc_item_normal, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        int viewType = onItemViewType(position);

        if (viewType == view_type_large_simple || viewType == view_type_normal_simple) {
            ItemInfo item = getItem(position);
            holder.iv_icon.setImageResource(item.icon);
            holder.tv_name.setText(item.name);
            return;
        }

        ItemInfo item = getItem(position);
        // Only type 0 rows get thumbnails, the menu and the check box.
        boolean operation = item.fileInfo.androidListViewItemType == 0;
        holder.iv_icon.setImageResource(item.icon);

        // The view is resized to the thumbnail size and keeps the icon until the image arrives; if
        // the cache file exists Glide loads it, else a fetch starts.
        if (isLargeViewType() && item.isSupportThumbnail && operation) {
            holder.iv_icon.setImageResource(item.icon);
            ViewGroup.LayoutParams params = holder.iv_icon.getLayoutParams();
            params.width = mThumbWidth;
            params.height = mThumbHeight;
            holder.iv_icon.setLayoutParams(params);

            long fileId = item.fileInfo.fId;
            String version = item.fileInfo.version;
            String serveCode = item.fileInfo.serveCode;
            File file = Cache.getThumbnailFile(mContext, fileId, version, serveCode);

            if (file.exists()) {
                mGlide.load(file).into(holder.iv_icon);
            } else {
                loadPreviewUrl(file, item);
            }
        }

        // These views may be missing in some layouts, so each use of them is null-checked.
        if (holder.iv_icon_state != null) {
            if (item.mark != 0) {
                holder.iv_icon_state.setImageResource(item.mark);
                holder.iv_icon_state.setVisibility(View.VISIBLE);
            } else {
                holder.iv_icon_state.setImageBitmap(null);
                holder.iv_icon_state.setVisibility(View.GONE);
            }
        }
        holder.tv_name.setText(item.name);
        // The colours saved when the holder was made are set again, because a reused view may
        // still carry the grey or red of an upload row.
        holder.tv_name.setTextColor(holder.nameColors);

        if (holder.tv_time != null) {
            holder.tv_time.setText(item.time);
        }
        if (holder.tv_time != null) {
            // Red marks today's time, grey any other day.
            holder.tv_time.setTextColor(item.today ? Color.RED : DimensionUtils.color(mContext, R.color.color_ff999999));
        }

        if (holder.tv_username != null) {
            holder.tv_username.setText(item.username);
            holder.tv_username.setTextColor(holder.usernameColors);
        }

        holder.iv_menu.setTag(position);
        holder.iv_menu.setOnClickListener(mMenuClick);
        // The menu shows only on operable rows outside multiple mode.
        holder.iv_menu.setVisibility(operation && !isMultipleMode() ? View.VISIBLE : View.GONE);

        holder.iv_selected.setSelected(item.checked);
        // Only the middle generation's lists take taps on the check box itself; elsewhere a tap
        // there goes to the row.
        if (mCheckBoxListener != null) {
            holder.iv_selected.setTag(position);
            holder.iv_selected.setOnClickListener(mCheckBoxClick);
        }
        // The check box shows only on operable rows in multiple mode, and not when the rights
        // allow preview only.
        holder.iv_selected.setVisibility(operation && isMultipleMode() && !ActivityUtils.isOnlyPreviewRights(item.fileInfo.rights)
                ? View.VISIBLE : View.GONE);
        holder.itemView.setSelected(item.checked);

        if (holder.progress != null) {
            holder.progress.setVisibility(View.GONE);
        }

        // Upload rows hide menu and check box, turn name and time grey, and put the state text in
        // the username view.
        if (item.fileInfo.androidListViewItemType == 1) {
            holder.iv_selected.setVisibility(View.GONE);
            holder.iv_menu.setVisibility(View.GONE);
            holder.tv_name.setTextColor(DimensionUtils.color(mContext, R.color.color_ff999999));

            if (holder.tv_time != null) {
                holder.tv_time.setTextColor(DimensionUtils.color(mContext, R.color.color_ff999999));
            }
            if (item.progress > 0) {
                // Fraction of bytes sent; it sets both the percentage text and the bar width, for
                // example 0.25 gives 25% and a quarter of the screen width.
                double fraction = item.progress / (double) item.fileInfo.fileSize;
                int percentageValue = (int) (fraction * 100);
                String percentage = mContext.getString(R.string.task_file_uploading, percentageValue + "%");

                if (holder.tv_username != null) {
                    holder.tv_username.setText(percentage);
                }
                if (holder.progress != null) {
                    ViewGroup.LayoutParams params = holder.progress.getLayoutParams();
                    params.width = (int) (fraction * mProgressWidth);
                    holder.progress.setLayoutParams(params);
                    holder.progress.setVisibility(View.VISIBLE);
                }
            } else if (item.progress == -113) {
                if (holder.tv_username != null) {
                    holder.tv_username.setText(R.string.task_file_uploading_fail_encrypt);
                    holder.tv_username.setTextColor(Color.RED);
                }
                if (holder.progress != null) {
                    holder.progress.setVisibility(View.GONE);
                }
            } else {
                if (holder.tv_username != null) {
                    holder.tv_username.setText(R.string.task_file_wait);
                }
                if (holder.progress != null) {
                    holder.progress.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setOnMenuListener(OnMenuListener listener) {
        mMenuListener = listener;
    }

    /**
     * Holds the row views; ids missing from a layout give null, and the default text colours are
     * captured once so a rebind can restore them.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final View progress;
        private final ImageView iv_selected;
        private final ImageView iv_icon;
        private final ImageView iv_icon_state;
        private final ImageView iv_menu;
        private final TextView tv_username;
        private final TextView tv_name;
        private final TextView tv_time;
        private final ColorStateList nameColors;
        private final ColorStateList usernameColors;

        public ViewHolder(View view) {
            super(view);
            progress = view.findViewById(R.id.progress);
            iv_selected = view.findViewById(R.id.iv_selected);
            iv_icon = view.findViewById(R.id.iv_icon);
            iv_icon_state = view.findViewById(R.id.iv_icon_state);
            tv_name = view.findViewById(R.id.tv_name);
            tv_time = view.findViewById(R.id.tv_time);
            tv_username = view.findViewById(R.id.tv_username);
            iv_menu = view.findViewById(R.id.iv_menu);
            nameColors = tv_name != null ? tv_name.getTextColors() : null;
            usernameColors = tv_username != null ? tv_username.getTextColors() : null;
        }
    }

    /**
     * Row state; checked, name and the other public fields are read and set from outside, while
     * progress, icon and mark change only through this adapter.
     */
    public static final class ItemInfo {
        /**
         * 0 means waiting, a positive value is bytes sent out of fileSize, and -113 means the
         * upload failed.
         */
        private long progress;

        public boolean checked;
        /**
         * Drawable ids; a mark of 0 hides the state icon.
         */
        private int icon;
        private int mark;
        public CharSequence name;
        public CharSequence time;
        public String username;
        public boolean today;
        public FileInfo fileInfo;
        public boolean folder;
        public boolean isSupportThumbnail;
        public BaseBizExInfo bizExInfo;
    }
}
