/*
 * Backs a chat ListView by turning TalkMsgInfo lists into Item rows of ten view types, each bound
 * to its own layout through a view holder kept in the row view's tag. A time-divider row is put
 * between two consecutive messages sent a minute or more apart. set replaces the rows, addToHeader
 * prepends older messages, and addToFooter and addNew append newer ones. update and delItem change
 * rows in place, and every change path resets count, which getCount reports. Clicks reach shared
 * listener fields that read the row position from the clicked view's tag, and file or image
 * transfer progress is kept in progressPosition under keys that survive prepending.
 */
package com.bradarel.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.cache.FileManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.UserTreeBizDao;
import com.bradarel.logic.ChatWSHandler;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.TalkMsgInfo;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.ImageUtils;
import com.bradarel.utils.ImagesLoader_Chat;
import com.bradarel.utils.TalkUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.menu.ContextMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ChatAdapter extends BaseAdapter {
    
    /**
     * Used to build dialogs, resolve user ids, load genders and start resends, so it must be an
     * Activity and not any Context.
     */
    Activity mActivity;
    /**
     * Scrolled by addToHeader and addToFooter after they insert rows.
     */
    ListView mListView;
    /**
     * Rows in display order, oldest at index 0, mixing message rows with time-divider rows whose
     * info is a Date rather than a TalkMsgInfo. set replaces the list object, so code that holds
     * the old reference no longer sees it.
     */
    List<Item> data;
    
    /**
     * Row count reported to the ListView. It is copied from data.size() after each change and
     * before notifyDataSetChanged; if it were left stale, getView could be asked for rows that do
     * not exist.
     */
    int count;
    String serverCode;
    long talkId;
    /**
     * User id to gender, filled once by loadGender. A user missing from it is given gender 3 when
     * rows are built.
     */
    SparseArray<Integer> genders;
    /**
     * Keyed by transfer key (see headCount), holding the last reported progress percent. A key's
     * presence means a transfer is running: file rows disable their open button and image rows
     * show the progress text instead of taking clicks.
     */
    SparseArray<Integer> progressPosition;  //item update position progress
    /**
     * Rows prepended by addToHeader so far. A transfer is keyed by its row's position less this
     * count (toTransferKey), which stays the same when older rows are prepended.
     */
    int headCount;
    /**
     * Loads image thumbnails into image rows; exposed through getImageLoader.
     */
    ImagesLoader_Chat imageLoader;
    
    LayoutInflater inflater;
    OnItemButtonClickListener buttonClick;
    OnContentClickListener contentClick;
    /**
     * One listener shared by every text, file, folder and image row, set on the content view. The
     * Integer tag written at bind time gives the row position, and only rows whose info is a
     * TalkMsgInfo are passed to contentClick.
     */
    final View.OnClickListener layoutContentClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            if (object instanceof Integer) {
                int position = (Integer) object;
                Item item = data.get(position);
                Logs.i(ChatAdapter.class.getSimpleName(), "layoutContentClick position:" + position);
                if (item.info instanceof TalkMsgInfo && contentClick != null) {
                    contentClick.onClick(v, (TalkMsgInfo) item.info, position);
                }
            }
        }
    };
    OnContentLongClickListener contentLongClick;
    /**
     * Long-click form of layoutContentClick. It returns true even when no listener is set or the
     * tag is not an Integer, so the long press is always consumed.
     */
    final View.OnLongClickListener layoutContentLongClick = new View.OnLongClickListener() {
        
        @Override
        public boolean onLongClick(View v) {
            Object object = v.getTag();
            if (object instanceof Integer) {
                int position = (Integer) object;
                Item item = data.get(position);
                Logs.i(ChatAdapter.class.getSimpleName(), "layoutContentLongClick position:" + position);
                if (item.info instanceof TalkMsgInfo && contentLongClick != null) {
                    contentLongClick.onLongClick(v, (TalkMsgInfo) item.info, position);
                }
            }
            return true;
        }
    };
    /**
     * Set on the open-file button of file rows; it passes isFolder false to buttonClick.
     */
    final View.OnClickListener openFile = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj instanceof Integer) {
                int position = (Integer) obj;
                Logs.i(ChatAdapter.class.getSimpleName(), "openFile position:" + position);
                Item item = data.get(position);
                if (item.info instanceof TalkMsgInfo && buttonClick != null) {
                    buttonClick.onButtonClick(v, (TalkMsgInfo) item.info, position, false);
                }
            }
        }
    };
    /**
     * Set on the open-folder button of file and folder rows; it passes isFolder true to
     * buttonClick.
     */
    final View.OnClickListener openFolder = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj instanceof Integer) {
                int position = (Integer) obj;
                Logs.i(ChatAdapter.class.getSimpleName(), "openFolder position:" + position);
                Item item = data.get(position);
                if (item.info instanceof TalkMsgInfo && buttonClick != null) {
                    buttonClick.onButtonClick(v, (TalkMsgInfo) item.info, position, true);
                }
            }
        }
    };
    /**
     * Set only on the fail icon of failed rows (state -1). It opens a context menu for the message
     * and acts only on the resend and delete entries.
     */
    final View.OnClickListener failClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj instanceof Integer) {
                final int position = (Integer) obj;
                final Item item = data.get(position);
                Logs.i(ChatAdapter.class.getSimpleName(), "failClick position:" + position);
                if (item.info instanceof TalkMsgInfo) {
                    final TalkMsgInfo msgInfo = (TalkMsgInfo) item.info;
                    DialogUtils.showTalkMsgItems(mActivity, msgInfo, new ContextMenu.OnItemClickListener() {
                        
                        @Override
                        public void onItemClick(Dialog dialog, ContextMenu.ItemInfo info) {
                            // menu item 29: resend, 4: delete
                            if (info.itemId == 29) {
                                // State 3 is set before rebinding, so the row hides its fail icon
                                // through setValues_failText while the resend runs.
                                msgInfo.setMsgState(3);
                                update(msgInfo);
                                ChatWSHandler.sendText(msgInfo, talkId, serverCode, mActivity, null);
                            } else if (info.itemId == 4) {
                                // Removes the exact Item object captured when the click happened,
                                // so a position that moved after that click does not matter.
                                data.remove(item);
                                
                                // When removing the message leaves a time divider as the last row,
                                // that divider is dropped as well, so the list never ends on a
                                // divider.
                                if (!data.isEmpty()) {
                                    Item lastItem = data.get(data.size() - 1);
                                    if (lastItem.viewType == VIEW_TYPE_TIME) {
                                        data.remove(data.size() - 1);
                                    }
                                }
                                // count must follow the removals before notifyDataSetChanged, or
                                // the ListView would still ask for the old number of rows.
                                count = data.size();
                                
                                ChatAdapter.this.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
    };
    
    /**
     * viewType in generic BaseAdapter.value come from Item.viewType.
     * view types(0-9).
     */
    static final int VIEW_TYPE_TEXT_LEFT = 0;
    static final int VIEW_TYPE_TEXT_RIGHT = 1;
    static final int VIEW_TYPE_FILE_LEFT = 2;
    static final int VIEW_TYPE_FILE_RIGHT = 3;
    static final int VIEW_TYPE_FOLDER_LEFT = 4;
    static final int VIEW_TYPE_FOLDER_RIGHT = 5;
    static final int VIEW_TYPE_IMAGE_LEFT = 6;
    static final int VIEW_TYPE_IMAGE_RIGHT = 7;
    static final int VIEW_TYPE_TIME = 8;
    static final int VIEW_TYPE_FAIL = 9;
    /**
     * Must stay one greater than the highest VIEW_TYPE value, since BaseAdapter needs
     * getItemViewType below getViewTypeCount.
     */
    static final int VIEW_TYPE_COUNT = 10;
    
    /**
     * Starts empty with count 0; the first call to set or addNew fills it.
     */
    public ChatAdapter(Activity context, ListView mListView, String serverCode, long talkId) {
        mActivity = context;
        this.mListView = mListView;
        this.serverCode = serverCode;
        this.talkId = talkId;
        this.count = 0;
        this.data = new ArrayList<Item>();
        this.genders = new SparseArray<Integer>();
        this.progressPosition = new SparseArray<Integer>();
        this.imageLoader = new ImagesLoader_Chat(context);
        this.inflater = LayoutInflater.from(context);
    }
    
    public void setOnItemClickListener(OnItemButtonClickListener listener) {
        this.buttonClick = listener;
    }
    
    public void setOnContentClickListener(OnContentClickListener listener) {
        this.contentClick = listener;
    }
    
    public void setOnContentLongClickListener(OnContentLongClickListener listener) {
        this.contentLongClick = listener;
    }
    
    /**
     * Queries the user DAO only while the map is null or empty, then returns the cached map. If
     * the query itself comes back empty, it is run again on the next call.
     */
    public SparseArray<Integer> loadGender() {
        if (genders == null || genders.size() == 0) {
            UserTreeBizDao userDao = UserTreeBizDao.getInstance(mActivity, StateManager
                .getMainCode(mActivity));
            genders = userDao.getUserGender();
        }
        return genders;
    }
    
    /**
     * Stores progress under the transfer key, not the raw position, so later reads still find it
     * after rows are prepended.
     */
    public void putProgress(int position, int countProgress) {
        progressPosition.put(toTransferKey(position), countProgress);
    }
    
    /**
     * Clearing the key is what lets setValues_File and setValues_Image return a row to its normal
     * clickable state.
     */
    public void removeProgress(int position) {
        progressPosition.remove(toTransferKey(position));
    }
    
    /** The key a transfer started now for the row at position carries. */
    public int toTransferKey(int position) {
        return position - headCount;
    }
    
    /** The row's position now for a transfer's key. */
    public int toPosition(int transferKey) {
        return transferKey + headCount;
    }
    
    public ImagesLoader_Chat getImageLoader() {
        return this.imageLoader;
    }
    
    /**
     * data handle.set Item to data.
     */
    class Item {
        
        /**
         * 2 selects the female avatar in the binders; any other value, including the default 3,
         * selects the male avatar.
         */
        int gender;
        int viewType;
        /**
         * Drawable for the file or folder icon; set only for file and folder rows.
         */
        int resId;
        /**
         * The row's TalkMsgInfo for message rows, or the Date of the following message for
         * time-divider rows.
         */
        Object info;
        /**
         * Text shown by the row: parsed text with face tags for text rows, the file name for file
         * and folder rows, and the raw content for image rows, from which setValues_Image later
         * extracts the image name.
         */
        SpannableStringBuilder content;
    }
    
    /**
     * Picks the view type from the message type, and from whether the sender is the current
     * visible user, which puts the row on the right. Text (types 1 and 6) turns into a fail row
     * when the state is 3 or -1, whoever sent it. Any other type keeps viewType 0, the left text
     * layout.
     */
    Item makeItem(TalkMsgInfo info, int gender) {
        Item item = new Item();
        // Read once per item; it decides which side each row is drawn on.
        int userId = StateManager.getVisibleUserId(serverCode, mActivity);
        
        switch (info.getMsgType()) {
            case 1:
            case 6:
                if (info.getMsgState() == 3 || info.getMsgState() == -1) {
                    item.viewType = VIEW_TYPE_FAIL;
                } else {
                    if (info.getUserId() == userId) {
                        item.viewType = VIEW_TYPE_TEXT_RIGHT;
                    } else {
                        item.viewType = VIEW_TYPE_TEXT_LEFT;
                    }
                }
                // Converts face tags in the text into a spannable; fail rows get the same content
                // as normal text rows.
                item.content = TalkUtils.makeFaceTag(info.getContent(),
                    2, mActivity, 0);
                break;
            
            case 2:
            case 4:
                if (info.getUserId() == userId) {
                    item.viewType = VIEW_TYPE_FILE_RIGHT;
                } else {
                    item.viewType = VIEW_TYPE_FILE_LEFT;
                }
                // The file name is parsed out of the content and used both as the label and to
                // choose a type-specific 48px icon.
                String fileName = TalkUtils.getFileName(info.getContent());
                item.content = new SpannableStringBuilder(fileName);
                item.resId = ImageUtils.getFileResId_48(mActivity, fileName);
                break;
            
            case 3:
                if (info.getUserId() == userId) {
                    item.viewType = VIEW_TYPE_FOLDER_RIGHT;
                } else {
                    item.viewType = VIEW_TYPE_FOLDER_LEFT;
                }
                item.content = new SpannableStringBuilder(TalkUtils.getFileName(info.getContent()));
                item.resId = R.drawable.ico_folder;
                break;
            
            case 5:
                if (info.getUserId() == userId) {
                    item.viewType = VIEW_TYPE_IMAGE_RIGHT;
                } else {
                    item.viewType = VIEW_TYPE_IMAGE_LEFT;
                }
                // The whole content is kept, not a parsed name, because setValues_Image parses the
                // image tag from it at bind time.
                item.content = new SpannableStringBuilder(info.getContent());
                break;
            
            default:
                break;
        }
        
        // A gender that is not a message sender's (as for a time row) has no effect, since only
        // message binders read it.
        item.gender = gender;
        item.info = info;
        return item;
    }
    
    /**
     * Builds rows for a chronologically ordered, non-empty list; callers check for emptiness,
     * because list.get(0) would throw on an empty list. No divider is placed before the first
     * message, so the caller decides how the batch joins the existing rows.
     */
    List<Item> handleItem(List<TalkMsgInfo> list, SparseArray<Integer> genders) {
        List<Item> temp = new ArrayList<Item>();
        
        int size = list.size();
        TalkMsgInfo pre = list.get(0);
        // Users missing from the gender map get 3, which the binders draw with the male avatar.
        temp.add(makeItem(pre, genders.get(pre.getUserId(), 3)));
        
        for (int i = 1; i < size; i++) {
            TalkMsgInfo current = list.get(i);
            
            // The gap is in milliseconds, and 60,000 is one minute. For example, messages sent at
            // 10:00:00 and 10:01:30 are 90,000 ms apart, so a divider showing 10:01:30 goes
            // between them; at 10:00:00 and 10:00:59 there is no divider.
            if (current.getSentTime().getTime() - pre.getSentTime().getTime() >= 1000 * 60) {
                Item item = new Item();
                item.viewType = VIEW_TYPE_TIME;
                // The divider carries the later message's Date, so instanceof TalkMsgInfo checks
                // elsewhere skip it.
                item.info = current.getSentTime();
                item.content = new SpannableStringBuilder(
                    TimeUtils.getRowDateStr(current.getSentTime().getTime()));
                
                temp.add(item);
            }
            
            temp.add(makeItem(current, genders.get(current.getUserId(), 3)));
            
            pre = current;
        }
        
        return temp;
    }
    
    /**
     * Replaces every row with the given list; a null or empty list leaves the current rows as they
     * are rather than clearing them.
     */
    public synchronized void set(final List<TalkMsgInfo> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        
        data.clear();
        // Assigns a new list instead of filling the cleared one, so the object addToHeader and
        // addToFooter lock on changes.
        data = handleItem(list, loadGender());
        count = data.size();
        notifyDataSetChanged();
    }
    
    /**
     * Prepends an older batch of messages. It adds a divider after the batch when the first
     * existing message was sent a minute or more after the batch's last one, then scrolls so the
     * view stays close to where it was.
     */
    public synchronized void addToHeader(final List<TalkMsgInfo> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        
        List<Item> temp = handleItem(list, loadGender());
        
        TalkMsgInfo last = list.get(list.size() - 1);
        TalkMsgInfo first = getFirstInfo();
        // With no existing message the time is 0, so the gap is negative and no divider is added.
        long time = first != null ? first.getSentTime().getTime() : 0;
        if (time - last.getSentTime().getTime() >= 1000 * 60) {
            Item item = new Item();
            item.viewType = VIEW_TYPE_TIME;
            // The divider shows the time of the existing message below it, matching handleItem,
            // which labels a divider with the later message.
            item.info = first.getSentTime();
            item.content = new SpannableStringBuilder(
                TimeUtils.getRowDateStr(first.getSentTime().getTime()));
            temp.add(item);
        }
        
        synchronized (data) {
            data.addAll(0, temp);
            count = data.size();
            // For example, if a transfer starts on row 5 while headCount is 0, its key is 5; once
            // 8 rows are prepended, headCount is 8 and toPosition(5) returns 13, the row's new
            // index.
            headCount += temp.size();
            
            notifyDataSetChanged();
            // temp.size() rows now sit above the previously first row, so selecting just past them
            // keeps that part of the conversation on screen.
            mListView.setSelection(temp.size() + 1);
        }
    }
    
    /**
     * Swaps in the new TalkMsgInfo for the row with the same message id, searching from the newest
     * row back. viewType and content are kept, so a change in message type or text is not redrawn.
     * With no match, the rows are simply rebound.
     */
    public void update(TalkMsgInfo talkMsgInfo) {
        for (int i = count - 1; i >= 0; i--) {
            Item item = data.get(i);
            if (item.info instanceof TalkMsgInfo) {
                TalkMsgInfo info = (TalkMsgInfo) item.info;
                if (info.getMsgId() == talkMsgInfo.getMsgId()) {
                    item.info = talkMsgInfo;
                    data.set(i, item);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }
    
    /**
     * Null is ignored. The first message into an empty adapter goes through set, so it gets no
     * leading divider; later ones go through addToFooter.
     */
    public void addNew(TalkMsgInfo talkMsgInfo) {
        if (talkMsgInfo != null) {
            List<TalkMsgInfo> list = new ArrayList<TalkMsgInfo>();
            list.add(talkMsgInfo);
            
            if (count == 0) {
                set(list);
            } else {
                addToFooter(list);
            }
        }
    }
    
    /**
     * Appends a newer batch, adding a divider before it when its first message comes a minute or
     * more after the last existing one, then scrolls to the bottom.
     */
    public synchronized void addToFooter(List<TalkMsgInfo> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        
        List<Item> temp = handleItem(list, loadGender());
        
        TalkMsgInfo last = getLastInfo();
        TalkMsgInfo first = list.get(0);
        // When no existing row holds a message the time is 0, so any real send time clears the
        // one-minute gap and a divider is put first.
        long time = last != null ? last.getSentTime().getTime() : 0;
        
        if (first.getSentTime().getTime() - time >= 1000 * 60) {
            Item item = new Item();
            item.viewType = VIEW_TYPE_TIME;
            item.info = first.getSentTime();
            item.content = new SpannableStringBuilder(
                TimeUtils.getRowDateStr(first.getSentTime().getTime()));
            // Put at index 0 so the divider goes above the batch, between old and new messages.
            temp.add(0, item);
        }
        
        synchronized (data) {
            data.addAll(temp);
            count = data.size();
            
            notifyDataSetChanged();
            // Shows the newest row.
            mListView.setSelection(count - 1);
        }
    }
    
    /**
     * Returns the first row holding a message, skipping dividers, or null when there is none.
     */
    public TalkMsgInfo getFirstInfo() {
        TalkMsgInfo info = null;
        
        for (int i = 0; i < count; i++) {
            Item item = data.get(i);
            if (item.info instanceof TalkMsgInfo) {
                info = (TalkMsgInfo) item.info;
                break;
            }
        }
        
        return info;
    }
    
    /**
     * Returns the last row holding a message, skipping dividers, or null when there is none.
     */
    public TalkMsgInfo getLastInfo() {
        TalkMsgInfo info = null;
        
        for (int i = count - 1; i >= 0; i--) {
            Item item = data.get(i);
            if (item.info instanceof TalkMsgInfo) {
                info = (TalkMsgInfo) item.info;
                break;
            }
        }
        
        return info;
    }
    
    /**
     * Removes the row for a message id, searching from the newest row; an unknown id only triggers
     * a rebind.
     */
    public synchronized void delItem(long id) {
        synchronized (data) {
            for (int i = count - 1; i >= 0; i--) {
                Item item = data.get(i);
                if (item.info instanceof TalkMsgInfo) {
                    TalkMsgInfo info = (TalkMsgInfo) item.info;
                    if (info.getMsgId() == id) {
                        data.remove(i);
                        
                        // Size after the removal, used to see whether the list now ends on a time
                        // divider.
                        int size = data.size();
                        if (size > 0 && data.get(size - 1).viewType == VIEW_TYPE_TIME) {
                            data.remove(i - 1);
                        }
                        break;
                    }
                }
            }
            
            // Refreshed whether or not a row was removed.
            count = data.size();
            notifyDataSetChanged();
        }
    }
    
    @Override
    public int getCount() {
        return count;
    }
    
    @Override
    public Object getItem(int position) {
        // Always null; callers reach rows through the listeners, which pass the TalkMsgInfo
        // directly.
        return null;
    }
    
    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids move when rows are prepended or removed.
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
        // The recycler uses this value to hand getView only convertViews made for the same type,
        // which is why each case can cast the existing tag to its own holder class.
        return data.get(position).viewType;
    }
    
    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each case inflates its layout the first time, where the findView helper stores the
        // holder in the tag, and on reuse takes the holder back from the tag; binding always runs
        // afterwards.
        Item item = data.get(position);
        
        switch (item.viewType) {
            case VIEW_TYPE_TEXT_LEFT: {
                TextVH holder = null;
                if (convertView == null) {
                    holder = new TextVH();
                    convertView = inflater.inflate(R.layout.talk_item_others_text, parent, false);
                    findView_Text(holder, convertView);
                } else {
                    holder = (TextVH) convertView.getTag();
                }
                setValues_Text(holder, item, position);
            }
                break;
            case VIEW_TYPE_TEXT_RIGHT: {
                TextVH holder = null;
                if (convertView == null) {
                    holder = new TextVH();
                    convertView = inflater
                        .inflate(R.layout.talk_item_myseft_text, parent, false);
                    findView_Text(holder, convertView);
                } else {
                    holder = (TextVH) convertView.getTag();
                }
                setValues_Text(holder, item, position);
                
            }
                break;
            case VIEW_TYPE_FILE_LEFT: {
                FileVH holder = null;
                if (convertView == null) {
                    holder = new FileVH();
                    convertView = inflater.inflate(R.layout.talk_item_others_file, parent, false);
                    findView_File(holder, convertView);
                } else {
                    holder = (FileVH) convertView.getTag();
                }
                setValues_File(holder, item, position);
            }
                break;
            case VIEW_TYPE_FILE_RIGHT: {
                FileVH holder = null;
                if (convertView == null) {
                    holder = new FileVH();
                    convertView = inflater.inflate(R.layout.talk_item_myseft_file, parent, false);
                    findView_File(holder, convertView);
                } else {
                    holder = (FileVH) convertView.getTag();
                }
                
                setValues_File(holder, item, position);
            }
                break;
            case VIEW_TYPE_FOLDER_LEFT: {
                FolderVH holder = null;
                if (convertView == null) {
                    holder = new FolderVH();
                    convertView = inflater.inflate(R.layout.talk_item_others_folder, parent, false);
                    findView_Folder(holder, convertView);
                } else {
                    holder = (FolderVH) convertView.getTag();
                }
                
                setValues_Folder(holder, item, position);
            }
                break;
            case VIEW_TYPE_FOLDER_RIGHT: {
                FolderVH holder = null;
                if (convertView == null) {
                    holder = new FolderVH();
                    convertView = inflater
                        .inflate(R.layout.talk_item_myseft_folder, parent, false);
                    findView_Folder(holder, convertView);
                } else {
                    holder = (FolderVH) convertView.getTag();
                }
                
                setValues_Folder(holder, item, position);
            }
                break;
            case VIEW_TYPE_IMAGE_LEFT: {
                ImageVH holder = null;
                if (convertView == null) {
                    holder = new ImageVH();
                    convertView = inflater.inflate(R.layout.talk_item_others_image, parent, false);
                    findView_Image(holder, convertView);
                } else {
                    holder = (ImageVH) convertView.getTag();
                }
                
                setValues_Image(holder, item, position);
            }
                break;
            case VIEW_TYPE_IMAGE_RIGHT: {
                ImageVH holder = null;
                if (convertView == null) {
                    holder = new ImageVH();
                    convertView = inflater.inflate(R.layout.talk_item_myseft_image, parent, false);
                    findView_Image(holder, convertView);
                } else {
                    holder = (ImageVH) convertView.getTag();
                }
                
                setValues_Image(holder, item, position);
            }
                break;
            // Divider layouts have a TextView as their root and keep no holder; the view itself is
            // cast.
            case VIEW_TYPE_TIME: {
                TextView tv_time = null;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.talk_item_divider_time, parent, false);
                    tv_time = (TextView) convertView;
                } else {
                    tv_time = (TextView) convertView;
                }
                
                tv_time.setText(item.content);
            }
                break;
            
            // The fail layout serves both state -1 and state 3 text; setValues_failText decides
            // whether the icon shows.
            case VIEW_TYPE_FAIL: {
                FailTextVH holder = null;
                if (convertView == null) {
                    holder = new FailTextVH();
                    convertView = inflater.inflate(R.layout.talk_item_sendfail, parent, false);
                    findView_failText(holder, convertView);
                } else {
                    holder = (FailTextVH) convertView.getTag();
                }
                
                setValues_failText(holder, item, position);
            }
                break;
            
            default:
                break;
        }
        
        return convertView;
    }
    
    /**
     * Holder base class; each subclass adds the views of a richer row, and the findView and
     * setValues helpers follow the same chain.
     */
    public class TextVH {
        
        public ImageView iv_header;
        public TextView tv_username;
        public TextView tv_content;
    }
    
    public class FailTextVH extends TextVH {
        
        public ImageView iv_failIcon;
    }
    
    public class FolderVH extends TextVH {
        
        public RelativeLayout layout_content;
        public ImageView iv_fileIcon;
        public Button btn_openfolder;
    }
    
    /**
     * Extends the folder holder because a file row has every folder view plus an open-file button;
     * setValues_File hides the folder button for type 4.
     */
    public class FileVH extends FolderVH {
        
        public Button btn_openfile;
    }
    
    public class ImageVH extends TextVH {
        
        public RelativeLayout layout_content;
        public ImageView iv_image;
        public TextView txt_progress;
    }
    
    /**
     * Views a layout lacks are left null, and every binder checks for null before use.
     */
    void findView_Text(TextVH holder, View convertView) {
        View iv = convertView.findViewById(R.id.talk_header);
        View tv = convertView.findViewById(R.id.talk_username);
        View tv_content = convertView.findViewById(R.id.talk_content);
        
        holder.iv_header = iv == null ? null : (ImageView) iv;
        holder.tv_username = tv == null ? null : (TextView) tv;
        holder.tv_content = tv_content == null ? null : (TextView) tv_content;
        
        convertView.setTag(holder);
    }
    
    void findView_failText(FailTextVH holder, View convertView) {
        // Fills the shared fields first, then adds the fail icon, which is used without a null
        // check, so the fail layout must contain it.
        findView_Text(holder, convertView);
        holder.iv_failIcon = (ImageView) convertView.findViewById(R.id.talk_sendfail_ico);
        convertView.setTag(holder);
    }
    
    void findView_Folder(FolderVH holder, View convertView) {
        findView_Text(holder, convertView);
        View content = convertView.findViewById(R.id.talk_content_layout);
        View file_icon = convertView.findViewById(R.id.talk_file_icon);
        View btn = convertView.findViewById(R.id.talk_openfolder);
        
        holder.layout_content = content == null ? null : (RelativeLayout) content;
        holder.iv_fileIcon = file_icon == null ? null : (ImageView) file_icon;
        holder.btn_openfolder = btn == null ? null : (Button) btn;
        convertView.setTag(holder);
    }
    
    void findView_File(FileVH holder, View convertView) {
        // findView_Folder fills the header, name, content, icon and folder button before the
        // open-file button is added.
        findView_Folder(holder, convertView);
        View btn = convertView.findViewById(R.id.talk_openfile);
        holder.btn_openfile = btn == null ? null : (Button) btn;
        convertView.setTag(holder);
    }
    
    void findView_Image(ImageVH holder, View convertView) {
        findView_Text(holder, convertView);
        View iv = convertView.findViewById(R.id.talk_image);
        View content = convertView.findViewById(R.id.talk_content_layout);
        View txt = convertView.findViewById(R.id.talk_item_progress);
        
        holder.iv_image = iv == null ? null : (ImageView) iv;
        holder.layout_content = content == null ? null : (RelativeLayout) content;
        holder.txt_progress = txt == null ? null : (TextView) txt;
        convertView.setTag(holder);
    }
    
    /**
     * Also binds fail rows through setValues_failText, but only true text rows get click listeners
     * on the content.
     */
    void setValues_Text(TextVH holder, Item item, int position) {
        TalkMsgInfo info = (TalkMsgInfo) item.info;
        
        if (holder.iv_header != null) {
            if (item.gender == 2) {
                holder.iv_header.setImageResource(R.drawable.account_female_online);
            } else {
                holder.iv_header.setImageResource(R.drawable.account_male_online);
            }
        }
        
        if (holder.tv_username != null) {
            holder.tv_username.setText(info.getUserName());
        }
        
        if (holder.tv_content != null) {
            holder.tv_content.setText(item.content);
            if (item.viewType == VIEW_TYPE_TEXT_LEFT || item.viewType == VIEW_TYPE_TEXT_RIGHT) {
                // The position is written on every bind because recycled views keep the tag from
                // their previous row.
                holder.tv_content.setTag(position);
                holder.tv_content.setOnClickListener(layoutContentClick);
                holder.tv_content.setOnLongClickListener(layoutContentLongClick);
            }
        }
    }
    
    /**
     * Binds the text as a normal row, then shows the tappable fail icon for state -1 and hides it
     * for state 3; other states leave the icon as the recycled view had it.
     */
    void setValues_failText(FailTextVH holder, Item item, int position) {
        setValues_Text(holder, item, position);
        
        TalkMsgInfo info = (TalkMsgInfo) item.info;
        if (info.getMsgState() == -1) {
            holder.iv_failIcon.setVisibility(View.VISIBLE);
            holder.iv_failIcon.setTag(position);
            holder.iv_failIcon.setOnClickListener(failClick);
        } else if (info.getMsgState() == 3) {
            // The tag and listener are cleared as well, so a recycled icon cannot open the menu
            // for this row.
            holder.iv_failIcon.setVisibility(View.GONE);
            holder.iv_failIcon.setTag(null);
            holder.iv_failIcon.setOnClickListener(null);
        }
    }
    
    /**
     * Shared by folder rows and, through setValues_File, file rows: it binds avatar, name, icon
     * and the clickable content area.
     */
    void setValues_Folder(FolderVH holder, Item item, int position) {
        TalkMsgInfo info = (TalkMsgInfo) item.info;
        
        if (holder.iv_header != null) {
            if (item.gender == 2) {
                holder.iv_header.setImageResource(R.drawable.account_female_online);
            } else {
                holder.iv_header.setImageResource(R.drawable.account_male_online);
            }
        }
        
        if (holder.tv_username != null) {
            holder.tv_username.setText(info.getUserName());
        }
        
        if (holder.tv_content != null) {
            holder.tv_content.setText(item.content);
        }
        
        if (holder.layout_content != null) {
            holder.layout_content.setTag(position);
            holder.layout_content.setOnClickListener(layoutContentClick);
            holder.layout_content.setOnLongClickListener(layoutContentLongClick);
        }
        
        if (holder.iv_fileIcon != null) {
            holder.iv_fileIcon.setImageResource(item.resId);
        }
        
        // The button tag gives the row position to openFolder.
        if (holder.btn_openfolder != null) {
            holder.btn_openfolder.setTag(position);
            holder.btn_openfolder.setOnClickListener(openFolder);
        }
    }
    
    /**
     * Runs the folder binding, then adjusts the buttons by message type and by whether a transfer
     * is recorded for this row.
     */
    void setValues_File(FileVH holder, Item item, int position) {
        setValues_Folder(holder, item, position);
        TalkMsgInfo info = (TalkMsgInfo) item.info;
        // For type 4 the folder button is hidden and its listener cleared; types 2 and 3 keep it.
        // The layout must contain the folder button when type 4 rows occur, since it is used here
        // without a null check.
        if (info.getMsgType() == 4) {
            holder.btn_openfolder.setVisibility(View.GONE);
            holder.btn_openfolder.setOnClickListener(null);
        } else if (holder.btn_openfolder != null) {
            holder.btn_openfolder.setVisibility(View.VISIBLE);
        }
        // Opening is allowed only when no transfer is recorded for this row and the message is
        // neither failed nor sending.
        boolean failedOrSending = info.getMsgState() == 3 || info.getMsgState() == -1;
        if (progressPosition.get(toTransferKey(position)) == null && !failedOrSending) {
            if (holder.btn_openfile != null) {
                holder.btn_openfile.setTag(position);
                holder.btn_openfile.setOnClickListener(openFile);
                holder.btn_openfile.setEnabled(true);
                holder.btn_openfile.setText(R.string.longclick_openfile);
            }
        } else {
            if (holder.btn_openfile != null) {
                // The label is not reset here, so a button showing a percentage set by
                // updateProgess keeps it during a rebind.
                holder.btn_openfile.setEnabled(false);
            }
        }
    }
    
    /**
     * Binds an image row: while a transfer is recorded for the row it shows the progress text and
     * drops the content click, otherwise it hides the text and sets the click listeners; it then
     * loads the thumbnail.
     */
    void setValues_Image(ImageVH holder, Item item, int position) {
        TalkMsgInfo info = (TalkMsgInfo) item.info;
        if (holder.iv_header != null) {
            if (item.gender == 2) {
                holder.iv_header.setImageResource(R.drawable.account_female_online);
            } else {
                holder.iv_header.setImageResource(R.drawable.account_male_online);
            }
        }
        
        if (holder.tv_username != null) {
            holder.tv_username.setText(info.getUserName());
        }
        
        // Progress is keyed by transfer key, so the lookup still works after addToHeader shifts
        // the rows.
        if (progressPosition.get(toTransferKey(position)) != null) {
            if (holder.txt_progress != null && holder.txt_progress.getVisibility() == View.GONE) {
                holder.txt_progress.setVisibility(View.VISIBLE);
            }
            
            if (holder.layout_content != null) {
                holder.layout_content.setTag(position);
                // Only the click listener is removed; a long-click listener set on an earlier bind
                // stays.
                holder.layout_content.setOnClickListener(null);
            }
        } else {
            if (holder.layout_content != null) {
                holder.layout_content.setTag(position);
                holder.layout_content.setOnClickListener(layoutContentClick);
                holder.layout_content.setOnLongClickListener(layoutContentLongClick);
            }
            
            if (holder.txt_progress != null && holder.txt_progress.getVisibility() == View.VISIBLE) {
                holder.txt_progress.setVisibility(View.GONE);
            }
        }
        
        if (holder.iv_image != null && imageLoader != null) {
            // The image name is read from the "image" tag in the stored content and resolved to a
            // local file for the current main code.
            String fileName = TalkUtils.getTagName(item.content, "image");
            File msgFile = FileManager.getMsgFile(fileName, StateManager.getMainCode(mActivity));
            String pathName = msgFile.getPath();
            
            // Loads the file into the ImageView, showing the default icon meanwhile.
            imageLoader.download(pathName, holder.iv_image, R.drawable.icon_img_default);
        }
    }
    
    /**
     * Records progress for the row, then writes the percentage straight into the given row view
     * without a full rebind. Type 5 updates the image progress text and types 2 and 4 disable the
     * open-file button and show the percentage in it; other types only record the progress.
     */
    public void updateProgess(View view, int position, int type, int progress) {
        putProgress(position, progress);
        View v;
        switch (type) {
            case 5:
                // Uses the holder when the view carries one; otherwise the progress view is looked
                // up by id.
                if (view.getTag() != null && view.getTag() instanceof ImageVH) {
                    ImageVH vh = (ImageVH) view.getTag();
                    if (vh.txt_progress.getVisibility() == View.GONE) {
                        vh.txt_progress.setVisibility(View.VISIBLE);
                    }
                    
                    vh.txt_progress.setText(progress + "%");
                } else {
                    v = view.findViewById(R.id.talk_item_progress);
                    if (v.getVisibility() == View.GONE)
                        v.setVisibility(View.VISIBLE);
                    if (v != null && v instanceof TextView) {
                        TextView txt_progress = (TextView) v;
                        if (txt_progress.getVisibility() == View.GONE) {
                            txt_progress.setVisibility(View.VISIBLE);
                        }
                        
                        txt_progress.setText(progress + "%");
                    }
                }
                break;
            case 2:
            case 4:
                // The button stays disabled until completeProgess clears the key and the rebind
                // re-enables it.
                if (view.getTag() != null && view.getTag() instanceof FileVH) {
                    FileVH vh = (FileVH) view.getTag();
                    vh.btn_openfile.setEnabled(false);
                    vh.btn_openfile.setText(progress + "%");
                } else {
                    v = view.findViewById(R.id.talk_openfile);
                    if (v instanceof Button) {
                        Button btn_openfile = (Button) v;
                        btn_openfile.setEnabled(false);
                        btn_openfile.setText(progress + "%");
                    }
                }
                break;
        }
    }
    
    /**
     * Drops the transfer record and rebinds every row, which restores the open-file button label
     * and the image click.
     */
    public void completeProgess(int position) {
        removeProgress(position);
        notifyDataSetChanged();
    }
    
    /**
     * item click,folder is content.
     */
    
    public interface OnContentClickListener {
        
        /**
         * Called for taps on the content of text rows and on the content area of file, folder and
         * image rows, with the row position at bind time.
         */
        void onClick(View view, TalkMsgInfo info, int position);
    }
    
    /**
     * item longClick
     */
    
    public interface OnContentLongClickListener {
        
        /**
         * Called for long presses on the same content views as OnContentClickListener.
         */
        void onLongClick(View view, TalkMsgInfo info, int position);
    }
    
    /**
     * button click in item.
     */
    
    public interface OnItemButtonClickListener {
        
        /**
         * isFolder is true for the open-folder button and false for the open-file button.
         */
        void onButtonClick(View view, TalkMsgInfo info, int position, boolean isFolder);
    }
}
