/*
 * Shows four pages of process lists in a ViewPager, with four header TextViews acting as tabs and
 * a ViewPagerIndicator tracking the swipe. Tapping a header moves the pager, and each page change
 * marks exactly one header as selected, so the two directions stay consistent. The adapter builds
 * the four fragments once and keeps them in mList. A refresh broadcast is forwarded to every
 * fragment in that list. The plus button opens the template picker.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.widget.ViewPagerIndicator;

import java.util.ArrayList;

public class ProcessListActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    RelativeLayout layout_back;
    ImageView iv_add;

    TextView tv_process_todo;
    TextView tv_process_launch;
    TextView tv_process_done;
    TextView tv_process_complete;

    ViewPagerIndicator indicator;
    ViewPager viewPager;
    /**
     * Kept as a field because onReceive walks adapter.mList to reach the live fragments.
     */
    ProcessFragmentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_list);
        layout_back = findViewById(R.id.layout_back);
        iv_add = findViewById(R.id.iv_add);
        tv_process_todo = findViewById(R.id.tv_process_todo);
        tv_process_launch = findViewById(R.id.tv_process_launch);
        tv_process_done = findViewById(R.id.tv_process_done);
        tv_process_complete = findViewById(R.id.tv_process_complete);
        indicator = findViewById(R.id.indicator);
        viewPager = findViewById(R.id.viewPager);
        layout_back.setOnClickListener(this);
        iv_add.setOnClickListener(this);
        tv_process_todo.setOnClickListener(this);
        tv_process_launch.setOnClickListener(this);
        tv_process_done.setOnClickListener(this);
        tv_process_complete.setOnClickListener(this);

        /* 初始化Fragment适配器 */
        adapter = new ProcessFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // With only four pages, a limit of 4 keeps every page's fragment attached instead of
        // rebuilding pages that scroll out of view.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(this);

        // Header state is set by hand so it matches page 0, the pager's starting item.
        tv_process_todo.setSelected(true);
        tv_process_launch.setSelected(false);
        tv_process_done.setSelected(false);
        tv_process_complete.setSelected(false);
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_back) {
            finish();
        } else if (id == R.id.iv_add) {
            Intent intent = new Intent(getApplicationContext(), ProcessTemplateActivity.class);
            startActivity(intent);
        } else if (id == R.id.tv_process_todo) {   // 待我审核
            // Header index matches adapter order: 0 to-do, 1 launched, 2 done, 3 complete; the
            // check skips a move to the page already shown.
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            }
        } else if (id == R.id.tv_process_launch) { // 我发起的
            if (viewPager.getCurrentItem() != 1) {
                viewPager.setCurrentItem(1);
            }
        } else if (id == R.id.tv_process_done) {   // 经我审核
            if (viewPager.getCurrentItem() != 2) {
                viewPager.setCurrentItem(2);
            }
        } else if (id == R.id.tv_process_complete) { // 审核完成
            if (viewPager.getCurrentItem() != 3) {
                viewPager.setCurrentItem(3);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The indicator follows the finger, not just the final page; for example position 1 with
        // offset 0.5 puts it halfway between the second and third headers.
        indicator.smoothScrollTo(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        // Each branch selects one header and clears the other three; a position outside 0..3 would
        // leave the headers unchanged.
        if (position == 0) {
            tv_process_todo.setSelected(true);
            tv_process_launch.setSelected(false);
            tv_process_done.setSelected(false);
            tv_process_complete.setSelected(false);
        } else if (position == 1) {
            tv_process_todo.setSelected(false);
            tv_process_launch.setSelected(true);
            tv_process_done.setSelected(false);
            tv_process_complete.setSelected(false);
        } else if (position == 2) {
            tv_process_todo.setSelected(false);
            tv_process_launch.setSelected(false);
            tv_process_done.setSelected(true);
            tv_process_complete.setSelected(false);
        } else if (position == 3) {
            tv_process_todo.setSelected(false);
            tv_process_done.setSelected(false);
            tv_process_launch.setSelected(false);
            tv_process_complete.setSelected(true);
        }
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        // Only the refresh action is handled, and it must match the string returned by
        // onReceiveInfo.
        if (action.equals("com.bradarel.broadcast.action.refresh.process")) {
            if (adapter.mList == null) {
                return;
            }
            // After instantiateItem has run, these are the fragment instances the pager actually
            // displays, including ones restored by the FragmentManager.
            for (AppCompatFragment item : adapter.mList) {
                item.onReceive(this, intent, action);
            }
        }
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        // Lists the one action this screen handles; keep it identical to the check in onReceive.
        return ReceiveInfo.get(new String[]{"com.bradarel.broadcast.action.refresh.process"});
    }

    public void tab(int position, int num) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public class ProcessFragmentAdapter extends FragmentPagerAdapter {
        /**
         * List order defines page order and must stay aligned with the header indices used in
         * onClick and onPageSelected.
         */
        ArrayList<AppCompatFragment> mList;

        public ProcessFragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            mList = new ArrayList<>();
            mList.add(new ProcessToDo());
            mList.add(new ProcessLaunch());
            mList.add(new ProcessDone());
            mList.add(new ProcessComplete());
        }

        @Override
        public AppCompatFragment getItem(int position) {
            // Returns the prebuilt fragment rather than a new one, so getItem and mList refer to
            // the same object.
            return mList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Restored fragments are reused by the pager, so mList must point at the ones in use.
            AppCompatFragment fragment = (AppCompatFragment) super.instantiateItem(container, position);
            // Swapping the entry in place keeps later broadcasts from reaching a detached fragment
            // that was created but never shown.
            mList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at 4; it must equal mList's size and the number of header tabs.
            return 4;
        }
    }
}
