/*
 * Shows the receivers of an exchanged item as a read-only list. The caller passes them as a JSON
 * array string in DATA_LIST. onCreate parses that string with Gson into
 * ExchangeDetailResult.Receiver objects, puts their count in the title and hands them to
 * ListAdapter. Each row shows a receiver's name with its secretName and groupName.
 */
package com.bradarel.activity.works;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.core.http.Json;
import com.bradarel.model.ExchangeDetailResult;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.TextView;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 交换文档-收件人列表.
 */
public class ExchangeUsersActivity extends AppCompatActivity
        implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    public static final String DATA_LIST = "data_list";

    private ListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_exchange_detail_users);
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tv_title = findViewById(R.id.tv_title);
        RecyclerView mRecyclerView = findViewById(R.id.list);

        String data = getIntent().getStringExtra(DATA_LIST);
        // Without the extra there is nothing to show, so the screen closes at once and the rest of
        // setup is skipped.
        if (data == null) {
            finish();
            return;
        }
        // The anonymous TypeToken subclass carries the list's element type to Gson, which
        // ArrayList alone cannot give at runtime because generic type arguments are erased.
        ArrayList<ExchangeDetailResult.Receiver> list = Json.fromJson(data, new TypeToken<ArrayList<ExchangeDetailResult.Receiver>>() {
        }.getType());
        // The title is the label followed by the count in parentheses; three receivers give the
        // label followed by "(3)".
        tv_title.setText(getString(R.string.exchange_receive_user) + "(" + list.size() + ")");

        adapter = new ListAdapter(getApplicationContext());
        adapter.setOnItemListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration(mRecyclerView,
                DimensionUtils.color(getApplicationContext(), R.color.color_ffcccccc), 0.5f));
        mRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged(list);
    }

    @Override
    public void onClick(View v) {
        // Only the back button has this listener, so any click here closes the screen.
        finish();
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Long presses are consumed, and item taps below do nothing, since the list is for viewing
        // only.
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    private static final class ListAdapter extends RecyclerViewAdapter<ListAdapter.ViewHolder> {
        private final LayoutInflater inflater;
        private final ArrayList<Item> mItems;
        private int mCount;

        ListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            mItems = new ArrayList<>();
            mCount = 0;
        }

        /**
         * Wraps each receiver in an Item, replacing any previous rows, and updates mCount before
         * notifying so getCount matches mItems.
         */
        public void notifyDataSetChanged(ArrayList<ExchangeDetailResult.Receiver> list) {
            mItems.clear();

            for (ExchangeDetailResult.Receiver i : list) {
                Item item = new ExchangeUsersActivity.ListAdapter.Item();
                item.info = i;
                mItems.add(item);
            }
            mCount = mItems.size();
            notifyDataSetChanged();
        }

        @Override
        public Item getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @NonNull
        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View root = inflater.inflate(R.layout.layout_exchange_users_item, parent, false);
            return new ViewHolder(root);
        }

        @Override
        public void onBindView(@NonNull ViewHolder holder, int position) {
            Item item = getItem(position);
            holder.tv_exchange_receive_user_username.setText(item.info.name);
            // The second line joins secretName and groupName with " | " between them.
            String desc = item.info.secretName + " | " + item.info.groupName;
            holder.tv_exchange_receive_user_dept.setText(desc);
        }

        static final class Item {
            public ExchangeDetailResult.Receiver info;
        }

        static final class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView tv_exchange_receive_user_username;
            private final TextView tv_exchange_receive_user_dept;

            public ViewHolder(@NonNull View view) {
                super(view);
                tv_exchange_receive_user_username = view.findViewById(R.id.tv_exchange_receive_user_username);
                tv_exchange_receive_user_dept = view.findViewById(R.id.tv_exchange_receive_user_dept);
            }
        }
    }
}
