/*
 * Hosts a stack of folder pages (DocFragment) in a ViewPager: opening a folder appends a page on
 * the right, and selecting any earlier page drops every page after it. The activity reads the
 * folder identity from the launching intent and builds the first page from it. Search, the option
 * menu, the copy/cut/delete/share bar and activity results go to the last page in the adapter,
 * while broadcasts reach every page. The title row, search row, bottom edit bar and one shared
 * overlay list, used both for search history and for the folder path, are switched by visibility,
 * and onBack unwinds them one layer per press before changing pages or closing. A 64-entry string
 * LRU cache is shared with the pages through putCache/getCache and emptied in onDestroy.
 */
package com.bradarel.activity.files;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.utils.FolderNameUtils;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.model.History;
import com.bradarel.utils.DialogUtils;
import com.bradarel.widget.popup.OptionPopupWindow;

import java.util.ArrayList;

/**
 * Pages call back into the activity through the OnDocPageChangeListener methods (onNextPage,
 * onBackPage, onRefreshName, onItemLongClick, onChecked, isLazyFragment and the cache calls).
 * Because the activity is passed to addOnPageChangeListener, it also receives the ViewPager's page
 * events.
 */
public class DocActivity extends AppCompatActivity implements OnDocPageChangeListener, View.OnClickListener {
    private final static String TAG = DocActivity.class.getName();
    /**
     * Intent extra keys read in onCreate. DATA_ITEM_ID and a non-zero DATA_FOLDER_ID are required,
     * and the values are handed on to the first page under "_"-prefixed argument keys.
     */
    public final static String DATA_CODE = "data_code";
    public final static String DATA_FOLDER_ID = "data_folderId";
    public final static String DATA_ITEM_ID = "data_itemId";
    public final static String DATA_NAME = "data_name";
    public final static String DATA_TYPE = "data_type";
    public final static String DATA_TARGET = "data_target";

    /**
     * Assigned only after the intent has been validated, then used as the context for the popup,
     * the keyboard helpers and the list inflaters.
     */
    private DocActivity mActivity;
    private ViewPager viewPager;
    private OnViewPagerAdapter mPagerAdapter;

    private TextView tv_title, tv_search;
    private ImageView iv_search, iv_menu, iv_search_del;
    private EditText txt_search;
    private LinearLayout layout_title, layout_search, layout_edit_bottom, layout_history_items;
    private ScrollView layout_history;
    private TextView tv_copy, tv_cut, tv_delete, tv_share;
    /**
     * One cache for the whole page stack, so values a page stores stay available to later pages
     * until the activity is destroyed.
     */
    private final MemoryLruCache mLruCache = new MemoryLruCache();

