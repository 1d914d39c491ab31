/*
 * Shows authorization lists in a four-page ViewPager under two top toggles. The toggles pick a
 * list type code, 153 or 256, which is kept in mListType. Tapping a toggle restyles both toggles
 * and passes the code to load, which gives it only to the page 0 fragment and only if that
 * fragment is an AuthorizeToAll. The four tab labels move the pager; onPageSelected then marks the
 * matching label, and onPageScrolled drives the indicator. A refresh broadcast repeats load with
 * the current code.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.ViewPagerIndicator;

import java.util.ArrayList;

public class AuthorizeListActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    static final String TAG = ProcessListActivity.class.getName();

    ViewPagerIndicator indicator;
    TextView tv_wait;
    TextView tv_launch;
    TextView tv_authorize_item_all;
    TextView tv_authorize_item_pass;
    TextView tv_authorize_item_wait;
    TextView tv_authorize_item_reject;
    ViewPager viewPager;

    AuthorizeFragmentAdapter adapter;

    /**
     * List type code given to load: 153 at start and after tv_wait, 256 after tv_launch. The
     * refresh broadcast reuses whichever code was set last.
     */
    int mListType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_authorize_list);

        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_wait = findViewById(R.id.tv_wait);
        tv_launch = findViewById(R.id.tv_launch);
        tv_authorize_item_all = findViewById(R.id.tv_authorize_item_all);
        tv_authorize_item_wait = findViewById(R.id.tv_authorize_item_wait);
        tv_authorize_item_pass = findViewById(R.id.tv_authorize_item_pass);
        tv_authorize_item_reject = findViewById(R.id.tv_authorize_item_reject);
        indicator = findViewById(R.id.indicator);
        viewPager = findViewById(R.id.viewPager);

        tv_wait.setOnClickListener(this);
        tv_launch.setOnClickListener(this);
        tv_authorize_item_all.setOnClickListener(this);
        tv_authorize_item_wait.setOnClickListener(this);
        tv_authorize_item_pass.setOnClickListener(this);
        tv_authorize_item_reject.setOnClickListener(this);

        // Sets the same state as the tv_wait branch of onClick, except that load is not called, so
        // no type code reaches the first page at creation.
        mListType = 153;
        tv_wait.setTextColor(0xFFFFFFFF);
        tv_wait.setBackgroundResource(R.drawable.top_menu_left_selected);
        tv_launch.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff363636));
        tv_launch.setBackground(null);

        adapter = new AuthorizeFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The limit equals the page count (4), so the pager keeps all four fragments created, and
        // the page 0 fragment in mList stays live whichever page is shown.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // Posted so the labels are marked after the pager has handled its adapter and current
        // item, instead of waiting for a page-change callback for the first page.
        viewPager.post(() -> onPageSelected(viewPager.getCurrentItem()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.tv_wait) {
            tv_wait.setTextColor(0xFFFFFFFF);
            tv_wait.setBackgroundResource(R.drawable.top_menu_left_selected);
            tv_launch.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff363636));
            tv_launch.setBackground(null);

            mListType = 153;
            load(mListType);
        } else if (id == R.id.tv_launch) {
            tv_wait.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff363636));
            tv_wait.setBackground(null);
            tv_launch.setTextColor(0xFFFFFFFF);
            tv_launch.setBackgroundResource(R.drawable.top_menu_right_selected);

            mListType = 256;
            load(mListType);
        } else if (id == R.id.tv_authorize_item_all) {
            // Tab labels only move the pager; onPageSelected sets their selected state afterwards.
            viewPager.setCurrentItem(0);
        } else if (id == R.id.tv_authorize_item_wait) {
            viewPager.setCurrentItem(1);
        } else if (id == R.id.tv_authorize_item_pass) {
            viewPager.setCurrentItem(2);
        } else if (id == R.id.tv_authorize_item_reject) {
            viewPager.setCurrentItem(3);
        }
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        // Subscribes to the action that AuthorizeNotificationActivity broadcasts after an approve
        // or reject returns -1.
        return ReceiveInfo.get(new String[]{"com.bradarel.broadcast.action.refresh.authorize"});
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        if ("com.bradarel.broadcast.action.refresh.authorize".equals(action)) {
            load(mListType);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Passes the page and the fraction (0 to 1) scrolled toward the next page, so the
        // indicator follows the swipe.
        indicator.smoothScrollTo(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        // Exactly one label is selected for positions 0 to 3; any other position leaves the labels
        // as they were.
        if (position == 0) {
            tv_authorize_item_all.setSelected(true);
            tv_authorize_item_wait.setSelected(false);
            tv_authorize_item_pass.setSelected(false);
            tv_authorize_item_reject.setSelected(false);
        } else if (position == 1) {
            tv_authorize_item_all.setSelected(false);
            tv_authorize_item_wait.setSelected(true);
            tv_authorize_item_pass.setSelected(false);
            tv_authorize_item_reject.setSelected(false);
        } else if (position == 2) {
            tv_authorize_item_all.setSelected(false);
            tv_authorize_item_wait.setSelected(false);
            tv_authorize_item_pass.setSelected(true);
            tv_authorize_item_reject.setSelected(false);
        } else if (position == 3) {
            tv_authorize_item_all.setSelected(false);
            tv_authorize_item_wait.setSelected(false);
            tv_authorize_item_pass.setSelected(false);
            tv_authorize_item_reject.setSelected(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void load(int type) {
        // getItem(0) reads mList, which instantiateItem keeps pointing at the fragment in use.
        // Pages 1 to 3 are never given the type code.
        AuthorizeF fragment = adapter.getItem(0);
        if (fragment instanceof AuthorizeToAll) {
            ((AuthorizeToAll) fragment).load(type);
        }
    }

    public ArrayList<AuthorizeF> getFragments() {
        // Returns the adapter's own list, so callers see the replacements made by instantiateItem.
        return adapter.mList;
    }

    /**
     * Holds four pages in the order All, Wait, Pass, Reject, matching the positions 0 to 3 used by
     * the tab labels.
     */
    public static class AuthorizeFragmentAdapter extends FragmentPagerAdapter {
        ArrayList<AuthorizeF> mList = new ArrayList<>();

        public AuthorizeFragmentAdapter(@NonNull FragmentManager fm) {
            super(fm);
            mList.add(new AuthorizeToAll());
            mList.add(new AuthorizeToWait());
            mList.add(new AuthorizeToPass());
            mList.add(new AuthorizeToReject());
        }

        @NonNull
        @Override
        public AuthorizeF getItem(int position) {
            return mList.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Restored fragments are reused by the pager, so mList must point at the ones in use.
            AuthorizeF fragment = (AuthorizeF) super.instantiateItem(container, position);
            // For example, after the activity is recreated, position 0 holds the restored
            // AuthorizeToAll instead of the one built in the constructor, so load reaches the
            // shown fragment.
            mList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the size of mList and the four tab labels; onCreate also uses it as the
            // offscreen limit.
            return 4;
        }
    }
}
