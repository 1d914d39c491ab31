/*
 * Backs a chat list with a flat list of ItemInfo rows, in which message rows are interleaved with
 * time-separator rows that attachTime inserts whenever two consecutive messages are a minute or
 * more apart. Incoming TalkMessageBizInfo objects become rows through make, which picks a left or
 * right layout by sender and message type and computes a read marker from the shared participant
 * and read-record lists. Locally sent messages are tracked in mSend until update or push swaps in
 * the server copy, and a server push that arrives before update is held in mQueue. The bind
 * methods fill each holder by view type and route every click to the single OnClickListener, using
 * the position stored in the view's tag.
 */
package com.bradarel.activity.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.log.Cache;
import com.bradarel.model.BaseBizEx;
import com.bradarel.model.biz.TalkBizParticipantInfo;
import com.bradarel.model.biz.TalkMessageBizInfo;
import com.bradarel.model.biz.TalkMessageBizReadInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.service.MsgService;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.TalkUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.DocService;
import com.bradarel.widget.DoubleTapTextView;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.StorageImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatAdapter extends RecyclerViewAdapter<ChatAdapter.ViewHolder> {
    /**
     * View type ids are also the values stored in ItemInfo.viewType; odd ids are other users' rows
     * on the left, even ids the current user's rows on the right, and VIEW_TYPE_TIME marks
     * separator rows.
     */
    private static final int VIEW_TYPE_TEXT_LEFT        = 1;
    private static final int VIEW_TYPE_TEXT_RIGHT       = 2;
    private static final int VIEW_TYPE_IMAGE_LEFT       = 3;
    private static final int VIEW_TYPE_IMAGE_RIGHT      = 4;
    private static final int VIEW_TYPE_FILE_LEFT        = 5;
    private static final int VIEW_TYPE_FILE_RIGHT       = 6;
    private static final int VIEW_TYPE_IMAGE_TEXT_LEFT  = 7;
    private static final int VIEW_TYPE_IMAGE_TEXT_RIGHT = 8;
    private static final int VIEW_TYPE_TIME             = 9;
    //
    private            LayoutInflater                         inflater;
    private            Activity                               mContext;
    /**
     * Time rows keep a null info, which is how First, Last, progress, complete, update and the
     * read-state loops skip them.
     */
    private            ArrayList<ItemInfo>                    data;                   // 消息列表.
    private            RequestManager                         glide;                  // 图片加载工具
    /**
     * Cached copy of data.size(), read by getCount and lastPosition; progress, complete and update
     * read data.size() directly instead.
     */
    private            int                                    count;                  // 数据总条数
    private            OnClickListener                        mListener;              // 点击事件.
    private            long                                   mTalkId;                // 会话ID.
    private            int                                    mUserId;                // 用户ID.
    /**
     * Keyed by message id; send adds entries, update stores the message again under its server id,
     * and push or update drops entries once the server copy has replaced the row.
     */
    private            LongSparseArray<TalkMessageBizInfo>    mSend;                  // 消息队列
    /**
     * Holds self-sent text pushes whose id was not yet in mSend, so that update can swap them into
     * the row once it learns the server id.
     */
    private            LongSparseArray<TalkMessageBizInfo>    mQueue;                 // 接收推送队列
    //
    private            ArrayList<TalkBizParticipantInfo>      mParticipant;           // 参与人员列表
    /**
     * initReadState passes the first and last entries' read times as earliest and latest, so the
     * list is expected in read-time order; setReadSate moves a replaced record to the end.
     */
    private            ArrayList<TalkMessageBizReadInfo>      mRead;                  // 已读信息列表
    /**
     * Chooses the group read computation in initReadState instead of the one-to-one comparison
     * with the other party's read time.
     */
    private            boolean                                mWorkShop;              // 工坊
    /**
     * Read markers stored in ItemInfo.readState; each bind method maps them to the empty, half and
     * all icons.
     */
    private static final int                                  READ_STATE_EMPTY = 0;   // 全部未读
    private static final int                                  READ_STATE_HALF  = 1;   // 部分已读
    private static final int                                  READ_STATE_ALL   = 2;   // 全部已读

    /**
     * The account resolves mUserId through AuthorizationConfig, and that id decides left or right
     * layout and whether a push needs reconciling with mSend.
     */
    public ChatAdapter(Activity context, String account, long id, boolean workShop) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        data = new ArrayList<>();
        count = 0;
        mTalkId = id;
        mWorkShop = workShop;
        mUserId = AuthorizationConfig.userId(account, context);
        mSend = new LongSparseArray<>();
        mQueue = new LongSparseArray<>();
        mParticipant = new ArrayList<>();
        mRead = new ArrayList<>();
        // 配置图片加载工具
        RequestOptions options = new RequestOptions();
        // Images are loaded from local Cache.msg files, and Glide keeps no disk copy of its own;
        // the placeholder and error drawables apply to every load through this manager.
        options.diskCacheStrategy(DiskCacheStrategy.NONE);
        options.placeholder(R.drawable.icon_chat_image_default);
        options.error(R.drawable.icon_chat_image_fail);
        options.centerCrop();
        glide = Glide.with(context).setDefaultRequestOptions(options);
    }

    public void setOnClickListener(OnClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Replaces every row; attachTime puts a time row before the first message, so n messages give
     * at least n + 1 rows, and an empty list leaves the adapter empty.
     */
    public void set(ArrayList<ItemInfo> list) {
        data.clear();
        data.addAll(attachTime(list));
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Prepends a batch of older messages; a non-empty batch always starts with its own time row,
     * so index 0 is a separator again after the call.
     */
    public void addToHeader(ArrayList<ItemInfo> data) {
        this.data.addAll(0, attachTime(data));
        this.count = this.data.size();
        notifyDataSetChanged();
    }

    /**
     * Appends one message, preceded by a time row when there is no earlier message or the newest
     * one is a minute or more older.
     */
    private void addToFooter(ItemInfo item) {
        this.data.addAll(attachTime(item));
        this.count = this.data.size();
        notifyDataSetChanged();
    }

    /**
     * True when any tracked local message is in state 3 or 4, the same states push treats as still
     * sending; an empty mSend gives false.
     */
    public boolean isSend() {
        int length = mSend.size();
        if (length == 0) return false;
        boolean send = false;
        for (int i = 0; i < length; i++) {
            int state = mSend.valueAt(i).getMsgState();
            if (state == 4 || state == 3) {
                send = true;
                break;
            }
        }
        return send;
    }

    /**
     * With isAdd false the message is only tracked and no row is added; put replaces any entry
     * already stored under the same id.
     */
    public void send(TalkMessageBizInfo msg, boolean isAdd) {
        if (isAdd) addToFooter(make(msg));
        mSend.put(msg.getMsgId(), msg); // 本地发送消息队列.
    }

    public void remove(int position) {
        if (position == 0) {
            this.data.remove(position);
            notifyItemRemoved(0);
        }
        // Removing the last row also removes the row above it when that row is a time row, so no
        // separator is left at the bottom. Example: with rows [T, A, T, B], remove(3) drops B and
        // the second T and notifies a range of 2 starting at index 2.
        if (position == count - 1) {
            int end = position - 1;
            ItemInfo item = getItem(end);
            this.data.remove(position);
            if (item.viewType == VIEW_TYPE_TIME || item.info == null) {
                this.data.remove(end);
                notifyItemRangeRemoved(end, 2);
            } else {
                notifyItemRemoved(position);
            }
        } else {
            // For a middle row, a message row directly above means only this row goes; when the
            // row above is a time row, both are removed and the range notification starts at that
            // time row. Example: with rows [T, A, B], remove(1) drops T and A.
            int start = position - 1;
            ItemInfo start_item = getItem(start);
            ItemInfo end_item = getItem(position + 1);
            if (start_item.viewType != VIEW_TYPE_TIME && (start_item.info != null || end_item.viewType != VIEW_TYPE_TIME && end_item.info != null)) {
                this.data.remove(position);
                notifyItemRemoved(position);
            } else {
                this.data.remove(position);
                this.data.remove(start);
                notifyItemRangeRemoved(start, 2);
            }
        }
        this.count = this.data.size();
    }

    /**
     * Receives the local id, the server id and the new state; an id not tracked in mSend is
     * ignored.
     */
    public void update(long old_id, long new_id, int state) {
        TalkMessageBizInfo msg = mSend.get(old_id);
        if (msg == null) return;
        // The server push for this message already arrived and was parked in mQueue by push().
        // Both entries are dropped and the row, still under old_id, takes the server copy.
        if (mQueue.get(new_id) != null) {
            mSend.remove(old_id);
            msg = mQueue.get(new_id);
            mQueue.remove(new_id);
        } else {
            // Otherwise the same object is updated in place: it takes the server id and state and
            // is also stored under new_id, while the entry under old_id stays in mSend.
            msg.setMsgId(new_id);
            msg.setMsgState(state);
            mSend.put(new_id, msg);
        }

        // Scans from the end, where new messages sit, and matches by old id or by object identity,
        // because in the branch above the row's info may be the very object that now carries
        // new_id.
        for (int i = this.data.size() - 1; i >= 0; i--) {
            ItemInfo item = this.data.get(i);
            if (item.info != null && (item.info.getMsgId() == old_id || item.info == msg)) {
                item.info = msg;
                data.set(i, item);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Returns true when the push added a row or was parked in mQueue, and false when it replaced
     * an existing row.
     */
    public boolean push(TalkMessageBizInfo msg) {
        // Self-sent pushes are reconciled only while some local message is in a sending state;
        // otherwise every push, including the user's own, becomes a new row.
        if (msg.getUserId() == mUserId && isSend()) {
            if (msg.getMsgType() == 1) {
                long id = msg.getMsgId();
                // A text push whose id is not yet in mSend arrived before update supplied the
                // server id, so it is parked and no row is added; update later swaps it into the
                // row.
                if (mSend.get(id) == null) {
                    mQueue.put(id, msg);
                    return true;
                } else {
                    mSend.remove(id);
                }

                // The row is found by type and id, since update has already given the local copy
                // the server id; after the swap the method falls through and returns false.
                for (int i = this.data.size() - 1; i >= 0; i--) {
                    ItemInfo item = data.get(i);
                    if (item.info != null && item.info.getMsgType() == 1 && id == item.info.getMsgId()) {
                        item.info = msg;
                        data.set(i, item);
                        notifyItemChanged(i);
                        break;
                    }
                }
            } else {
                // A file-type push is matched to a row still in state 3 or 4 whose content yields
                // the same TalkUtils.getFileId value, and that row takes the server copy in place;
                // with no match a new row is added.
                for (int i = this.data.size() - 1; i >= 0; i--) {
                    ItemInfo item = data.get(i);
                    if (item.info != null && item.info.getMsgType() != 1) {
                        String content = item.info.getContent();
                        int state = item.info.getMsgState();
                        boolean sending = state == 4 || state == 3;
                        long pushedFileId = TalkUtils.getFileId(msg.getContent());
                        long rowFileId = TalkUtils.getFileId(content);
                        if (sending && pushedFileId == rowFileId) {
                            mSend.remove(item.info.getMsgId());
                            item.info = msg;
                            data.set(i, item);
                            notifyItemChanged(i);
                            return false;
                        }
                    }
                }
                addToFooter(make(msg));
                return true;
            }
        } else {
            addToFooter(make(msg));
            return true;
        }
        return false;
    }

    /**
     * Turns one message into a row. For msgType 1, TalkUtils.parseImage splits the content: one
     * part gives an image row if TalkUtils.isImage accepts the content and a text row otherwise,
     * and any other part count, including zero, gives an image-text row with one content entry per
     * part.
     */
    public ItemInfo make(TalkMessageBizInfo talkMsg) {
        ItemInfo item = new ItemInfo();
        // 数据
        int userId = talkMsg.getUserId();
        int msgType = talkMsg.getMsgType();
        String content = talkMsg.getContent();
        // Equivalent to mUserId == userId; true puts the row on the right.
        boolean isCurrent = !(mUserId != userId); // 是否是当前用户
        if (msgType == 1) {
            ArrayList<String> list = TalkUtils.parseImage(content);
            if (list.size() == 1) {
                if (TalkUtils.isImage(content)) {
                    item.viewType = isCurrent ? VIEW_TYPE_IMAGE_RIGHT   : VIEW_TYPE_IMAGE_LEFT;
                    item.contents.add(new SpannableStringBuilder(content));
                } else {
                    item.viewType = isCurrent ? VIEW_TYPE_TEXT_RIGHT    : VIEW_TYPE_TEXT_LEFT;
                    item.contents.add(TalkUtils.makeTag(content, mContext));
                }
            } else {
                item.viewType = isCurrent ? VIEW_TYPE_IMAGE_TEXT_RIGHT  : VIEW_TYPE_IMAGE_TEXT_LEFT;
                for (String v : list) {
                    if (TalkUtils.isImage(v))
                         item.contents.add(new SpannableStringBuilder(v));
                    else item.contents.add(TalkUtils.makeTag(v, mContext));
                }
            }
        } else if (msgType == 2 || msgType == 3 || msgType == 4) {
            item.viewType = isCurrent ? VIEW_TYPE_FILE_RIGHT : VIEW_TYPE_FILE_LEFT;
            String name = TalkUtils.getFileName(content);
            if (msgType == 3) {
                item.fileResId = R.drawable.icon_type_folder;
            } else {
                item.fileResId = MimeResource.get(name);
            }
            item.contents.add(new SpannableStringBuilder(name));
            // -1 marks rights as not yet loaded; loadRights only queries rows still holding -1 and
            // stores the answer through updateFilesRights.
            item.fileRights = -1;
        }
        // 用户名
        item.username = talkMsg.getUserName();
        // 数据
        item.info = talkMsg;
        // 计算读取状态
        return initReadState(item);
    }

    /**
     * With no read records every row is unread. In one-to-one mode other users' messages always
     * show as read, and the current user's own messages compare their send time with the other
     * party's latest read time.
     */
    private ItemInfo initReadState(ItemInfo item) {
        if (mRead.isEmpty()) {
            // 全未读
            item.readState = READ_STATE_EMPTY;
        } else {
            if (mWorkShop) {
                // 工坊消息
                // 消息发布时间大于最后读取时间: 全未读
                // 全部参与人员已读且最早读取时间大于消息发布时间: 全部已读
                // 其它情况: 按已读人数占参与人员的比例计算
                int read_len = mRead.size();
                // The third argument is true when there are as many read records as participants.
                // Example: 3 participants and 3 records gives true, so a message older than the
                // earliest read time shows as fully read.
                item = workShopReadState(item,
                        mRead.get(0).getReadTime(),
                        mRead.get(read_len - 1).getReadTime(),
                        read_len == mParticipant.size());
            } else {
                if (item.info.getUserId() != mUserId) {
                    // 如果不是本人发的消息直接设置为已读
                    item.readState = READ_STATE_ALL;
                } else {
                    long otherReadTime = 0;
                    // It ends as the read time of the last mRead entry whose user is not the
                    // sender, or 0 when there is none.
                    for (TalkMessageBizReadInfo info : mRead) {
                        // 获取对方最后读取时间
                        if (info.getUserId() != item.info.getUserId()) {
                            otherReadTime = info.getReadTime();
                        }
                    }
                    // Needs a strictly later read time. Example: sent at 1000 and read at 1000
                    // gives READ_STATE_EMPTY; read at 1001 gives READ_STATE_ALL.
                    item = singleReadState(item, otherReadTime);
                }
            }
        }
        return item;
    }

    /**
     * earliest and latest are the first and last read times, and isRead is true when every
     * participant has a read record. A message sent after latest is unread, and one sent before
     * earliest while everyone has read is fully read.
     */
    private ItemInfo workShopReadState(ItemInfo item, long earliest, long latest, boolean isRead) {
        TalkMessageBizInfo msg = item.info;

        if (msg.getSentTimeLong() > latest) {
            item.readState = READ_STATE_EMPTY;
        } else if (isRead && earliest > msg.getSentTimeLong()){
            item.readState = READ_STATE_ALL;
        } else {
            // Without a participant list there is no count to divide by, so any message that falls
            // in this middle case shows as half read.
            if (mParticipant.isEmpty()) {
                item.readState = READ_STATE_HALF;
            } else {
                // Counts read records whose read time is strictly after the send time.
                int laterReaders = 0;
                for (TalkMessageBizReadInfo info : mRead) {
                    if (info.getReadTime() > msg.getSentTimeLong()) {
                        laterReaders++;
                    }
                }
                // When exactly one record is later than the message and the last record belongs to
                // the sender, the message still shows as unread.
                if (laterReaders == 1 && mRead.get(mRead.size() - 1).getUserId() == msg.getUserId()) {
                    item.readState = READ_STATE_EMPTY;
                } else {
                    // All three bands set HALF. Example: 2 later readers among 4 participants
                    // gives 0.5. A share of 0, or of 1 and above, matches no band and keeps the
                    // readState the row already had.
                    double share = laterReaders * 1.00d / mParticipant.size();
                    if (share > 0      && share < 0.34) item.readState = READ_STATE_HALF;
                    if (share >= 0.34  && share < 0.67) item.readState = READ_STATE_HALF;
                    if (share >= 0.67  && share < 1)    item.readState = READ_STATE_HALF;
                }
            }
        }
        return item;
    }

    private ItemInfo singleReadState(ItemInfo item, long otherReadTime) {
        if (otherReadTime > item.info.getSentTimeLong())
             item.readState = READ_STATE_ALL;  // 已读
        else item.readState = READ_STATE_EMPTY; // 未读
        return item;
    }

    /**
     * Returns a new list with a time row before the first message and before each message sent
     * 60000 ms or more after the one before it; an empty input is returned as it is. Example:
     * messages at 0 s, 30 s and 90 s give [T, m0, m30, T, m90]. Every item needs a non-null info.
     */
    public ArrayList<ItemInfo> attachTime(ArrayList<ItemInfo> list) {
        if (list.isEmpty()) return list;
        ArrayList<ItemInfo> data = new ArrayList<>();
        int length = list.size();
        ItemInfo info = list.get(0);
        // 创建时间
        ItemInfo time = new ItemInfo();
        time.viewType = VIEW_TYPE_TIME;
        time.contents.add(new SpannableStringBuilder(info.info.getSentTime()));
        data.add(time);
        // 添加第一条
        data.add(info);
        // 处理集合.
        for (int i = 1; i < length; i++) {
            ItemInfo last = list.get(i - 1);
            ItemInfo item = list.get(i);
            // 两条消息时间相隔一分钟插入时间条目.
            if (item.info.getSentTimeLong() - last.info.getSentTimeLong() >= 1 * 60 * 1000) {
                time = new ItemInfo();
                time.viewType = VIEW_TYPE_TIME;
                time.contents.add(new SpannableStringBuilder(item.info.getSentTime()));
                data.add(time);
            }
            data.add(item);
        }
        return data;
    }

    /**
     * Compares against Last(), so the gap is measured from the newest message already shown and
     * not from anything in a pending batch.
     */
    public ArrayList<ItemInfo> attachTime(ItemInfo item) {
        ArrayList<ItemInfo> data = new ArrayList<>();
        // 获取最后一条记录
        TalkMessageBizInfo info = Last();
        // 创建时间
        if (info == null || (item.info.getSentTimeLong() - info.getSentTimeLong()) >= 1 * 60 * 1000) {
            ItemInfo time = new ItemInfo();
            time.viewType = VIEW_TYPE_TIME;
            time.contents.add(new SpannableStringBuilder(item.info.getSentTime()));
            data.add(time);
        }
        // 添加插入的新数据
        data.add(item);
        // 返回集合用于添加到数据尾部
        return data;
    }

    /**
     * Skips time rows and returns the oldest message, or null when there are no messages.
     */
    public TalkMessageBizInfo First() {
        int size = this.data.size();
        for (int i = 0; i < size; i++) {
            ItemInfo info = this.data.get(i);
            if (info.info != null) {
                return info.info;
            }
        }
        return null;
    }

    /**
     * Skips time rows and returns the newest message, or null when there are no messages;
     * attachTime relies on that null to start with a separator.
     */
    public TalkMessageBizInfo Last() {
        for (int i = this.data.size() - 1; i >= 0; i--) {
            ItemInfo info = this.data.get(i);
            if (info.info != null) {
                return info.info;
            }
        }
        return null;
    }

    /**
     * Records transfer id's amount done and total length on the row holding msgId, searching from
     * the end. A row with an entry in progress shows a percentage instead of its image or open
     * button until complete removes the entry. Unknown ids are ignored.
     */
    public synchronized void progress(long msgId, long id, long percent, long length) {
        int position = -1;
        for (int i = this.data.size() - 1; i >= 0; i--) {
            ItemInfo item = this.data.get(i);
            if (item.info != null && msgId == item.info.getMsgId()) {
                position = i;
                break;
            }
        }
        if (position == -1) return;
        // 更新数据
        ItemInfo item = this.data.get(position);
        item.length.put(id, length);  // 文件长度
        item.progress.put(id, percent);// 传输进度
        this.data.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Clears a transfer's entries so the next bind falls back to the cached file or the normal
     * open button; unknown message ids are ignored.
     */
    public void complete(long msgId, long id) {
        int position = -1;
        for (int i = this.data.size() - 1; i >= 0; i--) {
            ItemInfo item = this.data.get(i);
            if (item.info != null && msgId == item.info.getMsgId()) {
                position = i;
                break;
            }
        }
        if (position == -1) return;
        // 更新数据
        ItemInfo item = this.data.get(position);
        item.length.remove(id);
        item.progress.remove(id);
        this.data.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * A null list is ignored. Rows are recomputed only when read records exist, because with none
     * initReadState gives every row READ_STATE_EMPTY whatever the participants are.
     */
    public void setParticipant(ArrayList<TalkBizParticipantInfo> list) {
        if (list == null) return;
        mParticipant.clear();
        mParticipant.addAll(list);
        if (!mRead.isEmpty()) {
            int count = this.data.size();
            for (int i = 0; i < count; i++) {
                ItemInfo item = this.data.get(i);
                if (item.info == null) continue;
                this.data.set(i, initReadState(item));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces every read record and recomputes the marker on every message row, skipping time
     * rows.
     */
    public void setReadState(ArrayList<TalkMessageBizReadInfo> info) {
        mRead.clear();
        mRead.addAll(info);
        int count = this.data.size();
        for (int i = 0; i < count; i++) {
            ItemInfo item = this.data.get(i);
            if (item.info == null) continue;
            this.data.set(i, initReadState(item));
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the record of a user who already has one and moves it to the end, so workshop mode
     * sees it as the latest read; users without a record are ignored.
     */
    public void setReadSate(TalkMessageBizReadInfo read) {
        int length = mRead.size(), update  = -1;
        for (int i = 0; i < length; i++) {
            if (read.getUserId() == mRead.get(i).getUserId()) {
                update = i;
                break;
            }
        }
        if (update == -1) return;
        mRead.remove(update);
        mRead.add(read);
        int count = this.data.size();
        for (int i = 0; i < count; i++) {
            ItemInfo item = this.data.get(i);
            if (item.info == null) continue;
            this.data.set(i, initReadState(item));
        }
        notifyDataSetChanged();
    }

    /**
     * Stores rights from the rights query on the row at position and rebinds that row.
     */
    private void updateFilesRights(int rights, int position) {
        ItemInfo item = this.data.get(position);
        item.fileRights = rights;
        this.data.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Returns the adapter's own list, so changes made through it skip the read-state recomputation
     * done by the setters.
     */
    public ArrayList<TalkMessageBizReadInfo> mRead() {
        return mRead;
    }

    /**
     * Index of the last row, or -1 when the list is empty.
     */
    public int lastPosition() {
        return count - 1;
    }

    /**
     * count mirrors data.size(). set, addToHeader, addToFooter and remove refresh it after each change.
     */
    @Override
    public int getCount() {
        return count;
    }

    @Override
    public ItemInfo getItem(int position) {
        return data.get(position);
    }

    /**
     * Each row keeps its own view type, set by make or attachTime.
     */
    @Override
    public int onItemViewType(int position) {
        return getItem(position).viewType;
    }

    @Override
    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case VIEW_TYPE_TIME: {
                view = inflater.inflate(R.layout.layout_chat_item_time, parent, false);
                break;
            }
            case VIEW_TYPE_TEXT_LEFT: {
                view = inflater.inflate(R.layout.layout_chat_item_text_left, parent, false);
                break;
            }
            case VIEW_TYPE_IMAGE_LEFT: {
                view = inflater.inflate(R.layout.layout_chat_item_image_left, parent, false);
                break;
            }
            case VIEW_TYPE_FILE_LEFT: {
                view = inflater.inflate(R.layout.layout_chat_item_file_left, parent, false);
                break;
            }
            case VIEW_TYPE_TEXT_RIGHT:
                view = inflater.inflate(R.layout.layout_chat_item_text_right, parent, false);
                break;
            case VIEW_TYPE_IMAGE_RIGHT:
                view = inflater.inflate(R.layout.layout_chat_item_image_right, parent, false);
                break;
            case VIEW_TYPE_FILE_RIGHT:
                view = inflater.inflate(R.layout.layout_chat_item_file_right, parent, false);
                break;
            case VIEW_TYPE_IMAGE_TEXT_LEFT:
                view = inflater.inflate(R.layout.layout_chat_item_image_text_left, parent, false);
                break;
            case VIEW_TYPE_IMAGE_TEXT_RIGHT:
                view = inflater.inflate(R.layout.layout_chat_item_image_text_right, parent, false);
                break;
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        ItemInfo item = getItem(position);
        switch (onItemViewType(position)) {
            case VIEW_TYPE_TIME:
                bindTimeView(holder, item);
                break;
            case VIEW_TYPE_TEXT_LEFT:
                bindTextView(holder, item, position);
                break;
            case VIEW_TYPE_IMAGE_LEFT:
                bindImageView(holder, item, position);
                break;
            case VIEW_TYPE_FILE_LEFT:
                bindFileView(holder, item, position);
                break;
            case VIEW_TYPE_TEXT_RIGHT:
                bindTextView(holder, item, position);
                break;
            case VIEW_TYPE_IMAGE_RIGHT:
                bindImageView(holder, item, position);
                break;
            case VIEW_TYPE_FILE_RIGHT:
                bindFileView(holder, item, position);
                break;
            case VIEW_TYPE_IMAGE_TEXT_LEFT:
                bindImageTextView(holder, item, position);
                break;
            case VIEW_TYPE_IMAGE_TEXT_RIGHT:
                bindImageTextView(holder, item, position);
                break;
        }
    }

    // ****************** CREATE VIEW HOLDER **********************
    final class ViewHolder extends RecyclerView.ViewHolder {
        TextView          tv_name;            // 用户名称.
        LinearLayout      layout_content;     // 消息容器.
        DoubleTapTextView tv_content;         // 消息内容
        ImageView         iv_read;            // 读取状态.
        TextView          tv_image_default;   // 默认图片
        StorageImageView  iv_content;         // 消息内容
        TextView          tv_open;            // 打开
        TextView          tv_openParent;      // 打开父级

        public ViewHolder(View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            layout_content = (LinearLayout) itemView.findViewById(R.id.layout_content);
            tv_content = (DoubleTapTextView) itemView.findViewById(R.id.tv_content);
            iv_read = (ImageView) itemView.findViewById(R.id.iv_read);
            tv_image_default = (TextView) itemView.findViewById(R.id.tv_image_default);
            iv_content = (StorageImageView) itemView.findViewById(R.id.iv_content);
            tv_open = (TextView) itemView.findViewById(R.id.tv_open);
            tv_openParent = (TextView) itemView.findViewById(R.id.tv_openParent);
        }
    }

    // ****************** ITEM LONG CLICK **********************
    private View.OnLongClickListener mLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // StorageImageView 点击使用值.
            if (v instanceof StorageImageView) {
                // Reads the row index stored by which(position) in bindImageView or
                // createImageView.
                int position = ((StorageImageView) v).which();
                if (mListener != null) mListener.onLongClick(v, position);
            } else {
                if (v.getTag() instanceof Integer) {
                    int position = Integer.valueOf(v.getTag().toString());
                    if (mListener != null) mListener.onLongClick(v, position);
                }
            }
            return true;
        }
    };

    // ****************** IMAGE VIEW CLICK **********************
    private View.OnClickListener mImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof StorageImageView) {
                StorageImageView imageView = (StorageImageView) v;
                if (mListener != null) mListener.onImageClick(imageView);
            }
        }
    };

    /**
     * Open button on file rows; the tag holds the row index set at bind time.
     */
    private View.OnClickListener mFileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                int position = Integer.valueOf(v.getTag().toString());
                if (mListener != null) mListener.onFileClick(v, position);
            }
        }
    };

    /**
     * Open-parent-folder button, shown only for file types other than 4.
     */
    private View.OnClickListener mFolderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                int position = Integer.valueOf(v.getTag().toString());
                if (mListener != null) mListener.onFolderClick(v, position);
            }
        }
    };

    /**
     * Read-state icon on every message row; the listener receives the row index so the screen can
     * look up that row's read details.
     */
    private View.OnClickListener mReadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                int position = Integer.valueOf(v.getTag().toString());
                if (mListener != null) mListener.onState(v, position);
            }
        }
    };

    /**
     * Double taps on text content report the row index; file rows clear this listener.
     */
    private DoubleTapTextView.OnDoubleTapListener mDoubleListener = new DoubleTapTextView.OnDoubleTapListener() {
        @Override
        public boolean onDoubleTap(View v) {
            if (v.getTag() instanceof Integer) {
                int position = Integer.valueOf(v.getTag().toString());
                if (mListener != null) mListener.onTextDoubleClick(v, position);
            }
            return true;
        }
    };

    // ****************** ITEM INFO **********************
    // ITEM 传递的数据.
    public class ItemInfo {
        int                            viewType;       // viewType.
        String                         username;       // 用户名称.
        ArrayList<SpannableStringBuilder> contents;       // 消息内容.
        int                               fileResId;
        int                            fileRights;
        public TalkMessageBizInfo      info;           // 数据.
        HashMap<Long, Long>            progress;       // 进度.
        HashMap<Long, Long>            length;         // 长度.
        int                            readState;      // 已读状态.

        // 构造函数.
        public ItemInfo() {
            contents = new ArrayList<>();
            progress = new HashMap<>();
            length = new HashMap<>();
        }
    }

    /**
     * State -1 shows the failure icon in place of any read marker. Tags and listeners are set on
     * every bind, because holders are recycled and the tag must carry the current position.
     */
    private void bindTextView(ViewHolder holder, ItemInfo item, int position) {
        // 用户昵称
        holder.tv_name.setText(item.username);
        // 判断已读状态
        if (item.info.getMsgState() == -1) {
            holder.iv_read.setImageResource(R.drawable.icon_chat_fail);
        } else {
            if (item.readState == READ_STATE_EMPTY) {
                holder.iv_read.setImageResource(R.drawable.icon_chat_read_empty);
            } else if (item.readState == READ_STATE_HALF) {
                holder.iv_read.setImageResource(R.drawable.icon_chat_read_half);
            } else if (item.readState == READ_STATE_ALL) {
                holder.iv_read.setImageResource(R.drawable.icon_chat_read_all);
            }
        }
        // 消息内容
        holder.tv_content.setText(item.contents.get(0));
        // 设置文本可以点击
        holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        holder.tv_content.setTag(position);
        holder.tv_content.setOnDoubleTapListener(mDoubleListener);
        holder.tv_content.setOnLongClickListener(mLongListener);
        holder.iv_read.setTag(position);
        holder.iv_read.setOnClickListener(mReadListener);
        holder.layout_content.setTag(position);
        holder.layout_content.setOnLongClickListener(mLongListener);
    }

    /**
     * The image shows only when its Cache.msg file exists and no transfer is in progress;
     * otherwise a placeholder shows a percentage, or is blank and asks MsgService to download when
     * the message state is 1 or 2.
     */
    private void bindImageView(ViewHolder holder, ItemInfo item, int position) {
        // 缓存图片
        long id = TalkUtils.getImageID(item.info.getContent());
        File file = Cache.msg(mContext, mTalkId, id);
        // 获取进度
        Long percent = item.progress.get(id);
        // 绑定逻辑
        if (file.exists() && percent == null) {
            holder.tv_image_default.setVisibility(View.GONE);
            holder.iv_content.setVisibility(View.VISIBLE);
            holder.iv_content.which(position);
            holder.iv_content.value(file.getPath());
            holder.iv_content.setOnClickListener(mImageListener);
            holder.iv_content.setOnLongClickListener(mLongListener);
            // 使用glide显示.
            glide.load(file).into(holder.iv_content);
        } else {
            holder.tv_image_default.setVisibility(View.VISIBLE);
            holder.iv_content.setVisibility(View.GONE);
            //
            if (percent != null) {
                long length = item.length.get(id);
                // percent is the amount transferred, taken relative to length. Example: 512 of
                // 2048 shows 25%.
                int p = (int) (percent * 1.0  / length * 100);
                holder.tv_image_default.setText(p + "%");
            } else {
                holder.tv_image_default.setText(null);
                int state = item.info.getMsgState();
                // 加载图片
                if (state == 2 || state == 1) {
                    downloadImage(item.info);
                }
            }
        }
        // 用户昵称
        holder.tv_name.setText(item.username);
        // 判断已读状态
        if (item.info.getMsgState() == -1) {
            holder.iv_read.setImageResource(R.drawable.icon_chat_fail);
        } else {
            if (item.readState == READ_STATE_EMPTY) {
                holder.iv_read.setImageResource(R.drawable.icon_chat_read_empty);
            } else if (item.readState == READ_STATE_HALF) {
                holder.iv_read.setImageResource(R.drawable.icon_chat_read_half);
            } else if (item.readState == READ_STATE_ALL) {
                holder.iv_read.setImageResource(R.drawable.icon_chat_read_all);
            }
        }
        // 绑定tag
        holder.iv_read.setTag(position);
        holder.iv_read.setOnClickListener(mReadListener);
        holder.layout_content.setTag(position);
        holder.layout_content.setOnLongClickListener(mLongListener);
    }

    /**
     * Type 4 rows show the transfer percentage in the open button and hide the parent-folder
     * button; other file rows show both buttons enabled.
     */
    private void bindFileView(ViewHolder holder, ItemInfo item, int position) {
        // 消息内容
        holder.tv_content.setText(item.contents.get(0));
        // 图标资源.
        Drawable drawable = DimensionUtils.drawable(mContext, item.fileResId);
        holder.tv_content.setCompoundDrawablesWithIntrinsicBounds(drawable,
                null, null, null);
        //
        if (item.info.getMsgType() == 4) {// 链接
            long id = TalkUtils.getFileId(item.info.getContent());
            Long percent = item.progress.get(id);
            if (percent != null) {
                Long length = item.length.get(id);
                // A progress entry without a length shows 0%; with one, 300 of 1200 shows 25%.
                String format = (length != null) ? (int) (percent * 1d / length * 100) + "%" : 0 + "%";
                holder.tv_open.setText(format);
                holder.tv_open.setEnabled(false);
                holder.tv_open.setTag(position);
                holder.tv_open.setOnClickListener(null);
            } else {
                holder.tv_open.setText(R.string.menu_open);
                holder.tv_open.setEnabled(true);
                holder.tv_open.setTag(position);
                holder.tv_open.setOnClickListener(mFileListener);
            }
            holder.tv_openParent.setVisibility(View.GONE);
        } else {
            // 打开
            holder.tv_open.setText(R.string.menu_open);
            holder.tv_open.setEnabled(true);
            holder.tv_open.setTag(position);
            holder.tv_open.setOnClickListener(mFileListener);
            // 直接打开父目录
            holder.tv_openParent.setText(R.string.menu_open_parentFolder);
            holder.tv_openParent.setEnabled(true);
            holder.tv_openParent.setTag(position);
            holder.tv_openParent.setOnClickListener(mFolderListener);
            holder.tv_openParent.setVisibility(View.VISIBLE);
        }
        // 用户昵称
        holder.tv_name.setText(item.username);
        // 判断已读状态
        if (item.info.getMsgState() == -1) {
            holder.iv_read.setImageResource(R.drawable.icon_chat_fail);
        } else {
            if (item.readState == READ_STATE_EMPTY) {
                holder.iv_read.setImageResource(R.drawable.icon_chat_read_empty);
            } else if (item.readState == READ_STATE_HALF) {
                holder.iv_read.setImageResource(R.drawable.icon_chat_read_half);
            } else if (item.readState == READ_STATE_ALL) {
                holder.iv_read.setImageResource(R.drawable.icon_chat_read_all);
            }
        }
        // 绑定
        holder.tv_content.setTag(position);
        // File rows react to long presses but not to double taps.
        holder.tv_content.setOnDoubleTapListener(null);
        holder.tv_content.setOnLongClickListener(mLongListener);
        holder.iv_read.setTag(position);
        holder.iv_read.setOnClickListener(mReadListener);
        holder.layout_content.setTag(position);
        holder.layout_content.setOnLongClickListener(mLongListener);
    }

    /**
     * Rebuilds the content children on every bind, since the recycled holder may still hold
     * another row's children; the first child has no top margin and the rest are 5 dp apart.
     */
    public void bindImageTextView(ViewHolder holder, ItemInfo item, int position) {
        holder.layout_content.removeAllViews();
        int margin = DimensionUtils.dp2px(5, mContext);
        for (int i = 0; i < item.contents.size(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = (i == 0) ? 0 : margin;
            SpannableStringBuilder content = item.contents.get(i);
            // Each part is checked again with TalkUtils.isImage, as make did, to choose an image
            // or a text child.
            if (TalkUtils.isImage(String.valueOf(content))) {
                holder.layout_content.addView(createImageView(item, position, content), params);
            } else {
                holder.layout_content.addView(createTextView(content, position), params);
            }
        }
        // 用户昵称
        holder.tv_name.setText(item.username);
        // 判断已读状态
        if (item.info.getMsgState() == -1) {
            holder.iv_read.setImageResource(R.drawable.icon_chat_fail);
        } else {
            if (item.readState == READ_STATE_EMPTY) {
                holder.iv_read.setImageResource(R.drawable.icon_chat_read_empty);
            } else if (item.readState == READ_STATE_HALF) {
                holder.iv_read.setImageResource(R.drawable.icon_chat_read_half);
            } else if (item.readState == READ_STATE_ALL) {
                holder.iv_read.setImageResource(R.drawable.icon_chat_read_all);
            }
        }
        // 绑定tag
        holder.iv_read.setTag(position);
        holder.iv_read.setOnClickListener(mReadListener);
        holder.layout_content.setTag(position);
        holder.layout_content.setOnLongClickListener(mLongListener);
    }

    /**
     * Time rows show only the formatted send time that attachTime stored.
     */
    private void bindTimeView(ViewHolder holder, ItemInfo item) {
        holder.tv_content.setText(item.contents.get(0));
    }

    /**
     * Hands the message to MsgService.download; the adapter learns of the transfer through
     * progress and complete.
     */
    private void downloadImage(final TalkMessageBizInfo msg) {
        MsgService.download(mContext, msg);
    }

    /**
     * Builds one text part of an image-text row, capped at the chat_text_max_width dimension and
     * tagged with the row position for long presses.
     */
    private TextView createTextView(CharSequence content, int position) {
        // 设置最大长度.
        int width = (int) mContext.getResources().getDimension(R.dimen.chat_text_max_width);
        //
        DoubleTapTextView textView = new DoubleTapTextView(mContext);
        textView.setTextColor(DimensionUtils.color(mContext, R.color.color_ff333333));
        textView.setTextSize(16);
        textView.setText(content);
        textView.setMaxWidth(width);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        //
        textView.setTag(position);
        textView.setOnLongClickListener(mLongListener);
        return textView;
    }

    /**
     * Builds one square image part of chat_image_width size, following the same rules as
     * bindImageView: the cached image when its file exists and no transfer is in progress,
     * otherwise a placeholder with a percentage or a download request.
     */
    private RelativeLayout createImageView(ItemInfo item, int position, CharSequence content) {
        int width = (int) mContext.getResources().getDimension(R.dimen.chat_image_width);
        //
        RelativeLayout layout = new RelativeLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        //
        long id = TalkUtils.getImageID(String.valueOf(content));
        File file = Cache.msg(mContext, mTalkId, id);
        Long percent = item.progress.get(id);
        // 绑定逻辑
        if (file.exists() && percent == null) {
            StorageImageView imageView = new StorageImageView(mContext);
            imageView.which(position);
            imageView.value(file.getPath());
            imageView.setClickable(true);
            imageView.setOnClickListener(mImageListener);
            imageView.setOnLongClickListener(mLongListener);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
            layout.addView(imageView, new RelativeLayout.LayoutParams(width, width));
            // 使用glide显示.
            glide.load(file).into(imageView);
        } else {
            // 内边距
            int padding = DimensionUtils.dp2px(6, mContext);
            // 显示文本
            TextView textView = new TextView(mContext);
            textView.setTextColor(DimensionUtils.color(mContext, R.color.color_ff1abc9c));
            textView.setTextSize(18);
            textView.setPadding(padding, padding, padding, padding);
            textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            textView.setBackgroundResource(R.drawable.icon_chat_image_default);
            textView.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
            // 判断是否传递进度
            if (percent != null) {
                long length = item.length.get(id);
                int p = (int) (percent * 1.0  / length * 100);
                textView.setText(p + "%");
            } else {
                textView.setText(null);
                int state = item.info.getMsgState();
                // 加载图片
                if (state == 2 || state == 1) {
                    downloadImage(item.info);
                }
            }
            // 添加到视图
            layout.addView(textView, new RelativeLayout.LayoutParams(width, width));
        }
        // 返回视图
        return layout;
    }

    /**
     * Carries the row position captured when the request was sent and writes the server's answer
     * into that row.
     */
    private class OnFilesCallback extends StringCallback {
        int position;
        OnFilesCallback(int position) {
            this.position = position;
        }

        @Override
        protected void onResponse(String response) {
            // Responses that fail Json.check are dropped, and so are failures, leaving fileRights
            // at -1.
            if (!Json.check(response)) return;
            BaseBizEx base = Json.fromJson(response, BaseBizEx.class);
            if (base.getResult().getResult() == -1 && base.getInfo() != null) {
                long fid = base.getInfo().getFid();
                int fType = base.getInfo().getfType();
                int rights = base.getInfo().getRights();
                // The pair of the no-rights and error constants stores 0; any other answer stores
                // the rights the server sent.
                boolean ignore = (fid == Constant.Doc.DOC_ERROR_NO_RIGHTS && fType == Constant.Doc.DOC_TYPE_ERROR);
                if (ignore) updateFilesRights(0, position);
                else  updateFilesRights(rights, position);
            }
        }

        @Override
        protected void onFailure() {
        }
    }

    /**
     * Scans left file rows of msgType 2 that still hold -1. TalkUtils.toArray splits the content:
     * the first element selects the connection through Servers.getConnect, and the second is sent
     * as the pid with the talk id.
     */
    private void loadRights() {
        if (isEmpty()) return;
        for (int i = 0; i < this.count; i++) {
            ItemInfo item = getItem(i);
            if (item.viewType == VIEW_TYPE_FILE_LEFT && item.fileRights == -1) {
                if (item.info == null) continue;
                if (item.info.getMsgType() == 2) {
                    String cnt = item.info.getContent();
                    long mid = item.info.getTalkId();
                    String[] values = TalkUtils.toArray(cnt);
                    long pid = Long.valueOf(values[1]);
                    // 查询连接信息.
                    ConnectInfo connect = Servers.getConnect(Long.valueOf(values[0]), mContext);
                    // A missing connection ends the whole scan, so later rows are not queried.
                    if (connect == null) return;
                    // 创建访问服务.
                    DocService service = Retrofit.create(connect.code, DocService.class, mContext);
                    // 异步请求文件信息.
                    if (service != null) service.getFileInfoByTalkId(mid, 2, pid).enqueue(new OnFilesCallback(i));
                }
            }
        }
    }

    // *************************************************************
    public interface OnClickListener {
        void onImageClick(StorageImageView imageView);          // 图片点击
        void onFileClick(View view, int position);              // 文件打开
        void onFolderClick(View view, int position);            // 文件上级目录
        void onState(View view, int position);                  // 读取状态点击
        void onTextDoubleClick(View view, int position);        // 文本双击全选
        void onLongClick(View view, int position);              // 所有视图长按事件
    }
}
