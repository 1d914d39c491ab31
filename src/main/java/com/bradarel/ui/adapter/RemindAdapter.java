/*
 * Shows a list of talk reminder entries in one of two row layouts and opens a chat or file screen
 * when a row is tapped. setData stores the list and caches its size. getItemViewType picks layout
 * 1 for a workshop entry that has files or folders, and layout 0 for everything else. getView
 * reuses each row's holder and tags the clickable views with their position, so the two shared
 * listeners can find the entry in data. Rows that are not workshops read genderArray, so setGender
 * is expected to run before those rows are bound.
 */
package com.bradarel.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.cache.Logs;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.TalkRemindInfo;
import com.bradarel.ui.chat.ChatCiteFileActivity;
import com.bradarel.ui.chat.ChatTransitActivity;
import com.bradarel.utils.TalkUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.utils.TokenUtils;

import java.util.List;

public final class RemindAdapter extends BaseAdapter
{
    LayoutInflater    inflater;
    SparseArray<Integer> genderArray;
    Activity     mActivity;
    List<TalkRemindInfo> data;
    /**
     * Set only in setData and returned by getCount, so a change to the list's length made
     * elsewhere is not seen until setData is called again.
     */
    int count;
    public RemindAdapter(Activity context) {
        mActivity = context;
        inflater = LayoutInflater.from(context);
    }
    
    /**
     * A null list is ignored and the previous data and count stay in place.
     */
    public void setData(List<TalkRemindInfo> list) {
        if(list != null) {
            data = list;
            count = data.size();
            notifyDataSetChanged();
        }
    }
    public void setGender(SparseArray<Integer> genderArray) {
        if(genderArray != null) {
            this.genderArray = genderArray;
        }
    }
    @Override
    public int getCount() {
        return count;
    }

