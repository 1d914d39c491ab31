/*
 * Turns a list of MessageInfo conversations into display rows and binds them to a RecyclerView
 * item layout. make builds ItemInfo rows from the raw messages: an avatar resource, preview text,
 * a colour category and a formatted time. The caller then passes that list to set, which copies it
 * into data and refreshes the list. count mirrors data.size() and is what getCount reports, so set
 * and remove update it before notifying. onClick and checked change one row in place and redraw
 * only that position.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.log.Cache;
import com.bradarel.model.biz.MessageInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.TalkUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Date;

public final class MessageAdapter extends RecyclerViewAdapter<MessageAdapter.ViewHolder> {
    /**
     * Row categories stored in ItemInfo.contentType; onBindView picks the preview text colour from
     * them.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_UNREAD = 1;
    private static final int TYPE_DRAFT = 2;

    LayoutInflater inflater;
    ArrayList<ItemInfo> data;
    Context mContext;
    /**
     * Cached row count returned by getCount; it must be updated whenever data changes size, as set
     * and remove do.
     */
    int count;

    public MessageAdapter(Context context) {
        this.mContext = context;
        this.data = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces all rows with alist's elements, so later changes to alist's membership do not
     * affect the adapter; alist must not be null.
     */
    public void set(ArrayList<ItemInfo> alist) { // 设置列表数据
        data.clear();
        data.addAll(alist);
        count = alist.size();
        notifyDataSetChanged();
    }

    /**
     * position must be within 0..count-1 or ArrayList.remove throws; the whole list is redrawn
     * rather than animating the removal.
     */
    public void remove(int position) {
        data.remove(position);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Returns an empty list for null or empty input; otherwise it returns one ItemInfo per message
     * in the same order, with checked cleared.
     */
    public ArrayList<ItemInfo> make(ArrayList<MessageInfo> operaList) {
        int position;
        MessageInfo messageInfo;
        ItemInfo itemInfo;
        String fileName, draft;
        CharSequence content;
        boolean isFiles, isApply, isFolder, isToday;
        Date remindTime;

        ArrayList<ItemInfo> itemList = new ArrayList<>();
        if (operaList != null && !operaList.isEmpty()) {
            for (position = 0; position < operaList.size(); position++) {
                messageInfo = operaList.get(position);
                itemInfo = new ItemInfo();
                itemInfo.header = makeIcon(messageInfo.isWorkShop(), messageInfo.userSex, messageInfo.userType);
                itemInfo.talkName = messageInfo.talkName;
                isFiles = messageInfo.msgType == 2;
                isApply = messageInfo.msgType == 3;
                isFolder = messageInfo.msgType == 4;
                // Types 2, 3 and 4 (isFiles, isApply, isFolder) show the sender name and the file
                // name taken from the content, and are never checked for a draft.
                if (isFiles || isApply || isFolder) {
                    fileName = TalkUtils.getFileName(messageInfo.content);
                    itemInfo.content = messageInfo.senderName + ":" + mContext.getString(R.string.file) + fileName;
                    // A row counts as unread when remindTime is later than readTime. For example,
                    // remindTime 1000 and readTime 900 give TYPE_UNREAD, while equal values give
                    // TYPE_NORMAL.
                    itemInfo.contentType = messageInfo.remindTime > messageInfo.readTime ? TYPE_UNREAD : TYPE_NORMAL;
                } else {
                    // For other types, a saved draft for the talk takes precedence over the last
                    // message and marks the row TYPE_DRAFT, whatever its read state.
                    draft = Cache.draft(mContext, messageInfo.talkId);
                    if (draft != null) {
                        content = TalkUtils.replace(mContext.getString(R.string.draft, draft), mContext);
                        itemInfo.content = content;
                        itemInfo.contentType = TYPE_DRAFT;
                    } else {
                        content = TalkUtils.replace(messageInfo.content, mContext);
                        // Only group chats get the sender name prefix; one-to-one previews show
                        // the converted content alone.
                        if (messageInfo.isWorkShop()) {
                            content = messageInfo.senderName + ":" + content;
                        }
                        itemInfo.content = content;
                        itemInfo.contentType = messageInfo.remindTime > messageInfo.readTime ? TYPE_UNREAD : TYPE_NORMAL;
                    }
                }

                // Messages from today show a time of day and older ones show a day; both are taken
                // from remindTime.
                isToday = TimeUtils.isToday(messageInfo.remindTime);
                remindTime = new Date(messageInfo.remindTime);
                itemInfo.time = isToday ? TimeUtils.formatTime(remindTime) : TimeUtils.formatDay(remindTime);

                itemInfo.info = messageInfo;
                itemInfo.checked = false;
                itemList.add(itemInfo);
            }
        }
        return itemList;
    }

    /**
     * Marks the conversation read by writing unread and readTime on the shared MessageInfo. A
     * later make from the same objects then sees readTime at or after any remindTime that is not
     * in the future. A draft row stays TYPE_DRAFT.
     */
    public void onClick(int position) {
        ItemInfo itemInfo = getItem(position);
        itemInfo.info.unread = 0;
        itemInfo.info.readTime = System.currentTimeMillis();
        itemInfo.contentType = itemInfo.contentType == TYPE_UNREAD ? TYPE_NORMAL : itemInfo.contentType;
        data.set(position, itemInfo);
        notifyItemChanged(position);
    }

    /**
     * Stores the selection flag on the row; onBindView reflects it through the item view's
     * selected state.
     */
    public void checked(int position, boolean checked) {
        ItemInfo itemInfo = getItem(position);
        itemInfo.checked = checked;
        notifyItemChanged(position);
    }

    /**
     * Reports the cached count rather than data.size().
     */
    @Override
    public int getCount() {
        return count;
    }

    @Override
    public ItemInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public MessageAdapter.ViewHolder onCreateView(ViewGroup parent, int noViewType) {
        View itemView = inflater.inflate(R.layout.layout_message_item, parent, false);
        return new MessageAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindView(MessageAdapter.ViewHolder holder, int position) {
        ItemInfo itemInfo = getItem(position);
        holder.header.setImageResource(itemInfo.header);
        holder.talkName.setText(itemInfo.talkName);
        holder.time.setText(itemInfo.time);
        holder.content.setText(itemInfo.content);
        // The unread badge view is hidden on every bind and is never shown by this adapter.
        holder.unread.setVisibility(View.GONE);
        // Unread, draft and other rows each get their own preview text colour.
        if (itemInfo.contentType == TYPE_UNREAD) {
            holder.content.setTextColor(DimensionUtils.color(mContext, R.color.color_ff1abc9c));
        } else if (itemInfo.contentType == TYPE_DRAFT) {
            holder.content.setTextColor(DimensionUtils.color(mContext, R.color.color_ff660000));
        } else {
            holder.content.setTextColor(DimensionUtils.color(mContext, R.color.color_ff999999));
        }
        holder.itemView.setSelected(itemInfo.checked);
    }

    /**
     * @param isWorkShop true：群聊  false：单聊
     * @param sex        1：男   其他：女
     * @param role       用户类型
     * @return 头像
     */
    private int makeIcon(boolean isWorkShop, int sex, int role) {
        // Group chats get the group icon whatever the sex and role. Otherwise sex 1 selects the
        // male set and any other value the female set, and roles 1, 2 and 3 pick the manager,
        // document and account variants. For example, sex 2 with role 3 gives
        // icon_female_account_72; any other role falls back to the plain icon.
        int header;
        if (isWorkShop) {
            header = R.drawable.icon_group_72;
        } else if (sex == 1) {
            if (role == 1) {
                header = R.drawable.icon_male_manager_72;
            } else if (role == 2) {
                header = R.drawable.icon_male_document_72;
            } else if (role == 3) {
                header = R.drawable.icon_male_account_72;
            } else {
                header = R.drawable.icon_male_72;
            }
        } else {
            if (role == 1) {
                header = R.drawable.icon_female_manager_72;
            } else if (role == 2) {
                header = R.drawable.icon_female_document_72;
            } else if (role == 3) {
                header = R.drawable.icon_female_account_72;
            } else {
                header = R.drawable.icon_female_72;
            }
        }
        return header;
    }

    /**
     * Display row built by make. header is a drawable resource id, and info keeps the source
     * MessageInfo so onClick can update its read state.
     */
    public static final class ItemInfo {
        public int header;
        public String talkName;
        public CharSequence content;
        public int contentType;
        public String time;
        public MessageInfo info;
        public boolean checked;
    }

    /**
     * Holds the row's views, looked up once per inflated layout.
     */
    final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView header;
        TextView talkName;
        TextView content;
        TextView time;
        TextView unread;

        public ViewHolder(View itemView) {
            super(itemView);
            header = (ImageView) itemView.findViewById(R.id.iv_icon);
            talkName = (TextView) itemView.findViewById(R.id.tv_name);
            content = (TextView) itemView.findViewById(R.id.tv_content);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            unread = (TextView) itemView.findViewById(R.id.tv_unread);
        }
    }
}
