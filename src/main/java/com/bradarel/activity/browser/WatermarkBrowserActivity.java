/*
 * Lets the user pick one watermark from a list fetched from a web service and hands the choice
 * back to the activity that launched it. onCreate wires the views and reads the service code and
 * the preselected watermark id from the launching intent, then calls loadWatermarkList. Its
 * callback filters the entries, turns them into rows through the inner adapter, puts a "none" row
 * first, and then shows either the list or the empty view. Tapping a row moves the single check
 * mark, and the send button finishes with RESULT_OK carrying the checked row's id and display
 * name. Pull-to-refresh runs the same load again.
 */
package com.bradarel.activity.browser;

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

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.ExternalWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.WatermarkListResult;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;

import java.util.ArrayList;

public class WatermarkBrowserActivity extends AppCompatActivity
        implements View.OnClickListener, RecyclerViewAdapter.OnItemListener, RefreshLayout.OnRefreshListener {
    public static final String DATA_CODE = "data_code";
    public static final String DATA_FILE_ID = "data_fileId";
    public static final String DATA_WATERMARK_ID = "data_watermark_id";
    public static final String DATA_WATERMARK_NAME = "data_watermark_name";
    private WatermarkBrowserAdapter adapter;
    
    /**
     * Read from the DATA_CODE extra and passed to Retrofit.create on every load; it is null when
     * the extra is absent.
     */
    private String mCode;
    /**
     * Defaults to 0 when the extra is missing, and 0 is the id of the "none" row, so that row
     * starts checked.
     */
    private long mWatermarkId;
    private RefreshLayout mRefresh;
    private TextView tv_empty;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_watermark);
        
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_send).setOnClickListener(this);
        
        this.mRefresh = findViewById(R.id.refresh);
        
        RecyclerView listView = findViewById(R.id.list);
        
        tv_empty = findViewById(R.id.tv_empty);
        tv_empty.setText(R.string.browser_watermark_empty);
        
        mRefresh.setOnRefreshListener(this);
        
        adapter = new WatermarkBrowserAdapter();
        adapter.setOnItemListener(this);
        
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.addItemDecoration(new RecyclerViewDecoration(listView,
                DimensionUtils.color(this, R.color.color_ffe4e4e4), 0.5f));
        listView.setAdapter(adapter);
        
        Intent intent = getIntent();
        
        mCode = intent.getStringExtra(DATA_CODE);
        mWatermarkId = intent.getLongExtra(DATA_WATERMARK_ID, 0L);
        
        loadWatermarkList();
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
            return;
        }
        if (id == R.id.tv_send) {
            
            WatermarkBrowserAdapter.ItemInfo item = adapter.getCheckedItem();
            // Nothing is checked, for example before any load has succeeded or when the
            // preselected id matched no row, so the tap is ignored and the activity stays open.
            if (item == null) {
                return;
            }
            
            Intent intent = new Intent();
            // Picking the "none" row returns watermarkId 0.
            intent.putExtra(DATA_WATERMARK_ID, item.info.watermarkId);
            intent.putExtra(DATA_WATERMARK_NAME, item.name);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    
    @Override
    public void onItemClick(View itemView, int position) {
        adapter.checked(position);
    }
    
    @Override
    public boolean onItemLongClick(View itemView, int position) {
        // Returning true consumes the long press without doing anything, so it is not also handled
        // as a click.
        return true;
    }
    
    @Override
    public void onRefresh() {
        loadWatermarkList();
    }
    
    private void loadWatermarkList() {
        // A new service is created for each load, using the current mCode.
        ExternalWebService service = Retrofit.create(mCode, ExternalWebService.class, getApplicationContext());
        service.getWatermarkList(0L).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                // The spinner is stopped first, so every branch below, including the failure
                // paths, leaves it cleared.
                mRefresh.setRefreshing(false);
                if (!Json.check(response)) {
                    onFailure();
                    return;
                }
                WatermarkListResult result = Json.fromJson(response, WatermarkListResult.class);
                // Only a result of -1 is accepted here; any other value shows the empty view and
                // leaves the current rows in place.
                if (result.result != -1) {
                    onFailure();
                    return;
                }
                ArrayList<WatermarkListResult.Data> list = new ArrayList<>();
                for (WatermarkListResult.Data data : result.data) {
                    // Entries with watermarkId 0 are skipped, which keeps 0 unique to the "none"
                    // row added below.
                    if (data.watermarkId == 0) continue;
                    list.add(data);
                }
                ArrayList<WatermarkBrowserAdapter.ItemInfo> data = adapter.make(list, mWatermarkId);
                // If every entry was filtered out, the empty view is shown and the adapter keeps
                // its previous rows, with no "none" row added.
                if (data.isEmpty()) {
                    onFailure();
                    return;
                }
                // the "none" entry always leads the list
                data.add(0, adapter.getNoneItem(mWatermarkId));
                // set copies the rows into the adapter's own list and updates count, so later
                // changes to this local list do not affect what is shown.
                adapter.set(data);
                tv_empty.setVisibility(View.GONE);
            }
    
            @Override
            protected void onFailure() {
                // The empty view is made visible here; a later successful load hides it again.
                mRefresh.setRefreshing(false);
                tv_empty.setVisibility(View.VISIBLE);
            }
        });
    }
    
    final class WatermarkBrowserAdapter extends RecyclerViewAdapter<WatermarkBrowserAdapter.ViewHolder> {
        /**
         * Inflating with the activity as context keeps the activity theme on each row.
         */
        LayoutInflater inflater = LayoutInflater.from(WatermarkBrowserActivity.this);
        ArrayList<ItemInfo> data = new ArrayList<>();
        
        /**
         * Mirrors data.size() as of the last set call; getCount and checked both rely on it, so
         * data must only be replaced through set.
         */
        int count;
        
        public void set(ArrayList<ItemInfo> data) {
            this.data.clear();
            this.data.addAll(data);
            this.count = data.size();
            notifyDataSetChanged();
        }
    
        /**
         * Builds the "none" row with watermarkId 0 and a localized name; it is checked only when
         * the preselected id is 0.
         */
        public ItemInfo getNoneItem(long watermarkId) {
            WatermarkListResult.Data data = new WatermarkListResult.Data();
            data.watermarkId = 0L;
            data.templateName = getString(R.string.browser_watermark_none);
            
            ItemInfo item = new ItemInfo();
            item.name = data.templateName;
            item.isChecked = (watermarkId == 0L);
            item.info = data;
            return item;
        }
        
        /**
         * Returns a fresh list that the caller may change; an empty or null input gives an empty
         * list, which the caller treats as a failure.
         */
        public ArrayList<ItemInfo> make(ArrayList<WatermarkListResult.Data> list, long watermarkId) {
            if (list == null || list.isEmpty()) {
                return new ArrayList<>();
            }
            ArrayList<ItemInfo> data = new ArrayList<>();
            for (WatermarkListResult.Data item : list) {
                ItemInfo info = new ItemInfo();
                // accountId 0 marks a system template
                info.name = item.accountId == 0 ? getString(R.string.browser_watermark_system) : item.templateName;
                // At most one row matches here, because the none row is added separately and zero
                // ids were filtered out; a nonzero id that matches nothing leaves every row
                // unchecked.
                info.isChecked = watermarkId == item.watermarkId;
                info.info = item;
                data.add(info);
            }
            return data;
        }
    
        /**
         * Single selection: with 4 rows and position 2, rows 0, 1 and 3 are cleared and only row 2
         * is set, then every row is rebound.
         */
        public void checked(int position) {
            for (int i = 0; i < count; i++) {
                ItemInfo item = data.get(i);
                item.isChecked = (i == position);
                // Stores the same object back, so the list itself is unchanged; the flag change
                // above already applies.
                data.set(i, item);
            }
            notifyDataSetChanged();
        }
        
        /**
         * Scans in list order and returns the first checked row, or null if none is checked.
         */
        public ItemInfo getCheckedItem() {
            for (ItemInfo item : data) {
                if (item.isChecked) {
                    return item;
                }
            }
            return null;
        }
        
        @Override
        public ItemInfo getItem(int position) {
            return data.get(position);
        }
        
        @NonNull
        @Override
        public ViewHolder onCreateView(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.layout_watermark_list_item, parent, false);
            return new ViewHolder(itemView);
        }
        
        @Override
        public void onBindView(@NonNull ViewHolder holder, int position) {
            ItemInfo item = getItem(position);
            holder.tv_name.setText(item.name);
            // Drives the indicator's selected-state drawable from the row's flag, so rebinding
            // after checked refreshes every mark.
            holder.iv_selected.setSelected(item.isChecked);
        }
        
        @Override
        public int getCount() {
            return count;
        }
        
        /**
         * The name is the display label, so system templates carry the localized system string
         * instead of templateName, and that label is what send returns.
         */
        final class ItemInfo {
            String name;
            boolean isChecked;
            WatermarkListResult.Data info;
        }
        
        final class ViewHolder extends RecyclerView.ViewHolder {
            TextView tv_name;
            ImageView iv_selected;
            
            /**
             * Looks up the two child views once per holder so onBindView can reuse them.
             */
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                this.tv_name = itemView.findViewById(R.id.tv_name);
                this.iv_selected = itemView.findViewById(R.id.iv_selected);
            }
        }
    }
}
