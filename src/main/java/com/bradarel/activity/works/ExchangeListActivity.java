/*
 * Hosts three exchange lists as ViewPager pages under three clickable tabs and keeps tabs, pager
 * and a sliding indicator in step. Swiping moves the indicator smoothly and marks one tab
 * selected. Clicking a tab moves the pager to that tab's page, which in turn runs the same
 * selection code. The back icon closes the screen.
 */
package com.bradarel.activity.works;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.widget.ViewPagerIndicator;

import java.util.ArrayList;

/**
 * Handles clicks for the back icon and all three tabs in one `onClick`.
 */
public class ExchangeListActivity extends AppCompatActivity implements View.OnClickListener {
    ExchangeListFragmentAdapter mAdapter;
    private TextView tv_tab_1, tv_tab_2, tv_tab_3;
    private ViewPagerIndicator indicator;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_exchange_list);

        findViewById(R.id.iv_back).setOnClickListener(this);

        tv_tab_1 = findViewById(R.id.tv_tab_1);
        tv_tab_2 = findViewById(R.id.tv_tab_2);
        tv_tab_3 = findViewById(R.id.tv_tab_3);
        indicator = findViewById(R.id.indicator);
        viewPager = findViewById(R.id.viewPager);

        tv_tab_1.setOnClickListener(this);
        tv_tab_2.setOnClickListener(this);
        tv_tab_3.setOnClickListener(this);

        mAdapter = new ExchangeListFragmentAdapter(getSupportFragmentManager());
        // A limit of 3 is more than the other two pages need, so no page's view is destroyed when
        // switching tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(mAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The indicator follows the fractional scroll position; for example, position 0
                // with offset 0.5 places it halfway between the first and second tab.
                indicator.smoothScrollTo(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one tab is marked selected for pages 0 to 2; any other position changes
                // nothing.
                if (position == 0) {
                    tv_tab_1.setSelected(true);
                    tv_tab_2.setSelected(false);
                    tv_tab_3.setSelected(false);
                } else if (position == 1) {
                    tv_tab_1.setSelected(false);
                    tv_tab_2.setSelected(true);
                    tv_tab_3.setSelected(false);
                } else if (position == 2) {
                    tv_tab_1.setSelected(false);
                    tv_tab_2.setSelected(false);
                    tv_tab_3.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setCurrentItem(0);
        // The first tab's selected state is set directly here rather than relying on
        // `onPageSelected` for the initial page.
        tv_tab_1.setSelected(true);
        tv_tab_2.setSelected(false);
        tv_tab_3.setSelected(false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            finish();
        } else if (view.getId() == R.id.tv_tab_1) {
            // Each tab moves the pager only when it is not already on that page; the resulting
            // page change updates the tab states.
            if (viewPager.getCurrentItem() != 0) viewPager.setCurrentItem(0);
        } else if (view.getId() == R.id.tv_tab_2) {
            if (viewPager.getCurrentItem() != 1) viewPager.setCurrentItem(1);
        } else if (view.getId() == R.id.tv_tab_3) {
            if (viewPager.getCurrentItem() != 2) viewPager.setCurrentItem(2);
        }
    }

    /**
     * The three fragments are created once in the constructor, and `getItem` hands back those same
     * instances each time.
     */
    public static class ExchangeListFragmentAdapter extends FragmentPagerAdapter {
        ArrayList<AppCompatFragment> fragments;

        ExchangeListFragmentAdapter(@NonNull FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<>();
            fragments.add(new ExchangeLaunchFragment());
            fragments.add(new ExchangeReceiveFragment());
            fragments.add(new ExchangeAuditFragment());
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Fixed at 3, which must match the number of fragments added in the constructor.
            return 3;
        }
    }
}
