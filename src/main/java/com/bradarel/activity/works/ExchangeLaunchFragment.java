/*
 * Loads the list of exchange requests from `ExchangeWebService.getExchangeLaunchList` and shows it
 * in a pull-to-refresh `RecyclerView`, newest first. Views are looked up in `onCreateView` and
 * wired in `onActivityCreated`. `onResume` and each pull call `onRefresh`, which needs the adapter
 * to exist first. Each response is mapped by the nested adapter's `make` into display-ready `Item`
 * objects, which then replace the adapter's contents. Tapping a row opens `ExchangeDetailActivity`
 * with the row's `applyId`.
 */
package com.bradarel.activity.works;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.ExchangeWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ExchangeLaunchListResult;
import com.bradarel.model.param.ExchangeListParamInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as its own refresh listener and item listener, so pulls, taps and long presses all come
 * back into this class.
 */
public class ExchangeLaunchFragment extends AppCompatFragment implements RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener {
    private RefreshLayout mRefresh;
    private ExchangeLaunchAdapter adapter;
    private TextView tv_empty;
    private RecyclerView mRecyclerView;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates and finds views here; adapter and listeners are set up in
        // `onActivityCreated`, once `mActivity` can be used as a context.
        View view = inflater.inflate(R.layout.layout_list, container, false);
        mRefresh = view.findViewById(R.id.refresh);
        mRecyclerView = view.findViewById(R.id.list);
        tv_empty = view.findViewById(R.id.tv_empty);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        tv_empty.setText(R.string.exchange_list_empty);
        // The empty label stays hidden until a response or failure decides whether it should show.
        tv_empty.setVisibility(View.GONE);