    @Override
    public TalkRemindInfo getItem(int position) {
        return data != null ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A workshop entry whose files are non-null while its folders are null gives 1. A workshop
     * entry with both null gives 0, and so does any non-workshop entry even if it has files.
     */
    @Override
    public int getItemViewType(int position)
    {
        int res = 0;
        if (data != null) {
            boolean hasFile = (data.get(position).getFiles() != null || data.get(position).getFolders() != null) ? 
                    true : false;
            res = (data.get(position).isWorkShop() && hasFile) ? 1 : 0;
        }

        return res;
    }
    
    @Override
    public int getViewTypeCount()
    {
        // This must match the values getItemViewType can return (0 and 1), so that ListView only
        // hands back a recycled view of the same layout.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Because recycling is done per view type, the getTag casts below always get the holder
        // class that matches the layout.
        if (getItemViewType(position) == 1) {
            WorkShopVH vh;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.talk_remind_item_file, parent, false);
                vh = new WorkShopVH();
                findView(convertView, vh);
                // Only the file layout has this button, which is why it is set up here and not in
                // findView.
                vh.fileBtn = (ImageButton) convertView.findViewById(R.id.ibtn_file);
                convertView.setTag(vh);
            } else {
                vh = (WorkShopVH) convertView.getTag();
            }
            // Tags are rewritten on every bind because a recycled view can move to another
            // position, and the listeners index data with these tags.
            vh.layout_content.setTag(Integer.valueOf(position));
            vh.layout_content.setOnClickListener(this.itemClick);
            vh.fileBtn.setTag(Integer.valueOf(position));
            vh.fileBtn.setOnClickListener(this.fileClick);
            TalkRemindInfo info = this.data.get(position);
            setValues(vh, info);
        } else {
            NormalVH vh;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.talk_remind_item, parent, false);
                vh = new NormalVH();
                findView(convertView, vh);
                convertView.setTag(vh);
            } else {
                vh = (NormalVH) convertView.getTag();
            }
            vh.layout_content.setTag(Integer.valueOf(position));
            vh.layout_content.setOnClickListener(this.itemClick);
            TalkRemindInfo info = this.data.get(position);
            setValues(vh, info);
        }
        return convertView;
    }
    
    /**
     * Takes the base holder so WorkShopVH can share the same lookups.
     */
    void findView(View convertView, final NormalVH vh) {
        vh.layout_content = (LinearLayout) convertView.findViewById(R.id.layout_content);
        vh.header = (ImageView) convertView.findViewById(R.id.iv_header);
        vh.fileIcon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
        vh.username = (TextView) convertView.findViewById(R.id.tv_username);
        vh.time = (TextView) convertView.findViewById(R.id.tv_time);
        vh.content = (TextView) convertView.findViewById(R.id.tv_content);
        vh.count = (TextView) convertView.findViewById(R.id.tv_count);
    }
    
    void setValues(final NormalVH vh, TalkRemindInfo info) {
        if (info.isWorkShop()) {
            vh.header.setImageResource(R.drawable.user_group);
        } else {
            // Works out which user's avatar to show from the users string of a one-to-one talk.
            int userId = getUserId(info.getUsers());
            int clientType = StateManager.getOnLineState(userId, mActivity);
            // Falls back to 3 when the gender array has no entry for this user.
            Integer gender = genderArray.get(userId, Integer.valueOf(3));
            TalkUtils.setUserHeader(clientType, gender, vh.header);
        }

        vh.username.setText(info.getTalkName());
        vh.time.setText(TimeUtils.getTimeStr(info.getRemindTime()));

        // A count of zero or less hides the badge and clears its text, so a recycled row does not
        // keep an old number.
        if (info.getCount() > 0) {
            vh.count.setVisibility(View.VISIBLE);
            vh.count.setText(String.valueOf(info.getCount()));
        } else {
            vh.count.setVisibility(View.GONE);
            vh.count.setText(null);
        }

        // message types 2, 3 and 4 carry file content
        boolean file = (info.getMsgType() == 2 ||
                        info.getMsgType() == 3 ||
                        info.getMsgType() == 4);
        if (file) {
            vh.fileIcon.setVisibility(View.VISIBLE);
            vh.content.setText(TalkUtils.getFileName(info.getContent()));
        } else {
            vh.fileIcon.setVisibility(View.GONE);
            CharSequence content = TalkUtils.replaceImageTag(info.getContent(), mActivity);
            // In a workshop talk several people post, so the sender's name goes in front of the
            // text.
            if (info.isWorkShop()) {
                content = info.getSenderName() + ": " + content;
            }
            vh.content.setText(TalkUtils.makeFaceTag(content, 1, mActivity, 1));
        }
    }
    
    class NormalVH {
        LinearLayout layout_content;
        ImageView header;
        ImageView fileIcon;
        TextView username;
        TextView time;
        TextView content;
        TextView count;
    }
    
    class WorkShopVH extends NormalVH {
        ImageButton fileBtn;
    }
    
    /**
     * Example: with users "5|9", a logged-in id of 5 returns 9 and a logged-in id of 7 returns 5.
     * With "5" alone and a logged-in id of 5, it returns 5. An empty array returns 0, and a token
     * that is not a number makes Integer.valueOf throw NumberFormatException.
     */
    int getUserId(String users) {
        int account = 0;
        String[] arr = TokenUtils.getStringArray(users, "|");
        if (arr.length >= 1) {
            // Reads arr[1] only when users contains a second token after "|"; otherwise the first
            // id stands in for the sender.
            account = Integer.valueOf(arr[0]);
            int sender = arr.length >= 2 ? Integer.valueOf(arr[1]) : account;
            if (account == LoginedUser.getId(mActivity.getApplication())) {
                account = sender;
            }
        }
        return account;
    }

    /**
     * Opens the chat transit screen, passing talkType 2 for a workshop and 1 otherwise, plus the
     * talk id, server code and title.
     */
    final View.OnClickListener itemClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Integer position = (Integer) v.getTag();
            Logs.i("RemindAdapter", "itemClick  position=" + position);
            TalkRemindInfo info = data.get(position);
            Bundle b = new Bundle();
            if (info.isWorkShop()) {
                b.putInt("talkType", 2);
            } else {
                b.putInt("talkType", 1);
            }
            b.putLong("talkId", info.getTalkId());
            b.putString("serverCode", info.getServerCode());
            b.putString("talkTitle", info.getTalkName());
            Intent i = new Intent(mActivity, ChatTransitActivity.class);
            i.putExtras(b);
            mActivity.startActivity(i);
            mActivity.overridePendingTransition(R.anim.slide_fragment_right_in , R.anim.slide_fragment_fadeout);
            // Zeroing the count and refreshing hides the unread badge on the row that was opened.
            data.get(position).setCount(0);
            RemindAdapter.this.notifyDataSetChanged();
        }
    };

    /**
     * Opens the file screen for this talk with fromChat set to false. Unlike itemClick, it leaves
     * the unread count unchanged.
     */
    final View.OnClickListener fileClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Integer position = (Integer) v.getTag();
            Logs.i("RemindAdapter", "itemClick  position=" + position);
            TalkRemindInfo info = data.get(position);
            Intent intent = new Intent(mActivity, ChatCiteFileActivity.class);
            intent.putExtra("talkId", info.getTalkId());
            intent.putExtra("serverCode", info.getServerCode());
            intent.putExtra("fromChat", false);
            mActivity.startActivity(intent);
            mActivity.overridePendingTransition(R.anim.slide_fragment_right_in , R.anim.slide_fragment_fadeout);
        }
    };
}
