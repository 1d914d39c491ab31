/*
 * Hosts the message-forwarding screen. It reads the message to forward from the launching Intent
 * and works out which server holds any file or image that the message refers to. It then passes
 * all of this to three ViewPager pages: the message, colleague and workshop forwarding fragments,
 * which share one argument Bundle. Three tab labels and an indicator follow the pager: clicking a
 * label moves to its page, and the page callbacks move the indicator and keep one label selected.
 */
package com.bradarel.activity.message.forward;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.utils.CustomNames;
import com.bradarel.log.Log;
import com.bradarel.preferences.Servers;
import com.bradarel.utils.TalkUtils;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.widget.ViewPagerIndicator;

import java.util.ArrayList;

/**
 * 消息转发Activity.
 */
public class ChatForwardActivity extends ClouDocActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    static final String TAG = ChatForwardActivity.class.getName();

    /**
     * These keys name the Intent extras that start this activity and also the Bundle entries that
     * each fragment reads back.
     */
    public static final String DATA_FROM_ID = "data_fromId";
    public static final String DATA_CONTENT = "data_content";
    public static final String DATA_TYPE = "data_type";
    public static final String DATA_START = "data_start";
    /**
     * DATA_CODE is only ever put into the fragment arguments, never read from the Intent; it
     * carries the server code resolved in onCreate.
     */
    public static final String DATA_CODE = "data_code";

    RelativeLayout layout_back;
    TextView tv_message_msg;
    TextView tv_message_colleague;
    TextView tv_message_workshop;
    ViewPagerIndicator indicator;
    ViewPager viewPager;
    ForwardFragmentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_forward);

        layout_back = findViewById(R.id.layout_back);
        tv_message_msg = findViewById(R.id.tv_message_msg);
        tv_message_colleague = findViewById(R.id.tv_message_colleague);
        tv_message_workshop = findViewById(R.id.tv_message_workshop);
        indicator = findViewById(R.id.indicator);
        viewPager = findViewById(R.id.viewPager);
        layout_back.setOnClickListener(this);
        tv_message_msg.setOnClickListener(this);
        tv_message_colleague.setOnClickListener(this);
        tv_message_workshop.setOnClickListener(this);

        // The captions for pages 1 and 2 come from CustomNames rather than fixed strings.
        tv_message_colleague.setText(CustomNames.contacts(getApplicationContext()));
        tv_message_workshop.setText(CustomNames.workshop(getApplicationContext()));

        Intent intent = getIntent();
        // Missing extras fall back to defaults: fromId 0, type 1 (text), start false; content may
        // be null.
        long fromId = intent.getLongExtra(DATA_FROM_ID, 0);
        String content = intent.getStringExtra(DATA_CONTENT);
        int type = intent.getIntExtra(DATA_TYPE, 1);
        boolean start = intent.getBooleanExtra(DATA_START, false);

        // code stays null unless the content points at a server that Servers knows, and in that
        // case the fragments get no DATA_CODE argument at all.
        String code = null;
        // For type 4, the content is split with TalkUtils.toArray and its first element is parsed
        // as a server ID; ForwardFragment later uses the second element as the file's ID.
        if (type == 4) {
            // 文件消息中包含文件所在的服务器ID.
            ServerInfo info = Servers.getServer(Long.valueOf(TalkUtils.toArray(content)[0]), getApplicationContext());
            if (info != null) {
                code = info.getServerCode();
            }
        }
        // Only a text message that embeds an image tag needs a code. Types 1 and 4 never overlap,
        // so at most one branch sets code.
        if (type == 1 && TalkUtils.existImageTag(content)) {
            // 文本消息中的图片所在的服务器ID.
            ServerInfo info = Servers.getServer(TalkUtils.getImageServerID(content), getApplicationContext());
            if (info != null) {
                code = info.getServerCode();
            }
        }

        adapter = new ForwardFragmentAdapter(getSupportFragmentManager(), fromId, content, type, start, code);
        // A limit of 3 is more than the two neighbours any page can have, so all three fragments
        // stay alive while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(adapter);
        // Page 0 and its tab are marked here directly, so the starting highlight does not depend
        // on a page-change callback.
        viewPager.setCurrentItem(0);
        tv_message_msg.setSelected(true);
        tv_message_colleague.setSelected(false);
        tv_message_workshop.setSelected(false);
        Log.v(TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
    }

    @Override
    public void onClick(View v) {
        // Back finishes the activity. Each label moves the pager only if it is not already on that
        // page, and the resulting onPageSelected updates the highlights.
        if (v.getId() == R.id.layout_back) {
            finish();
        } else if (v.getId() == R.id.tv_message_msg) {
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            }
        } else if (v.getId() == R.id.tv_message_colleague) {
            if (viewPager.getCurrentItem() != 1) {
                viewPager.setCurrentItem(1);
            }
        } else if (v.getId() == R.id.tv_message_workshop) {
            if (viewPager.getCurrentItem() != 2) {
                viewPager.setCurrentItem(2);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The fractional offset lets the indicator follow the finger; for example, position 0 with
        // offset 0.5 sits halfway between the first two tabs.
        indicator.smoothScrollTo(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        // Exactly one label is selected for positions 0 to 2; any other position leaves the labels
        // unchanged.
        if (position == 0) {
            tv_message_msg.setSelected(true);
            tv_message_colleague.setSelected(false);
            tv_message_workshop.setSelected(false);
        } else if (position == 1) {
            tv_message_msg.setSelected(false);
            tv_message_colleague.setSelected(true);
            tv_message_workshop.setSelected(false);
        } else if (position == 2) {
            tv_message_msg.setSelected(false);
            tv_message_colleague.setSelected(false);
            tv_message_workshop.setSelected(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 转发Fragment适配器.Message、Colleague、WorkShop.
     */
    public class ForwardFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * The fragments are created once in the constructor, in page order 0 message, 1 colleague,
         * 2 workshop, and getItem returns these same instances.
         */
        ArrayList<ForwardFragment> list = new ArrayList<>();

        public ForwardFragmentAdapter(FragmentManager fm, long fromId, String content, int type, boolean start, String code) {
            super(fm);

            // One Bundle instance becomes the arguments of all three fragments, so they read
            // identical values. DATA_CODE is left out, rather than stored as null, when no server
            // was found.
            Bundle bundle = new Bundle();
            bundle.putLong(DATA_FROM_ID, fromId);
            bundle.putString(DATA_CONTENT, content);
            bundle.putInt(DATA_TYPE, type);
            bundle.putBoolean(DATA_START, start);
            if (code != null) {
                bundle.putString(DATA_CODE, code);
            }

            ForwardMessageFragment message = new ForwardMessageFragment();
            message.setArguments(bundle);
            ForwardColleagueFragment collegue = new ForwardColleagueFragment();
            collegue.setArguments(bundle);
            ForwardWorkShopFragment workshop = new ForwardWorkShopFragment();
            workshop.setArguments(bundle);

            this.list.add(message);
            this.list.add(collegue);
            this.list.add(workshop);

        }

        @Override
        public ForwardFragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            // The count is fixed at 3 to match the three fragments in list; a higher position
            // would make getItem throw.
            return 3;
        }

    }

}
