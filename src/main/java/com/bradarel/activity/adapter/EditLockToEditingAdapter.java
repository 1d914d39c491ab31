/*
 * Lists files currently locked for editing, gathered from several servers identified by serveCode
 * and kept with the newest lock first. make turns each file record into a row, choosing an icon
 * and three flags by comparing the signed-in user's id on that server with the file's first
 * editor. A row is one of three kinds: the user's own lock, a colleague's lock, or a file with
 * several editors. add replaces only one server's rows, so results from each server can arrive
 * separately without disturbing the others.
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
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Preferences;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EditLockToEditingAdapter extends RecyclerViewAdapter<EditLockToEditingAdapter.ViewHolder> {
    private final Context mContext;
    private final LayoutInflater inflater;
    private final ArrayList<ItemInfo> data;
    private int count;

    public EditLockToEditingAdapter(Context context) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.data = new ArrayList<>();
        this.count = 0;
    }

    /**
     * Drops the rows already held for this serveCode, appends the new ones, then sorts all rows by
     * lockTime descending, so a lock at 200 sits above one at 100. Rows from other servers stay,
     * and an empty list simply clears this server's rows.
     */
    public synchronized void add(String serveCode, ArrayList<ItemInfo> items) {
        ArrayList<ItemInfo> currs = new ArrayList<>();
        for (ItemInfo item : data) {
            if (item.info.serveCode.equals(serveCode)) {
                currs.add(item);
            }
        }
        data.removeAll(currs);
        currs.clear();

        data.addAll(items);
        Collections.sort(data, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo o1, ItemInfo o2) {
                return Long.compare(o2.info.lockTime, o1.info.lockTime);
            }
        });

        count = data.size();
        notifyDataSetChanged();
    }

    public ArrayList<ItemInfo> make(ArrayList<FileInfo> infos) {
        ArrayList<ItemInfo> items = new ArrayList<>();
        for (FileInfo info : infos) {
            items.add(make(info));
        }
        return items;
    }

    /**
     * The signed-in user's id is looked up for this file's serveCode and compared with both the
     * owner and the first editor.
     */
    public ItemInfo make(FileInfo info) {
        int userId = Preferences.Auth.getAccessUserId(info.serveCode, mContext);

        ItemInfo item = new ItemInfo();
        item.fileName = info.fName;
        item.time = TimeUtils.formatYearDayTime(info.lockTime);
        item.info = info;

        // Only the first listed editor is shown. With no editors the id is 0 and the name is
        // empty, so the self-lock branch is taken only when the stored user id is also 0.
        FileInfo.Editor editor = null;
        if (info.editorList != null && info.editorList.size() > 0) {
            editor = info.editorList.get(0);
        }
        long editorId = editor == null ? 0 : editor.userId;
        String name = editor == null ? "" : editor.name + "("+ editor.groupName +")";

        // Force unlock needs the server setting turned on plus one of three conditions: the user
        // owns the file, the user is a company document manager, or the item status marks document
        // manager rights.
        boolean isEnableForceUnlock = SettingsUtils.isEnableForceUnlock(info.serveCode, mContext);
        boolean isForceUnlock = isEnableForceUnlock && ((userId == info.ownerId) ||
                ActivityUtils.isCompanyDocumentManager(info.serveCode, mContext) ||
                ActivityUtils.isDocumentManager(info.itemStatus));

        item.userName = name;
        // The multiple-editor status is checked first, so it wins even when the user is the first
        // editor. Only a colleague's lock can offer an unlock request, and only when the rights
        // allow editing.
        if (ActivityUtils.isMultipleEditor(info.itemStatus)) {
            item.resId = R.drawable.icon_lock_multi;
            item.selfLock = false;
            item.applyUnLock = false;
            item.forceUnLock = isForceUnlock;
        } else if (userId == editorId) {
            item.resId = R.drawable.icon_lock_self;
            item.selfLock = true;
            item.applyUnLock = false;
            item.forceUnLock = false;
        } else {
            item.resId = R.drawable.icon_lock_colleague;
            item.selfLock = false;
            item.applyUnLock = ActivityUtils.isExistEditRights(info.rights);
            item.forceUnLock = isForceUnlock;
        }
        return item;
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
        View view = inflater.inflate(R.layout.layout_edit_lock_ing_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        ItemInfo item = getItem(position);
        holder.iv_icon.setImageResource(item.resId);
        holder.tv_name.setText(item.fileName);
        holder.tv_username.setText(item.userName);
        holder.tv_time.setText(item.time);
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_name;
        private final TextView tv_username;
        private final TextView tv_time;
        private final ImageView iv_icon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.iv_icon = itemView.findViewById(R.id.iv_icon);
            this.tv_name = itemView.findViewById(R.id.tv_name);
            this.tv_username = itemView.findViewById(R.id.tv_username);
            this.tv_time = itemView.findViewById(R.id.tv_time);
        }
    }

    public static final class ItemInfo {
        int resId;
        String fileName;
        String userName;
        String time;
        /**
         * selfLock, applyUnLock and forceUnLock are never drawn by this adapter; make fills them,
         * and they are public so they can be read from outside.
         */
        public FileInfo info;
        public boolean selfLock;
        public boolean applyUnLock;
        public boolean forceUnLock;

        public ItemInfo() {
        }
    }
}
