/*
 * Feeds a RecyclerView chat screen. make turns each MessageInfo into an Item row (text, image,
 * file or link, notify, share), and buildTime puts time-header rows between them; the rows sit in
 * data, with count following its size. The owner id set by initialize decides whether a row is
 * laid out right (own) or left (others), so initialize must run before any message is converted.
 * Later events find an existing row by message id or uuid and change it in place: ack and group
 * echoes swap in the server copy, fail flags the row, and recall turns it into a recall notice.
 * Image rows download their file during binding if it is missing, avatar results refresh every row
 * of that sender, and taps go to an OnMessageListener with the row position taken from the view
 * tag.
 */
package com.bradarel.activity.im;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bradarel.R;
import com.bradarel.activity.utils.IMUtils;
import com.bradarel.app.Cache;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.api.IMWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.model.im.MessageInfo;
import com.bradarel.model.im.UserInfo;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.StorageImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Chat adapter on top of ImBaseAdapter, from which it inherits the avatar helpers
 * createAvatarBitmap, requestAvatar, isNormalAvatar, isInvalidAvatar and isEmpty, and whose
 * onAvatarResult it overrides. Each Item row carries its own view type code, and onCreateView and
 * onBindView both branch on that code.
 */
public class ChatAdapter extends ImBaseAdapter<ChatAdapter.ViewHolder> {
    /**
     * LEFT codes mark another user's message and RIGHT codes the owner's, as chosen in make; TIME
     * rows come only from buildTime and RECALL rows only from recall.
     */
    private static final int VIEW_TYPE_TEXT_LEFT = 1;
    private static final int VIEW_TYPE_TEXT_RIGHT = 2;
    private static final int VIEW_TYPE_IMAGE_LEFT = 3;
    private static final int VIEW_TYPE_IMAGE_RIGHT = 4;
    private static final int VIEW_TYPE_FILE_LEFT = 5;
    private static final int VIEW_TYPE_FILE_RIGHT = 6;
    private static final int VIEW_TYPE_TIME = 7;
    private static final int VIEW_TYPE_NOTIFY = 8;
    private static final int VIEW_TYPE_SHARE = 9;
    private static final int VIEW_TYPE_RECALL = 10;

    /**
     * Held weakly, so get() returns null once the context has been collected; every mContext.get()
     * call below passes that value straight on without a check.
     */
    private final WeakReference<Context> mContext;
    private final LayoutInflater inflater;
    private final RequestManager mGlide;
    /**
     * A single animation instance shared by every loading indicator that is bound while its row is
     * loading.
     */
    private final RotateAnimation mRefreshAnimation;

    /**
     * Holds message rows and time rows together in display order; the position lookups scan only
     * indices below count.
     */
    private final ArrayList<Item> data;
    /**
     * Senders by user id, filled by initialize; make drops text, image, file and link messages
     * whose sender is not in this map.
     */
    private final HashMap<Long, UserInfo> mUserList;
    /**
     * Compared with message.from in make to choose the RIGHT or LEFT view type.
     */
    private long mOwnerUserId;
    private String mCode;
    private OnMessageListener mListener;
    private ConnectInfo mConnect;
    /**
     * Set to data.size() after every bulk change; data.set replaces rows without changing the
     * size, so count stays valid after the in-place updates.
     */
    private int count;

