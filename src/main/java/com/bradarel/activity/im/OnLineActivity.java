/*
 * Lists the users who are currently online and opens a chat with the one tapped. initialize
 * requests the online users with the IM token map and shows an animated progress view until a
 * response or failure arrives; the users become rows, are sorted by name with a Chinese-locale
 * Collator and are handed to the adapter, and the empty text shows when there are none or the
 * request fails. Tapping a row starts ChatActivity for that user and closes this screen. Rows show
 * a default icon until an avatar is ready, and onAvatarResult refreshes the matching row.
 */
package com.bradarel.activity.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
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
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.IMWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.im.UserInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * 在线用户列表选择器。
 */
public class OnLineActivity extends AppCompatActivity implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {

    private OnLineAdapter mAdapter;

    private TextView tv_empty;
    private ImageView iv_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_online);

        findViewById(R.id.iv_back).setOnClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.list);
        tv_empty = findViewById(R.id.tv_empty);
        iv_progress = findViewById(R.id.iv_progress);

        mAdapter = new OnLineAdapter(getApplicationContext());
        mAdapter.setOnItemListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addItemDecoration(new RecyclerViewDecoration(
                recyclerView, DimensionUtils.color(getApplicationContext(), R.color.color_ffcccccc), 0.5f));
        recyclerView.setAdapter(mAdapter);

        initialize();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // The row's stored UserInfo supplies the target id; the position comes from the adapter,
        // so it indexes the sorted rows.
        OnLineAdapter.Item item = mAdapter.getItem(position);
        String name = item.mName;
        long id = item.info.id;

        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        // ChatActivity receives the display name, the target user id and data_group set to false,
        // under literal keys.
        intent.putExtra("data_name", name);
        intent.putExtra("data_target", id);
        intent.putExtra("data_group", false);
        startActivity(intent);
        // Finishing here means leaving the chat does not return to this list.
        finish();
    }

    private void initialize() {
        HashMap<String, String> token = IMUtils.getTokenMap(getApplicationContext());
        // With an empty token map no request is made: the progress view is never shown and the
        // empty text keeps its layout state.
        if (token.isEmpty()) return;

        iv_progress.setVisibility(View.VISIBLE);
        // The animation starts only when the background is an AnimationDrawable; any other
        // background is just made visible.
        if (iv_progress.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) iv_progress.getBackground()).start();
        }

        String url = URL.getImWebUrl(getApplicationContext());
        IMWebService service = Retrofit.get(url).create(IMWebService.class);
        service.getOnLineUserList(token).enqueue(new StringCallback() {

            @Override
            protected void onResponse(String raw) {
                // Hidden on every response before parsing; onFailure hides it as well.
                iv_progress.setVisibility(View.GONE);
                if (Json.isNotJson(raw)) {
                    // A non-JSON body takes the failure path, so the empty text appears.
                    onFailure();
                    return;
                }

                ArrayList<UserInfo> data = Json.fromJson(raw, new TypeToken<ArrayList<UserInfo>>(){}.getType());
                // make returns an empty list for null or empty input, so an empty response still
                // reaches setResult and shows the empty text.
                ArrayList<OnLineAdapter.Item> temp = mAdapter.make(data);
                // Sorting happens on the callback thread before setResult, so the adapter only
                // ever receives rows already in name order.
                Collections.sort(temp, new OnLineAdapter.StringComparator());

                mAdapter.setResult(temp);
                // Checked after setResult so it reflects the rows just installed.
                tv_empty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onFailure() {
                iv_progress.setVisibility(View.GONE);
                tv_empty.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        return true;
    }

    private static class OnLineAdapter extends ImBaseAdapter<OnLineAdapter.ViewHolder> {

        WeakReference<Context> mContext;
        LayoutInflater inflater;
        ArrayList<Item> data;
        int count;
        /**
         * Bound to the looper of the thread that constructs the adapter.
         */
        Handler mHandler = new Handler(Looper.myLooper());

        private OnLineAdapter(Context context) {
            mContext = new WeakReference<>(context);
            inflater = LayoutInflater.from(context);
            data = new ArrayList<>();
            count = 0;
        }

        private ArrayList<Item> make(ArrayList<UserInfo> users) {
            if (users == null || users.isEmpty()) {
                return new ArrayList<>();
            }

            ArrayList<Item> temp = new ArrayList<>();
            for (UserInfo user : users) {
                // gender 1 picks icon_im_h_m; any other value picks icon_im_h_f, which is kept as
                // the avatar's default icon.
                int icon = R.drawable.icon_im_h_m;
                if (user.gender != 1) {
                    icon = R.drawable.icon_im_h_f;
                }

                Item item = new Item();
                item.mAvatar = createAvatarBitmap(mContext.get(), user.id, icon, false);
                item.mName = user.name;
                item.info = user;
                temp.add(item);
            }
            return temp;
        }

        /**
         * Synchronized on the adapter, like update, so replacing the rows and searching them for
         * an avatar refresh never interleave.
         */
        private synchronized void setResult(ArrayList<Item> data) {
            this.data.clear();
            this.data.addAll(data);
            this.count = this.data.size();
            this.notifyDataSetChanged();
        }

        /**
         * Finds the first row whose user id matches, rebuilds its avatar with the same default
         * icon and refreshes only that row; no match does nothing.
         */
        private synchronized void update(long id) {
            for (int i = 0; i < count; i++) {
                Item item = getItem(i);
                if (item.info.id == id) {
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
            View view = inflater.inflate(R.layout.layout_im_online_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(@NonNull ViewHolder holder, int position) {
            Item data = getItem(position);

            if (isNormalAvatar(data.mAvatar.mStatus)) {
                holder.iv_icon.setImageBitmap(data.mAvatar.mBitmap);
            } else {
                holder.iv_icon.setImageBitmap(null);
                holder.iv_icon.setImageResource(data.mAvatar.mDefault);

                // Only an invalid status triggers a request; the response comes back through
                // onAvatarResult, which calls update.
                if (isInvalidAvatar(data.mAvatar.mStatus)) {
                    requestAvatar(mContext.get(), false, data.info.id);
                }
            }
            holder.tv_name.setText(data.mName);
        }

        private static final class StringComparator implements Comparator<Item> {

            /**
             * Orders names by the Chinese locale's collation rules rather than raw character
             * codes; one Collator serves each comparator instance.
             */
            private final Collator mCollator = Collator.getInstance(Locale.CHINA);

            @Override
            public int compare(Item o1, Item o2) {
                return mCollator.compare(o1.mName, o2.mName);
            }
        }

        /**
         * Keeps the whole UserInfo so clicks and avatar updates can read the user's id.
         */
        public static final class Item {
            public AvatarBitmap mAvatar;
            public String mName;
            public UserInfo info;
        }

        private static final class ViewHolder extends RecyclerView.ViewHolder {
            ImageView iv_icon;
            TextView tv_name;

            ViewHolder(View view) {
                super(view);
                iv_icon = view.findViewById(R.id.iv_icon);
                tv_name = view.findViewById(R.id.tv_name);
            }
        }
    }
}
