/*
 * Shows a paged list of mail loaded from a web service and lets the user narrow it to one mailbox
 * or one sender through a drop-down selector, search it, re-sort it, filter it and switch its row
 * style. On start, mailboxes and then contacts are fetched in a chain to fill the selector, while
 * the first page of all mail is requested at once. Each list request runs through loadEmail, whose
 * OnListCallback hands a non-empty result to the LoadMail task. LoadMail sorts and wraps the rows
 * off the main thread, then stores an EmailAdapter.Selector holding the box, sender and next
 * offset. Refresh, search, filter changes and scroll-to-bottom paging all read that selector back
 * to build their next request. Broadcasts can ask for a reload or the removal of one mail.
 */
package com.bradarel.activity.works;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.adapter.EmailAdapter;
import com.bradarel.activity.utils.EmailSortUtils;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.EmailWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.EmailAddressBizList;
import com.bradarel.model.EmailBizList;
import com.bradarel.model.EmailContactBizList;
import com.bradarel.model.biz.BaseEmailBizInfo;
import com.bradarel.model.biz.EmailAddressBizInfo;
import com.bradarel.model.biz.EmailContactBizInfo;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RecyclerViewScrollListener;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.dialog.EmailSortDialog;
import com.bradarel.widget.popup.EmailPopupWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The activity is its own listener for view clicks, pull-to-refresh, list item clicks and the
 * adapter's detail button, so all four entry points end up in the methods below.
 */
public class EmailActivity extends AppCompatActivity implements View.OnClickListener, RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener, EmailAdapter.OnDetailClickListener {
    private RelativeLayout layout_title_menu, layout_search;
    private LinearLayout layout_mail_selector;
    private TextView tv_empty, tv_email_title;
    private EditText txt_search;

