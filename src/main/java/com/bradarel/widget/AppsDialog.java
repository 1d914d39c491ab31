/*
 * Presents a bottom sheet grid of the activities that can open a given file, then opens the file
 * in the one the user taps. The constructor turns each ResolveInfo into an item holding its icon,
 * label, package and class, and the adapter binds those into grid cells. A tap goes to
 * onItemClick, which opens the file through OpenDoc, optionally saves the choice as the default
 * handler for the file's type, reports to the click listener and closes the dialog. Listeners and
 * the finish flag must be set before the dialog is first shown, since onCreate decides from them
 * whether the preview row appears.
 */
package com.bradarel.widget;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.dao.SQLite;
import com.bradarel.model.biz.MimeBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeType;
import com.bradarel.utils.OpenDoc;

import java.io.File;
import java.util.ArrayList;

public class AppsDialog extends LanguageDialog implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    public interface OnItemClickListener {
        void click(View v);

        void preview(View v);
    }

    /** The middle generation's preview callback: the preview row hands over the file. */
    public interface OnPreviewListener {
        void onPreview(View view, File file);
    }

    /**
     * Icon and label are loaded once in make, so binding a cell only copies these fields.
     */
    private final class ItemInfo {
        Drawable mIcon;
        CharSequence mLabel;
        String packageName;
        String className;
    }

    private final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        TextView tv_label;

        ViewHolder(View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_label = itemView.findViewById(R.id.tv_label);
        }
    }

    private final class Adapter extends RecyclerViewAdapter<ViewHolder> {
        LayoutInflater inflater;
        ArrayList<ItemInfo> data;
        /**
         * Cell height in pixels (90dp), used both as each cell's minimum height and to cap the
         * list at two rows.
         */
        int itemHeight;
        /**
         * Fixed at construction; it also sets the grid's column count.
         */
        int count;

        Adapter(ArrayList<ResolveInfo> apps) {
            this.inflater = LayoutInflater.from(mContext);
            this.data = new ArrayList<>();
            this.itemHeight = DimensionUtils.dp2px(90, mContext);

            for (ResolveInfo info : apps) {
                ItemInfo app = make(info);
                this.data.add(app);
            }
            this.count = this.data.size();
        }

        ItemInfo make(ResolveInfo info) {
            ItemInfo itemInfo = new ItemInfo();
            itemInfo.mIcon = info.loadIcon(mContext.getPackageManager());
            itemInfo.mLabel = info.loadLabel(mContext.getPackageManager());
            itemInfo.packageName = info.activityInfo.packageName;
            itemInfo.className = info.activityInfo.name;
            return itemInfo;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public ItemInfo getItem(int position) {
            return data.get(position);
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View convertView = inflater.inflate(R.layout.layout_apps_item, parent, false);
            convertView.setMinimumHeight(itemHeight);
            return new ViewHolder(convertView);
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            ItemInfo info = this.getItem(position);
            holder.iv_icon.setImageDrawable(info.mIcon);
            holder.tv_label.setText(info.mLabel);
        }
    }

    private Activity mContext;
    private Adapter mAdapter;

    private OnItemClickListener mListener;

    private TextView tv_default;
    private File mFile;
    private String mFilename;

    private boolean isFinish;

    /**
     * Builds the adapter at once, so icons and labels are loaded from the package manager on the
     * calling thread before the dialog is shown; the back key and outside touches do not cancel
     * it.
     */
    public AppsDialog(String filename, File file, ArrayList<ResolveInfo> apps, Activity context) {
        super(context, R.style.DialogBottomStyle);
        this.mFilename = filename;
        this.mFile = file;
        this.mContext = context;
        this.mAdapter = new Adapter(apps);
        mAdapter.setOnItemListener(this);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Returns this for chaining; when true, every app pick also calls OpenDoc.finish on the
     * activity after the dialog is dismissed.
     */
    public AppsDialog isFinish(boolean finish) {
        this.isFinish = finish;
        return this;
    }

    public AppsDialog onItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
        return this;
    }

    /** A preview row that calls the listener with this dialog's file; null shows no preview row. */
    public AppsDialog OnPreviewListener(final OnPreviewListener listener) {
        // A null listener leaves any earlier OnItemClickListener in place.
        if (listener == null) return this;
        // Replaces whatever OnItemClickListener was set before; its click does nothing, so a
        // successful open is reported to no one.
        return this.onItemClickListener(new OnItemClickListener() {
            @Override public void click(View v) {
            }

            @Override public void preview(View v) {
                listener.onPreview(v, mFile);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int width = mContext.getResources().getDisplayMetrics().widthPixels;
        View view = View.inflate(mContext, R.layout.dialog_apps, null);
        view.setMinimumWidth(width);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        tv_default = view.findViewById(R.id.tv_default);
        tv_default.setOnClickListener(this);

        // Visibility is fixed here from the listener present at creation; setting one afterwards
        // makes no preview row appear.
        view.findViewById(R.id.layout_preview).setVisibility(this.mListener != null ? View.VISIBLE: View.GONE);

        view.findViewById(R.id.tv_preview).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        // Up to four columns: 3 apps give 3 columns, 10 apps give 4.
        int columnCount = Math.min(mAdapter.count, 4);
        GridLayoutManager manager = new GridLayoutManager(mContext, columnCount);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        list.setLayoutManager(manager);

        list.setAdapter(mAdapter);

        // More than eight apps need at least three rows, so the list height is capped at two cell
        // heights and the rest scroll; 10 apps at 4 columns need 3 rows but get room for 2.
        if (mAdapter.count > 8) {
            ViewGroup.LayoutParams layoutParams = list.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = width;
                layoutParams.height = mAdapter.itemHeight * 2;
                list.setLayoutParams(layoutParams);
            }
        }

        // Stretches the window across the bottom of the screen, sized to its content height.
        if (this.getWindow() != null) {
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            this.onWindowAttributesChanged(params);
        }
        this.setContentView(view);
    }

    @Override
    public void onClick(View view) {
        // The default view works as a checkbox: its selected state records whether the next pick
        // is saved as the default.
        if (view.getId() == R.id.tv_default) {
            if (tv_default.isSelected()) {
                tv_default.setSelected(false);
            } else {
                tv_default.setSelected(true);
            }
        } else if (view.getId() == R.id.tv_preview) {
            // Preview also closes the dialog, with or without a listener.
            if (mListener != null) {
                mListener.preview(view);
            }
            this.dismiss();
        } else if (view.getId() == R.id.tv_cancel) {
            this.dismiss();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        ItemInfo info = mAdapter.getItem(position);
        // Opens the file in the chosen activity; the default is saved and the listener told only
        // when this returns true.
        if (OpenDoc.openFileForPackageName(mFile, mFilename, info.packageName, info.className, null, mContext)) {
            if (tv_default.isSelected()) {
                // The record is keyed by the suffix and MIME type, both derived from the file name
                // rather than from the File.
                MimeBizInfo mime = new MimeBizInfo();
                mime.setSuffix(FileUtils.getFileType(mFilename));
                mime.setMime(MimeType.getType(mFilename));
                mime.setPackageName(info.packageName);
                mime.setClassName(info.className);
                SQLite.instance(mContext.getApplicationContext()).getMimeDao().add(mime);
            }

            if (mListener != null) {
                mListener.click(view);
            }
        }
        // The dialog closes and the finish flag applies whether or not opening succeeded.
        this.dismiss();
        if (isFinish) {
            OpenDoc.finish(mContext);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        return true;
    }
}
