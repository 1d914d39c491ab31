/*
 * Shows a pull-to-refresh list of exchange audit requests, fetched from a web service, and opens a
 * detail screen when a row is tapped. Views are bound in onCreateView, wired to the adapter and
 * refresh listener in onActivityCreated, and loaded by onRefresh, which runs on every resume and
 * on each pull. A response is parsed, sorted newest first, turned into display rows by the nested
 * adapter's make, and then handed to the adapter, which keeps its own copy. The empty label is
 * shown or hidden after each load from the adapter's state, and is shown on any failure.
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
import com.bradarel.model.ExchangeAuditListResult;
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

public class ExchangeAuditFragment extends AppCompatFragment
        implements RefreshLayout.OnRefreshListener,
        RecyclerViewAdapter.OnItemListener {

    private RefreshLayout    mRefresh;
    private RecyclerView     mRecyclerView;
    private ExchangeAuditAdapter adapter;
    private TextView         tv_empty;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout_list layout must hold the refresh, list and tv_empty views, since later steps
        // use all three without null checks.
        View view = inflater.inflate(R.layout.layout_list, container, false);

        mRefresh      = view.findViewById(R.id.refresh);
        mRecyclerView = view.findViewById(R.id.list);
        tv_empty      = view.findViewById(R.id.tv_empty);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tv_empty.setText(R.string.exchange_list_empty);
        // The empty label stays hidden until a load finishes, so it never shows during the first
        // fetch.
        tv_empty.setVisibility(View.GONE);

        adapter = new ExchangeAuditAdapter(mActivity);
        adapter.setOnItemListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A divider of width 0.5f in a light grey colour is drawn between rows.
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration(mRecyclerView,
                DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
        mRecyclerView.setAdapter(adapter);
        mRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume means a change made on the detail screen shows up on return, at
        // the cost of one request per resume.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        ExchangeWebService service = Retrofit.create(Preferences.Connect.code(mActivity),
                ExchangeWebService.class, mActivity);
        // With no service the spinner is stopped so a pull does not stay stuck, and the list and
        // empty label keep their current state.
        if (service == null) {
            mRefresh.setRefreshing(false);
            return;
        }

        ExchangeListParamInfo info = new ExchangeListParamInfo();
        info.from     = 0;
        // No paging is done here: from is always 0 and rows is the largest int, and nothing later
        // sends another page.
        info.rows     = Integer.MAX_VALUE;
        info.itemName = null;
        info.status   = -1;

        service.getExchangeAuditList(Retrofit.body(info)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String body) {
                mRefresh.setRefreshing(false);
                // On a body that fails the check, only the spinner stops; old rows and the empty
                // label are left as they were.
                if (!Json.check(body)) return;

                ExchangeAuditListResult result = Json.fromJson(body, ExchangeAuditListResult.class);
                // Only a result code of -1 goes on; any other code returns with the list
                // unchanged.
                if (result.result != -1) return;

                // newest first
                Collections.sort(result.data.itemList, (lhs, rhs) -> {
                    // Comparing rhs to lhs gives descending order: createTime values 100, 300 and
                    // 200 end up as 300, 200, 100. The sort changes the response list in place
                    // before make reads it.
                    return Long.compare(rhs.createTime, lhs.createTime);
                });

                ArrayList<ExchangeAuditAdapter.Item> items = adapter.make(result.data.itemList);
                adapter.notifyDataSetChanged(items);
                // The label is set from the adapter only after its contents were replaced, so it
                // matches the new list.
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onFailure() {
                mRefresh.setRefreshing(false);
                // Old rows are not cleared here, so after a failed reload the label can show above
                // rows from an earlier load.
                tv_empty.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
    }

    @Override
    public void onItemClick(View view, int position) {
        // The row's raw record supplies the id, and it is passed under the key data_id to the
        // detail screen.
        long applyId = adapter.getItem(position).info.applyId;
        Intent intent = new Intent(mActivity, ExchangeDetailActivity.class);
        intent.putExtra("data_id", applyId);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Returning true consumes the long press with no action, so no other handler reacts to it.
        return true;
    }

    /**
     * Holds the display rows built by make; the fragment must pass the result of make to
     * notifyDataSetChanged for it to show anything.
     */
    private static final class ExchangeAuditAdapter extends RecyclerViewAdapter<ExchangeAuditAdapter.ViewHolder> {
        /**
         * make calls get() on this reference for strings and colours, so it relies on the context
         * still being alive.
         */
        private final WeakReference<Context> mContext;
        private final LayoutInflater         inflater;
        private final ArrayList<Item>        mItems;
        /**
         * Cached item count; it changes only in notifyDataSetChanged(items), so getCount reports
         * the size from the last replacement.
         */
        private int                          mCount;

        ExchangeAuditAdapter(Context context) {
            this.mContext  = new WeakReference<>(context);
            this.inflater  = LayoutInflater.from(context);
            this.mItems    = new ArrayList<>();
        }

        public void notifyDataSetChanged(ArrayList<Item> items) {
            // The list is cleared and refilled rather than swapped, so the caller's list can be
            // reused or changed later without affecting the adapter.
            mItems.clear();
            mItems.addAll(items);
            mCount = mItems.size();

            this.notifyDataSetChanged();
        }

        public ArrayList<Item> make(ArrayList<ExchangeAuditListResult.Data.Item> list) {
            ArrayList<Item> items = new ArrayList<>();
            for (ExchangeAuditListResult.Data.Item temp : list) {
                Item item = new Item();
                // Records with a positive folderId get the folder icon; all others get an icon
                // chosen by MimeResource from the item name.
                item.icon    = temp.folderId > 0 ? R.drawable.icon_folder_normal
                        : MimeResource.get(temp.itemName);
                item.name    = temp.itemName;

                // nodeStatus 0 to 3 each map to a label and colour, with 1 and 3 sharing one
                // colour. Any other value leaves status null and statusColor 0, the field
                // defaults.
                if (temp.nodeStatus == 0) {
                    item.status       = mContext.get().getString(R.string.exchange_list_status_pending);
                    item.statusColor = DimensionUtils.color(mContext.get(), R.color.color_ffec8c52);
                } else if (temp.nodeStatus == 1) {
                    item.status       = mContext.get().getString(R.string.exchange_list_status_pass);
                    item.statusColor = DimensionUtils.color(mContext.get(), R.color.color_ff52ccb4);
                } else if (temp.nodeStatus == 2) {
                    item.status       = mContext.get().getString(R.string.exchange_list_status_reject);
                    item.statusColor = DimensionUtils.color(mContext.get(), R.color.color_ffff5858);
                } else if (temp.nodeStatus == 3) {
                    item.status       = mContext.get().getString(R.string.exchange_list_status_no_approval);
                    item.statusColor = DimensionUtils.color(mContext.get(), R.color.color_ff52ccb4);
                }

                // The line joins the formatted createTime with a resource string filled in with
                // the applicant's name.
                item.time = TimeUtils.formatYearDayTime(temp.createTime)
                        + mContext.get().getString(R.string.exchange_list_user_apply, temp.applyUserName);
                // The raw record is kept so a tap can read applyId without looking it up again.
                item.info = temp;
                items.add(item);
            }
            return items;
        }

        /**
         * A row's display values are worked out once in make, so binding only copies them into
         * views.
         */
        static final class Item {
            public int                                   icon;
            public String                                name;
            public String                                time;
            public String                                status;
            public int                                   statusColor;
            public ExchangeAuditListResult.Data.Item     info;
        }

        @Override
        public Item getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public ViewHolder onCreateView(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_exchange_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(@NonNull ViewHolder holder, int position) {
            Item item = getItem(position);
            holder.iv_icon.setImageResource(item.icon);
            holder.tv_name.setText(item.name);
            holder.tv_state.setText(item.status);
            holder.tv_state.setTextColor(item.statusColor);
            holder.tv_time.setText(item.time);
        }

        /**
         * Looks up the four row views once per inflated row so binding does no findViewById calls.
         */
        static final class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView iv_icon;
            private final TextView  tv_name;
            private final TextView  tv_state;
            private final TextView  tv_time;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                this.iv_icon  = itemView.findViewById(R.id.iv_icon);
                this.tv_name  = itemView.findViewById(R.id.tv_name);
                this.tv_state = itemView.findViewById(R.id.tv_state);
                this.tv_time  = itemView.findViewById(R.id.tv_time);
            }
        }
    }
}
