/*
 * Shows which users have read a given message. onCreate asks the IM web service for the read
 * records of the message id, authenticated with the stored IM token; an empty result shows the
 * empty text, otherwise the records are joined with the user list passed as JSON in the intent and
 * with the current online ids. ReadAdapter builds the rows on a new thread, sorts them newest read
 * first and posts the result through a Handler tied to the thread that created the adapter, here
 * the main thread. Rows without a ready avatar show a gender-based default icon and may request
 * one; onAvatarResult rebuilds that row's avatar, and offline users' icons are drawn in gray.
 */
package com.bradarel.activity.im;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.IMUtils;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.IMWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.im.MessageReadInfo;
import com.bradarel.model.im.UserInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MessageReadActivity extends AppCompatActivity implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {

    /**
     * Intent keys: the id of the message to query, and a JSON array of UserInfo used to name and
     * describe each reader.
     */
    public static final String DATA_MESSAGE_ID = "data_messageId";
    public static final String DATA_USER_LIST = "data_users";

    private ReadAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_read);

        // 返回。
        findViewById(R.id.iv_back).setOnClickListener(this);

        RecyclerView rv_users = findViewById(R.id.list);
        TextView tv_empty = findViewById(R.id.tv_empty);

        mAdapter = new ReadAdapter(getApplicationContext());
        mAdapter.setOnItemListener(this);

        rv_users.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rv_users.addItemDecoration(new RecyclerViewDecoration(
                rv_users, DimensionUtils.color(getApplicationContext(), R.color.color_ffcccccc), 0.5f));
        rv_users.setAdapter(mAdapter);

        String token = Preferences.Auth.getImToken(getApplicationContext());
        String url = URL.getImWebUrl(getApplicationContext());
        String messageId = getIntent().getStringExtra(DATA_MESSAGE_ID);
        IMWebService service = Retrofit.get(url).create(IMWebService.class);
        service.getReadList(token, messageId).enqueue(new StringCallback() {

            @Override
            protected void onResponse(String raw) {
                // A non-JSON body is ignored: neither rows nor the empty text appear, and the list
                // stays blank.
                if (Json.isNotJson(raw)) {
                    return;
                }

                ArrayList<MessageReadInfo> read = Json.fromJson(raw, new TypeToken<ArrayList<MessageReadInfo>>(){}.getType());
                // The empty text is shown only for an empty read list; once there are records, it
                // is not shown even if no reader matches the user list.
                if (read.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                } else {
                    ArrayList<UserInfo> users = new ArrayList<>();
                    // If the extra fails Json.check, users stays empty, so make drops every read
                    // record and setResult receives an empty list.
                    String extra = getIntent().getStringExtra(DATA_USER_LIST);
                    if (Json.check(extra)) {
                        users.addAll(Json.fromJson(extra, new TypeToken<ArrayList<UserInfo>>(){}.getType()));
                    }

                    // Online state is a snapshot taken here and is not refreshed while the screen
                    // is open.
                    ArrayList<Long> online = IMUtils.getOnLineList(getApplicationContext());
                    mAdapter.makeFromBackground(read, users, online);
                }
            }

            @Override
            protected void onFailure() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    @Override
    public void onItemClick(View v, int position) {

    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        return true;
    }

    /**
     * data and count hold the rows together; setResult updates both, and count bounds the scan in
     * update.
     */
    private static class ReadAdapter extends ImBaseAdapter<ReadAdapter.ViewHolder> {

        /**
         * Holds the context weakly; mContext.get() is passed straight into the avatar helpers for
         * every row.
         */
        WeakReference<Context> mContext;
        LayoutInflater inflater;
        /**
         * Saturation 0 gives a grayscale matrix, built once and wrapped in a new filter for each
         * offline row bound.
         */
        ColorMatrix mGrayMatrix;
        ArrayList<Item> data;
        int count;
        /**
         * Bound to the looper of the thread that constructs the adapter, so results posted by Make
         * are applied on that thread, the one that owns the RecyclerView here.
         */
        Handler mHandler = new Handler(Looper.myLooper());

        private ReadAdapter(Context context) {
            mContext = new WeakReference<>(context);
            inflater = LayoutInflater.from(context);
            mGrayMatrix = new ColorMatrix();
            mGrayMatrix.setSaturation(0);
            data = new ArrayList<>();
            count = 0;
        }

        public void makeFromBackground(ArrayList<MessageReadInfo> read, ArrayList<UserInfo> users, ArrayList<Long> online) {
            // Runs the build and the sort on a new thread; the adapter's own data is swapped in
            // only later through mHandler.
            new Thread(new Make(read, users, online)).start();
        }

        private ArrayList<Item> make(ArrayList<MessageReadInfo> read, ArrayList<UserInfo> users, ArrayList<Long> online) {
            // id<--->users.
            Map<Long, UserInfo> userMap = new HashMap<>();
            for (UserInfo info : users) {
                userMap.put(info.id, info);
            }

            ArrayList<Item> temp = new ArrayList<>();
            for (MessageReadInfo info : read) {
                // Read records whose user is not in the passed list are dropped, so there can be
                // fewer rows than read records.
                UserInfo user = userMap.get(info.userId);
                if (user == null) {
                    continue;
                }

                // gender 1 picks icon_im_h_m_72; any other value picks icon_im_h_f_72, which is
                // kept as the avatar's default icon.
                int icon = R.drawable.icon_im_h_m_72;
                if (user.gender != 1) {
                    icon = R.drawable.icon_im_h_f_72;
                }

                Item item = new Item();
                item.id = info.userId;
                item.mAvatar = createAvatarBitmap(mContext.get(), info.userId, icon, false);
                item.mName = user.name;
                // The formatted text is only for display; the raw timestamp is kept for sorting.
                item.mTime = TimeUtils.formatYearDayTime(info.timestamp);
                item.timestamp = info.timestamp;
                // The long id is boxed to Long and matched by equals in a linear scan for each
                // row.
                item.online = online.contains(info.userId);
                temp.add(item);
            }
            return temp;
        }

        /**
         * Runs on the handler's thread; replaces all rows and refreshes the whole list.
         */
        private void setResult(ArrayList<Item> data) {
            this.data.clear();
            this.data.addAll(data);
            this.count = this.data.size();
            this.notifyDataSetChanged();
        }

        /**
         * Finds the first row with this user id, rebuilds its avatar with the same default icon
         * and refreshes only that row; if no row matches, for example before any result is
         * delivered and count is 0, nothing happens.
         */
        private synchronized void update(long id) {
            for (int i = 0; i < count; i++) {
                Item item = getItem(i);
                if (item.id == id) {
                    item.mAvatar = createAvatarBitmap(mContext.get(), id, item.mAvatar.mDefault, false);
                    data.set(i, item);
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        @Override
        protected void onAvatarResult(boolean refresh, long id) {
            update(id);
        }

        @Override
        public Item getItem(int position) {
            return data.get(position);
        }

        @Override
        public int getCount() {
            return count;
        }

        @NonNull
        @Override
        public ViewHolder onCreateView(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_im_message_read_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(@NonNull ViewHolder holder, int position) {
            Item data = getItem(position);

            // Only an invalid status triggers a request; any other non-normal status just shows
            // the default icon until onAvatarResult rebinds the row.
            if (isNormalAvatar(data.mAvatar.mStatus)) {
                holder.iv_icon.setImageBitmap(data.mAvatar.mBitmap);
            } else {
                holder.iv_icon.setImageBitmap(null);
                holder.iv_icon.setImageResource(data.mAvatar.mDefault);

                if (isInvalidAvatar(data.mAvatar.mStatus)) {
                    requestAvatar(mContext.get(), false, data.id);
                }
            }

            // Both branches set the filter because holders are recycled; without clearing it, a
            // row reused from an offline user would stay gray.
            if (data.online) {
                holder.iv_icon.setColorFilter(null);
            } else {
                holder.iv_icon.setColorFilter(new ColorMatrixColorFilter(mGrayMatrix));
            }

            holder.tv_name.setText(data.mName);
            holder.tv_time.setText(data.mTime);
        }

        private final class Make implements Runnable {

            private final ArrayList<MessageReadInfo> mReadList;
            private final ArrayList<UserInfo> mUserList;
            private final ArrayList<Long> mOnLine;

            private Make(ArrayList<MessageReadInfo> mReadList, ArrayList<UserInfo> mUserList, ArrayList<Long> mOnLine) {
                this.mReadList = mReadList;
                this.mUserList = mUserList;
                this.mOnLine = mOnLine;
            }

            @Override
            public void run() {
                // Building and sorting both run on the worker thread. Long.compare with the
                // arguments swapped puts later times first: timestamps 100 and 200 give the 200
                // row first.
                ArrayList<Item> temp = make(mReadList, mUserList, mOnLine);
                // 按用户阅读时间降序排序。
                Collections.sort(temp, (Item o1, Item o2) -> Long.compare(o2.timestamp, o1.timestamp));
                // temp is not touched again on this thread after posting, so setResult on the
                // handler thread is the only place it is read.
                mHandler.post(() -> setResult(temp));
            }
        }

        /**
         * One row; id locates the row in update, and timestamp is the sort key.
         */
        public static final class Item {
            public AvatarBitmap mAvatar;
            public long id;
            public String mName;
            public String mTime;
            public boolean online;

            public long timestamp;
        }

        private static final class ViewHolder extends RecyclerView.ViewHolder {
            ImageView iv_icon;
            TextView tv_name;
            TextView tv_time;

            ViewHolder(View view) {
                super(view);
                iv_icon = view.findViewById(R.id.iv_icon);
                tv_name = view.findViewById(R.id.tv_name);
                tv_time = view.findViewById(R.id.tv_time);
            }
        }
    }
}
