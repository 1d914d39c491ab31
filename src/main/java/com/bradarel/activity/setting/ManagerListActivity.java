/*
 * Fetches a contact list from the server for the stored connect code and shows each entry as a row
 * with a name and a phone number. Tapping a row that has a phone number opens the dialer. onCreate
 * attaches a private adapter to the list and then calls initialize. The request callback in
 * initialize filters the response, converts each entry through the adapter's make, and hands the
 * whole result to the adapter in one replace. An unparsable, rejected or empty response shows the
 * empty-state text instead.
 */
package com.bradarel.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.LoginWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ManagerContactBiz;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;

import java.util.ArrayList;

public class ManagerListActivity extends AppCompatActivity implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    /**
     * Holds the displayed rows; its list is filled only from the network callback in initialize.
     */
    private ManagerAdapter adapter;
    /**
     * Made visible by the request's onFailure; nothing in this class hides it again.
     */
    private TextView tv_empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_list);

        findViewById(R.id.iv_back).setOnClickListener(this);
        RecyclerView recyclerView = findViewById(R.id.list);
        tv_empty = findViewById(R.id.tv_empty);

        adapter = new ManagerAdapter(getApplicationContext());
        adapter.setOnItemListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addItemDecoration(new RecyclerViewDecoration(recyclerView, DimensionUtils.color(getApplicationContext(), R.color.color_ffcccccc), 0.5f));
        recyclerView.setAdapter(adapter);

        // Called after the adapter is attached to the list, because the response callback writes
        // into that adapter.
        initialize();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            finish();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        ManagerAdapter.ItemInfo info = adapter.getItem(position);
        // A row whose phone is null or empty ignores the tap, and so does any row on a device that
        // AppUtils.isPad reports as a pad.
        if (info.phone != null && !info.phone.isEmpty()) {
            if (AppUtils.isPad(getApplicationContext())) {
                return;
            }
            // ACTION_DIAL only places the number in the dialer; the user still starts the call
            // there.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + info.phone));
            startActivity(intent);
        }
    }

    private void initialize() {
        // The service is built for the connect code saved in Preferences, so the list comes from
        // whichever server is currently selected.
        retrofit2.Call<okhttp3.ResponseBody> cal = Retrofit.create(
                Preferences.Connect.code(getApplicationContext()),
                LoginWebService.class, getApplicationContext()
        ).getContactList();
        cal.enqueue(new StringCallback() {

            @Override
            protected void onResponse(String json) {
                if (Json.isNotJson(json)) {
                    onFailure();
                    return;
                }
                ManagerContactBiz biz = Json.fromJson(json, ManagerContactBiz.class);
                // A result of -1 is the only value treated as success here; any other code goes to
                // the empty state.
                if (biz.result != -1) {
                    onFailure();
                    return;
                }
                ArrayList<ManagerContactBiz.Data> data = new ArrayList<>();
                // Entries with a contactId of zero or below are dropped. For ids 0, 5 and -2, only
                // the entry with id 5 is kept; if no entry survives, the empty text is shown.
                for (ManagerContactBiz.Data temp : biz.data) {
                    if (temp.contactId <= 0) {
                        continue;
                    }
                    data.add(temp);
                }
                if (data.isEmpty()) {
                    onFailure();
                    return;
                }

                ArrayList<ManagerAdapter.ItemInfo> list = new ArrayList<>();
                for (ManagerContactBiz.Data temp : data) {
                    list.add(adapter.make(temp));
                }
                // Replaces the adapter's whole list at once rather than appending to it.
                adapter.notifyDataSetChanged(list);
            }

            @Override
            protected void onFailure() {
                tv_empty.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Returns true for every long press and does nothing else with it.
        return true;
    }

    /**
     * Keeps its own copy of the rows plus a cached count that getCount reports, so count must be
     * updated whenever the list changes.
     */
    private static class ManagerAdapter extends RecyclerViewAdapter<ManagerAdapter.ViewHolder> {
        private final Context mContext;
        private final LayoutInflater inflater;
        private final ArrayList<ItemInfo> data;
        /**
         * Mirrors data.size(); it is set in the constructor and in
         * notifyDataSetChanged(ArrayList).
         */
        private int count;

        public ManagerAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(context);
            data = new ArrayList<>();
            count = 0;
        }

        /**
         * Copies the given rows into the adapter's own list, so later changes to the caller's list
         * do not show. count is refreshed before the view is told to redraw.
         */
        public void notifyDataSetChanged(ArrayList<ItemInfo> data) {
            this.data.clear();
            this.data.addAll(data);
            this.count = this.data.size();
            notifyDataSetChanged();
        }

        public ItemInfo make(ManagerContactBiz.Data contactData) {
            ItemInfo info = new ItemInfo();
            // contactType 1 selects about_support_type_1, and every other value, such as 0 or 3,
            // selects about_support_type_2. A contact named Desk with type 1 therefore shows as
            // Desk(label), where label is that string.
            String type = mContext.getString(contactData.contactType == 1 ? R.string.about_support_type_1 : R.string.about_support_type_2);
            info.name = contactData.contactName + "(" + type + ")";
            info.phone = contactData.phone;
            return info;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public ItemInfo getItem(int position) {
            return data.get(position);
        }

        @NonNull
        @Override
        public ViewHolder onCreateView(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_manager_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(@NonNull ViewHolder holder, int position) {
            ManagerAdapter.ItemInfo info = getItem(position);
            holder.tv_name.setText(info.name);
            holder.tv_phone.setText(info.phone);
        }

        static final class ItemInfo {
            public String name;
            public String phone;
        }

        static final class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView tv_name;
            private final TextView tv_phone;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                tv_name = itemView.findViewById(R.id.tv_name);
                tv_phone = itemView.findViewById(R.id.tv_phone);
            }
        }
    }
}
