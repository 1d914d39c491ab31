/*
 * Shows two notification list pages in a ViewPager, driven by two rows of controls. The top pair
 * of tabs, tv_wait and tv_launch, sets the shared list type to 256 or 153, restyles the tabs and
 * makes every page fragment reload with that type. The lower pair of layouts only switches the
 * visible page, and onPageSelected marks the matching label as selected while the indicator
 * follows the scroll. A refresh broadcast is forwarded only to the first page, and that page can
 * call unread() to toggle the badge image.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.ViewPagerIndicator;

import java.util.ArrayList;

public class DocNotifyListActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    static final String TAG = DocNotifyListActivity.class.getName();

    RelativeLayout layout_doc_notify_list_item_un_complete;
    TextView tv_doc_notify_list_item_un_complete;
    RelativeLayout layout_doc_notify_list_item_complete;
    TextView tv_doc_notify_list_item_complete;
    ViewPagerIndicator indicator;
    ViewPager viewPager;
    DocNotifyFragmentAdapter adapter;
    TextView tv_wait;
    TextView tv_launch;
    /**
     * Current list type, either 256 or 153 as set by the tabs; page fragments can read it through
     * getListType(), and load() passes it to them directly.
     */
    int mListType;
    ImageView iv_doc_notify_list_item_un_complete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_notify_list);
        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_wait = findViewById(R.id.tv_wait);
        tv_launch = findViewById(R.id.tv_launch);
        layout_doc_notify_list_item_un_complete = findViewById(R.id.layout_doc_notify_list_item_un_complete);
        tv_doc_notify_list_item_un_complete = findViewById(R.id.tv_doc_notify_list_item_un_complete);
        iv_doc_notify_list_item_un_complete = findViewById(R.id.iv_doc_notify_list_item_un_complete);
        layout_doc_notify_list_item_complete = findViewById(R.id.layout_doc_notify_list_item_complete);
        tv_doc_notify_list_item_complete = findViewById(R.id.tv_doc_notify_list_item_complete);
        indicator = findViewById(R.id.indicator);
        viewPager = findViewById(R.id.viewPager);
        tv_wait.setOnClickListener(this);
        tv_launch.setOnClickListener(this);
        layout_doc_notify_list_item_un_complete.setOnClickListener(this);
        layout_doc_notify_list_item_complete.setOnClickListener(this);
        // Starts on type 256 with tv_wait styled as selected, the same state the tv_wait branch of
        // onClick produces, so the two code paths have to stay in step.
        mListType = 256;
        tv_wait.setTextColor(Color.WHITE);
        tv_wait.setBackgroundResource(R.drawable.top_menu_left_selected);
        tv_launch.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff363636));
        tv_launch.setBackground(null);
        adapter = new DocNotifyFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // With only two pages, a limit of 3 keeps both fragments alive, so load() and the unread
        // badge reach the hidden page as well as the visible one.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // Setting item 0 on a pager that is already at item 0 is not reported as a page change, so
        // onPageSelected is called directly to set the initial label state; posting it lets the
        // pager finish setting up first.
        viewPager.post(() -> onPageSelected(viewPager.getCurrentItem()));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.tv_wait) {
            tv_wait.setTextColor(Color.WHITE);
            tv_wait.setBackgroundResource(R.drawable.top_menu_left_selected);
            tv_launch.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff363636));
            tv_launch.setBackground(null);
            mListType = 256;
            // Both pages reload with the new type, not only the one on screen, because load()
            // walks the adapter's whole list.
            load(mListType);
        } else if (id == R.id.tv_launch) {
            tv_wait.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff363636));
            tv_wait.setBackground(null);
            tv_launch.setTextColor(Color.WHITE);
            tv_launch.setBackgroundResource(R.drawable.top_menu_right_selected);
            mListType = 153;
            load(mListType);
        } else if (id == R.id.layout_doc_notify_list_item_un_complete) {
            // These layouts change only the visible page; mListType and the tab styling stay as
            // they are.
            viewPager.setCurrentItem(0);
        } else if (id == R.id.layout_doc_notify_list_item_complete) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        return ReceiveInfo.get(new String[]{"com.bradarel.broadcast.action.refresh.doc.notify"});
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        // Only the first page receives the broadcast, and the second page is not refreshed by it;
        // getItem(0) returns the instance that instantiateItem last recorded.
        DocNotifyF fragment = adapter.getItem(0);
        if (fragment != null) {
            fragment.onReceive(getApplicationContext(), intent, action);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Calls load(listType, true) on each fragment the adapter tracks, so this works only after the
     * adapter has been built in onCreate.
     */
    private void load(int listType) {
        if (adapter.mList != null) {
            for (DocNotifyF fragment : adapter.mList) {
                fragment.load(listType, true);
            }
        }
    }

    public int getListType() {
        return mListType;
    }

    /**
     * Shows the badge when isUnRead is true and removes it from layout (GONE) otherwise;
     * DocNotifyToUnComplete calls it with whether its list has entries.
     */
    public void unread(boolean isUnRead) {
        iv_doc_notify_list_item_un_complete.setVisibility(isUnRead ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float offset, int pixels) {
        // Passes the scroll fraction straight to the indicator, so it moves with the finger, not
        // only after the page settles.
        indicator.smoothScrollTo(position, offset);
    }

    @Override
    public void onPageSelected(int position) {
        // Only positions 0 and 1 change the labels; any other position leaves them as they are.
        if (position == 0) {
            tv_doc_notify_list_item_un_complete.setSelected(true);
            tv_doc_notify_list_item_complete.setSelected(false);
        } else if (position == 1) {
            tv_doc_notify_list_item_un_complete.setSelected(false);
            tv_doc_notify_list_item_complete.setSelected(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    public static class DocNotifyFragmentAdapter extends FragmentPagerAdapter {
        ArrayList<DocNotifyF> mList;

        /**
         * Creates the two page fragments up front; their order fixes the page indexes, with
         * position 0 as the uncompleted list and 1 as the completed list.
         */
        DocNotifyFragmentAdapter(FragmentManager manager) {
            super(manager);
            mList = new ArrayList<>();
            mList.add(new DocNotifyToUnComplete());
            mList.add(new DocNotifyToComplete());
        }

        @Override
        public DocNotifyF getItem(int position) {
            return mList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment manager can return a fragment it already holds, for example one
            // restored after recreation, instead of the one built in the constructor. Writing it
            // back into mList keeps the list pointing at the live instance that has views, which
            // load() and onReceive depend on.
            DocNotifyF fragment = (DocNotifyF) super.instantiateItem(container, position);
            mList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the number of fragments added to mList, since getItem indexes that list
            // directly.
            return 2;
        }
    }
}
