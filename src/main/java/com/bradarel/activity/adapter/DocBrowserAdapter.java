/*
 * Builds RecyclerView rows for browsing documents and folders. Callers turn each FileInfo or
 * BaseBizExInfo into an ItemInfo with one of the make overloads. They load rows with
 * notifyDataSetChanged, notifyDataAddChanged or add, each of which keeps count equal to the list
 * size. onItemViewType picks a full or a simple layout per row, and taps on the check image come
 * back by position through OnCheckBoxListener. checked applies multi- or single-choice selection
 * according to the constructor flag, and getCheckedList collects the chosen files.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocBrowserAdapter extends RecyclerViewAdapter<DocBrowserAdapter.ViewHolder> {
    private final Context mContext;
    private final LayoutInflater inflater;
    private final ArrayList<ItemInfo> data;
    /**
     * Cached copy of data.size(), refreshed after every change to the list and reported by
     * getCount.
     */
    private int count;

    /**
     * Fixed at construction. When true, checked toggles rows independently; otherwise a check
     * moves the single selection.
     */
    private final boolean mMultiple;
    private OnCheckBoxListener mListener;

    public DocBrowserAdapter(Context context, boolean multiple) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.data = new ArrayList<>();
        this.count = 0;

        this.mMultiple = multiple;
    }

    /** The middle generation's folder pickers: single choice. */
    public DocBrowserAdapter(Context context) {
        this(context, false);
    }

    public synchronized void reset() {
        data.clear();
        count = 0;
        notifyDataSetChanged();
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list do
     * not alter the rows. count is refreshed before the redraw, so getCount already matches.
     */
    public synchronized void notifyDataSetChanged(ArrayList<ItemInfo> data) {
        this.data.clear();
        this.data.addAll(data);
        count = this.data.size();
        notifyDataSetChanged();
    }

    public synchronized void notifyDataAddChanged(ArrayList<ItemInfo> data) {
        this.data.addAll(data);
        count = this.data.size();
        notifyDataSetChanged();
    }

    /**
     * Builds a folder row that is always disabled and has no time or username. Those two fields
     * are bound only for full-layout rows.
     */
    public ItemInfo make(FileInfo file) {
        ItemInfo info = new ItemInfo();
        info.folder = true;
        info.icon = R.drawable.icon_folder_normal;
        info.disabled = true;

        info.name = file.fName;
        info.time = null;
        info.username = null;
        info.checked = false;
        info.info = file;
        return info;
    }

    /**
     * fType decides icon, folder flag and disabled state. Folders are disabled only when
     * folderUploadCheck is set and the upload-rights check fails, and type 4 rows are always
     * disabled. Files are disabled by processId >= 0 when fileProcessCheck is set, otherwise by
     * missing download rights when fileDownloadCheck is set, so fileProcessCheck wins when both
     * are true. Any other type keeps the field defaults: not a folder, icon 0, enabled.
     */
    public ItemInfo make(FileInfo file, boolean folderUploadCheck, boolean fileProcessCheck, boolean fileDownloadCheck, String key) {
        ItemInfo info = new ItemInfo();
        if (file.fType == Constant.Doc.DOC_TYPE_FOLDER) {
            info.folder = true;
            info.icon = R.drawable.icon_folder_normal;
            info.disabled = folderUploadCheck && !ActivityUtils.isExistUploadRights(file.fId, file.rights, file.serveCode, mContext);
        } else if (file.fType == 4) {
            info.folder = true;
            info.icon = R.drawable.icon_folder_normal;
            info.disabled = true;
        } else if (file.fType == Constant.Doc.DOC_TYPE_FILE) {
            info.folder = false;
            info.icon = MimeResource.get(file.fName);
            if (fileProcessCheck) {
                info.disabled = file.processId >= 0;
            } else if (fileDownloadCheck) {
                info.disabled = !ActivityUtils.isExistDownloadRights(file.rights);
            } else {
                info.disabled = false;
            }
        }
        info.name = keyword(file.fName, key);

        info.time = TimeUtils.formatYearDayTime(file.lastOperatorDate);
        // Only files get the size suffix, so a file row reads "<time> | <size>" and a folder row
        // shows just the time.
        if (file.fType == Constant.Doc.DOC_TYPE_FILE) info.time = info.time + " | " + FileUtils.formatSize(file.fileSize);

        info.username = file.lastOperatorName;
        info.checked = false;
        info.info = file;
        return info;
    }

    /**
     * A row of the middle generation's folder pickers (files.DocPasteActivity,
     * assist.AssistChoiceFolderActivity): nothing disabled, the item kept as bizExInfo.
     */
    public ItemInfo make(BaseBizExInfo bizExInfo) {
        // With all three checks false and no keyword, the name is not highlighted and file and
        // folder rows stay enabled. A row of type 4 still comes back disabled, because that branch
        // ignores the flags.
        ItemInfo info = make(bizExInfo.toFileInfo(), false, false, false, null);
        info.isFolder = info.folder;
        info.bizExInfo = bizExInfo;
        return info;
    }

    /** Replaces all rows with the given list (the middle generation's name). */
    public void add(ArrayList<ItemInfo> data) {
        notifyDataSetChanged(data);
    }

    /** Appends one row. */
    public synchronized void add(ItemInfo info) {
        this.data.add(info);
        count = this.data.size();
        notifyDataSetChanged();
    }

    /**
     * Returns name unchanged for a null or empty keyword; otherwise every non-overlapping
     * occurrence is colored. For "a.b.a" and keyword "a" the spans cover 0–1 and 4–5. For "aaa"
     * and keyword "aa" only 0–2 is colored, because each search resumes after the previous match.
     */
    public CharSequence keyword(String name, String keyword) {
        String keywordText = keyword;
        if (keywordText == null || keywordText.isEmpty()) return name;

        SpannableStringBuilder builder = new SpannableStringBuilder(name);
        // the keyword is matched as plain text
        Pattern keywordPattern = Pattern.compile(Pattern.quote(keywordText));
        Matcher matcher = keywordPattern.matcher(name);
        while (matcher.find()) {
            builder.setSpan(new ForegroundColorSpan(DimensionUtils.color(mContext, R.color.color_ff1abc9c)), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Returns whether the tapped row is disabled. In multi-choice mode the row flips, and the
     * result is true only when it is now both checked and disabled, so unchecking a disabled row
     * returns false. In single-choice mode every row below count is rewritten so only position
     * stays checked, and the whole list is redrawn; a position outside that range leaves nothing
     * checked and returns false.
     */
    public synchronized boolean checked(int position) {
        if (mMultiple) {
            ItemInfo info = data.get(position);
            info.checked = !info.checked;
            data.set(position, info);
            notifyItemChanged(position);

            boolean disabled = info.checked && info.disabled;
            return disabled;
        } else {
            boolean disabled = false;
            for (int i = 0; i < count; i++) {
                ItemInfo info = data.get(i);
                info.checked = i == position;
                data.set(i, info);
                if (i == position) {
                    disabled = info.disabled;
                }
            }
            notifyDataSetChanged();
            return disabled;
        }
    }

    /**
     * Returns a new list with the FileInfo of each checked row in list order, disabled rows
     * included. The list is empty when nothing is checked.
     */
    public ArrayList<FileInfo> getCheckedList() {
        ArrayList<FileInfo> files = new ArrayList<>();
        for (ItemInfo i : data) {
            if (i.checked) files.add(i.info);
        }
        return files;
    }

    /**
     * Inflates the loading layout against recyclerView without attaching it, then registers the
     * wrapping holder as a footer with the base adapter.
     */
    public void addFooter(Context context, RecyclerView recyclerView) {
        View footer = LayoutInflater.from(context).inflate(R.layout.layout_list_item_bottom_loading, recyclerView, false);
        addFooter(new ViewHolder(footer));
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
     * Type 0 uses the full layout with time, username and check image. Type 1 is chosen when fId
     * is negative or fType is 4 and uses the simple layout, binding only icon and name.
     */
    @Override
    public int onItemViewType(int position) {
        ItemInfo info = getItem(position);
        if (info.info.fId >= 0 && info.info.fType != 4) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.layout_browser_doc_item_simple, parent, Boolean.FALSE);
            return new DocBrowserAdapter.ViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.layout_browser_doc_item, parent, Boolean.FALSE);
            return new DocBrowserAdapter.ViewHolder(view);
        }
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        ItemInfo info = getItem(position);
        if (getItemViewType(position) == 1) {
            holder.iv_icon.setImageResource(info.icon);
            holder.tv_name.setText(info.name);
        } else {
            holder.iv_icon.setImageResource(info.icon);
            holder.tv_name.setText(info.name);
            holder.tv_time.setText(info.time);
            holder.tv_username.setText(info.username);

            // Stores the bound position as the tag so the shared click listener can report the
            // tapped row. It is refreshed on every bind because holders are reused.
            holder.iv_selected.setTag(position);
            holder.iv_selected.setSelected(info.checked);
            holder.iv_selected.setImageResource(R.drawable.selector_im_checked);
            holder.iv_selected.setVisibility(View.VISIBLE);
            holder.iv_selected.setOnClickListener(onCheckBoxListener);
        }
    }

    /**
     * One listener instance serves all full rows. It reads back the Integer tag set in onBindView
     * and does nothing while no OnCheckBoxListener is set.
     */
    private final View.OnClickListener onCheckBoxListener = view -> {
        int position = (int) view.getTag();
        if (mListener != null) {
            mListener.onChecked(view, position);
        }
    };

    public void setOnCheckBoxListener(OnCheckBoxListener listener) {
        mListener = listener;
    }

    /**
     * Display data for one row plus its source FileInfo. name is a CharSequence so it can carry
     * the keyword highlight spans.
     */
    public final static class ItemInfo {
        public boolean folder;
        public int icon;
        public boolean disabled;
        public CharSequence name;
        public String time;
        public String username;
        public boolean checked;
        public FileInfo info;
        /** The middle generation's names: whether the row opens as a folder, and its item. */
        public boolean isFolder;
        public BaseBizExInfo bizExInfo;
    }

    final static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iv_icon;
        private final TextView tv_name;
        private final TextView tv_time;
        private final TextView tv_username;
        private final ImageView iv_selected;

        public ViewHolder(View view) {
            super(view);
            iv_icon = view.findViewById(R.id.iv_icon);
            tv_name = view.findViewById(R.id.tv_name);
            tv_time = view.findViewById(R.id.tv_time);
            tv_username = view.findViewById(R.id.tv_username);
            iv_selected = view.findViewById(R.id.iv_selected);
        }
    }
}
