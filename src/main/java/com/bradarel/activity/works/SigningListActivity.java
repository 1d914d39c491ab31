/*
 * Shows document signings in two modes chosen by the top buttons: type 153 (waiting) or type 256
 * (launched). A two-page ViewPager holds the SigningTab1 and SigningTab2 fragments. Switching mode
 * restyles the buttons, relabels both tabs, stores the type in mListType and calls load on every
 * fragment in the adapter's list. The activity exposes the type through getListType. Taps on the
 * tab rows move the pager, and page events drive the indicator and the selected state of the tab
 * labels. A refresh broadcast is forwarded to every fragment.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.ViewPagerIndicator;

import java.util.ArrayList;

public class SigningListActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private SigningFragmentAdapter adapter;

    private TextView tv_wait;
    private TextView tv_launch;
    private TextView tv_doc_signing_list_tab_1;
    private TextView tv_doc_signing_list_tab_2;

    private ViewPagerIndicator indicator;
    private ViewPager viewPager;
    /**
     * Current mode, 153 or 256. It starts at 153 in onCreate and changes only in onClick.
     */
    private int mListType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_signing_list);

        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_wait = findViewById(R.id.tv_wait);
        tv_launch = findViewById(R.id.tv_launch);

        RelativeLayout layout_doc_signing_list_tab_1 = findViewById(R.id.layout_doc_signing_list_tab_1);
        tv_doc_signing_list_tab_1 = findViewById(R.id.tv_doc_signing_list_tab_1);

        RelativeLayout layout_doc_signing_list_tab_2 = findViewById(R.id.layout_doc_signing_list_tab_2);
        tv_doc_signing_list_tab_2 = findViewById(R.id.tv_doc_signing_list_tab_2);

        indicator = findViewById(R.id.indicator);
        viewPager = findViewById(R.id.viewPager);

        tv_wait.setOnClickListener(this);
        tv_launch.setOnClickListener(this);
        layout_doc_signing_list_tab_1.setOnClickListener(this);
        layout_doc_signing_list_tab_2.setOnClickListener(this);

        // Sets the same state as the tv_wait branch of onClick but does not call load, because
        // each tab fragment loads by itself in onActivityCreated.
        tv_wait.setTextColor(Color.WHITE);
        tv_wait.setBackgroundResource(R.drawable.top_menu_left_selected);

        tv_launch.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff363636));
        tv_launch.setBackground(null);
        // list of signings waiting for the user
        mListType = 153;

        tv_doc_signing_list_tab_1.setText(R.string.signing_list_tab_1);
        tv_doc_signing_list_tab_2.setText(R.string.signing_list_tab_2);

        adapter = new SigningFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // With only two pages, this keeps both fragments attached, so load() and onReceive() reach
        // fragments that still have their views.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // Calling setCurrentItem(0) on a pager already at 0 fires no selection callback, so the
        // label state is set by hand once the posted runnable runs after layout.
        viewPager.post(() -> onPageSelected(viewPager.getCurrentItem()));
    }


    @Override
    public void onClick(View v) {
        // Mode buttons restyle the buttons and reload both tabs. Tab rows only move the pager, and
        // the label highlight then follows through onPageSelected.
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.tv_wait) {
            tv_wait.setTextColor(Color.WHITE);
            tv_wait.setBackgroundResource(R.drawable.top_menu_left_selected);

            tv_launch.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff363636));
            tv_launch.setBackground(null);
            mListType = 153;
            tv_doc_signing_list_tab_1.setText(R.string.signing_list_tab_1);
            tv_doc_signing_list_tab_2.setText(R.string.signing_list_tab_2);
            // Both tabs reload with the new type and a true flag. For example, tapping tv_launch
            // sends load(256, true) to SigningTab1 and SigningTab2.
            load(mListType);
        } else if (id == R.id.tv_launch) {
            tv_wait.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff363636));
            tv_wait.setBackground(null);
            tv_launch.setTextColor(Color.WHITE);
            tv_launch.setBackgroundResource(R.drawable.top_menu_right_selected);
            // list of signings launched by the user
            mListType = 256;
            tv_doc_signing_list_tab_1.setText(R.string.signing_list_tab_3);
            tv_doc_signing_list_tab_2.setText(R.string.signing_list_tab_4);
            load(mListType);
        } else if (id == R.id.layout_doc_signing_list_tab_1) {
            viewPager.setCurrentItem(0);
        } else if (id == R.id.layout_doc_signing_list_tab_2) {
            viewPager.setCurrentItem(1);
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Moves the indicator with the drag. Halfway from the first tab to the second arrives as
        // position 0 with offset 0.5.
        indicator.smoothScrollTo(position, positionOffset);
    }
    @Override
    public void onPageSelected(int position) {
        // getCount returns 2, so only positions 0 and 1 occur and exactly one label is selected.
        if (position == 0) {
            tv_doc_signing_list_tab_1.setSelected(true);
            tv_doc_signing_list_tab_2.setSelected(false);
        }

        if (position == 1) {
            tv_doc_signing_list_tab_1.setSelected(false);
            tv_doc_signing_list_tab_2.setSelected(true);
        }
    }
    @Override
    public void onPageScrollStateChanged(int state) {
    }


    /**
     * Fragments are held in a list; instantiateItem stores the attached instances there, which
     * load() and onReceive() also walk.
     */
    public static class SigningFragmentAdapter extends FragmentPagerAdapter {
        /**
         * Starts with freshly built fragments. instantiateItem then replaces each entry with the
         * instance the FragmentManager actually attaches, which can be a restored fragment rather
         * than one built here.
         */
        ArrayList<SigningF> mList;

        SigningFragmentAdapter(FragmentManager fm) {
            super(fm);
            mList = new ArrayList<>();
            mList.add(new SigningTab1());
            mList.add(new SigningTab2());
        }

        @Override
        public SigningF getItem(int i) {
            // FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for
            // the position.
            return mList.get(i);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SigningF fragment = (SigningF) super.instantiateItem(container, position);
            // Keeps the list in step with the attached fragment, so broadcasts and reloads go to
            // the live instance.
            mList.set(position, fragment);
            return fragment;
        }
        @Override
        public int getCount() {
            return 2;
        }
    }


    @Override
    protected ReceiveInfo onReceiveInfo() {
        // Subscribes to the one refresh action handled in onReceive.
        return ReceiveInfo.get(new String[]{"com.bradarel.broadcast.action.refresh.doc.signing"});
    }
    @Override
    protected void onReceive(Intent intent, String action) {
        if (action.equals("com.bradarel.broadcast.action.refresh.doc.signing")) {
            // Each fragment gets the intent with the application context.
            for (SigningF fragment : adapter.mList) {
                fragment.onReceive(getApplicationContext(), intent, action);
            }
        }
    }


    private void load(int listType) {
        // When there is no list, no fragment is reloaded.
        if (adapter.mList == null) {
            return;
        }

        for (SigningF fragment : adapter.mList) {
            fragment.load(listType, true);
        }
    }


    /**
     * Returns 153 or 256, whichever mode the buttons last set.
     */
    public int getListType() {
        return mListType;
    }
}
