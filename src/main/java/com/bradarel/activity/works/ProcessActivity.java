/*
 * Shows four process lists as the pages of a ViewPager, with four tab labels and an indicator. Tab
 * clicks move the pager, and the pager's callbacks flow back to the tabs: onPageSelected marks the
 * matching label selected and onPageScrolled drives the indicator. The inner adapter builds one
 * fragment per page and keeps the live instances in its list, which onReceive walks to hand each
 * process-refresh broadcast to every page.
 */
package com.bradarel.activity.works;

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
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.base.SwipeBackActivity;
import com.bradarel.broadcast.InternalAction;
import com.bradarel.log.Log;
import com.bradarel.widget.ViewInject;
import com.bradarel.widget.ViewPagerIndicator;

import java.util.ArrayList;

@SuppressWarnings("all")
public class ProcessActivity extends SwipeBackActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    static final String TAG = ProcessActivity.class.getName();
    @ViewInject.id(R.id.layout_back)
    RelativeLayout layout_back;
    @ViewInject.id(R.id.tv_process_todo)
    TextView tv_process_todo;
    @ViewInject.id(R.id.tv_process_launch)
    TextView tv_process_launch;
    @ViewInject.id(R.id.tv_process_done)
    TextView tv_process_done;
    @ViewInject.id(R.id.tv_process_complete)
    TextView tv_process_complete;
    @ViewInject.id(R.id.indicator)
    ViewPagerIndicator indicator;
    @ViewInject.id(R.id.viewPager)
    ViewPager viewPager;
    ProcessFragmentAdapter adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);
        // Binding has to run before the listener setup below, which dereferences the annotated
        // view fields.
        ViewInject.inject(this);
        layout_back.setOnClickListener(this);
        tv_process_todo.setOnClickListener(this);
        tv_process_launch.setOnClickListener(this);
        tv_process_done.setOnClickListener(this);
        tv_process_complete.setOnClickListener(this);
        adapter = new ProcessFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // With four pages, no page has more than three neighbours, so a limit of 4 keeps every
        // page instantiated and each list entry an attached fragment that onReceive can reach.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // The first label is selected by hand because setCurrentItem(0) on a pager already at item
        // 0 does not call onPageSelected.
        tv_process_todo.setSelected(true);
        tv_process_launch.setSelected(false);
        tv_process_done.setSelected(false);
        tv_process_complete.setSelected(false);
        Log.v(TAG, "onCreate()");
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }

    @Override public void onClick(View v) {
        // Each label maps to a fixed page index, 0 to 3, in the adapter's fragment order; clicking
        // the current page's label does nothing, and any other click moves the pager, after which
        // onPageSelected updates the labels.
        switch (v.getId()) {
            case R.id.layout_back:
                finish();
                break;
            case R.id.tv_process_todo://待办
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0);
                }
                break;
            case R.id.tv_process_launch://发起
                if (viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1);
                }
                break;
            case R.id.tv_process_done://已办
                if (viewPager.getCurrentItem() != 2) {
                    viewPager.setCurrentItem(2);
                }
                break;
            case R.id.tv_process_complete://完结
                if (viewPager.getCurrentItem() != 3) {
                    viewPager.setCurrentItem(3);
                }
                break;
        }
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the leftmost visible page and positionOffset the fraction scrolled past it,
        // so position 1 with 0.5 puts the indicator halfway between the second and third tabs.
        indicator.smoothScrollTo(position, positionOffset);
    }

    public void tab(int index, int count) {
    }

    /**
     * Exactly one label ends up selected for positions 0 to 3, and swipe-back stays enabled only
     * on the first page; any other position leaves everything unchanged.
     */
    @Override public void onPageSelected(int position) {
        if (position == 0) {
            tv_process_todo.setSelected(true);
            tv_process_launch.setSelected(false);
            tv_process_done.setSelected(false);
            tv_process_complete.setSelected(false);
            setSwipeBackEnable(true);
        } else if (position == 1) {
            tv_process_todo.setSelected(false);
            tv_process_launch.setSelected(true);
            tv_process_done.setSelected(false);
            tv_process_complete.setSelected(false);
            setSwipeBackEnable(false);
        } else if (position == 2) {
            tv_process_todo.setSelected(false);
            tv_process_launch.setSelected(false);
            tv_process_done.setSelected(true);
            tv_process_complete.setSelected(false);
            setSwipeBackEnable(false);
        } else if (position == 3) {
            tv_process_todo.setSelected(false);
            tv_process_done.setSelected(false);
            tv_process_launch.setSelected(false);
            tv_process_complete.setSelected(true);
            setSwipeBackEnable(false);
        }
    }

    @Override public void onPageScrollStateChanged(int state) {
    }

    @Override protected void onReceive(Intent intent, String action) {
        // Matches on the intent's own action, not the action parameter, then passes both to every
        // fragment, so hidden pages get the broadcast too.
        if (intent.getAction().equals(InternalAction.ACTION_BROADCAST_REFRESH_PROCESS)) {
            if (adapter.mList != null) {
                for (AppCompatFragment fragment : adapter.mList) {
                    fragment.onReceive(this, intent, action);
                }
            }
        }
    }

    /**
     * Fragments are created when the adapter is built and are held in mList; instances the pager
     * restores replace them in the list, so the list always holds the attached instances.
     */
    public class ProcessFragmentAdapter extends FragmentPagerAdapter {
        /**
         * Entry i is the fragment for page i, so the order of the adds below fixes which tab shows
         * which list.
         */
        ArrayList<AppCompatFragment> mList = new ArrayList<>();

        public ProcessFragmentAdapter(FragmentManager fm) {
            super(fm);
            mList.add(new ProcessToDo());
            mList.add(new ProcessLaunch());
            mList.add(new ProcessDone());
            mList.add(new ProcessComplete());
        }

        @Override public AppCompatFragment getItem(int position) {
            return mList.get(position);
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            // On a recreated activity the superclass can return a fragment restored by the
            // FragmentManager instead of calling getItem; writing it back keeps the list pointing
            // at the attached instance. The cast requires that fragment to be an
            // AppCompatFragment.
            Object item = super.instantiateItem(container, position);
            mList.set(position, (AppCompatFragment) item);
            return item;
        }

        @Override public int getCount() {
            return 4;
        }
    }
}
