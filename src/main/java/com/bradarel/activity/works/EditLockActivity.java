/*
 * Hosts two edit-lock pages, the approval list and the editing list, in a ViewPager with a sliding
 * indicator. The two tabs switch pages, and onPageSelected marks the matching tab. The clear icon
 * casts the first page to EditLockToApply and asks it to clear all records. An edit-lock refresh
 * broadcast is forwarded to every page fragment that is currently added and not detached.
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

public class EditLockActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    static final String TAG = ProcessListActivity.class.getName();

    EditLockFragmentAdapter adapter;
    RelativeLayout layout_back;
    ImageView iv_clear;
    TextView tv_edit_lock_apply;
    TextView tv_edit_lock_edit;
    ViewPagerIndicator indicator;
    ViewPager viewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_lock);
        layout_back = findViewById(R.id.layout_back);
        iv_clear = findViewById(R.id.iv_clear);
        tv_edit_lock_apply = findViewById(R.id.tv_edit_lock_apply);
        tv_edit_lock_edit = findViewById(R.id.tv_edit_lock_edit);
        indicator = findViewById(R.id.indicator);
        viewPager = findViewById(R.id.viewPager);
        layout_back.setOnClickListener(this);
        iv_clear.setOnClickListener(this);
        tv_edit_lock_apply.setOnClickListener(this);
        tv_edit_lock_edit.setOnClickListener(this);
        adapter = new EditLockFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Two pages and a limit of 2 keep both fragments alive, so both can take a forwarded
        // broadcast.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // The pager is already at page 0, which is not reported as a page change, so calling
        // onPageSelected directly sets the initial tab state.
        onPageSelected(0);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.layout_back) {
            finish();
        } else if (id == R.id.iv_clear) {
            ((EditLockToApply) adapter.getItem(0)).onClear();
        } else if (id == R.id.tv_edit_lock_apply) {
            viewPager.setCurrentItem(0);
        } else if (id == R.id.tv_edit_lock_edit) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        return ReceiveInfo.get(new String[]{"com.bradarel.broadcast.action.refresh.edit.lock"});
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        // Only this action is forwarded, even though the approval page also reacts to the general
        // refresh action.
        if (action.equals("com.bradarel.broadcast.action.refresh.edit.lock")) {
            // Detached or not yet added fragments are skipped; such a fragment has no views, so its
            // refresh must not run.
            for (AppCompatFragment fragment : adapter.mList) {
                if (fragment.isDetached() || !fragment.isAdded()) {
                    continue;
                }
                fragment.onReceive(this, intent, action);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float offset, int pixels) {
        // The indicator tracks the scroll fraction as the page moves.
        indicator.smoothScrollTo(position, offset);
    }

    @Override
    public void onPageSelected(int position) {
        if (position == 0) {
            tv_edit_lock_apply.setSelected(true);
            tv_edit_lock_edit.setSelected(false);
        } else if (position == 1) {
            tv_edit_lock_apply.setSelected(false);
            tv_edit_lock_edit.setSelected(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    public static class EditLockFragmentAdapter extends FragmentPagerAdapter {
        ArrayList<AppCompatFragment> mList;

        /**
         * Order matters: the clear handler casts page 0 to EditLockToApply, so that fragment has
         * to stay first.
         */
        EditLockFragmentAdapter(FragmentManager manager) {
            super(manager);
            mList = new ArrayList<>();
            mList.add(new EditLockToApply());
            mList.add(new EditLockToEditing());
        }

        @Override
        public AppCompatFragment getItem(int position) {
            return mList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment manager can return a fragment it already holds in place of the one
            // built in the constructor. Storing it in mList makes onReceive and the clear handler
            // act on the live fragment, not on an unattached copy.
            AppCompatFragment fragment = (AppCompatFragment) super.instantiateItem(container, position);
            mList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
