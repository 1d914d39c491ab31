/*
 * Shows emails as RecyclerView rows, each with an icon, a file name, the send time with the file
 * size, and the sender. Callers turn each BaseEmailBizInfo into an ItemInfo with make, then load
 * rows with set, add, remove or clear. Each of those calls resets count and calls
 * notifyDataSetChanged, and the base adapter then drives getCount, onItemViewType, onCreateView
 * and onBindView. View type 1 switches every row to the large layout and sends image files to the
 * thumbnail loader. The selector, filter flag and sort values are only stored here for callers to
 * read back.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.utils.EmailThumbnailUtils;
import com.bradarel.model.biz.BaseEmailBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;

/**
 * 邮件列表适配器。
 */
public class EmailAdapter extends RecyclerViewAdapter<EmailAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    /**
     * One thumbnail loader is shared by every bound row; it is sized in the constructor and
     * emptied by clearImageCache.
     */
    private final EmailThumbnailUtils mImageLoader;
    private RecyclerView mRecyclerView;
    private ArrayList<ItemInfo> data;
    /**
     * Row count returned by getCount; every mutator sets it to data.size() right after changing
     * data, so the two stay equal.
     */
    private int count;
    /**
     * Selection state owned by the caller; it starts as box 0, an empty sender and index 0, and is
     * only stored and returned here.
     */
    private Selector mSelector;

    /// 列表显示类型
    private int mViewType;

    /// 是否开启筛选模式
    private boolean mFilter;

    /// 排序类型
    private int mOrderType;

    /// 排序状态
    private int mOrderState;

    public EmailAdapter(Context context, RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        inflater = LayoutInflater.from(context);
        data = new ArrayList<>();
        count = 0;
        mSelector = Selector.instance(0, "", 0);
        mViewType = 0;
        mFilter = false;
        // These are starting values only; the adapter stores and returns them through setSort,
        // orderType and orderState, and nothing here sorts by them.
        mOrderType = 4;
        mOrderState = 2;

        // The JPG placeholder's intrinsic width and height are passed to the loader's set before
        // any load is made.
        Drawable empty = DimensionUtils.drawable(context, R.drawable.icon_file_jpg_144);
        int w = empty.getIntrinsicWidth();
        int h = empty.getIntrinsicHeight();

        mImageLoader = EmailThumbnailUtils.newInstance(context);
        mImageLoader.set(w, h);
    }

    /**
     * Replaces all rows with the contents of the given list; later changes to the caller's list do
     * not reach data.
     */
    public void set(ArrayList<ItemInfo> data) {
        this.data.clear();
        this.data.addAll(data);
        this.count = this.data.size();
        notifyDataSetChanged();
    }

    /**
     * Appends rows after the existing ones, and all rows are then redrawn, not just the new ones.
     */
    public void add(ArrayList<ItemInfo> data) {
        this.data.addAll(data);
        this.count = this.data.size();
        notifyDataSetChanged();
    }

    public void clear() {
        this.data.clear();
        this.count = 0;
        notifyDataSetChanged();
    }

    public void addFooter(RecyclerView parent) {
        View view = inflater.inflate(R.layout.layout_list_item_bottom_loading, parent, false);
        addFooter(new ViewHolder(view));
    }

    public void setSelector(Selector selector) {
        mSelector = selector;
    }

    public Selector getSelector() {
        return mSelector;
    }

    public ArrayList<BaseEmailBizInfo> get() {
        ArrayList<BaseEmailBizInfo> emails = new ArrayList<>();
        for (ItemInfo item : data) {
            emails.add(item.info);
        }
        return emails;
    }

    /**
     * Builds a display row from an email without adding it to the list. The current view type
     * picks the large or the normal MIME icon, and decides whether an image-named file gets a
     * thumbnail.
     */
    public ItemInfo make(BaseEmailBizInfo emailInfo) {
        ItemInfo item = new ItemInfo();
        String fName = emailInfo.getfName();

        item.resId = (mViewType == 1) ? MimeResource.large(fName) : MimeResource.get(fName);
        item.name = fName;
        item.time = TimeUtils.formatYearDayTime(emailInfo.getSendTime());
        // time ends up as the formatted send time, then " | ", then the formatted file size.
        item.time += " | " + FileUtils.formatSize(emailInfo.getFileSize());

        String senderName = emailInfo.getSenderName();
        // With no sender name, an address holding exactly one "@" splits into two parts and the
        // part before it is used; otherwise senderName stays null or empty.
        if (senderName == null || senderName.length() == 0) {
            String[] args = emailInfo.getSenderAddress().split("@");
            senderName = args.length == 2 ? args[0] : senderName;   // 邮箱account
        }
        item.username = senderName;
        item.thumb = (mViewType == 1) && FileUtils.isImageFile(item.name);
        item.info = emailInfo;
        return item;
    }

    /**
     * 从列表中删除指定Id的邮件
     */
    public void remove(long id) {
        // Matches are gathered first and then removed in one call, so data is not changed while it
        // is being indexed. Every row with that email id is removed, and an id with no match still
        // triggers a refresh.
        ArrayList<ItemInfo> removes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ItemInfo item = data.get(i);
            if (id == item.info.getEmailId()) {
                removes.add(item);
            }
        }
        data.removeAll(removes);
        count = data.size();
        notifyDataSetChanged();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 设置邮件列表显示类型。
     *
     * @param type 0列表视图（默认），1大图标视图
     */
    public void setViewType(int type) {
        mViewType = type;
        // Existing rows were built for the previous type, so their icon and thumbnail flag are
        // recomputed in place before the refresh.
        for (int i = 0; i < count; i++) {
            ItemInfo item = data.get(i);
            item.resId = (type == 1) ? MimeResource.large(item.name) : MimeResource.get(item.name);
            item.thumb = (type == 1) && FileUtils.isImageFile(item.name);
            data.set(i, item);
        }
        notifyDataSetChanged();
    }

    public int viewType() {
        return mViewType;
    }

    public void setFilter(boolean filter) {
        mFilter = filter;
    }

    public boolean isFilter() {
        return mFilter;
    }

    public void setSort(int orderType, int orderState) {
        mOrderType = orderType;
        mOrderState = orderState;
    }

    public int orderType() {
        return mOrderType;
    }

    public int orderState() {
        return mOrderState;
    }

    public void clearImageCache() {
        mImageLoader.clear();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public ItemInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public int onItemViewType(int position) {
        // Every position returns the same type, so all rows share one layout: 1 picks the large
        // layout in onCreateView and any other value picks the normal one.
        return mViewType;
    }

    @Override
    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.layout_mail_items_large, parent, false);
            return new ViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.layout_mail_items, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        ItemInfo item = getItem(position);

        // The row's own icon is set before the loader is handed the view, so a reused holder does
        // not keep a previous row's image.
        if (onItemViewType(position) == 1 && item.thumb) {
            holder.iv_icon.setImageResource(item.resId);

            String serveCode = item.info.getServerCode();
            long fid = item.info.getFid();
            String version = item.info.getVersion();

            mImageLoader.load(position, serveCode, fid, version, holder.iv_icon, item.resId, mRecyclerView);
        } else {
            holder.iv_icon.setImageResource(item.resId);
        }

        holder.tv_name.setText(item.name);            // 名称
        holder.tv_time.setText(item.time);            // 更新时间
        holder.tv_username.setText(item.username);    // 更新人
        // The position is stored as the arrow's tag because one shared listener serves all rows
        // and reads it back on click.
        holder.iv_arrow.setTag(position);
        holder.iv_arrow.setOnClickListener(mDetailClick);
    }

    /////////////////////////////// DetailClick ////////////////////////////////

    private OnDetailClickListener mDetailListener;

    private final View.OnClickListener mDetailClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the position that onBindView stored; if no detail listener is registered, the
            // click does nothing.
            int position = (int) v.getTag();
            if (mDetailListener != null) {
                mDetailListener.onDetail(v, position);
            }
        }
    };

    public interface OnDetailClickListener {
        void onDetail(View v, int position);
    }

    public void onDetailClickListener(OnDetailClickListener listener) {
        mDetailListener = listener;
    }

    /**
     * 列表项元素。
     */
    public static final class ItemInfo {
        public int resId;
        public String time;
        public String name;
        public String username;
        public BaseEmailBizInfo info;
        /**
         * This field is private but the enclosing adapter reads and writes it; make and
         * setViewType set it true only for image files in view type 1.
         */
        private boolean thumb;
    }

    /**
     * 内部元素承载器。
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_time;
        TextView tv_username;
        ImageView iv_arrow;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_username = itemView.findViewById(R.id.tv_username);
            iv_arrow = itemView.findViewById(R.id.iv_arrow);
        }
    }

    public static final class Selector {
        /**
         * 当前邮箱Id
         */
        public long boxId;

        /**
         * 当前发件人
         */
        public String sender;

        /**
         * 当前索引
         */
        public int index;

        private Selector(long boxId, String sender, int index) {
            this.boxId = boxId;
            this.sender = sender;
            this.index = index;
        }

        public static Selector instance(long boxId, String sender, int index) {
            return new Selector(boxId, sender, index);
        }
    }
}
