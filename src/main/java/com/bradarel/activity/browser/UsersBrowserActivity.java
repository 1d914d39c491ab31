/*
 * Lets the user pick users across up to three swipeable pages and returns the picks to the caller.
 * The organisation tree page is always present. The role page and the contact-group page each
 * appear only when both an app setting and a caller intent extra allow them. Page-change callbacks
 * keep the indicator and the tag labels in step with the pager, and tapping a label moves the
 * pager. On send, the adapter gathers the checked users from every page, plus the contact page's
 * checked group string when that page exists, and finishes with RESULT_OK; with no user checked
 * nothing happens.
 */
package com.bradarel.activity.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.utils.FolderNameUtils;
import com.bradarel.app.Logger;
import com.bradarel.core.http.Json;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.widget.ViewPagerIndicator;

import java.util.ArrayList;

/**
 * 选择用户界面。
 */
public class UsersBrowserActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String DATA_DISABLED_TREE_ROOT = "data_disabled_tree_root";//隐藏组织机构树根节点
    public static final String DATA_DISABLED_TREE_GROUP = "data_disabled_tree_group";//隐藏组织机构树用户分组
    public static final String DATA_ENABLED_ROLE = "data_enabled_role";//启用用户角色
    public static final String DATA_ENABLED_CONTACT = "data_enabled_contact";//启用用户联系人分组
    public static final String DATA_CHECKED_USER = "data_checked";
    public static final String DATA_USER = "data_user";//返回已选中的用户列表
    public static final String DATA_CONTACT = "data_contact";//返回已选中的联系组列表

    private ViewPagerIndicator indicator;
    private ViewPager2 viewPager;
    private TextView tv_tree, tv_role, tv_contact;
    /**
     * Built in onCreate before the page callback is registered; the callback and onClick read its
     * page count to work out which page a position means.
     */
    private UsersFragmentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_users);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_send).setOnClickListener(this);

        LinearLayout layout = findViewById(R.id.layout_tags);
        tv_tree = findViewById(R.id.tv_tree);
        tv_role = findViewById(R.id.tv_role);
        tv_contact = findViewById(R.id.tv_contact);
        indicator = findViewById(R.id.indicator);
        viewPager = findViewById(R.id.viewPager);
        tv_role.setText(FolderNameUtils.role(getApplicationContext()));
        tv_tree.setOnClickListener(this);
        tv_role.setOnClickListener(this);
        tv_contact.setOnClickListener(this);

        Intent intent = getIntent();
        // Every extra defaults to false when absent, so a bare intent gives only the tree page,
        // with its root and groups shown.
        boolean disabledTreeRoot = intent.getBooleanExtra(DATA_DISABLED_TREE_ROOT, false);
        boolean disabledTreeGroup = intent.getBooleanExtra(DATA_DISABLED_TREE_GROUP, false);
        boolean enabledRole = intent.getBooleanExtra(DATA_ENABLED_ROLE, false);
        boolean enabledContact = intent.getBooleanExtra(DATA_ENABLED_CONTACT, false);
        // Only the two tree flags are passed on, as the tree fragment's arguments; the role and
        // contact flags are used here only to decide which pages exist.
        Bundle bundle = new Bundle();
        bundle.putBoolean(DATA_DISABLED_TREE_ROOT, disabledTreeRoot);
        bundle.putBoolean(DATA_DISABLED_TREE_GROUP, disabledTreeGroup);

        boolean enable_role = SettingsUtils.isEnableRole(getApplicationContext());
        boolean enable_contact_group = SettingsUtils.isEnableContactGroup(getApplicationContext());
        ArrayList<AppCompatFragment> fragments = new ArrayList<>();
        UsersTreeFragment treeFragment = new UsersTreeFragment();
        treeFragment.setArguments(bundle);
        fragments.add(treeFragment);
        // Pages are added in a fixed order, so the tree is always position 0, role is position 1
        // when present, and contact is last.
        if (enable_role && enabledRole) fragments.add(new UsersRoleFragment());
        if (enable_contact_group && enabledContact) fragments.add(new UsersContactFragment());
        // With one page the whole tag row is hidden. Otherwise each label's visibility matches
        // whether its page was added; for example, role off and contact on shows the tree and
        // contact labels over pages 0 and 1.
        if (fragments.size() > 1) {
            tv_tree.setVisibility(View.VISIBLE);
            tv_role.setVisibility(enable_role && enabledRole ? View.VISIBLE : View.GONE);
            tv_contact.setVisibility(enable_contact_group && enabledContact ? View.VISIBLE : View.GONE);
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }

        // After a recreation the pager shows the pages the fragment manager restored (tagged "f"
        // and their position), so those take the place of the new ones.
        for (int i = 0; i < fragments.size(); i++) {
            Fragment page = getSupportFragmentManager().findFragmentByTag("f" + i);
            if (page != null) fragments.set(i, (AppCompatFragment) page);
        }
        // The indicator gets one dot per page.
        indicator.setCount(fragments.size());
        adapter = new UsersFragmentAdapter(this, fragments);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // There are at most three pages, so a limit of 3 lets every page stay created beside the
        // current one while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // The indicator moves by the scroll fraction, so it tracks a drag between pages.
                indicator.smoothScrollTo(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // A position alone does not identify a page because the middle pages are optional.
                // Position 1 is role when there are three pages; with two pages it is whichever of
                // role or contact has a visible label. Position 2 exists only with three pages and
                // is contact.
                if (position == 0) {
                    tv_tree.setSelected(true);
                    tv_role.setSelected(false);
                    tv_contact.setSelected(false);
                } else if (position == 1) {
                    if (adapter.getItemCount() == 3) {
                        tv_tree.setSelected(false);
                        tv_role.setSelected(true);
                        tv_contact.setSelected(false);
                    } else if (adapter.getItemCount() == 2) {
                        if (tv_role.getVisibility() == View.VISIBLE) {
                            tv_tree.setSelected(false);
                            tv_role.setSelected(true);
                            tv_contact.setSelected(false);
                        } else if (tv_contact.getVisibility() == View.VISIBLE) {
                            tv_tree.setSelected(false);
                            tv_role.setSelected(false);
                            tv_contact.setSelected(true);
                        }
                    }
                } else if (position == 2) {
                    tv_tree.setSelected(false);
                    tv_role.setSelected(false);
                    tv_contact.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
        // The labels are set here directly for page 0, so the tree label starts highlighted
        // without relying on the callback firing.
        viewPager.setCurrentItem(0);
        tv_tree.setSelected(true);
        tv_role.setSelected(false);
        tv_contact.setSelected(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            // No result is set, so the caller receives the default cancelled result.
            finish();
        } else if (id == R.id.tv_send) {
            ArrayList<UserTreeBizInfo> list = adapter.getCheckedList();
            // An empty selection makes send a no-op and keeps the activity open.
            if (list.isEmpty()) return;
            String uuids = adapter.getCheckedContactGroupList();
            Intent data = new Intent();
            data.putParcelableArrayListExtra(DATA_USER, list);
            // The contact extra is added only when a contact page exists and returned a non-null
            // string.
            if (uuids != null) data.putExtra(DATA_CONTACT, uuids);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (id == R.id.tv_tree) {
            if (viewPager.getCurrentItem() != 0) viewPager.setCurrentItem(0);
        } else if (id == R.id.tv_role) {
            // The role label is visible only when the role page exists, and that page is always at
            // position 1.
            if (viewPager.getCurrentItem() != 1) viewPager.setCurrentItem(1);
        } else if (id == R.id.tv_contact) {
            // The contact page's position depends on the page count: 2 with three pages, 1 with
            // two.
            if (adapter.getItemCount() == 3) {
                if (viewPager.getCurrentItem() != 2) viewPager.setCurrentItem(2);
            } else if (adapter.getItemCount() == 2) {
                if (viewPager.getCurrentItem() != 1) viewPager.setCurrentItem(1);
            }
        }
    }

    /**
     * Pages are built once in onCreate (or restored with the pager) and handed out by position, so
     * createFragment returns those same instances rather than new ones.
     */
    public static class UsersFragmentAdapter extends FragmentStateAdapter {
        /**
         * The adapter's own copy of the pages, in display order; positions index straight into it.
         */
        final ArrayList<AppCompatFragment> fragments = new ArrayList<>();

        UsersFragmentAdapter(@NonNull FragmentActivity fragmentActivity, ArrayList<AppCompatFragment> fragments) {
            super(fragmentActivity);
            this.fragments.addAll(fragments);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Hands back the prebuilt instance for a position between 0 and size minus 1 instead
            // of creating a new one.
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }

        /**
         * Concatenates each page's checked users in page order, casting each page by its type to
         * call its getter. There is no de-duplication, so a user checked on two pages appears
         * twice.
         */
        public ArrayList<UserTreeBizInfo> getCheckedList() {
            ArrayList<UserTreeBizInfo> list = new ArrayList<>();
            for (AppCompatFragment fragment : fragments) {
                if (fragment instanceof UsersTreeFragment)
                    list.addAll(((UsersTreeFragment) fragment).getCheckedList());
                else if (fragment instanceof UsersRoleFragment)
                    list.addAll(((UsersRoleFragment) fragment).getCheckedList());
                else if (fragment instanceof UsersContactFragment)
                    list.addAll(((UsersContactFragment) fragment).getCheckedList());
            }
            // Logs the collected list as JSON at debug level before returning it.
            Logger.d(UsersBrowserActivity.class.getName(), Json.toJson(list));
            return list;
        }

        /**
         * Returns the first contact page's checked group string, or null when no contact page was
         * added.
         */
        public String getCheckedContactGroupList() {
            for (AppCompatFragment fragment : fragments)
                if (fragment instanceof UsersContactFragment)
                    return ((UsersContactFragment) fragment).getCheckedContactGroupList();
            return null;
        }
    }
}
