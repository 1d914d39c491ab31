/*
 * Bottom-sheet dialog that shows the apps able to open a file in a grid and opens the file with
 * the one tapped. The constructor turns each ResolveInfo into an icon, a label and a component
 * name up front. Tapping an item hands the file, its name and the callback to OpenDoc. If that
 * succeeds and the default toggle is selected, the file type to component mapping is stored
 * through the mime DAO before the listener is told. Preview and Cancel only notify the listener,
 * and every path ends by dismissing the dialog.
 */
package com.bradarel.widget.dialog;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.dao.SQLite;
import com.bradarel.model.biz.MimeBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeType;
import com.bradarel.utils.OpenDoc;
import com.bradarel.widget.RecyclerViewAdapter;

import java.io.File;
import java.util.ArrayList;

public class ApplicationDialog extends ClouDocDialog implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    private final Activity mContext;
    private final Adapter mAdapter;
    private final File mFile;
    private final String mCallback;
    private final String mFilename;
    private TextView tv_default;
    private OnItemClickListener mListener;

    public ApplicationDialog(String filename, String callback, File file, ArrayList<ResolveInfo> data, Activity context) {
        super(context, R.style.DialogBottomStyle);
        mFilename = filename;
        mCallback = callback;
        mFile = file;
        // mContext must be assigned before the adapter is built, because the inner Adapter's field
        // initialisers read it for the item height and the inflater.
        mContext = context;
        mAdapter = new Adapter(data);
        mAdapter.setOnItemListener(this);
        // The dialog closes only through Cancel, Preview or by picking an app.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public ApplicationDialog setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int width = mContext.getResources().getDisplayMetrics().widthPixels;
        View contentView = View.inflate(mContext, R.layout.dialog_apps, null);
        contentView.setMinimumWidth(width);
        RecyclerView list = (RecyclerView) contentView.findViewById(R.id.list);
        tv_default = (TextView) contentView.findViewById(R.id.tv_default);
        tv_default.setOnClickListener(this);
        contentView.findViewById(R.id.tv_preview).setOnClickListener(this);
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(this);
        // Up to four columns, fewer when there are fewer apps: three apps give three columns, ten
        // give four.
        int spanCount = Math.min(mAdapter.getCount(), 4);
        GridLayoutManager manager = new GridLayoutManager(mContext, spanCount);
        manager.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(manager);
        list.setAdapter(mAdapter);
        // Above eight apps the list is held to two rows' height and scrolls; ten apps fill three
        // rows, but only two show at once.
        if (mAdapter.getCount() > 4 * 2) {
            ViewGroup.LayoutParams lp = list.getLayoutParams();
            if (lp != null) {
                lp.width = width;
                lp.height = mAdapter.itemHeight * 2;
                list.setLayoutParams(lp);
            }
        }
        if (getWindow() != null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(lp);
        }
        setContentView(contentView);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_default) {
            // The toggle state is read only in onItemClick, where it decides whether the choice is
            // saved.
            boolean selected = !tv_default.isSelected();
            tv_default.setSelected(selected);
        } else if (id == R.id.tv_preview) {
            if (mListener != null) mListener.onPreview(v);
            dismiss();
        } else if (id == R.id.tv_cancel) {
            if (mListener != null) mListener.onCancel();
            dismiss();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        ItemInfo info = mAdapter.getItem(position);
        // Saving and notifying happen only when OpenDoc reports success; the dialog is dismissed
        // either way.
        if (OpenDoc.openFileForPackageName(mFile, mFilename, info.packageName,
                info.className, mCallback, mContext)) {
            if (tv_default.isSelected()) {
                // Records the suffix and MIME type, both derived from the file name, along with
                // the chosen package and class.
                MimeBizInfo mime = new MimeBizInfo();
                mime.setSuffix(FileUtils.getFileType(mFilename));
                mime.setMime(MimeType.getType(mFilename));
                mime.setPackageName(info.packageName);
                mime.setClassName(info.className);
                SQLite.instance(mContext.getApplicationContext()).getMimeDao().add(mime);
            }
            if (mListener != null)
                mListener.onClick(view, info.packageName, info.className);
        }
        dismiss();
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Consumes long presses without taking any action.
        return true;
    }

    private static final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        TextView tv_label;

        ViewHolder(View itemView) {
            super(itemView);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tv_label = (TextView) itemView.findViewById(R.id.tv_label);
        }
    }

    private static final class ItemInfo {
        Drawable mIcon;
        CharSequence mLabel;
        String packageName, className;
    }

    private final class Adapter extends RecyclerViewAdapter<ViewHolder> {
        /**
         * Minimum height of each item view, 90 dp in pixels; it is also the row unit for the
         * two-row cap in onCreate.
         */
        int itemHeight = DimensionUtils.dp2px(90, mContext);
        ArrayList<ItemInfo> data = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(mContext);

        /**
         * Icons and labels are loaded from the PackageManager once here rather than during
         * binding, so rebinding while scrolling reuses them.
         */
        Adapter(ArrayList<ResolveInfo> data) {
            for (ResolveInfo info : data) {
                this.data.add(make(info));
            }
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
            return data.size();
        }

        @Override
        public ItemInfo getItem(int position) {
            return data.get(position);
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.layout_apps_item, parent, false);
            itemView.setMinimumHeight(itemHeight);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            ItemInfo info = getItem(position);
            holder.iv_icon.setImageDrawable(info.mIcon);
            holder.tv_label.setText(info.mLabel);
        }
    }

    /**
     * onClick receives the opened app's package and class only after a successful open; onPreview
     * and onCancel fire before the dialog is dismissed.
     */
    public interface OnItemClickListener {
        void onClick(View view, String packageName, String className);

        void onPreview(View view);

        void onCancel();
    }
}
