/*
 * Shows one user group's details on a two-page pager: page 0 summarizes sub-group and account
 * counts, the parent, the managers and the duty, and page 1 lists the member users. onCreate
 * builds the pager with no data, reads the group id, name and server id from the launching Intent,
 * then calls load() to fetch the group info asynchronously. On an accepted reply the callback
 * stores mDetail and calls notifyDataSetChanged. Because getItemPosition returns POSITION_NONE,
 * the pager then tears down both pages and re-instantiates them, so detail() and list() fill them
 * from mDetail. The tab labels and the indicator follow the pager through the page-change
 * callbacks, and tapping a member opens UserDetailActivity.
 */
package com.bradarel.activity.message;

import android.content.Intent;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.log.Log;
import com.bradarel.model.UserTreeGroupDetail;
import com.bradarel.model.biz.UserTreeDetailBizInfo;
import com.bradarel.model.biz.UserTreeGroupDetailBizInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.webservice.api.UserService;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.ViewPagerIndicator;

import java.util.ArrayList;

public class UserGroupDetailActivity extends ClouDocActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = UserGroupDetailActivity.class.getName();

    /**
     * Intent extra keys read in onCreate; a missing int extra falls back to 0.
     */
    public static final String DATA_ID = "data_id";
    public static final String DATA_NAME = "data_name";
    public static final String DATA_SERVER_ID = "data_server_id";

    /**
     * A group id of 0 switches detail() to a separate branch that shows the server name as the
     * parent and the placeholder string for both manager fields.
     */
    private int mGroupId;
    private String mGroupName;
    private int mServerId;
    /**
     * Stays null until load() gets an accepted reply; both page builders return early while it is
     * null, so the pages show only their inflated layouts.
     */
    private UserTreeGroupDetailBizInfo mDetail;

    private TextView tv_title;
    private TextView tv_tab_1;
    private TextView tv_tab_2;
    private ViewPagerIndicator indicator;
    private ViewPager viewPager;
    private DetailPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail_group);

        View iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_tab_1 = (TextView) findViewById(R.id.tv_tab_1);
        tv_tab_2 = (TextView) findViewById(R.id.tv_tab_2);
        indicator = (ViewPagerIndicator) findViewById(R.id.indicator);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // There are only two pages, so a limit of 2 keeps both alive at once, and both are rebuilt
        // together when data arrives.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(this);

        adapter = new DetailPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        // The tab selection is set by hand here so it matches page 0 before any page-change
        // callback arrives.
        tv_tab_1.setSelected(true);
        tv_tab_2.setSelected(false);
        tv_tab_1.setOnClickListener(this);
        tv_tab_2.setOnClickListener(this);

        Intent data = getIntent();
        mGroupId = data.getIntExtra(DATA_ID, 0);
        mGroupName = data.getStringExtra(DATA_NAME);
        mServerId = data.getIntExtra(DATA_SERVER_ID, 0);

        // load() must run after the adapter exists, because its callback calls
        // adapter.notifyDataSetChanged.
        tv_title.setText(mGroupName);
        load();

        Log.d(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Tab taps move the pager only when it is not already on that page; onPageSelected then
        // updates the tab highlight.
        if (id == R.id.iv_back) finish();
        else if (id == R.id.tv_tab_1) {
            if (viewPager.getCurrentItem() != 0) viewPager.setCurrentItem(0);
        } else if (id == R.id.tv_tab_2) {
            if (viewPager.getCurrentItem() != 1) viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Keeps the indicator under the finger. For example, halfway through a swipe from page 0
        // to page 1 this passes position 0 with offset 0.5.
        indicator.smoothScrollTo(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        // The adapter has exactly two pages, so only positions 0 and 1 reach this method.
        if (position == 0) {
            tv_tab_1.setSelected(true);
            tv_tab_2.setSelected(false);
        } else if (position == 1) {
            tv_tab_1.setSelected(false);
            tv_tab_2.setSelected(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void load() {
        // When no connection is found for the server id, or the service cannot be created, load()
        // returns silently and the pages stay empty.
        ConnectInfo info = Servers.getConnect(mServerId, getApplicationContext());
        if (info == null) return;

        UserService userApi = Retrofit.create(info.code, UserService.class, getApplicationContext());
        if (userApi == null) return;

        userApi.getGroupInfo(mGroupId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                // Replies that fail Json.check are dropped. After that, only a result code of -1
                // goes on to replace mDetail; any other code keeps the previous state.
                if (!Json.check(response)) return;

                UserTreeGroupDetail result = Json.fromJson(response, UserTreeGroupDetail.class);
                if (result.getResult() != -1) return;

                mDetail = result.getData();
                if (mDetail == null) return;

                // Triggers the full rebuild of both pages through POSITION_NONE, which is how the
                // new mDetail reaches the views.
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFailure() {
            }
        });
    }

    /**
     * Builds the two fixed pages from separate layouts and also receives click events from the
     * member list shown on page 1.
     */
    private class DetailPagerAdapter extends PagerAdapter implements RecyclerViewAdapter.OnItemListener {
        LayoutInflater inflater;
        /**
         * The member list adapter of the current page 1. list() replaces it on every rebuild, and
         * onItemClick reads rows from it.
         */
        UserTreeAdapter adapter;

        DetailPagerAdapter() {
            inflater = LayoutInflater.from(UserGroupDetailActivity.this);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object o) {
            // pages are rebuilt on every data change
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position == 0) {
                View view = inflater.inflate(R.layout.layout_user_datail_g_1, container, false);
                // The page view itself is the key object, so isViewFromObject can compare by
                // identity.
                view.setTag(position);
                detail(view);
                // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the page fills the pager in both
                // directions.
                container.addView(view, -1, -1);
                return view;
            } else if (position == 1) {
                View view = inflater.inflate(R.layout.layout_user_datail_g_2, container, false);
                view.setTag(position);
                list(view);
                container.addView(view, -1, -1);
                return view;
            }
            return container;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are keyed by their root view, so removing that view releases the page.
            if (object instanceof View) container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
        }

        void detail(final View view) {
            if (mDetail == null) return;

            TextView tv_department_sub_count = (TextView) view.findViewById(R.id.tv_department_sub_count);
            tv_department_sub_count.setText(String.valueOf(mDetail.getSubGroupCount()));

            TextView tv_account_count = (TextView) view.findViewById(R.id.tv_account_count);
            tv_account_count.setText(String.valueOf(mDetail.getAccountCount()));

            TextView tv_department_parent = (TextView) view.findViewById(R.id.tv_department_parent);
            // With group id 0 the parent line shows the server's name. If Servers returns no info,
            // the layout's own text is left in place.
            if (mGroupId == 0) {
                ServerInfo info = Servers.getServer(mServerId, getApplicationContext());
                if (info != null) tv_department_parent.setText(info.getServerName());
            } else tv_department_parent.setText(mDetail.getParentGroup());

            TextView tv_department_manager_account = (TextView) view.findViewById(R.id.tv_department_manager_account);
            if (mGroupId == 0) tv_department_manager_account.setText(R.string.user_detail_g_null);
            else {
                ArrayList<String> array = mDetail.getAccountGroupManagerNames();
                // Joins the names with commas and no spaces. For example, ["Ann","Bo","Cy"] builds
                // "Ann", then "Ann,Bo", then "Ann,Bo,Cy".
                String text = "";
                if (array == null || array.isEmpty()) {
                    tv_department_manager_account.setText(R.string.user_detail_g_null);
                } else {
                    for (int index = 0, size = array.size(); index < size; index++) {
                        if (index == 0) text = array.get(index);
                        else text = text + "," + array.get(index);
                    }
                    tv_department_manager_account.setText(text);
                }
            }

            TextView tv_department_manager_document = (TextView) view.findViewById(R.id.tv_department_manager_document);
            if (mGroupId == 0) tv_department_manager_document.setText(R.string.user_detail_g_null);
            else {
                // Same comma join and same placeholder rule as the account managers above, applied
                // to the document managers.
                ArrayList<String> array = mDetail.getDocumentGroupManagerNames();
                String text = "";
                if (array == null || array.isEmpty()) {
                    tv_department_manager_document.setText(R.string.user_detail_g_null);
                } else {
                    for (int index = 0, size = array.size(); index < size; index++) {
                        if (index == 0) text = array.get(index);
                        else text = text + "," + array.get(index);
                    }
                    tv_department_manager_document.setText(text);
                }
            }

            TextView tv_duty = (TextView) view.findViewById(R.id.tv_duty);
            String duty = mDetail.getDuty();
            // A null or empty duty shows the same placeholder string used for the manager fields.
            tv_duty.setText(duty == null || duty.length() == 0 ? getString(R.string.user_detail_g_null) : duty);
        }

        void list(final View view) {
            if (mDetail == null) return;

            ArrayList<UserTreeDetailBizInfo> list = mDetail.getUserList();
            // With no members, page 1 shows tv_empty and never sets up the RecyclerView.
            if (list == null || list.isEmpty()) {
                View tv_empty = view.findViewById(R.id.tv_empty);
                tv_empty.setVisibility(View.VISIBLE);
                return;
            }

            RecyclerView listView = (RecyclerView) view.findViewById(R.id.list);
            // A new adapter is created for each freshly inflated page, so the decoration and
            // adapter are attached once per view.
            adapter = new UserTreeAdapter();
            adapter.setOnItemListener(this);

            final LinearLayoutManager layout = new LinearLayoutManager(getApplicationContext());
            listView.setLayoutManager(layout);
            // Adds a divider between rows in color_ffcccccc.
            listView.addItemDecoration(new RecyclerViewDecoration(listView, DimensionUtils.color(getApplicationContext(), R.color.color_ffcccccc), 0.5f));
            listView.setAdapter(adapter);
            adapter.set(adapter.make(list));
        }

        @Override
        public boolean onItemLongClick(View v, int position) {
            // Long clicks are consumed with no action.
            return true;
        }

        @Override
        public void onItemClick(View v, int position) {
            // The position indexes the current list adapter's data, which is the same data the
            // tapped row was bound from.
            UserTreeDetailBizInfo info = adapter.getItem(position).info;
            if (info == null) return;

            String name = info.getUserName();
            int userId = info.getUserId();
            int serverId = mServerId;
            // enable is false when the tapped user is the signed-in user according to
            // AuthorizationConfig. It is passed on as the "data_send" extra.
            boolean enable = userId != AuthorizationConfig.userId(getApplicationContext());

            Intent data = new Intent(getApplicationContext(), UserDetailActivity.class);
            data.putExtra("data_id", userId);
            data.putExtra("data_server_id", serverId);
            data.putExtra("data_name", name);
            data.putExtra("data_send", enable);

            startActivity(data);
        }

        private class UserTreeAdapter extends RecyclerViewAdapter<UserTreeAdapter.ViewHolder> {
            private LayoutInflater inflater = LayoutInflater.from(UserGroupDetailActivity.this);
            private ArrayList<Item> data = new ArrayList<>();
            /**
             * Mirrors data.size(). Only set() updates it, and getCount reports it to the
             * RecyclerView.
             */
            private int count = 0;

            /**
             * Converts server records into display rows once, so onBindView only copies
             * precomputed values into views.
             */
            ArrayList<Item> make(ArrayList<UserTreeDetailBizInfo> array) {
                ArrayList<Item> list = new ArrayList<>();
                for (UserTreeDetailBizInfo info : array) {
                    Item item = new Item();
                    // Gender 1 selects the male icon; every other value, including unknown ones,
                    // selects the female icon.
                    item.icon = info.getGender() == 1 ? R.drawable.icon_user_detail_male : R.drawable.icon_user_detail_female;
                    item.name = info.getUserName();

                    String job = info.getJob();
                    // A non-empty job is wrapped in parentheses, for example "Engineer" becomes
                    // "(Engineer)". An empty job leaves item.job null, which TextView.setText
                    // shows as empty text.
                    if (!TextUtils.isEmpty(info.getJob())) item.job = "(" + job + ")";

                    item.phone = info.getMobilePhone();
                    item.info = info;
                    list.add(item);
                }
                return list;
            }

            /**
             * Copies the rows into this adapter's own list, replacing the old contents, before
             * refreshing.
             */
            void set(ArrayList<Item> array) {
                data.clear();
                data.addAll(array);
                count = data.size();
                notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                return count;
            }

            @Override
            public Item getItem(int position) {
                return data.get(position);
            }

            @Override
            public ViewHolder onCreateView(ViewGroup parent, int viewType) {
                View view = inflater.inflate(R.layout.layout_user_detail_g_2_item, parent, false);
                return new ViewHolder(view);
            }

            @Override
            public void onBindView(ViewHolder holder, int position) {
                Item item = getItem(position);
                holder.iv_icon.setImageResource(item.icon);
                holder.tv_name.setText(item.name);
                holder.tv_job.setText(item.job);

                // Visibility is set in both branches because recycled holders may carry a previous
                // row's GONE or VISIBLE state.
                if (TextUtils.isEmpty(item.phone)) holder.tv_phone.setVisibility(View.GONE);
                else {
                    holder.tv_phone.setText(item.phone);
                    holder.tv_phone.setVisibility(View.VISIBLE);
                }
            }

            class ViewHolder extends RecyclerView.ViewHolder {
                ImageView iv_icon;
                TextView tv_name;
                TextView tv_job;
                TextView tv_phone;

                ViewHolder(View view) {
                    super(view);
                    iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
                    tv_name = (TextView) view.findViewById(R.id.tv_name);
                    tv_job = (TextView) view.findViewById(R.id.tv_job);
                    tv_phone = (TextView) view.findViewById(R.id.tv_phone);
                }
            }

            /**
             * One display row: the precomputed icon, name, job and phone, plus the source record
             * that onItemClick needs.
             */
            class Item {
                int icon;
                String name;
                String job;
                String phone;
                UserTreeDetailBizInfo info;
            }
        }
    }
}
