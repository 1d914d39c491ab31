/*
 * Shows the list of exchanged items received by the current connection and lets the user act on
 * each one. onResume calls onRefresh, which fetches the full list through ExchangeWebService and
 * sorts it by createTime, newest first. ExchangeReceiveAdapter.make then turns each entry into a
 * display Item, and the new rows replace the old ones in the adapter. Tapping an item with status
 * 0 opens its folder or file. Tapping one with status 1 asks for a password and sends it with
 * verifyApproveFile, whose success reloads the list.
 */
package com.bradarel.activity.works;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.bradarel.model.ExchangeReceiveListResult;
import com.bradarel.model.ResultToObject;
import com.bradarel.model.param.ExchangeListParamInfo;
import com.bradarel.model.param.ExchangeVerifyParamInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.dialog.InputDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 交换文档-接收结果.
 */
public class ExchangeReceiveFragment extends AppCompatFragment
        implements RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener {
    /**
     * Created in onActivityCreated; onRefresh and onItemClick use it, so they rely on that
     * callback having run first.
     */
    private ExchangeReceiveAdapter adapter;

    private TextView tv_empty;
    private RefreshLayout mRefresh;
    private RecyclerView mRecyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_list, container, false);
        mRefresh = root.findViewById(R.id.refresh);
        mRecyclerView = root.findViewById(R.id.list);
        tv_empty = root.findViewById(R.id.tv_empty);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tv_empty.setText(R.string.exchange_list_empty);
        // The empty hint stays hidden until a response or a failure decides whether it is needed.
        tv_empty.setVisibility(View.GONE);

        adapter = new ExchangeReceiveAdapter(mActivity);
        adapter.setOnItemListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration(mRecyclerView,
                DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
        mRecyclerView.setAdapter(adapter);
        mRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume keeps the list current when returning to this screen, at the
        // cost of one request each time.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        String cCode = Preferences.Connect.code(mActivity);
        ExchangeWebService restful = Retrofit.create(cCode, ExchangeWebService.class, mActivity);
        // With no service built for the current connection code, the spinner is stopped and the
        // request skipped, leaving the current rows and empty hint unchanged.
        if (restful == null) {
            mRefresh.setRefreshing(false);
            return;
        }
        ExchangeListParamInfo info = new ExchangeListParamInfo();
        // One request from offset 0 with Integer.MAX_VALUE rows asks for the whole list at once,
        // so this class does no paging. A null itemName and status -1 are sent as the filter
        // values.
        info.from = 0;
        info.rows = Integer.MAX_VALUE;
        info.itemName = null;
        info.status = -1;

        restful.getExchangeReceiveList(Retrofit.body(info)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                // The spinner is stopped before any check, so it never keeps spinning on a
                // rejected reply.
                mRefresh.setRefreshing(false);
                // A reply that fails Json.check, or whose result is not -1, is ignored: the
                // previous rows and empty hint stay as they were. Only -1 counts as success here.
                if (!Json.check(response)) return;
                ExchangeReceiveListResult result = Json.fromJson(response, ExchangeReceiveListResult.class);
                if (result.result != -1) return;
                // newest first
                Collections.sort(result.data.itemList, (o1, o2) -> Long.compare(o2.createTime, o1.createTime));
                ArrayList<ExchangeReceiveAdapter.Item> data = adapter.make(result.data.itemList);
                adapter.notifyDataSetChanged(data);
                // The empty text is shown only when the new list has no rows.
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onFailure() {
                mRefresh.setRefreshing(false);
                // Any failure shows the empty hint, even if earlier rows are still displayed.
                tv_empty.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Long presses are consumed without any action.
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        ExchangeReceiveAdapter.Item item = adapter.getItem(position);
        // A status 0 item opens its folder when folderId is positive, otherwise its fileId is
        // opened as a file. A status 1 item asks for a password, and any other status does
        // nothing.
        if (item.info.status == 0) {
            if (item.info.folderId > 0) {
                String cCode = Preferences.Connect.code(mActivity);
                OpenDoc.openFolder(item.info.folderId, cCode, mActivity);
            } else {
                String cCode = Preferences.Connect.code(mActivity);
                OpenDoc.open(item.info.fileId, cCode, mActivity);
            }
        } else if (item.info.status == 1) {
            InputDialog dialog = new InputDialog(mActivity);
            dialog.title(getString(R.string.exchange_message_12));
            dialog.onInputListener(new InputDialog.OnInputListener() {
                @Override
                public void onInput(Dialog dialog, CharSequence title, CharSequence desc) {
                    // Null or empty input returns early and keeps the dialog open so the user can
                    // retry. Only non-empty text dismisses the dialog and is sent with the item's
                    // approveId.
                    if (desc == null || desc.length() == 0) return;
                    dialog.dismiss();
                    verifyApproveFile(item.info.approveId, desc.toString());
                }
            });
            dialog.show();
        }
    }

    /**
     * Sends the approveId and the entered text as pwd. On success it reloads the list through
     * onRefresh and shows a success toast, otherwise it shows the failure toast. If no service can
     * be built it returns without any message.
     */
    private void verifyApproveFile(long approveId, String password) {
        String cCode = Preferences.Connect.code(mActivity);
        ExchangeWebService restful = Retrofit.create(cCode, ExchangeWebService.class, mActivity);
        if (restful == null) return;
        ExchangeVerifyParamInfo info = new ExchangeVerifyParamInfo();
        info.approveId = approveId;
        info.pwd = password;
        restful.verifyApproveFile(Retrofit.body(info)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                // Unparseable replies and results other than -1 are routed to onFailure, so the
                // user sees the failure toast in both cases.
                if (!Json.check(response)) {
                    onFailure();
                    return;
                }
                ResultToObject result = Json.fromJson(response, ResultToObject.class);
                if (result.result != -1) {
                    onFailure();
                    return;
                }
                onRefresh();
                Toast.makeText(mActivity, R.string.exchange_message_14, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFailure() {
                Toast.makeText(mActivity, R.string.exchange_message_15, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * No broadcast actions are handled here.
     */
    @Override
    public void onReceive(Context context, Intent intent, String action) {

    }

    /**
     * Holds display Items built by make. getCount returns mCount, which
     * notifyDataSetChanged(ArrayList) keeps equal to mItems.size().
     */
    private static final class ExchangeReceiveAdapter extends RecyclerViewAdapter<ExchangeReceiveAdapter.ViewHolder> {
        /**
         * The context is held weakly and read back through get() each time make needs a string or
         * a color.
         */
        private final WeakReference<Context> mContext;
        private final LayoutInflater inflater;
        private final ArrayList<Item> mItems;
        private int mCount;

        ExchangeReceiveAdapter(Context context) {
            mContext = new WeakReference<>(context);
            inflater = LayoutInflater.from(context);
            mItems = new ArrayList<>();
            mCount = 0;
        }

        /**
         * The list and the count are replaced together before notifying, so getCount and getItem
         * stay consistent.
         */
        public void notifyDataSetChanged(ArrayList<Item> data) {
            mItems.clear();
            mItems.addAll(data);
            mCount = mItems.size();
            notifyDataSetChanged();
        }

        public ArrayList<Item> make(ArrayList<ExchangeReceiveListResult.Data.Item> data) {
            ArrayList<Item> items = new ArrayList<>();
            for (ExchangeReceiveListResult.Data.Item i : data) {
                Item item = new Item();
                // Entries with a folderId above 0 get the folder icon; the others get an icon
                // chosen from their name by MimeResource.
                item.icon = i.folderId > 0 ? R.drawable.icon_folder_normal : MimeResource.get(i.itemName);
                item.name = i.itemName;
                // Statuses 1 and 0 set their own label and color. Any other status leaves status
                // null and statusColor 0, which onBindView then applies as they are.
                if (i.status == 1) {
                    item.status = mContext.get().getString(R.string.exchange_list_status_receive_pending);
                    item.statusColor = DimensionUtils.color(mContext.get(), R.color.color_ffec8c52);
                } else if (i.status == 0) {
                    item.status = mContext.get().getString(R.string.exchange_list_status_receive_dumped);
                    item.statusColor = DimensionUtils.color(mContext.get(), R.color.color_ff52ccb4);
                }
                // The time line is the formatted createTime followed by the
                // exchange_list_user_source string filled with the sender name.
                item.time = TimeUtils.formatYearDayTime(i.createTime) + mContext.get().getString(R.string.exchange_list_user_source, i.senderName);
                // The raw entry is kept so that clicks can read status, folderId, fileId and
                // approveId.
                item.info = i;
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
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View root = inflater.inflate(R.layout.layout_exchange_list_item, parent, false);
            return new ViewHolder(root);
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
         * Precomputed display values for one row, so onBindView only copies them into views.
         */
        static final class Item {
            public int icon;
            public String name;
            public String status;
            public int statusColor;
            public String time;

            public ExchangeReceiveListResult.Data.Item info;
        }

        static final class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView iv_icon;
            private final TextView tv_name;
            private final TextView tv_state;
            private final TextView tv_time;

            public ViewHolder(@NonNull View view) {
                super(view);
                iv_icon = view.findViewById(R.id.iv_icon);
                tv_name = view.findViewById(R.id.tv_name);
                tv_state = view.findViewById(R.id.tv_state);
                tv_time = view.findViewById(R.id.tv_time);
            }
        }
    }
}
