/*
 * Lets the user pick one receiving server for a file or folder and returns the choice to the
 * caller. onCreate reads the item id, its kind and a previously selected code from the intent,
 * then loadServerList requests the servers. OnGetServerListCallback turns the reply into checkable
 * rows. Tapping a row moves the check mark to it, and the send button returns the checked server's
 * code and name under DATA_CODE and DATA_NAME with RESULT_OK.
 */
package com.bradarel.activity.works;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.ExchangeWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ExchangeServerResult;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 交换文档-接收机构选择.
 */
public class ExchangeServerActivity extends AppCompatActivity implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    /**
     * Result extra holding the chosen server code; DATA_NAME carries its name.
     */
    public static final String DATA_CODE = "data_code";
    public static final String DATA_NAME = "data_name";
    /**
     * Input extras: DATA_ID is the item id (default 0), DATA_TYPE its kind (default
     * Constant.Doc.DOC_TYPE_FILE) and DATA_SELECT the code to pre-check.
     */
    public static final String DATA_ID = "data_fileId";
    public static final String DATA_TYPE = "data_fileType";
    public static final String DATA_SELECT = "data_select";

    private ServerListAdapter mAdapter;
    private TextView tv_empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_exchange_servers);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_send).setOnClickListener(this);
        RecyclerView recyclerView = findViewById(R.id.list);
        tv_empty = findViewById(R.id.tv_empty);

        Intent intent = getIntent();
        long itemId = intent.getLongExtra(DATA_ID, 0);
        int itemKind = intent.getIntExtra(DATA_TYPE, Constant.Doc.DOC_TYPE_FILE);
        String select = intent.getStringExtra(DATA_SELECT);

        // The application context is used here, in the adapter and for the request, so none of
        // them hold a reference to this activity.
        mAdapter = new ServerListAdapter(getApplicationContext(), select);
        mAdapter.setOnItemListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addItemDecoration(new RecyclerViewDecoration(recyclerView,
                DimensionUtils.color(getApplicationContext(), R.color.color_ffcccccc), 0.5f));
        recyclerView.setAdapter(mAdapter);

        loadServerList(itemId, itemKind);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.tv_send) {
            ServerListAdapter.Item select = mAdapter.getCheckedItem();
            // Send does nothing while no row is checked, so the user must choose first.
            if (select == null) return;
            Intent intent = new Intent();
            intent.putExtra(DATA_CODE, select.code);
            intent.putExtra(DATA_NAME, select.name);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Clicking a row makes it the checked one and unchecks the others.
        mAdapter.checked(position);
    }

    private void loadServerList(long itemId, int itemKind) {
        ExchangeWebService restful = Retrofit.create(Preferences.Connect.code(getApplicationContext()), ExchangeWebService.class, getApplicationContext());
        if (restful == null) return;
        // kind 2 passes the id as the second argument, otherwise as the first
        if (itemKind == Constant.Doc.DOC_TYPE_FOLDER) {
            restful.getReceiverServerList(0, itemId).enqueue(new OnGetServerListCallback());
        } else {
            restful.getReceiverServerList(itemId, 0).enqueue(new OnGetServerListCallback());
        }
    }

    private static final class ServerListAdapter extends RecyclerViewAdapter<ServerListAdapter.ViewHolder> {
        WeakReference<Context> mContext;
        LayoutInflater inflater;
        ArrayList<Item> data;
        int count;
        /**
         * The code that make pre-checks when more than one server is returned; it may be null.
         */
        String mCheckCode;

        ServerListAdapter(Context context, String select) {
            this.mContext = new WeakReference<>(context);
            this.inflater = LayoutInflater.from(context);
            this.data = new ArrayList<>();
            this.count = 0;
            this.mCheckCode = select;
        }

        public void notifyDataSetChanged(ArrayList<Item> data) {
            this.data.clear();
            this.data.addAll(data);
            this.count = this.data.size();
            notifyDataSetChanged();
        }

        /**
         * Converts server entries to rows. With exactly one server, that server is checked
         * regardless of mCheckCode, so the user can send straight away. Otherwise only entries
         * whose serverCode equals mCheckCode start checked: servers A, B and C with mCheckCode "B"
         * leave only B checked, and a null code checks nothing. An empty list gives no rows.
         */
        public ArrayList<Item> make(ArrayList<ExchangeServerResult.Item> data) {
            ArrayList<Item> items = new ArrayList<>();
            if (data.size() == 1) {
                ExchangeServerResult.Item s = data.get(0);
                Item item = new Item();
                item.code = s.serverCode;
                item.name = s.serverName;
                item.checked = true;
                items.add(item);
            } else {
                for (ExchangeServerResult.Item s : data) {
                    Item item = new Item();
                    item.code = s.serverCode;
                    item.name = s.serverName;
                    item.checked = mCheckCode != null && mCheckCode.equals(s.serverCode);
                    items.add(item);
                }
            }
            return items;
        }

        /**
         * Rows are compared by code, not position: every row sharing the tapped row's code is
         * checked and all others unchecked. All rows are then redrawn.
         */
        public void checked(int position) {
            Item select = getItem(position);
            for (Item i : data) {
                i.checked = select.code.equals(i.code);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the first checked row, or null when none is checked.
         */
        public Item getCheckedItem() {
            for (Item i : data) {
                if (i.checked) {
                    return i;
                }
            }
            return null;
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
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View root = inflater.inflate(R.layout.layout_exchange_server_item, parent, false);
            return new ViewHolder(root);
        }

        @Override
        public void onBindView(@NonNull ViewHolder holder, int position) {
            Item item = getItem(position);
            holder.tv_name.setText(item.name);
            // The checkbox image follows item.checked on each bind, so checked() only has to
            // update the data and notify.
            holder.iv_check_box.setImageResource(item.checked ? R.drawable.icon_checkbox_selected_2 : R.drawable.icon_checkbox_normal_2);
        }

        private static final class ViewHolder extends RecyclerView.ViewHolder {
            TextView tv_name;
            ImageView iv_check_box;

            ViewHolder(@NonNull View view) {
                super(view);
                tv_name = view.findViewById(R.id.tv_name);
                iv_check_box = view.findViewById(R.id.iv_check_box);
            }
        }

        public static final class Item {
            public String code;
            public String name;
            public boolean checked;
        }
    }

    /**
     * A non-static inner class, so it can reach this activity's mAdapter and tv_empty.
     */
    private final class OnGetServerListCallback extends StringCallback {
        @Override
        protected void onResponse(String response) {
            // Unparseable replies and results other than -1 count as failures. They show the empty
            // hint and leave any rows already listed.
            if (!Json.check(response)) {
                onFailure();
                return;
            }
            ExchangeServerResult result = Json.fromJson(response, ExchangeServerResult.class);
            if (result.result != -1) {
                onFailure();
                return;
            }
            ArrayList<ServerListAdapter.Item> data = mAdapter.make(result.data);
            mAdapter.notifyDataSetChanged(data);
            // The empty hint is shown only when the server list came back empty.
            tv_empty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onFailure() {
            tv_empty.setVisibility(View.VISIBLE);
        }
    }
}