    private String mCode, mItemId, mName;
    /**
     * mFolderId 0 means the extra is missing. The values -1, -2 and -3 each pick a default title
     * from FolderNameUtils, and -2 also falls back to the stored connect code.
     */
    private long mFolderId, mTarget;
    private int mType;
    private OptionPopupWindow mOptionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc);

        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_title = findViewById(R.id.tv_title);
        iv_search = findViewById(R.id.iv_search);
        iv_menu = findViewById(R.id.iv_menu);
        layout_title = findViewById(R.id.layout_title);

        txt_search = findViewById(R.id.txt_search);
        iv_search_del = findViewById(R.id.iv_search_del);
        tv_search = findViewById(R.id.tv_search);
        layout_search = findViewById(R.id.layout_search);

        viewPager = findViewById(R.id.viewPager);
        layout_history = findViewById(R.id.layout_history);
        layout_history_items = findViewById(R.id.layout_history_items);

        layout_edit_bottom = findViewById(R.id.layout_edit_bottom);
        tv_copy = findViewById(R.id.tv_copy);
        tv_cut = findViewById(R.id.tv_cut);
        tv_delete = findViewById(R.id.tv_delete);
        tv_share = findViewById(R.id.tv_share);

        mPagerAdapter = new OnViewPagerAdapter(getSupportFragmentManager());

        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(mPagerAdapter);
        // Keeps up to 10 pages on each side of the current one attached, so stepping back through
        // a deep stack normally reuses live fragments instead of restoring saved state.
        viewPager.setOffscreenPageLimit(10);

        tv_title.setOnClickListener(this);
        iv_search.setOnClickListener(this);
        iv_menu.setOnClickListener(this);
        iv_search_del.setOnClickListener(this);
        tv_search.setOnClickListener(this);

        tv_copy.setOnClickListener(this);
        tv_cut.setOnClickListener(this);
        tv_delete.setOnClickListener(this);
        tv_share.setOnClickListener(this);

        txt_search.setOnClickListener(this);
        txt_search.addTextChangedListener(new OnTextListener());
        txt_search.setOnEditorActionListener(new OnTextListener());

        // Starting state: only the title row is shown, and the search row, edit bar and overlay
        // list stay hidden until the user acts.
        layout_title.setVisibility(View.VISIBLE);
        layout_search.setVisibility(View.GONE);
        layout_edit_bottom.setVisibility(View.GONE);
        layout_history.setVisibility(View.GONE);

        Intent intent = getIntent();
        mCode = intent.getStringExtra(DATA_CODE);
        mItemId = intent.getStringExtra(DATA_ITEM_ID);
        mFolderId = intent.getLongExtra(DATA_FOLDER_ID, 0L);
        mName = intent.getStringExtra(DATA_NAME);
        // A missing type defaults to a folder page, and a missing target stays 0.
        mType = intent.getIntExtra(DATA_TYPE, Constant.Doc.DOC_TYPE_FOLDER);
        mTarget = intent.getLongExtra(DATA_TARGET, 0L);
        Logger.i(TAG, "open doc activity code " + mCode + " itemId "
                + mItemId + " folderId " + mFolderId + " filename " + mName + " target " + mTarget);

        // Without an item id or a folder id, no first page is created and the screen closes.
        if (mItemId == null || mFolderId == 0L) {
            Toast.makeText(getApplicationContext(), R.string.toast_open_folder_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Only folder -2 borrows the saved connect code, and only when the intent gave none.
        if (mFolderId == -2 && TextUtils.isEmpty(mCode)) mCode = Preferences.Connect.code(getApplicationContext());
        // Default names are used only for the three negative ids. Any other folder with no name
        // keeps an empty title until the page reports one through onRefreshName or onPageSelected.
        if (TextUtils.isEmpty(mName)) {
            if (mFolderId == -1) mName = FolderNameUtils.company(getApplicationContext());
            if (mFolderId == -2) mName = FolderNameUtils.mine(getApplicationContext());
            if (mFolderId == -3) mName = FolderNameUtils.share(getApplicationContext());
        }
        this.tv_title.setText(mName);

        mActivity = this;
        // The first page receives the same identity the activity read, under the keys the fragment
        // reads back.
        Bundle bundle = new Bundle();
        bundle.putString("_code", mCode);
        bundle.putString("_itemId", mItemId);
        bundle.putLong("_folderId", mFolderId);
        bundle.putString("_name", this.mName);
        bundle.putInt("_type", this.mType);
        bundle.putLong("_target", this.mTarget);
        DocFragment fragment = new DocFragment();
        fragment.setArguments(bundle);
        // Adding the first page fires no page-selection event, so onNextPage posts onPageSelected
        // itself to set the title and icons.
        onNextPage(fragment);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops all cached strings when the screen goes away.
        mLruCache.evictAll();
    }

    /**
     * Toggles the popup. A showing popup is dismissed and the field cleared, so the next call
     * opens a fresh one built from the last page's current write rights, sort support and view
     * type.
     */
    private void switchMenuOption() {
        if (this.mOptionDialog != null && this.mOptionDialog.isShowing()) {
            this.mOptionDialog.dismiss();
            this.mOptionDialog = null;
        } else {
            boolean writeRights = mPagerAdapter.getLast().isWriteRights();
            boolean supportSortList = mPagerAdapter.getLast().isSupportSortList();
            int itemViewType = mPagerAdapter.getLast().getItemViewType();
            this.mOptionDialog = DialogUtils.showMenuOption(iv_menu, mActivity, new OnOptionMenuClickListener(), writeRights, supportSortList, itemViewType);
        }
    }

    @Override
    public void onClick(View v) {
        // Bottom-bar buttons map to codes 1 copy, 2 cut, 3 delete and 4 share, which the last page
        // interprets. Tapping the title toggles the folder-path overlay.
        int id = v.getId();
        if (id == R.id.iv_back) onBack();
        else if (id == R.id.tv_title) {
            if (layout_history.getVisibility() == View.VISIBLE) {
                layout_history.setVisibility(View.GONE);
                layout_history_items.removeAllViews();
                iv_search.setEnabled(true);
                iv_menu.setEnabled(true);
            } else loadViewPagerPath();
        } else if (id == R.id.iv_search) {
            txt_search.setText(null);
            layout_search.setVisibility(View.VISIBLE);
            layout_title.setVisibility(View.GONE);
            loadHistory();
            txt_search.requestFocus();
            InputMethod.show(txt_search, mActivity);
        } else if (id == R.id.iv_menu) {
            switchMenuOption();
        } else if (id == R.id.iv_search_del) {
            txt_search.setText(null);
        } else if (id == R.id.tv_search) {
            String keyword = txt_search.getText().toString().trim();
            search(keyword);
        } else if (id == R.id.txt_search) {
            // Tapping the field again while history is shown does nothing, so the list is not
            // rebuilt on every tap.
            if(layout_history.getVisibility() == View.VISIBLE) return;
            loadHistory();
        } else if (id == R.id.tv_copy) {
            mPagerAdapter.getLast().onClickBottomMenu(1);
        } else if (id == R.id.tv_cut) {
            mPagerAdapter.getLast().onClickBottomMenu(2);
        } else if (id == R.id.tv_delete) {
            mPagerAdapter.getLast().onClickBottomMenu(3);
        } else if (id == R.id.tv_share) {
            mPagerAdapter.getLast().onClickBottomMenu(4);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the top page receives results, since it is the page that can have started another
        // activity.
        mPagerAdapter.getLast().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back press is handled by onBack and consumed, so the system default never runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            onBack();
            return true;
        } else return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPage() {
        // Selecting the left neighbour triggers onPageSelected, which trims the stack. For
        // example, with 3 pages and the current item at 2, the pager moves to 1 and page 2 is
        // removed.
        if (viewPager.getCurrentItem() == 0) return;
        int position = mPagerAdapter.getLeftPosition();
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onNextPage(DocFragment fragment) {
        // When the page is not the first, selecting its position (count - 1) switches to it. For
        // example, a third page is shown at position 2.
        mPagerAdapter.addFragment(fragment);
        if (mPagerAdapter.getCount() == 1) {
            viewPager.post(() -> onPageSelected(viewPager.getCurrentItem()));
        } else viewPager.setCurrentItem(mPagerAdapter.getCount() - 1);
    }

    @Override
    public void onRefreshName(int position, String name) {
        // Only the top page may rename the title, and empty names are ignored so the title keeps
        // its last value.
        if (position != mPagerAdapter.getLastPosition()) return;
        if (TextUtils.isEmpty(name)) return;
        this.tv_title.setText(name);
    }

    @Override
    public void onItemLongClick(boolean showCheckbox) {
        if (showCheckbox) {
            layout_search.setVisibility(View.GONE);
            layout_title.setVisibility(View.VISIBLE);
            layout_edit_bottom.setVisibility(View.VISIBLE);

            tv_copy.setEnabled(false);
            tv_cut.setEnabled(false);
            tv_delete.setEnabled(false);
            tv_share.setEnabled(false);

            iv_search.setEnabled(false);
            iv_menu.setEnabled(false);
            viewPager.setEnabled(false);
        } else {
            layout_search.setVisibility(View.GONE);
            layout_title.setVisibility(View.VISIBLE);
            layout_edit_bottom.setVisibility(View.GONE);

            iv_search.setEnabled(true);
            iv_menu.setEnabled(true);
            viewPager.setEnabled(true);
        }
    }

    @Override
    public void onChecked(int checked) {
        // The four actions share one state. For example, 0 checked disables all of them and 3
        // checked enables all of them.
        boolean enabled = checked > 0;
        tv_copy.setEnabled(enabled);
        tv_cut.setEnabled(enabled);
        tv_delete.setEnabled(enabled);
        tv_share.setEnabled(enabled);
    }

    @Override
    public boolean isLazyFragment(int position) {
        int count = mPagerAdapter.getCount();
        return position != count - 1 && position != count - 2;
    }

    @Override
    public void putCache(String key, String value) {
        // LruCache rejects null keys and values, so null input is dropped here instead, and each
        // call is serialized on the cache object.
        synchronized (this.mLruCache) {
            if (key == null || value == null) return;
            this.mLruCache.put(key, value);
        }
    }

    @Override
    public String getCache(String key) {
        synchronized (this.mLruCache) {
            if (key == null) return null;
            return this.mLruCache.get(key);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Dropping every page to the right makes the selected page the new last page. The title,
        // the search reset and the icon visibility are then all taken from that page.
        mPagerAdapter.refreshFragments(position);
        DocFragment fragment = mPagerAdapter.getLast();
        txt_search.setText(null);
        layout_search.setVisibility(View.GONE);
        tv_title.setText(fragment.getTitleName());
        layout_title.setVisibility(View.VISIBLE);
        boolean hideMenu = fragment.isHideMenu();
        iv_search.setVisibility(hideMenu ? View.GONE : View.VISIBLE);
        iv_menu.setVisibility(hideMenu ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        // Only this one broadcast action is registered for the screen.
        return ReceiveInfo.get(new String[]{"com.bradarel.broadcast.action.refresh.doc"});
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        // Unlike clicks, the broadcast reaches every page in the stack, not just the top one.
        for (AppCompatFragment fragment : mPagerAdapter.mFragments) {
            fragment.onReceive(getApplicationContext(), intent, action);
        }
    }

    /**
     * Unwinds one layer per press, in order: the overlay list (together with the search row and
     * the page's search mode 1 if the row is open), then the search row alone, then multi-select
     * (cancel 2), then the previous page, and finally the screen itself. Each step returns, so
     * later layers wait for another press.
     */
    private synchronized void onBack() {
        if (layout_history.getVisibility() == View.VISIBLE) {
            layout_history.setVisibility(View.GONE);
            layout_history_items.removeAllViews();
            iv_search.setEnabled(true);
            iv_menu.setEnabled(true);
            if (layout_search.getVisibility() == View.VISIBLE) {
                this.layout_title.setVisibility(View.VISIBLE);
                this.layout_search.setVisibility(View.GONE);
                InputMethod.hide(txt_search, mActivity);
                if (mPagerAdapter.getLast().isSearchMode())
                    mPagerAdapter.getLast().onCancel(1);
            }
            return;
        }

        if (layout_search.getVisibility() == View.VISIBLE) {
            this.layout_title.setVisibility(View.VISIBLE);
            this.layout_search.setVisibility(View.GONE);
            InputMethod.hide(txt_search, mActivity);
            if (mPagerAdapter.getLast().isSearchMode())
                mPagerAdapter.getLast().onCancel(1);
            return;
        }

        if (mPagerAdapter.getLast().isMultipleMode()) {
            onItemLongClick(false);
            mPagerAdapter.getLast().onCancel(2);
            return;
        }

        Logger.i(TAG, "PagerAdapter Count " + mPagerAdapter.getCount());
        if (mPagerAdapter.getCount() > 1) {
            onBackPage();
        } else finish();
    }

    private synchronized void search(String keyword) {
        // Blank or whitespace-only input (callers trim first) starts no search. A search keeps the
        // search row open but closes the history list.
        if (TextUtils.isEmpty(keyword)) return;
        InputMethod.hide(txt_search, mActivity);
        mPagerAdapter.getLast().onSearch(keyword);
        this.layout_history.setVisibility(View.GONE);
        this.layout_history_items.removeAllViews();
    }

    private void loadHistory() {
        // Rebuilds the overlay from stored history each time. An empty history hides it, and each
        // row either runs its text as a search or deletes that entry.
        ArrayList<History> list = Cache.search(mActivity);
        if (list.isEmpty()) this.layout_history.setVisibility(View.GONE);
        else {
            this.layout_history_items.removeAllViews();
            final LayoutInflater inflater = LayoutInflater.from(mActivity);
            for (History history : list) {
                View item = inflater.inflate(R.layout.layout_search_history_item, this.layout_history_items, false);
                TextView tv_history = item.findViewById(R.id.tv_history);
                ImageView iv_delete = item.findViewById(R.id.iv_delete);
                tv_history.setText(history.text);

                item.setOnClickListener(new OnHistoryItemClickListener(history));
                iv_delete.setOnClickListener(new OnHistoryDeleteClickListener(history));

                this.layout_history_items.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            this.layout_history.setVisibility(View.VISIBLE);
        }
    }

    private void loadViewPagerPath() {
        // Lists the ancestors of the current page, nearest first, for example rows for indices 2,
        // 1 and 0 when 4 pages exist. With fewer than two pages there is nothing to list. Search
        // and menu stay disabled until the overlay is closed by a row, the title or back.
        int count = mPagerAdapter.getCount();
        if (count < 2) {
            this.layout_history.setVisibility(View.GONE);
        } else {
            this.layout_history_items.removeAllViews();
            final LayoutInflater inflater = LayoutInflater.from(mActivity);
            for (int i = count - 2; i >= 0; i--) {
                DocFragment item = mPagerAdapter.getItem(i);
                View view = inflater.inflate(R.layout.layout_doc_path_item, this.layout_history_items, false);
                TextView tv_name = view.findViewById(R.id.tv_name);
                tv_name.setText(item.getTitleName());
                // A page's index is its list position when it was added. Pages are removed only
                // from the end, so the index still matches its pager position.
                view.setOnClickListener(new OnViewPagerPathClickListener(item.getIndex()));
                this.layout_history_items.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            iv_search.setEnabled(false);
            iv_menu.setEnabled(false);
            this.layout_history.setVisibility(View.VISIBLE);
        }
    }

    private static final class OnViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Page stack in pager order, where index 0 is the root folder and the last entry is the
         * current page.
         */
        ArrayList<DocFragment> mFragments = new ArrayList<>();

        OnViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        synchronized void addFragment(DocFragment fragment) {
            // The index is set to the list size before the add, which makes it the page's
            // position.
            fragment.setIndex(mFragments.size());
            mFragments.add(fragment);
            notifyDataSetChanged();
        }

        /**
         * Removes every page after position and does nothing when position is already last. For
         * example, with 5 pages and position 1, pages 2, 3 and 4 are removed.
         */
        synchronized void removeLastFragment(int position) {
            if (position == getCount() - 1) return;
            ArrayList<DocFragment> fragments = new ArrayList<>();
            for (int index = position + 1; index < getCount(); index++) {
                DocFragment fragment = mFragments.get(index);
                fragments.add(fragment);
            }
            mFragments.removeAll(fragments);
            notifyDataSetChanged();
        }

        synchronized void refreshFragments(int position) {
            // Does the same trimming for the selected position and is skipped when the last page
            // is selected, so a forward move onto the newest page keeps the stack intact.
            if (position == getLastPosition()) return;
            ArrayList<DocFragment> fragments = new ArrayList<>();
            for (int index = 0; index < getCount(); index++) {
                if (index > position) {
                    fragments.add(mFragments.get(index));
                }
            }
            mFragments.removeAll(fragments);
            notifyDataSetChanged();
        }

        synchronized DocFragment getLast() {
            // Returns null only when the stack is empty.
            if (mFragments.isEmpty()) return null;
            return mFragments.get(getCount() - 1);
        }

        synchronized int getLeftPosition() {
            // The index of the page before the top one, clamped to 0. For example, 4 pages give 2
            // and 1 page gives 0.
            return Math.max(getCount() - 2, 0);
        }

        synchronized int getLastPosition() {
            return Math.max(getCount() - 1, 0);
        }

        @NonNull
        @Override
        public DocFragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged rebuild the items, so
            // trimmed pages leave the pager and later positions are read again.
            return POSITION_NONE;
        }
    }

    private static final class MemoryLruCache extends LruCache<String, String> {
        /**
         * LruCache's default sizeOf counts each entry as 1, so this is a limit of 64 entries, not
         * bytes.
         */
        private final static int size = 64;

        MemoryLruCache() {
            super(size);
        }

        @Override
        protected int sizeOf(String key, String value) {
            return super.sizeOf(key, value);
        }
    }

    private final class OnViewPagerPathClickListener implements View.OnClickListener {
        private final int mIndex;

        OnViewPagerPathClickListener(int index) {
            this.mIndex = index;
        }

        @Override
        public void onClick(View v) {
            // Closes the path overlay before jumping, and the resulting page selection drops the
            // pages beyond the chosen one.
            layout_history.setVisibility(View.GONE);
            layout_history_items.removeAllViews();
            iv_search.setEnabled(true);
            iv_menu.setEnabled(true);
            viewPager.setCurrentItem(this.mIndex);
        }
    }

    private final class OnHistoryItemClickListener implements View.OnClickListener {
        private final History history;

        OnHistoryItemClickListener(History history) {
            this.history = history;
        }

        @Override
        public void onClick(View v) {
            // Moves the cursor to the end of the restored text before running the search.
            txt_search.setText(this.history.text);
            txt_search.setSelection(txt_search.length());
            search(this.history.text);
        }
    }

    private final class OnHistoryDeleteClickListener implements View.OnClickListener {
        private final History history;

        OnHistoryDeleteClickListener(History history) {
            this.history = history;
        }

        @Override
        public void onClick(View v) {
            // Reloads the overlay after deleting, which hides it if that was the last entry.
            Cache.removeSearch(mActivity, this.history);
            loadHistory();
        }
    }

    private final class OnOptionMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Closes the showing popup first, then passes option codes 1 to 4 (create, add, sort,
            // thumb) to the top page.
            switchMenuOption();
            final int id = v.getId();
            if (id == R.id.tv_menu_option_create) mPagerAdapter.getLast().onClickOptionMenu(1);
            if (id == R.id.tv_menu_option_add) mPagerAdapter.getLast().onClickOptionMenu(2);
            if (id == R.id.tv_menu_option_sort) mPagerAdapter.getLast().onClickOptionMenu(3);
            if (id == R.id.tv_menu_option_thumb) mPagerAdapter.getLast().onClickOptionMenu(4);
        }
    }

    private final class OnTextListener implements TextWatcher, TextView.OnEditorActionListener {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button appears only while the field contains text.
            int length = txt_search.length();
            iv_search_del.setVisibility(length > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The keyboard's search action runs the same search as the search button. Other
            // actions return false so the default handling still applies.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String keyword = txt_search.getText().toString().trim();
                search(keyword);
                return true;
            }
            return false;
        }
    }
}