    private SelectorAdapter mSelectorAdapter;
    private RefreshLayout mRefresh;
    private RecyclerView mRecyclerView;
    private EmailAdapter mAdapter;
    private EmailPopupWindow mPopupWindow;
    /**
     * Page size sent with every list request. A page that returns at least this many mails is
     * taken to mean more may follow, so paging stays armed.
     */
    private static final int max_count = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail);

        findViewById(R.id.layout_back).setOnClickListener(this);
        layout_search = findViewById(R.id.layout_search);
        // The visibility of the search bar is the search-mode flag that isSearch reads, so it must
        // start hidden.
        layout_search.setVisibility(View.GONE);

        txt_search = findViewById(R.id.txt_search);
        // The watcher only schedules a delayed search; see OnTextWatcher for the debounce.
        txt_search.addTextChangedListener(new OnTextWatcher());

        layout_title_menu = findViewById(R.id.layout_title_menu);
        layout_title_menu.setOnClickListener(this);

        tv_email_title = findViewById(R.id.tv_email_title);
        tv_email_title.setOnClickListener(this);

        mRefresh = findViewById(R.id.refresh);
        mRefresh.setOnRefreshListener(this);

        mRecyclerView = findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration(mRecyclerView, DimensionUtils.color(this, R.color.color_ffe4e4e4), 0.5f));

        mAdapter = new EmailAdapter(this, mRecyclerView);
        mAdapter.setOnItemListener(this);
        mAdapter.onDetailClickListener(this);
        mRecyclerView.setAdapter(mAdapter);

        tv_empty = findViewById(R.id.tv_empty);
        tv_empty.setText(R.string.mail_list_empty);

        // 延伸菜单
        layout_mail_selector = findViewById(R.id.layout_mail_selector);
        // The panel's visibility is the state isShowSelector reads, so it starts closed.
        layout_mail_selector.setVisibility(View.GONE);

        // 适配器
        RecyclerView selector = findViewById(R.id.selector);
        selector.setLayoutManager(new LinearLayoutManager(this));
        selector.addItemDecoration(new RecyclerViewDecoration(selector, DimensionUtils.color(this, R.color.color_ffe4e4e4), 0.5f));

        mSelectorAdapter = new SelectorAdapter(this);
        mSelectorAdapter.setOnItemListener(new OnSelectorItemListener());
        selector.setAdapter(mSelectorAdapter);

        findViewById(R.id.layout_transparent).setOnClickListener(this);

        // 载入邮箱数据
        loadEmailBox();
        // Loads the first page of all mail right away, since the selector data arrives
        // asynchronously. It also sets the selector's current item, which SelectorAdapter.init
        // reads when the panel is first opened.
        onSelector(mSelectorAdapter.all());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases images the mail adapter holds once the screen is gone.
        mAdapter.clearImageCache();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.layout_back) {
            onBack();
            return;
        }
        if (id == R.id.layout_title_menu) {
            // The options menu does nothing while the selector panel is open.
            if (isShowSelector()) return;
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                // The field is cleared so the next tap builds a new popup with the current view
                // type and filter state.
                mPopupWindow = null;
            } else {
                mPopupWindow = DialogUtils.showEmailWindow(layout_title_menu, this, new OnOptionMenuListener(), mAdapter.viewType(), mAdapter.isFilter());
            }
            return;
        }
        if (id == R.id.tv_email_title) {
            if (isShowSelector())
                hideSelector();
            else showSelector();
            return;
        }
        if (id == R.id.layout_transparent) {
            hideSelector();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through the same search, then panel, then finish order as the
        // on-screen back button, and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {
        // Reloads from offset 0 with the box and sender of the last loaded page. Before any page
        // has been stored, boxId 0 and an empty sender are used, the same values loadEmail() uses
        // for all mail.
        boolean filter = mAdapter.isFilter();

        long boxId = 0;
        String sender = "";

        EmailAdapter.Selector selector = mAdapter.getSelector();
        if (selector != null) {
            boxId = selector.boxId;
            sender = selector.sender;
        }
        loadEmail(boxId, sender, 0, filter);
    }

    @Override
    public void onItemClick(View view, int position) {
        EmailAdapter.ItemInfo item = mAdapter.getItem(position);
        BaseEmailBizInfo info = item.info;
        long fid = info.getFid();
        String fileName = info.getfName();
        long emailId = info.getEmailId();
        // The extension test is case-insensitive, so "a.HTML" also opens the in-app detail screen
        // with the mail id. Any other file is opened through OpenDoc by its file id and the server
        // code.
        if (fileName.toLowerCase().endsWith(".html")) {
            Intent intent = new Intent(getApplicationContext(), EmailDetailActivity.class);
            intent.putExtra("data_code", Preferences.Connect.code(getApplicationContext()));
            intent.putExtra("data_mailId", emailId);
            startActivity(intent);
        } else {
            String server = Preferences.Connect.code(getApplicationContext());
            OpenDoc.open(fid, server, this);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Long presses are consumed with no action.
        return true;
    }

    @Override
    public void onDetail(View view, int position) {
        // Unlike a row click, the detail button always opens the detail screen, whatever the file
        // type.
        EmailAdapter.ItemInfo item = mAdapter.getItem(position);
        BaseEmailBizInfo info = item.info;
        long emailId = info.getEmailId();

        Intent intent = new Intent(getApplicationContext(), EmailDetailActivity.class);
        intent.putExtra("data_code", Preferences.Connect.code(getApplicationContext()));
        intent.putExtra("data_mailId", emailId);
        startActivity(intent);
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        // Subscribes to the two mail broadcasts that onReceive handles.
        return ReceiveInfo.get(new String[]{"com.bradarel.broadcast.action.delete.mail", "com.bradarel.broadcast.action.refresh.mail"});
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        // A refresh broadcast reloads the first page of the current selection. A delete broadcast
        // removes the row whose id is in the "mailId" extra, which defaults to 0 when the extra is
        // missing.
        if (action.equals("com.bradarel.broadcast.action.refresh.mail")) onRefresh();
        if (action.equals("com.bradarel.broadcast.action.delete.mail")) {
            long mailId = intent.getLongExtra("mailId", 0);
            mAdapter.remove(mailId);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="手机邮件">

    /**
     * 加载邮箱
     */
    private void loadEmailBox() {
        // The service is built from the stored server code on each call. If it cannot be built,
        // the selector simply stays empty.
        EmailWebService webService = Retrofit.create(Preferences.Connect.code(getApplicationContext()), EmailWebService.class, getApplicationContext());
        if (webService == null) return;
        webService.getEmailBoxAddressList().enqueue(new StringCallback() {
            @Override
            protected void onResponse(String data) {
                if (!Json.check(data)) return;
                EmailAddressBizList list = Json.fromJson(data, EmailAddressBizList.class);
                // A result code of -1 is what every callback in this activity checks as success.
                if (list.getResult() != null && list.getResult().getResult() == -1) {
                    // Contacts are requested only after the mailbox list succeeds, and the box
                    // list is passed along so init gets both.
                    loadContact(list.getList());
                }
            }

            @Override
            protected void onFailure() {
            }
        });
    }

    /**
     * 加载联系人
     */
    private void loadContact(final ArrayList<EmailAddressBizInfo> box) {
        // With no mailboxes the selector stays empty, and showSelector then refuses to open it.
        if (box == null || box.isEmpty()) return;
        EmailWebService webService = Retrofit.create(Preferences.Connect.code(getApplicationContext()), EmailWebService.class, getApplicationContext());
        if (webService == null) return;
        webService.getContactList().enqueue(new StringCallback() {
            @Override
            protected void onResponse(String data) {
                if (!Json.check(data)) return;
                EmailContactBizList list = Json.fromJson(data, EmailContactBizList.class);
                if (list.getResult() != null && list.getResult().getResult() == -1) {
                    init(box, list.getList());
                }
            }

            @Override
            protected void onFailure() {
            }
        });
    }

    /**
     * Builds the selector rows. With one mailbox the panel is a flat list of that box's contacts.
     * With several, key 0 of the sparse map holds the box rows and each box id maps to its contact
     * rows, which are inserted only when that box is expanded.
     */
    private void init(ArrayList<EmailAddressBizInfo> box, ArrayList<EmailContactBizInfo> contact) {
        if (box == null || contact == null) return;

        // 成员
        ArrayList<EmailContactBizInfo> collection = new ArrayList<>();
        for (EmailAddressBizInfo emailAddressInfo : box) {
            long boxId = emailAddressInfo.getBoxId();
            for (EmailContactBizInfo contactInfo : contact) {
                // Contacts are gathered box by box in box order, so a contact whose box id matches
                // no listed box is dropped.
                if (boxId == contactInfo.getEmailBoxId()) {
                    collection.add(contactInfo);
                }
            }
        }
        if (box.size() == 1) {
            ArrayList<SelectorAdapter.ItemInfo> items = new ArrayList<>();
            for (EmailContactBizInfo item : collection) {
                items.add(mSelectorAdapter.make(item));
            }
            mSelectorAdapter.set(items);
        } else {
            // 分组
            ArrayList<SelectorAdapter.ItemInfo> items = new ArrayList<>();
            for (EmailAddressBizInfo item : box) {
                items.add(mSelectorAdapter.make(item));
            }
            mSelectorAdapter.put(0, items);

            for (EmailContactBizInfo item : collection) {
                long boxId = item.getEmailBoxId();
                // get returns the stored list or a new empty one, and put stores it. For two
                // contacts of box 7, the first pass creates [c1] and stores it, and the second
                // pass appends to that same list, giving [c1, c2].
                ArrayList<SelectorAdapter.ItemInfo> boxItems = mSelectorAdapter.get(boxId);
                boxItems.add(mSelectorAdapter.make(item));
                mSelectorAdapter.put(boxId, boxItems);
            }
            // 显示
            mSelectorAdapter.set(items);
        }
    }

    /**
     * 载入邮件
     */
    private void loadEmail() {
        // All mailboxes and all senders, first page, with the current filter.
        loadEmail(0, "", 0, mAdapter.isFilter());
    }

    private void loadEmail(long boxId, final String senderAddress, final int index, final boolean isFilter) {
        loadEmail(boxId, senderAddress, index, isFilter, "");
    }

    private void loadEmail(long boxId, final String senderAddress, final int index, final boolean isFilter, String search) {
        final String code = Preferences.Connect.code(getApplicationContext());

        EmailWebService webService = Retrofit.create(code, EmailWebService.class, getApplicationContext());
        if (webService == null) return;

        // A search disables the field until the response arrives, so the query cannot change
        // mid-request. A first non-search page shows the refresh spinner, and later pages show
        // neither.
        if (search.length() > 0)
            txt_search.setEnabled(false);
        else if (index == 0)
            mRefresh.setRefreshing(true);
        // boxId, sender, query, filter flag, start offset and max_count go into the request. The
        // callback captures these values plus whether search mode is on now, so a late response is
        // handled with the values it was requested with.
        webService.getSortMailListByTimePeriod(boxId, senderAddress, 0, search, isFilter, "", 2, index, max_count).enqueue(new OnListCallback(boxId, senderAddress, index, code, isSearch()));
    }

    /**
     * 处理邮件列表
     */
    private class LoadMail extends AsyncTask<Void, Void, ArrayList<EmailAdapter.ItemInfo>> {
        /**
         * Turns one page of server mail into adapter rows on a background thread, then applies
         * them and the paging state on the main thread.
         */
        ArrayList<BaseEmailBizInfo> list;
        long boxId;
        String senderAddress;
        int index;
        String code;

        LoadMail(ArrayList<BaseEmailBizInfo> list, long boxId, String senderAddress, int index, String code) {
            this.list = list;
            this.boxId = boxId;
            this.senderAddress = senderAddress;
            this.index = index;
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            // Any scroll listener and footer are removed before each page, so at most one of each
            // exists. They are added back only if this page is full.
            mRecyclerView.clearOnScrollListeners();
            mAdapter.removeFooter();
        }

        @Override
        protected ArrayList<EmailAdapter.ItemInfo> doInBackground(Void... voids) {
            ArrayList<EmailAdapter.ItemInfo> items = new ArrayList<>();
            if (list == null || list.isEmpty())
                return items;
            // Only this page's mails are sorted, using the adapter's current order type and state.
            list = EmailSortUtils.sort(getApplicationContext(), mAdapter.orderType(), mAdapter.orderState(), list);
            for (BaseEmailBizInfo info : list) {
                // Each mail is tagged with the server code the request used.
                info.setServerCode(code);
                items.add(mAdapter.make(info));
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<EmailAdapter.ItemInfo> items) {
            // The selector stores the next offset. A first page of 50 at index 0 stores 50, and
            // the next page request then starts at 50; a second full page stores 100.
            EmailAdapter.Selector selector = EmailAdapter.Selector.instance(boxId, senderAddress, index + items.size());
            mAdapter.setSelector(selector);

            // A page shorter than max_count leaves the scroll listener cleared, which ends paging
            // for this selection.
            if (list.size() >= max_count) {
                mRecyclerView.addOnScrollListener(new RecyclerViewScrollListener(new OnScrollListener(EmailActivity.this)));
                mAdapter.addFooter(mRecyclerView);
            }
            // Offset 0 replaces the list, as on a new selection, refresh or search; later offsets
            // append.
            if (index == 0) mAdapter.set(items);
            else mAdapter.add(items);

            if (mAdapter.isEmpty())
                tv_empty.setVisibility(View.VISIBLE);
            else tv_empty.setVisibility(View.GONE);
        }
    }


    /**
     * Handles one list response using the box, sender, offset, server code and search flag that
     * were current when the request was made.
     */
    private class OnListCallback extends StringCallback {
        String code, senderAddress;
        long boxId;
        int index;
        boolean search;

        OnListCallback(long boxId, String senderAddress, int index, String code, boolean search) {
            this.boxId = boxId;
            this.senderAddress = senderAddress;
            this.index = index;
            this.code = code;
            this.search = search;
        }

        @Override
        public void onResponse(String data) {
            // The spinner and the search field are reset on every response before it is checked,
            // including failures.
            mRefresh.setRefreshing(false);
            txt_search.setEnabled(true);
            if (!Json.check(data)) {
                onFailure();
                return;
            }
            EmailBizList list = Json.fromJson(data, EmailBizList.class);
            if (list.getResult() != null && list.getResult().getResult() == -1) {
                ArrayList<BaseEmailBizInfo> collection = list.getList();
                // An empty page goes the same way as a failure, so on a later page the rows
                // already shown are kept.
                if (collection == null || collection.isEmpty()) {
                    onFailure();
                    return;
                }
                // Only a non-empty list reaches LoadMail, so its list is never null there.
                new LoadMail(collection, boxId, senderAddress, index, code).execute();
            } else onFailure();
        }

        @Override
        protected void onFailure() {
            mRefresh.setRefreshing(false);
            txt_search.setEnabled(true);

            // A failed or empty first search page clears the list and shows the empty text, so
            // stale rows are not left looking like search hits.
            if (search && index == 0) {
                mAdapter.clear();
                tv_empty.setVisibility(View.VISIBLE);
                return;
            }
            // Outside search, a failure keeps whatever is already shown for the same selection and
            // only reveals the empty text if nothing is loaded.
            if (!search && index == 0) {
                // When the failed first page was for a different box or sender than the one
                // stored, the old rows are dropped and the new selection is stored at offset 0, so
                // refresh and paging then target what the user picked. For example, choosing a box
                // with no mail empties the list.
                EmailAdapter.Selector current = mAdapter.getSelector();
                if (current == null || current.boxId != boxId || !TextUtils.equals(current.sender, senderAddress)) {
                    mRecyclerView.clearOnScrollListeners();
                    mAdapter.removeFooter();
                    mAdapter.clear();
                    mAdapter.setSelector(EmailAdapter.Selector.instance(boxId, senderAddress, 0));
                }
            }
            if (mAdapter.isEmpty())
                tv_empty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-sorts the rows already loaded, without a network call, and then records the new order on
     * the adapter.
     */
    private class SortMail extends AsyncTask<Void, Void, ArrayList<EmailAdapter.ItemInfo>> {
        int sort, state;

        SortMail(int sort, int state) {
            this.sort = sort;
            this.state = state;
        }

        @Override
        protected ArrayList<EmailAdapter.ItemInfo> doInBackground(Void... voids) {
            // Reads every mail currently held by the adapter, across all loaded pages.
            ArrayList<BaseEmailBizInfo> list = mAdapter.get();
            list = EmailSortUtils.sort(getApplicationContext(), sort, state, list);
            ArrayList<EmailAdapter.ItemInfo> items = new ArrayList<>();
            for (BaseEmailBizInfo info : list) {
                items.add(mAdapter.make(info));
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<EmailAdapter.ItemInfo> items) {
            // The sort setting is stored only once the sorted rows are ready, just before they
            // replace the list.
            mAdapter.setSort(sort, state);
            mAdapter.set(items);
        }
    }

    // </editor-fold>

    private void onBack() {
        // Back first leaves search mode, then closes the selector panel, and only then finishes.
        // Leaving search re-enables pull-to-refresh, which is disabled on entry, and reloads the
        // list without a query.
        if (isSearch()) {
            mRefresh.setEnabled(true);
            // Clearing the text fires the watcher, but the delayed search returns early on empty
            // text, so only onRefresh reloads.
            txt_search.setText(null);
            layout_search.setVisibility(View.GONE);
            InputMethod.hide(txt_search, this);
            onRefresh();
            return;
        }
        if (isShowSelector()) {
            hideSelector();
            return;
        }
        finish();
    }

    /**
     * Picking a row loads that selection's first page and then closes the panel.
     */
    private class OnSelectorItemListener implements RecyclerViewAdapter.OnItemListener {

        @Override
        public void onItemClick(View view, int position) {
            SelectorAdapter.ItemInfo item = mSelectorAdapter.getItem(position);
            onSelector(item);
            hideSelector();
        }

        @Override
        public boolean onItemLongClick(View view, int position) {
            return true;
        }
    }

    /**
     * 邮箱及联系人选择列表
     */
    private class SelectorAdapter extends RecyclerViewAdapter<SelectorAdapter.ViewHolder> {

        /**
         * data holds the rows on screen and count mirrors data.size(); getCount returns count, so
         * it must be reset after every change to data. mSparse keeps key 0 for the top-level box
         * rows and each box id for its contact rows. mItem is the current selection.
         */
        LayoutInflater inflater;
        ArrayList<ItemInfo> data;
        LongSparseArray<ArrayList<ItemInfo>> mSparse = new LongSparseArray<>();
        int count;
        ItemInfo mItem;
        Context mContext;

        /**
         * The arrow's tag holds the position it was last bound to, so one shared listener can
         * toggle the right row.
         */
        final View.OnClickListener onExpandListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                expand(position);
            }
        };

        SelectorAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(context);

            data = new ArrayList<>();
            count = 0;
        }

        private void onSelected(ItemInfo item) {
            mItem = item;
        }

        /**
         * Row types are 0 for "all", 1 for a mailbox and 2 for a contact. The "all" row carries
         * its own label as its object.
         */
        public ItemInfo all() {
            ItemInfo item = new ItemInfo();
            item.type = 0;
            item.name = mContext.getString(R.string.mail_list_all);
            item.object = item.name;
            return item;
        }

        public ItemInfo make(EmailAddressBizInfo info) {
            ItemInfo item = new ItemInfo();
            item.type = 1;
            item.name = info.getEmailAddress();
            item.expand = false;
            item.object = info;
            return item;
        }

        public ItemInfo make(EmailContactBizInfo info) {
            ItemInfo item = new ItemInfo();
            item.type = 2;
            // Falls back to the sender address when the contact has no name.
            item.name = TextUtils.isEmpty(info.getSenderName()) ? info.getSenderAddress() : info.getSenderName();
            item.expand = false;
            item.object = info;
            return item;
        }

        public void put(long boxId, ArrayList<ItemInfo> items) {
            mSparse.put(boxId, items);
        }

        public ArrayList<ItemInfo> get(long boxId) {
            // Never returns null: a missing key yields a new empty list, which is stored only if
            // the caller puts it back.
            return mSparse.get(boxId, new ArrayList<>());
        }

        /**
         * 展开或收起分组
         */
        private void expand(int position) {
            // Only mailbox rows toggle. With rows [A, B], expanding A at position 0 with contacts
            // c1 and c2 gives [A, c1, c2, B] and count 4. Collapsing A scans positions 0 to 3 and
            // removes c1 and c2 again.
            ItemInfo item = data.get(position);
            if (item.type != 1) return;
            if (item.expand) {
                item.expand = false;
                data.set(position, item);

                EmailAddressBizInfo emailAddressBizInfo = (EmailAddressBizInfo) item.object;
                ArrayList<ItemInfo> list = new ArrayList<>();
                for (int i = position; i < count; i++) {
                    ItemInfo temp = data.get(i);
                    if (temp.object instanceof EmailContactBizInfo) {
                        EmailContactBizInfo info = (EmailContactBizInfo) temp.object;
                        if (info.getEmailBoxId() == emailAddressBizInfo.getBoxId())
                            list.add(temp);
                    }
                }
                // ItemInfo does not override equals, so removeAll matches by identity. This works
                // because the removed rows are the same objects stored in mSparse.
                if (list.size() > 0) data.removeAll(list);
                count = data.size();
                notifyDataSetChanged();
            } else {
                item.expand = true;
                data.set(position, item);

                EmailAddressBizInfo emailAddressBizInfo = (EmailAddressBizInfo) item.object;
                // With no contacts stored for the box, only the arrow flips.
                ArrayList<ItemInfo> collection = mSparse.get(emailAddressBizInfo.getBoxId());
                if (collection != null) {
                    data.addAll(position + 1, collection);
                    count = data.size();
                }
                notifyDataSetChanged();
            }
        }

        /**
         * 提交数据
         */
        public void set(ArrayList<ItemInfo> items) {
            // Replaces all rows and brings count back in line with data.
            data.clear();
            data.addAll(items);
            count = data.size();
            notifyDataSetChanged();
        }

        /**
         * Rebuilds the top-level rows each time the panel opens. A leading "all" row is dropped
         * from data, and a new one is put first only when a mailbox or contact is selected, so
         * "all" is not offered while it is already chosen. Then either the flat single-box rows or
         * the stored box rows follow. The caller passes the result to set, which resyncs count
         * after the removal here.
         */
        public ArrayList<ItemInfo> init() {
            ArrayList<ItemInfo> items = new ArrayList<>();
            // With no rows there is nothing to rebuild. mItem is read below, so the initial
            // onSelector call must have set it.
            if (count == 0) return items;
            ItemInfo all = data.get(0);
            if (all.type == 0) data.remove(0);

            if (mItem.type == 1 || mItem.type == 2) {
                items.add(all());
            }
            if (mSparse.size() == 0) {
                items.addAll(data);
            } else {
                ArrayList<ItemInfo> list = mSparse.get(0);
                if (list != null) {
                    for (ItemInfo info : list) {
                        // Box rows are the same objects as in mSparse key 0, so their expand flag
                        // is reset to match the collapsed list being shown.
                        info.expand = false;
                        items.add(info);
                    }
                }
            }
            return items;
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
            View view = inflater.inflate(R.layout.layout_mail_contact_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            ItemInfo item = getItem(position);
            // The tag and listener are set on every bind because holders are reused at other
            // positions.
            holder.iv_arrow.setTag(position);
            holder.iv_arrow.setOnClickListener(onExpandListener);
            if (item.expand)
                holder.iv_arrow.setImageResource(R.drawable.icon_mail_arrow_up);
            else holder.iv_arrow.setImageResource(R.drawable.icon_mail_arrow_down);

            // The icon is shown only on contact rows and the arrow only on mailbox rows. "All" and
            // mailbox rows use larger, darker text than contact rows.
            if (item.type == 2)
                holder.iv_icon.setVisibility(View.VISIBLE);
            else holder.iv_icon.setVisibility(View.GONE);
            if (item.type == 1)
                holder.iv_arrow.setVisibility(View.VISIBLE);
            else holder.iv_arrow.setVisibility(View.GONE);
            holder.tv_mail_contact_name.setText(item.name);
            if (item.type == 0 || item.type == 1) {
                holder.tv_mail_contact_name.setTextSize(16.f);
                holder.tv_mail_contact_name.setTextColor(0xff333333);
            } else if (item.type == 2) {
                holder.tv_mail_contact_name.setTextSize(14.f);
                holder.tv_mail_contact_name.setTextColor(0xff666666);
            }
        }

        final class ViewHolder extends RecyclerView.ViewHolder {
            ImageView iv_icon, iv_arrow;
            TextView tv_mail_contact_name;

            ViewHolder(View view) {
                super(view);
                iv_icon = view.findViewById(R.id.iv_icon);
                tv_mail_contact_name = view.findViewById(R.id.tv_mail_contact_name);
                iv_arrow = view.findViewById(R.id.iv_arrow);
            }
        }

        /**
         * type is 0, 1 or 2 as set by all and the two make methods. object is then the label
         * string, an EmailAddressBizInfo or an EmailContactBizInfo, which expand and onSelector
         * cast by type.
         */
        final class ItemInfo {
            int type;
            boolean expand;
            String name;
            Object object;
        }
    }

    /**
     * Opens only when there are rows, rebuilds them first, and points the title arrow up.
     */
    private void showSelector() {
        if (mSelectorAdapter.isEmpty()) return;
        mSelectorAdapter.set(mSelectorAdapter.init());
        layout_mail_selector.setVisibility(View.VISIBLE);

        Drawable drawable = DimensionUtils.drawable(getApplicationContext(), R.drawable.icon_authorize_arrow_up);
        tv_email_title.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    /**
     * Closing is unconditional and points the title arrow back down.
     */
    private void hideSelector() {
        layout_mail_selector.setVisibility(View.GONE);

        Drawable drawable = DimensionUtils.drawable(getApplicationContext(), R.drawable.icon_authorize_arrow_down);
        tv_email_title.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    /**
     * Search mode is defined purely by the search bar being visible.
     */
    private boolean isSearch() {
        return layout_search.getVisibility() == View.VISIBLE;
    }

    private boolean isShowSelector() {
        return layout_mail_selector.getVisibility() == View.VISIBLE;
    }

    /**
     * Records the selection, shows its name as the title and loads its first page. "All" uses box
     * 0 with no sender, a mailbox uses its id with no sender, and a contact uses its box id and
     * sender address.
     */
    private void onSelector(SelectorAdapter.ItemInfo item) {
        mSelectorAdapter.onSelected(item);
        tv_email_title.setText(item.name);
        if (item.type == 0) {
            loadEmail();
        } else if (item.type == 1) {
            EmailAddressBizInfo info = (EmailAddressBizInfo) item.object;
            loadEmail(info.getBoxId(), "", 0, mAdapter.isFilter());
        } else if (item.type == 2) {
            EmailContactBizInfo info = (EmailContactBizInfo) item.object;
            loadEmail(info.getEmailBoxId(), info.getSenderAddress(), 0, mAdapter.isFilter());
        }
    }

    /**
     * Posts the debounced search on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Runs a first-page search with the trimmed query inside the box and sender of the last stored
     * selection. Whitespace-only text does nothing.
     */
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            String search = txt_search.getText().toString().trim();
            if (search.length() == 0) return;

            long boxId = 0;
            String address = "";
            boolean filter = mAdapter.isFilter();
            EmailAdapter.Selector selector = mAdapter.getSelector();
            if(selector != null) {
                boxId = selector.boxId;
                address = selector.sender;
            }
            // 载入数据
            loadEmail(boxId, address, 0, filter, search);
        }
    };

    private class OnTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit cancels the pending search and schedules a new one. Typing three
            // characters 200 ms apart therefore runs a single search 1500 ms after the last
            // keystroke.
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.postDelayed(mSearchRunnable, 1500);
        }
    }

    /**
     * Triggers the next page when the list is scrolled to the bottom. It removes itself on each
     * trigger, and LoadMail adds a new one only after another full page.
     */
    private class OnScrollListener implements RecyclerViewScrollListener.OnBottomListener {
        WeakReference<EmailActivity> mActivity;
        Handler mHandler = new Handler();

        OnScrollListener(EmailActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onBottom() {
            // A bottom hit is ignored while a refresh is already running.
            if (mActivity.get().mRefresh.isRefreshing()) return;
            mActivity.get().mRecyclerView.clearOnScrollListeners();
            mHandler.removeCallbacks(mLoader);
            // A short delay batches repeated bottom hits into one request.
            mHandler.postDelayed(mLoader, 500);
        }

        Runnable mLoader = new Runnable() {
            @Override
            public void run() {
                // selector.index is the next offset stored by LoadMail. In search mode the current
                // query is sent again, so the next page stays within the search results.
                EmailAdapter.Selector selector = mAdapter.getSelector();
                if (selector != null) {
                    long boxId = selector.boxId;
                    String senderAddress = selector.sender;
                    int index = selector.index;
                    boolean isFilter = mAdapter.isFilter();

                    if (isSearch()) {
                        String search = txt_search.getText().toString().trim();
                        loadEmail(boxId, senderAddress, index, isFilter, search);
                        return;
                    }
                    loadEmail(boxId, senderAddress, index, isFilter);
                }
            }
        };
    }

    private class OnOptionMenuListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The popup is closed before any option is handled.
            mPopupWindow.dismiss();
            mPopupWindow = null;
            int id = v.getId();
            if (id == R.id.tv_menu_option_search) {
                // Pull-to-refresh is off in search mode and is turned back on by onBack. The
                // keyboard is requested after a delay, once the bar has become visible.
                mRefresh.setEnabled(false);
                layout_search.setVisibility(View.VISIBLE);
                txt_search.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txt_search.requestFocus();
                        InputMethod.show(txt_search, EmailActivity.this);
                    }
                }, 500);
                return;
            }
            if (id == R.id.tv_menu_option_sort) {
                EmailSortDialog dialog = new EmailSortDialog(EmailActivity.this, mAdapter.orderType(), mAdapter.orderState());
                dialog.setOnSortClickListener(new EmailSortDialog.OnSortClickListener() {
                    @Override
                    public boolean onSort(int sort, int state) {
                        // The dialog result re-sorts only the rows already loaded.
                        new SortMail(sort, state).execute();
                        return true;
                    }
                });
                dialog.show();
                return;
            }
            if (id == R.id.tv_menu_option_thumb) {
                // Toggles the list between view types 0 and 1. Any other value is set to 0.
                if (mAdapter.viewType() == 0) {
                    mAdapter.setViewType(1);
                } else {
                    mAdapter.setViewType(0);
                }
                return;
            }
            if (id == R.id.tv_menu_option_filter) {
                // Changing the filter reloads from the first page with the last box and sender,
                // keeping the open search query.
                mAdapter.setFilter(!mAdapter.isFilter());
                // If the search bar is open but its text is blank, the plain refresh path runs
                // instead.
                if (isSearch() && txt_search.getText().toString().trim().length() > 0) mSearchRunnable.run();
                else onRefresh();
            }
        }
    }
}
