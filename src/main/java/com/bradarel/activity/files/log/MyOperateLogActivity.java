/*
 * Hosts the three operate-log tabs (all, download, edit) in a ViewPager driven by a fixed
 * three-page fragment adapter. Clicking a header TextView moves the pager, and every page change
 * sets exactly one header selected while the scroll offset moves the indicator. Broadcast actions
 * listed in onFilters arrive at onReceive and are forwarded to every fragment in the adapter's
 * list. Fragments read that same list through getFragments to push data into their sibling tabs.
 */
package com.bradarel.activity.files.log;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.log.Log;
import com.bradarel.widget.ViewPagerIndicator;

import java.util.ArrayList;

public class MyOperateLogActivity extends ClouDocActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    static final String TAG = MyOperateLogActivity.class.getName();

    RelativeLayout layout_back;
    TextView tv_all;
    TextView tv_download;
    TextView tv_edit;
    ViewPagerIndicator indicator;
    ViewPager viewPager;

    MyOperateFragmentAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_operate_my);
        layout_back = (RelativeLayout) findViewById(R.id.layout_back);
        tv_all = (TextView) findViewById(R.id.tv_all);
        tv_download = (TextView) findViewById(R.id.tv_download);
        tv_edit = (TextView) findViewById(R.id.tv_edit);
        indicator = (ViewPagerIndicator) findViewById(R.id.indicator);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        layout_back.setOnClickListener(this);
        tv_all.setOnClickListener(this);
        tv_download.setOnClickListener(this);
        tv_edit.setOnClickListener(this);

        mAdapter = new MyOperateFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
        // A limit of 3 keeps all three pages alive, so tabs that are not on screen still have
        // views and adapters when pull or onReceive reaches them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // Header selection is set directly to match page 0 rather than waiting for onPageSelected,
        // because the pager already starts on item 0.
        tv_all.setSelected(true);
        tv_download.setSelected(false);
        tv_edit.setSelected(false);
        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_back) {
            finish();
        } else if (id == R.id.tv_all) {
            // The guard skips a redundant page switch when the tapped tab is already showing.
            if (viewPager.getCurrentItem() != 0) viewPager.setCurrentItem(0);
        } else if (id == R.id.tv_download) {
            if (viewPager.getCurrentItem() != 1) viewPager.setCurrentItem(1);
        } else if (id == R.id.tv_edit) {
            if (viewPager.getCurrentItem() != 2) viewPager.setCurrentItem(2);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Moves the indicator with the swipe; for example, halfway from page 0 to page 1 gives
        // position 0 and offset 0.5.
        indicator.smoothScrollTo(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        // Exactly one header is selected per position; getCount returns 3, so positions 0 to 2
        // cover every page.
        if (position == 0) {
            tv_all.setSelected(true);
            tv_download.setSelected(false);
            tv_edit.setSelected(false);
        } else if (position == 1) {
            tv_all.setSelected(false);
            tv_download.setSelected(true);
            tv_edit.setSelected(false);
        } else if (position == 2) {
            tv_all.setSelected(false);
            tv_download.setSelected(false);
            tv_edit.setSelected(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected ArrayList<String> onFilters() {
        ArrayList<String> filters = new ArrayList<>();
        // The refresh-log action is the one MyOperateLogF.loadLog sends, so a reload asked for by
        // any tab comes back here and reaches all of them.
        filters.add("com.bradarel.service.io.action.broadcast.complete");
        filters.add("com.bradarel.broadcast.action.refresh.log");
        filters.add("com.bradarel.broadcast.action.refresh");
        return filters;
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        // Nothing is forwarded until onCreate has built the adapter.
        if (mAdapter == null || mAdapter.fragments == null) return;
        ArrayList<MyOperateLogF> fragments = mAdapter.fragments;
        for (MyOperateLogF fragment : fragments) fragment.onReceive(getApplicationContext(), intent, action);
    }

    /**
     * Returns the adapter's live list, not a copy, and needs onCreate to have run first;
     * MyOperateLogF.pull iterates it to fill every tab.
     */
    public ArrayList<MyOperateLogF> getFragments() {
        return mAdapter.fragments;
    }

    /**
     * Fragments are created here and held by the adapter; instances the pager restores replace
     * them in the list, so the list always holds the attached instances.
     */
    public class MyOperateFragmentAdapter extends FragmentPagerAdapter {
        /**
         * Index order is page order: 0 all, 1 download, 2 edit, matching the header ids in onClick
         * and onPageSelected.
         */
        ArrayList<MyOperateLogF> fragments;

        MyOperateFragmentAdapter(FragmentManager supportFM) {
            super(supportFM);
            this.fragments = new ArrayList<>();
            fragments.add(new MyOperateLogToAll());
            fragments.add(new MyOperateLogToDownload());
            fragments.add(new MyOperateLogToEdit());
        }

        @Override
        public MyOperateLogF getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter returns a fragment the FragmentManager already holds for this
            // position and calls getItem only when none exists.
            Object item = super.instantiateItem(container, position);
            fragments.set(position, (MyOperateLogF) item);
            return item;
        }

        @Override
        public int getCount() {
            // Must stay equal to the list size and to the number of headers.
            return 3;
        }
    }
}
