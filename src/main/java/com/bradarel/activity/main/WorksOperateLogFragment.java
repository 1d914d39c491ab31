/*
 * Hosts five log pages in a ViewPager under a row of five tab labels. Tapping a label switches the
 * page, selecting a page updates which label is selected, and scrolling moves the indicator. A
 * refresh broadcast, loadLog and both onLoad overloads each forward the call to every page held in
 * the adapter's list. Views are bound in onCreateView, so onActivityCreated depends on that
 * binding having run first. The forwarding methods also need the adapter that onActivityCreated
 * creates.
 */
package com.bradarel.activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.adapter.LogBizAdapter;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.main.works.OperateLogF;
import com.bradarel.activity.main.works.OperateLogToAll;
import com.bradarel.activity.main.works.OperateLogToCreate;
import com.bradarel.activity.main.works.OperateLogToDelete;
import com.bradarel.activity.main.works.OperateLogToDownload;
import com.bradarel.activity.main.works.OperateLogToEdit;
import com.bradarel.log.Log;
import com.bradarel.widget.ViewInject;
import com.bradarel.widget.ViewPagerIndicator;

import java.util.ArrayList;

public class WorksOperateLogFragment extends ClouDocFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    static final String TAG = WorksOperateLogFragment.class.getName();


    @ViewInject.id(R.id.indicator)
    ViewPagerIndicator indicator;

    @ViewInject.id(R.id.tv_all)
    TextView tv_all;
    @ViewInject.id(R.id.tv_download)
    TextView tv_download;
    @ViewInject.id(R.id.tv_edit)
    TextView tv_edit;
    @ViewInject.id(R.id.tv_add)
    TextView tv_add;
    @ViewInject.id(R.id.tv_delete)
    TextView tv_delete;

    @ViewInject.id(R.id.viewPager)
    ViewPager viewPager;

    OperateLogAdapter adapter;

    /**
     * Only the refresh action is handled, and it reloads every page; any other action is ignored.
     */
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals("ACTION_BROADCAST_REFRESH_FILES_LOG")) {
            loadLog();
        }
    }

    /**
     * The pages are held in mList; instantiateItem stores the instance the pager actually uses,
     * including restored ones, so the fan-out methods below reach the live pages.
     */
    public class OperateLogAdapter extends FragmentStatePagerAdapter{

        /**
         * List order fixes the page indexes used everywhere else: 0 all, 1 download, 2 edit, 3
         * create, 4 delete, matching the label order in onClick and onPageSelected.
         */
        ArrayList<OperateLogF> mList = new ArrayList<>();
        public OperateLogAdapter(FragmentManager fm) {
            super(fm);
            mList.add(new OperateLogToAll());
            mList.add(new OperateLogToDownload());
            mList.add(new OperateLogToEdit());
            mList.add(new OperateLogToCreate());
            mList.add(new OperateLogToDelete());
        }

        @Override
        public OperateLogF getItem(int position) {
            // Returns the pre-built instance instead of creating one; pages restored from saved
            // state come back through instantiateItem rather than here.
            return mList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            OperateLogF fragment = (OperateLogF) super.instantiateItem(container, position);
            mList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at 5 and must equal the size of mList, or getItem would index past its end.
            return 5;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        tv_all.setOnClickListener(this);
        tv_download.setOnClickListener(this);
        tv_edit.setOnClickListener(this);
        tv_add.setOnClickListener(this);
        tv_delete.setOnClickListener(this);

        // The child fragment manager nests the pages under this fragment, so they are saved and
        // restored with it.
        adapter = new OperateLogAdapter(getChildFragmentManager());

        // With five pages, a limit of five keeps every page instantiated, so instantiateItem has
        // put each live instance into mList before the forwarding methods walk it.
        viewPager.setOffscreenPageLimit(5);
        // Registered before setAdapter so page events from the first layout are not missed.
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(adapter);

        // Setting item 0 while the pager is already on 0 does not call onPageSelected, so the
        // initial label selection is set by hand below.
        viewPager.setCurrentItem(0);
        tv_all.setSelected(true);
        tv_download.setSelected(false);
        tv_edit.setSelected(false);
        tv_add.setSelected(false);
        tv_delete.setSelected(false);

        Log.i(TAG, "onActivityCreated()");
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.f_work_operate_log, container, false);
        // Fills the annotated fields from this layout; they stay null until this runs.
        ViewInject.inject(this, view);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_all:
                // Skips the call when the tapped label's page is already showing.
                if(viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0);
                }
                break;
            case R.id.tv_download:
                if(viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1);
                }
                break;
            case R.id.tv_edit:
                if(viewPager.getCurrentItem() != 2) {
                    viewPager.setCurrentItem(2);
                }
                break;
            case R.id.tv_add:
                if(viewPager.getCurrentItem() != 3) {
                    viewPager.setCurrentItem(3);
                }
                break;
            case R.id.tv_delete:
                if(viewPager.getCurrentItem() != 4) {
                    viewPager.setCurrentItem(4);
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The offset is the fraction scrolled toward the next page; halfway from page 1 to page 2
        // gives position 1 and offset 0.5, placing the indicator between those labels.
        indicator.smoothScrollTo(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        // Exactly one label is selected at a time, the one whose index equals the selected page; a
        // position outside 0 to 4 leaves the labels unchanged.
        if(position == 0) {
            tv_all.setSelected(true);
            tv_download.setSelected(false);
            tv_edit.setSelected(false);
            tv_add.setSelected(false);
            tv_delete.setSelected(false);
        }else if(position == 1) {
            tv_all.setSelected(false);
            tv_download.setSelected(true);
            tv_edit.setSelected(false);
            tv_add.setSelected(false);
            tv_delete.setSelected(false);
        }else if(position == 2) {
            tv_all.setSelected(false);
            tv_download.setSelected(false);
            tv_edit.setSelected(true);
            tv_add.setSelected(false);
            tv_delete.setSelected(false);
        }else if(position == 3) {
            tv_all.setSelected(false);
            tv_download.setSelected(false);
            tv_edit.setSelected(false);
            tv_add.setSelected(true);
            tv_delete.setSelected(false);
        }else if(position == 4) {
            tv_all.setSelected(false);
            tv_download.setSelected(false);
            tv_edit.setSelected(false);
            tv_add.setSelected(false);
            tv_delete.setSelected(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Passes the same list to every page in index order; each page's handling is its own.
     */
    public void onLoad(ArrayList<LogBizAdapter.ItemInfo> list) {
        for (OperateLogF log : adapter.mList) {
            log.onLoad(list);
        }
    }

    /**
     * Same fan-out for a single item.
     */
    public void onLoad(LogBizAdapter.ItemInfo item) {
        for (OperateLogF log : adapter.mList) {
            log.onLoad(item);
        }
    }

    /**
     * Asks every page to reload its log; the refresh broadcast also ends here.
     */
    public void loadLog() {
        for (OperateLogF log : adapter.mList) {
            log.loadLog();
        }
    }
}
