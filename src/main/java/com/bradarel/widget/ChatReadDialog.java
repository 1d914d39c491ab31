/*
 * Dialog listing who has read a chat message. The constructor keeps only entries read after
 * readCheckTime, sorts them by user name with a Chinese-locale collator and fixes a row height of
 * 35sp. onCreate then sets the list to 68% of the screen width and shows an empty-state text when
 * nothing is left. It also caps the list height once there are more than eight rows. The inner
 * adapter draws each entry as a single centered, ellipsized line of text taken from the filtered
 * list.
 */
package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.model.biz.TalkMessageBizReadInfo;
import com.bradarel.utils.DimensionUtils;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ChatReadDialog extends LanguageDialog {
    private ArrayList<TalkMessageBizReadInfo> mList = new ArrayList<>();
    private int mItemHeight;

    public ChatReadDialog(Context context, ArrayList<TalkMessageBizReadInfo> list, long readCheckTime) {
        super(context, R.style.DialogStyle);
        for (TalkMessageBizReadInfo readInfo : list) {
            // The comparison is strictly greater, so an entry whose read time equals readCheckTime
            // is left out. Entries go into the dialog's own list, so later additions or removals
            // in the caller's list are not seen here.
            if (readInfo.getReadTime() > readCheckTime) {
                mList.add(readInfo);
            }
        }
        Collections.sort(mList, new Comparator<TalkMessageBizReadInfo>() {
            @SuppressWarnings("NullableProblems")
            RuleBasedCollator localeCollator = (RuleBasedCollator) java.text.Collator.getInstance(Locale.CHINA);

            @Override
            public int compare(TalkMessageBizReadInfo lhs, TalkMessageBizReadInfo rhs) {
                String l = lhs.getUserName();
                String r = rhs.getUserName();
                return localeCollator.compare(l, r);
            }
        });
        mItemHeight = DimensionUtils.sp2px(35F, context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For example, a 1080px-wide screen gives (int)(1080 * 0.68) = 734px for the list width.
        int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.68);
        View view = View.inflate(getContext(), R.layout.dialog_chat_read, null);
        ListView listView = (ListView) view.findViewById(R.id.list);
        TextView empty = (TextView) view.findViewById(R.id.tv_empty);
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        if (null != lp) {
            lp.width = width;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            listView.setLayoutParams(lp);
        }

        int size = mList.size();
        if (size == 0) {
            empty.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            // Eight rows of 35sp fill exactly 280sp. From the ninth row on, the list is held at
            // that height and scrolls instead of growing.
            if (size > 8) {
                if (null != lp) {
                    lp.width = width;
                    lp.height = DimensionUtils.sp2px(280F, getContext());
                    listView.setLayoutParams(lp);
                }
            }
            listView.setAdapter(new ListAdapter());
        }

        Window window = getWindow();
        if (null != window) {
            WindowManager.LayoutParams attr = window.getAttributes();
            // WRAP_CONTENT lets the dialog shrink to the list's fixed width instead of filling the
            // screen.
            attr.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(attr);
        }
        setContentView(view);
    }

    private final class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public TalkMessageBizReadInfo getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TalkMessageBizReadInfo readInfo = getItem(position);
            // A recycled row is already a TextView styled by this branch, so the else branch only
            // replaces its text.
            if (null == convertView) {
                TextView textView = new TextView(getContext());
                textView.setTextColor(0xFF333333);
                textView.setTextSize(14F);
                textView.setGravity(Gravity.CENTER);
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setText(readInfo.getUserName());
                textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight));
                return textView;
            } else {
                TextView textView = (TextView) convertView;
                textView.setText(readInfo.getUserName());
                return textView;
            }
        }
    }
}