        adapter = new ExchangeLaunchAdapter(mActivity);
        adapter.setOnItemListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A divider is drawn between rows in a light grey color, with a width value of 0.5f passed
        // to the decoration.
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration(mRecyclerView, DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
        mRecyclerView.setAdapter(adapter);

        // Registering the listener here lets a user pull to run the same `onRefresh` that
        // `onResume` calls.
        mRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume reloads the list on first display and whenever the user
        // returns, such as after leaving the detail screen.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        ExchangeWebService service = Retrofit.create(Preferences.Connect.code(mActivity), ExchangeWebService.class, mActivity);
        // With no service to call, the spinner is stopped so it does not hang, and the current
        // list is kept.
        if (service == null) {
            mRefresh.setRefreshing(false);
            return;
        }

        ExchangeListParamInfo param = new ExchangeListParamInfo();
        param.from = 0;
        // Requesting from row 0 with `rows` at `Integer.MAX_VALUE` asks for the whole list in one
        // page, so there is no paging.
        param.rows = Integer.MAX_VALUE;
        param.itemName = null;
        param.status = -1;
        service.getExchangeLaunchList(Retrofit.body(param)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(@NonNull String data) {
                // The spinner is stopped before any check, so it stops even when the data is then
                // rejected.
                mRefresh.setRefreshing(false);
                // Data that fails the JSON check leaves the list and empty label as they were.
                if (!Json.check(data)) return;
                ExchangeLaunchListResult result = Json.fromJson(data, ExchangeLaunchListResult.class);
                // Only a `result` of -1 goes on to update the list; any other value leaves it
                // unchanged.
                if (result.result != -1) return;

                // newest first
                Collections.sort(result.data.itemList, (o1, o2) -> Long.compare(o2.createTime, o1.createTime));
                // The sorted server rows are first turned into display items, then copied into the
                // adapter, replacing whatever it held.
                adapter.notifyDataSetChanged(adapter.make(result.data.itemList));
                // The label shows only when the new list has zero rows.
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onFailure() {
                mRefresh.setRefreshing(false);
                // On failure the label is shown even though any rows from an earlier load stay in
                // the adapter.
                tv_empty.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent, @NonNull String action) {

    }

    @Override
    public void onItemClick(@NonNull View view, int position) {
        // The row's raw server record is kept in `Item.info`, so the id comes straight from the
        // record that was bound.
        long id = adapter.getItem(position).info.applyId;
        Intent intent = new Intent(mActivity, ExchangeDetailActivity.class);
        intent.putExtra("data_id", id);
        // This flag goes with the id so the detail screen can tell that it was opened from this
        // list.
        intent.putExtra("data_source_launch", true);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(@NonNull View view, int position) {
        // Returning true consumes the long press, so it does nothing further.
        return true;
    }

    private static final class ExchangeLaunchAdapter extends RecyclerViewAdapter<ExchangeLaunchAdapter.ViewHolder> {
        /**
         * Held weakly so the adapter does not keep the activity alive; every string and color
         * lookup in `make` goes through `get()`.
         */
        private final WeakReference<Context> mContext;
        private final LayoutInflater inflater;
        private final ArrayList<Item> mItems;
        /**
         * The cached size is updated only in `notifyDataSetChanged(items)`, so `mItems` must not
         * be changed elsewhere.
         */
        private int mCount;

        ExchangeLaunchAdapter(Context context) {
            mContext = new WeakReference<>(context);
            inflater = LayoutInflater.from(context);
            mItems = new ArrayList<>();
        }

        /**
         * Copies the given items into `mItems` instead of keeping the caller's list, then sets the
         * count before telling the view to redraw.
         */
        public void notifyDataSetChanged(ArrayList<Item> items) {
            mItems.clear();
            mItems.addAll(items);
            mCount = mItems.size();
            notifyDataSetChanged();
        }

        /**
         * Builds one `Item` per server row, in the same order, resolving icon, status text and
         * color, and time line up front so binding does no lookups.
         */
        public ArrayList<Item> make(ArrayList<ExchangeLaunchListResult.Data.Item> data) {
            ArrayList<Item> items = new ArrayList<>();
            for (ExchangeLaunchListResult.Data.Item datum : data) {
                Item item = new Item();
                // A positive `folderId` marks a folder and gets the folder icon; anything else
                // gets an icon chosen from the item's name by `MimeResource`.
                item.icon = datum.folderId > 0 ? R.drawable.icon_folder_normal : MimeResource.get(datum.itemName);
                item.name = datum.itemName;
                // Status codes 0 to 3 map to pending, pass, reject and no-approval. Code 3 uses
                // the same green as pass. Any other code leaves `status` null and `statusColor` at
                // 0.
                if (datum.status == 0) {
                    item.status = mContext.get().getString(R.string.exchange_list_status_pending);
                    item.statusColor = DimensionUtils.color(mContext.get(), R.color.color_ffec8c52);
                } else if (datum.status == 1) {
                    item.status = mContext.get().getString(R.string.exchange_list_status_pass);
                    item.statusColor = DimensionUtils.color(mContext.get(), R.color.color_ff52ccb4);
                } else if (datum.status == 2) {
                    item.status = mContext.get().getString(R.string.exchange_list_status_reject);
                    item.statusColor = DimensionUtils.color(mContext.get(), R.color.color_ffff5858);
                } else if (datum.status == 3) {
                    item.status = mContext.get().getString(R.string.exchange_list_status_no_approval);
                    item.statusColor = DimensionUtils.color(mContext.get(), R.color.color_ff52ccb4);
                }
                String timeString = TimeUtils.formatYearDayTime(datum.createTime);
                // Only the first auditor name is used; a null or empty `auditNames` list gives no
                // name.
                String userName = datum.auditNames != null && datum.auditNames.size() > 0 ? datum.auditNames.get(0) : null;
                // With an auditor, the formatted audit string is appended to the date; without one
                // the line is just the date, since an empty string is added.
                item.time = timeString + (userName != null ? mContext.get().getString(R.string.exchange_list_user_audit, userName) : "");
                item.info = datum;
                items.add(item);
            }
            return items;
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
        public ViewHolder onCreateView(@NonNull ViewGroup viewGroup, int i) {
            return new ViewHolder(inflater.inflate(R.layout.layout_exchange_list_item, viewGroup, false));
        }

        @Override
        public void onBindView(@NonNull ViewHolder holder, int i) {
            Item item = getItem(i);
            holder.iv_icon.setImageResource(item.icon);
            holder.tv_name.setText(item.name);
            holder.tv_state.setText(item.status);
            holder.tv_state.setTextColor(item.statusColor);
            holder.tv_time.setText(item.time);
        }

        /**
         * Plain holder of precomputed display values plus the source record.
         */
        static final class Item {
            public int icon;
            public int statusColor;
            public String name;
            public String status;
            public String time;
            public ExchangeLaunchListResult.Data.Item info;
        }

        /**
         * Caches the four row views so binding does not search the layout each time.
         */
        static final class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView iv_icon;
            private final TextView tv_name;
            private final TextView tv_time;
            private final TextView tv_state;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                iv_icon = itemView.findViewById(R.id.iv_icon);
                tv_name = itemView.findViewById(R.id.tv_name);
                tv_state = itemView.findViewById(R.id.tv_state);
                tv_time = itemView.findViewById(R.id.tv_time);
            }
        }
    }
}