    public ChatAdapter(Context context) {
        mContext = new WeakReference<>(context);
        inflater = LayoutInflater.from(context);
        mUserList = new HashMap<>();
        data = new ArrayList<>();
        count = 0;

        // Applied to every image load in onBindView: no disk caching, the default icon while
        // loading, the fail icon on error, and center crop.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.icon_chat_image_default)
                .error(R.drawable.icon_chat_image_fail)
                .centerCrop();
        mGlide = Glide.with(context).setDefaultRequestOptions(options);

        // One full turn around the view centre every 500 ms, at constant speed, repeating until
        // cleared; setFillAfter keeps the last rotation in place.
        mRefreshAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRefreshAnimation.setFillAfter(true);
        mRefreshAnimation.setDuration(500);
        mRefreshAnimation.setRepeatCount(Animation.INFINITE);
        mRefreshAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * Must run before messages are converted, since make needs both the owner id and the user map.
     * It throws NullPointerException when IMUtils has no owner user.
     */
    public void initialize(ArrayList<UserInfo> list) {
        UserInfo owner = IMUtils.getOwnerUserInfo(mContext.get());
        if (owner == null) {
            throw new NullPointerException("the owner is null");
        }
        mOwnerUserId = owner.id;
        for (UserInfo user : list) {
            mUserList.put(user.id, user);
        }
        // The owner is added after the list, so it overwrites any list entry with the same id.
        mUserList.put(owner.id, owner);
        // mCode is later passed to Retrofit.create when image files are downloaded.
        mCode = IMUtils.getCode(mContext.get());
        mConnect = Preferences.Connect.getConnect(mCode, mContext.get());
    }

    public void setOnMessageListener(OnMessageListener listener) {
        this.mListener = listener;
    }

    /**
     * Replaces the whole list; callers pass rows already holding time headers, as make(ArrayList)
     * returns them.
     */
    public void setResult(ArrayList<Item> list) {
        data.clear();
        data.addAll(list);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Prepends an older page exactly as given; no time row is added or removed where the new block
     * meets the old first row.
     */
    public void addToHeader(ArrayList<Item> list) {
        data.addAll(0, list);
        count = data.size();
        notifyDataSetChanged();
    }

    public void addToFooter(ArrayList<Item> list) {
        data.addAll(list);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Shows an outgoing message at the bottom; nothing is shown when make returns null for an
     * unknown type or an unknown sender.
     */
    public void send(MessageInfo message) {
        Item item = make(message);
        if (item == null) {
            return;
        }
        // Own image and file rows start with the spinner; a later ack replaces the row with a
        // fresh Item from make, whose loading is false.
        item.loading = item.viewType == VIEW_TYPE_IMAGE_RIGHT || item.viewType == VIEW_TYPE_FILE_RIGHT;
        addToFooter(buildTime(item));
    }

    /**
     * A "USER" push is appended; a "GROUP" push from the owner replaces the echo of the row
     * already sent, matched by uuid, or is appended when no row matches; a group push from anyone
     * else is appended. Any other push value is ignored.
     */
    public void push(MessageInfo message) {
        if ("USER".equals(message.push)) {
            Item item = make(message);
            if (item == null) {
                return;
            }
            addToFooter(buildTime(item));
        } else if ("GROUP".equals(message.push)) {
            if (mOwnerUserId == message.from) {
                // Scans from the bottom, so the most recent row with this uuid is the one
                // replaced.
                int pos = getItemPositionFromUUID(message.data.uuid);
                if (pos == -1) {
                    Item item = make(message);
                    if (item == null) {
                        return;
                    }
                    addToFooter(buildTime(item));
                    return;
                }
                Item item = make(message);
                if (item == null) {
                    return;
                }
                // Same position and unchanged size, so a single item change is enough and count
                // stays correct.
                data.set(pos, item);
                notifyItemChanged(pos);
            } else {
                Item item = make(message);
                if (item == null) {
                    return;
                }
                addToFooter(buildTime(item));
            }
        }
    }

    /**
     * Swaps the pending row that has this uuid for a fresh Item built from the server copy, which
     * resets loading and failed to false. Nothing changes when no row matches or the type is
     * unsupported.
     */
    public void ack(MessageInfo message) {
        int pos = getItemPositionFromUUID(message.data.uuid);
        if (pos == -1) {
            return;
        }
        Item item = make(message);
        if (item == null) {
            return;
        }
        data.set(pos, item);
        notifyItemChanged(pos);
    }

    /**
     * Flags the first row, from the top, whose message id matches; the bind code then shows the
     * offline icon on it.
     */
    public void fail(String messageId) {
        int pos = getItemPosition(messageId);
        if (pos == -1) {
            return;
        }
        Item item = getItem(pos);
        item.failed = true;
        data.set(pos, item);
        notifyItemChanged(pos);
    }

    /**
     * 消息已撤回。
     * @param messageId 消息ID。
     */
    public void recall(String messageId) {
        // A left row gets the target string filled with its username, and a right row gets the
        // "mine" string; any other type ends up with empty content. The row keeps its position and
        // its message, and only its view type and content change.
        int pos = getItemPosition(messageId);
        if (pos == -1) {
            return;
        }
        Item item = getItem(pos);
        SpannableStringBuilder content = new SpannableStringBuilder();
        if (item.viewType == VIEW_TYPE_TEXT_LEFT || item.viewType == VIEW_TYPE_IMAGE_LEFT || item.viewType == VIEW_TYPE_FILE_LEFT) {
            String username = item.username;
            content.append(mContext.get().getString(R.string.im_message_recall_target, username));
        } else if (item.viewType == VIEW_TYPE_TEXT_RIGHT || item.viewType == VIEW_TYPE_IMAGE_RIGHT || item.viewType == VIEW_TYPE_FILE_RIGHT) {
            content.append(mContext.get().getString(R.string.im_message_recall_mine));
        }

        // Once the type is RECALL, isOwnMessage, isImage and isText all return false for this row,
        // and getImageList leaves it out.
        item.viewType = VIEW_TYPE_RECALL;
        item.content = content;
        data.set(pos, item);
        notifyItemChanged(pos);
    }

    /**
     * Converts a page and drops the messages make rejects. For example, timestamps 0, 100000 and
     * 400000 give [time, m1, m2, time, m3]: 100000 is below 180000, while 300000 is not.
     */
    public ArrayList<Item> make(ArrayList<MessageInfo> list) {
        ArrayList<Item> result = new ArrayList<>();
        for (MessageInfo messageInfo : list) {
            Item item = make(messageInfo);
            if (item != null) {
                result.add(item);
            }
        }
        return buildTime(result);
    }

    /**
     * The type is matched ignoring case. Text, image, file and link messages need a known sender
     * and return null otherwise; notify and share rows carry no avatar or username; any other type
     * returns null.
     */
    private Item make(MessageInfo message) {
        if ("text".equalsIgnoreCase(message.data.type)) {
            UserInfo user = mUserList.get(message.from);
            if (user == null) {
                return null;
            }

            // Gender 1 picks the icon_im_h_m default avatar, and any other value picks
            // icon_im_h_f; the default is kept in the avatar for updateUserAvatar to reuse.
            int resId = user.gender == 1 ? R.drawable.icon_im_h_m : R.drawable.icon_im_h_f;

            Item item = new Item();
            item.viewType = message.from == mOwnerUserId ? VIEW_TYPE_TEXT_RIGHT : VIEW_TYPE_TEXT_LEFT;
            item.mAvatar = createAvatarBitmap(mContext.get(), user.id, resId, false);
            item.username = user.name;
            // The raw value first goes through IMUtils.transformHtmlTag, and the result is turned
            // into face spans.
            item.content = IMUtils.builderFaceSpannable(IMUtils.transformHtmlTag(message.data.value), mContext.get());
            item.loading = false;
            item.failed = false;
            item.message = message;
            return item;
        } else if ("img".equalsIgnoreCase(message.data.type)) {
            UserInfo user = mUserList.get(message.from);
            if (user == null) {
                return null;
            }

            int resId = user.gender == 1 ? R.drawable.icon_im_h_m : R.drawable.icon_im_h_f;

            Item item = new Item();
            item.viewType = message.from == mOwnerUserId ? VIEW_TYPE_IMAGE_RIGHT : VIEW_TYPE_IMAGE_LEFT;
            item.mAvatar = createAvatarBitmap(mContext.get(), user.id, resId, false);
            item.username = user.name;
            // The content is the local download path for this message id, not the message value;
            // onBindView checks whether that file exists to decide whether to download or show it.
            item.content = new SpannableStringBuilder(Cache.getImDownloadFilePath(mContext.get(), message.id));
            item.loading = false;
            item.failed = false;
            item.message = message;
            return item;
        } else if ("file".equalsIgnoreCase(message.data.type) || "link".equalsIgnoreCase(message.data.type)) {
            UserInfo user = mUserList.get(message.from);
            if (user == null) {
                return null;
            }

            int resId = user.gender == 1 ? R.drawable.icon_im_h_m : R.drawable.icon_im_h_f;

            Item item = new Item();
            item.viewType = message.from == mOwnerUserId ? VIEW_TYPE_FILE_RIGHT : VIEW_TYPE_FILE_LEFT;
            item.mAvatar = createAvatarBitmap(mContext.get(), user.id, resId, false);
            item.username = user.name;
            item.content = new SpannableStringBuilder(message.data.value);
            item.loading = false;
            item.failed = false;
            item.message = message;
            return item;
        } else if ("notify".equalsIgnoreCase(message.data.type)) {
            Item item = new Item();
            item.viewType = VIEW_TYPE_NOTIFY;
            item.mAvatar = null;
            item.username = null;
            item.content = new SpannableStringBuilder(message.data.value);
            item.loading = false;
            item.failed = false;
            item.message = message;
            return item;
        } else if ("share".equalsIgnoreCase(message.data.type)) {
            Item item = new Item();
            item.viewType = VIEW_TYPE_SHARE;
            item.mAvatar = null;
            item.username = null;
            item.content = new SpannableStringBuilder(message.data.value);
            item.loading = false;
            item.failed = false;
            item.message = message;
            return item;
        }
        return null;
    }

    /**
     * The first row of the list always gets a time row. Every later row gets one when its
     * timestamp minus the previous row's is at least 180000, so a negative gap never adds one.
     * Gaps are measured only inside this list, not against rows already in data. Time rows carry a
     * null message, which is why the lookups skip them.
     */
    private ArrayList<Item> buildTime(ArrayList<Item> list) {
        if (list.isEmpty()) {
            return list;
        }
        ArrayList<Item> result = new ArrayList<>();
        final int count = list.size();
        for (int i = 0; i < count; i++) {
            Item item = list.get(i);
            if (i == 0) {
                Item timeItem = new Item();
                timeItem.viewType = VIEW_TYPE_TIME;
                timeItem.mAvatar = null;
                timeItem.username = null;
                timeItem.content = new SpannableStringBuilder(TimeUtils.formatYearDayTime(item.message.timestamp));
                timeItem.loading = false;
                timeItem.message = null;
                result.add(timeItem);
                result.add(item);
                continue;
            }
            // list holds only message rows here, so the previous entry always has a non-null
            // message.
            Item forward = list.get(i - 1);
            long timestamp = item.message.timestamp - forward.message.timestamp;
            if (timestamp >= 180 * 1000) {
                Item timeItem = new Item();
                timeItem.viewType = VIEW_TYPE_TIME;
                timeItem.mAvatar = null;
                timeItem.username = null;
                timeItem.content = new SpannableStringBuilder(TimeUtils.formatYearDayTime(item.message.timestamp));
                timeItem.loading = false;
                timeItem.message = null;
                result.add(timeItem);
            }
            result.add(item);
        }
        return result;
    }

    /**
     * Measures against the newest non-time row from getLast. When isEmpty() is true the message
     * goes in with no time row at all. Example: a last timestamp of 1000000 and a new one of
     * 1180000 give a gap of exactly 180000, so a time row is added; 1179999 would add none.
     */
    private ArrayList<Item> buildTime(Item item) {
        ArrayList<Item> result = new ArrayList<>();
        if (isEmpty()) {
            result.add(item);
            return result;
        }
        Item forward = getLast();
        long timestamp = item.message.timestamp - forward.message.timestamp;
        if (timestamp >= (long) 180 * 1000) {
            Item timeItem = new Item();
            timeItem.viewType = VIEW_TYPE_TIME;
            timeItem.mAvatar = null;
            timeItem.username = null;
            timeItem.content = new SpannableStringBuilder(TimeUtils.formatYearDayTime(item.message.timestamp));
            timeItem.loading = false;
            timeItem.message = null;
            result.add(timeItem);
        }
        result.add(item);
        return result;
    }

    /**
     * Runs from the download callback, and locks on the adapter as loadImageMessage and
     * updateUserAvatar do. It clears loading only on image rows and then rebinds, so the existing
     * file is loaded through Glide on the next bind.
     */
    private synchronized void updateImageMessage(String messageId) {
        int pos = getItemPosition(messageId);
        if (pos == -1) {
            return;
        }
        Item item = getItem(pos);
        if (item.viewType == VIEW_TYPE_IMAGE_LEFT || item.viewType == VIEW_TYPE_IMAGE_RIGHT) {
            item.loading = false;
        }
        data.set(pos, item);
        notifyItemChanged(pos);
    }

    /**
     * Refreshes the avatar on every row sent by userId. Time rows have a null message and notify
     * and share rows a null avatar; both are skipped, and the existing default drawable is passed
     * on so the placeholder stays the same.
     */
    private synchronized void updateUserAvatar(long userId) {
        // Walks every row and updates each row from this sender in place, so the size and count
        // stay unchanged.
        for (int pos = 0; pos < count; pos++) {
            Item item = getItem(pos);
            if (item.message != null && item.mAvatar != null && item.message.from == userId) {
                item.mAvatar = createAvatarBitmap(mContext.get(), userId, item.mAvatar.mDefault, false);
                data.set(pos, item);
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * The target file is the path held in item.content. The callback keys on the message id rather
     * than the position, so it still finds the row after rows are inserted above it. The same
     * callback object is given to Retrofit.create and to enqueue.
     */
    private synchronized void loadImageMessage(Item item) {
        final File file = new File(String.valueOf(item.content));

        final ImageDownloadCallback callback = new ImageDownloadCallback(file, item.message.id);

        IMWebService service = Retrofit.create(mCode, IMWebService.class, mContext.get(), callback);
        // No request is sent when no service can be created or the message has no positive fileId.
        if (service == null || item.message.data.fileId <= 0) {
            return;
        }
        service.downloadFile(item.message.data.fileId).enqueue(callback);
    }

    /**
     * Returns the first match from the top, skipping time rows, or -1 when there is none;
     * messageId must not be null, because equals is called on it.
     */
    private int getItemPosition(String messageId) {
        for (int i = 0; i < count; i++) {
            Item item = data.get(i);
            if (item.viewType != VIEW_TYPE_TIME && item.message != null && messageId.equals(item.message.id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans from the bottom so the newest row wins; uuid must not be null, because equals is
     * called on it.
     */
    private int getItemPositionFromUUID(String uuid) {
        for (int i = count - 1; i >= 0; i--) {
            Item item = data.get(i);
            if (item.viewType != VIEW_TYPE_TIME && item.message != null && uuid.equals(item.message.data.uuid)) {
                return i;
            }
        }
        return -1;
    }

    public long getUserId() {
        return mOwnerUserId;
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Decided by view type alone, so once recall has changed a row's type this returns false.
     */
    public boolean isOwnMessage(Item item) {
        return item.viewType == VIEW_TYPE_TEXT_RIGHT || item.viewType == VIEW_TYPE_IMAGE_RIGHT || item.viewType == VIEW_TYPE_FILE_RIGHT;
    }

    /**
     * A new list holding the map's values, in HashMap iteration order; adding to it or removing
     * from it leaves the map unchanged.
     */
    public ArrayList<UserInfo> getUserList() {
        return new ArrayList<UserInfo>(mUserList.values());
    }

    /**
     * 获取所有已下载到本地的图片路径。
     */
    public ArrayList<String> getImageList() {
        // Keeps only image rows whose local file already exists, in display order; images still
        // downloading are left out.
        ArrayList<String> result = new ArrayList<>();
        for (Item item : data) {
            if (isImage(item.viewType)) {
                String path = String.valueOf(item.content);
                File file = new File(path);
                if (file.exists()) {
                    result.add(path);
                }
            }
        }
        return result;
    }

    /**
     * Skips time rows; returns null when data holds only time rows or nothing below count.
     */
    public Item getFirst() {
        for (int i = 0; i < count; i++) {
            Item item = data.get(i);
            if (item.viewType != VIEW_TYPE_TIME) {
                return item;
            }
        }
        return null;
    }

    /**
     * Used by buildTime(Item) to measure the gap to the newest message; returns null when no
     * message row exists.
     */
    public Item getLast() {
        for (int i = count - 1; i >= 0; i--) {
            Item item = data.get(i);
            if (item.viewType != VIEW_TYPE_TIME) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns -1 when the list is empty.
     */
    public int getLastPosition() {
        return count - 1;
    }

    public boolean isImage(int viewType) {
        return viewType == VIEW_TYPE_IMAGE_LEFT || viewType == VIEW_TYPE_IMAGE_RIGHT;
    }

    public boolean isText(int viewType) {
        return viewType == VIEW_TYPE_TEXT_LEFT || viewType == VIEW_TYPE_TEXT_RIGHT;
    }

    /**
     * isCache is ignored; every result, cached or not, refreshes the rows from that user.
     */
    @Override
    protected void onAvatarResult(boolean isCache, long userId) {
        updateUserAvatar(userId);
    }

    @Override
    public Item getItem(int pos) {
        return data.get(pos);
    }

    /**
     * Reports count rather than data.size(); the two agree after each bulk change.
     */
    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int onItemViewType(int pos) {
        return getItem(pos).viewType;
    }

    @Override
    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_TEXT_LEFT) {
            View itemView = inflater.inflate(R.layout.layout_im_chat_message_text_left, parent, false);
            return new ViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_TEXT_RIGHT) {
            View itemView = inflater.inflate(R.layout.layout_im_chat_message_text_right, parent, false);
            return new ViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_IMAGE_LEFT) {
            View itemView = inflater.inflate(R.layout.layout_im_chat_message_image_left, parent, false);
            return new ViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_IMAGE_RIGHT) {
            View itemView = inflater.inflate(R.layout.layout_im_chat_message_image_right, parent, false);
            return new ViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_FILE_LEFT) {
            View itemView = inflater.inflate(R.layout.layout_im_chat_message_file_left, parent, false);
            return new ViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_FILE_RIGHT) {
            View itemView = inflater.inflate(R.layout.layout_im_chat_message_file_right, parent, false);
            return new ViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_TIME) {
            View itemView = inflater.inflate(R.layout.layout_im_chat_message_time, parent, false);
            return new ViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_NOTIFY) {
            View itemView = inflater.inflate(R.layout.layout_im_chat_message_notify, parent, false);
            return new ViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_SHARE) {
            View itemView = inflater.inflate(R.layout.layout_im_chat_message_notify, parent, false);
            return new ViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_RECALL) {
            View itemView = inflater.inflate(R.layout.layout_im_chat_message_recall, parent, false);
            return new ViewHolder(itemView);
        }
        View itemView = inflater.inflate(R.layout.layout_im_chat_message_text_left, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindView(ViewHolder viewHolder, int pos) {
        Item item = getItem(pos);
        if (item.viewType == VIEW_TYPE_TEXT_LEFT ||
                item.viewType == VIEW_TYPE_TEXT_RIGHT)
        {
            // A normal avatar shows its bitmap; otherwise the default drawable is shown. An
            // invalid status also requests the sender's avatar, whose result comes back through
            // onAvatarResult and updateUserAvatar.
            if (isNormalAvatar(item.mAvatar.mStatus)) {
                viewHolder.iv_head.setImageBitmap(item.mAvatar.mBitmap);
            } else {
                viewHolder.iv_head.setImageBitmap(null);
                viewHolder.iv_head.setImageResource(item.mAvatar.mDefault);
                if (isInvalidAvatar(item.mAvatar.mStatus)) {
                    requestAvatar(mContext.get(), false, item.message.from);
                }
            }
            viewHolder.tv_name.setText(item.username);
            viewHolder.tv_content.setText(item.content);
            // The bind-time position goes into the tag for the listeners; it is updated whenever
            // the row is bound again.
            viewHolder.layout_content.setTag(pos);
            viewHolder.layout_content.setOnClickListener(null);
            // A recalled message gets no long-press handler.
            viewHolder.layout_content.setOnLongClickListener(!item.message.recall ? mLongClickListener : null);

            // Hidden first because the holder may be recycled. failed is checked after loading, so
            // when both are set the offline icon wins and the spin is cleared.
            viewHolder.iv_loading.setVisibility(View.GONE);
            if (item.loading) {
                viewHolder.iv_loading.setImageResource(R.drawable.icon_refresh_loading);
                viewHolder.iv_loading.startAnimation(mRefreshAnimation);
                viewHolder.iv_loading.setVisibility(View.VISIBLE);
            }
            if (item.failed) {
                viewHolder.iv_loading.setImageResource(R.drawable.icon_offline);
                viewHolder.iv_loading.clearAnimation();
                viewHolder.iv_loading.setVisibility(View.VISIBLE);
            }
        } else if (item.viewType == VIEW_TYPE_IMAGE_LEFT ||
                item.viewType == VIEW_TYPE_IMAGE_RIGHT)
        {
            if (isNormalAvatar(item.mAvatar.mStatus)) {
                viewHolder.iv_head.setImageBitmap(item.mAvatar.mBitmap);
            } else {
                viewHolder.iv_head.setImageBitmap(null);
                viewHolder.iv_head.setImageResource(item.mAvatar.mDefault);
                if (isInvalidAvatar(item.mAvatar.mStatus)) {
                    requestAvatar(mContext.get(), false, item.message.from);
                }
            }
            viewHolder.tv_name.setText(item.username);

            final String filePath = item.content.toString();
            final File file = new File(filePath);
            final boolean exist = file.exists();

            // A missing file marks the row loading and starts a download; updateImageMessage later
            // clears loading by message id and rebinds the row.
            if (!exist) {
                item.loading = true;
                loadImageMessage(item);
            }
            if (exist) {
                mGlide.load(file).into(viewHolder.iv_image);
            } else {
                viewHolder.iv_image.setImageResource(R.drawable.icon_chat_image_default);
            }

            viewHolder.layout_content.setTag(pos);
            // Tap and long-press work only once the image file exists locally.
            viewHolder.layout_content.setOnClickListener(exist ? mClickListener : null);
            viewHolder.layout_content.setOnLongClickListener(exist ? mLongClickListener : null);

            viewHolder.iv_loading.setVisibility(View.GONE);
            if (item.loading) {
                viewHolder.iv_loading.setImageResource(R.drawable.icon_refresh_loading);
                viewHolder.iv_loading.startAnimation(mRefreshAnimation);
                viewHolder.iv_loading.setVisibility(View.VISIBLE);
            }
            if (item.failed) {
                viewHolder.iv_loading.setImageResource(R.drawable.icon_offline);
                viewHolder.iv_loading.clearAnimation();
                viewHolder.iv_loading.setVisibility(View.VISIBLE);
            }
        } else if (item.viewType == VIEW_TYPE_FILE_LEFT ||
                item.viewType == VIEW_TYPE_FILE_RIGHT)
        {
            if (isNormalAvatar(item.mAvatar.mStatus)) {
                viewHolder.iv_head.setImageBitmap(item.mAvatar.mBitmap);
            } else {
                viewHolder.iv_head.setImageBitmap(null);
                viewHolder.iv_head.setImageResource(item.mAvatar.mDefault);
                if (isInvalidAvatar(item.mAvatar.mStatus)) {
                    requestAvatar(mContext.get(), false, item.message.from);
                }
            }
            viewHolder.tv_name.setText(item.username);
            viewHolder.tv_content.setText(item.content);
            viewHolder.layout_content.setTag(pos);
            viewHolder.layout_content.setOnClickListener(null);
            viewHolder.layout_content.setOnLongClickListener(mLongClickListener);

            // This check is exact and case-sensitive; only a link row shows the open-parent
            // control.
            final boolean isLink = "link".equals(item.message.data.type);
            viewHolder.tv_open.setTag(pos);
            viewHolder.tv_open.setOnClickListener(mOpenClickListener);
            viewHolder.tv_openParent.setTag(pos);
            viewHolder.tv_openParent.setOnClickListener(mOpenParentClickListener);
            viewHolder.tv_openParent.setVisibility(isLink ? View.VISIBLE : View.GONE);

            viewHolder.iv_loading.setVisibility(View.GONE);
            if (item.loading) {
                viewHolder.iv_loading.setImageResource(R.drawable.icon_refresh_loading);
                viewHolder.iv_loading.startAnimation(mRefreshAnimation);
                viewHolder.iv_loading.setVisibility(View.VISIBLE);
            }
            if (item.failed) {
                viewHolder.iv_loading.setImageResource(R.drawable.icon_offline);
                viewHolder.iv_loading.clearAnimation();
                viewHolder.iv_loading.setVisibility(View.VISIBLE);
            }
        } else if (item.viewType == VIEW_TYPE_TIME ||
                item.viewType == VIEW_TYPE_NOTIFY ||
                item.viewType == VIEW_TYPE_SHARE ||
                item.viewType == VIEW_TYPE_RECALL)
        {
            // These rows set only tv_content; the other holder fields may be absent from their
            // layouts.
            viewHolder.tv_content.setText(item.content);
        }
    }

    /**
     * Every listener reads back the Integer position stored in the tag, and does nothing when no
     * OnMessageListener is set.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            if (mListener != null) {
                mListener.onClick(v, pos);
            }
        }
    };

    private final View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int pos = (Integer) v.getTag();
            if (mListener != null) {
                mListener.onLongClick(v, pos);
            }
            // Returns true whether or not a listener is set, so the long press is always consumed
            // and does not fall through to a click.
            return true;
        }
    };

    private final View.OnClickListener mOpenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            if (mListener != null) {
                mListener.onOpenClick(v, pos);
            }
        }
    };

    private final View.OnClickListener mOpenParentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            if (mListener != null) {
                mListener.onOpenParentClick(v, pos);
            }
        }
    };

    /**
     * One chat row. A time row has a null message, and time, notify, share and recall rows may
     * have a null avatar.
     */
    public static class Item {
        public int viewType;
        public AvatarBitmap mAvatar;
        public String username;
        /**
         * loading shows the spinning icon and failed the offline icon; when both are set, failed
         * wins at bind time.
         */
        public boolean loading;
        public boolean failed;
        /**
         * What this holds depends on the type: face spans for text, the local file path for
         * images, the raw value for files, links, notify and share rows, a formatted timestamp for
         * time rows, and the recall notice after recall.
         */
        public SpannableStringBuilder content;
        public MessageInfo message;
    }

    /**
     * One holder class serves every layout; findViewById returns null for any id a layout lacks,
     * so only the views each row type uses are touched.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView iv_head;
        private final TextView tv_name;
        private final LinearLayout layout_content;
        private final AppCompatTextView tv_content;
        private final StorageImageView iv_image;
        private final ImageView iv_loading;
        private final TextView tv_open;
        private final TextView tv_openParent;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_head = itemView.findViewById(R.id.iv_head);
            tv_name = itemView.findViewById(R.id.tv_name);
            layout_content = itemView.findViewById(R.id.layout_content);
            tv_content = itemView.findViewById(R.id.tv_content);
            iv_loading = itemView.findViewById(R.id.iv_loading);
            iv_image = itemView.findViewById(R.id.iv_image);
            tv_open = itemView.findViewById(R.id.tv_open);
            tv_openParent = itemView.findViewById(R.id.tv_openParent);
        }
    }

    /**
     * Built with the target file in download mode; on success it refreshes the row by message id,
     * and its progress and failure hooks have empty bodies.
     */
    private final class ImageDownloadCallback extends ProgressCallback {
        private final String messageId;

        public ImageDownloadCallback(File file, String messageId) {
            super(file, Mode.download);
            this.messageId = messageId;
        }

        @Override
        protected void onProgress(long totalSize, long currentSize) {
        }

        @Override
        protected void onResponse(String filePath) {
            updateImageMessage(messageId);
        }

        @Override
        protected void onFailure(int statusCode) {
        }
    }

    public interface OnMessageListener {
        /**
         * Fired only from image rows whose file exists locally.
         */
        void onClick(View view, int pos);
        /**
         * Fired from text rows that are not recalled, from image rows whose file exists, and from
         * file and link rows.
         */
        void onLongClick(View view, int pos);

        /**
         * 打开文件。
         * @param view 指定文件的点击事件。
         * @param pos 指定文件在集合中的位置。
         */
        void onOpenClick(View view, int pos);

        /**
         * 打开父目录。
         * @param view 指定文件的父目录的点击事件。
         * @param pos 指定文件在集合中的位置。
         */
        void onOpenParentClick(View view, int pos);
    }
}
