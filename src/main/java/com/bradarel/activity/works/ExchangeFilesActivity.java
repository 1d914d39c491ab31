/*
 * Shows a list of exchange documents passed in as a JSON string extra, and keeps that list in step
 * with refresh broadcasts. onCreate parses the extra into Doc objects, puts their count in the
 * title and hands them to the inner ListAdapter. The adapter wraps each Doc in an Item with a
 * chosen icon, and later broadcasts replace the whole list through the same
 * notifyDataSetChanged(ArrayList) call. Tapping a row opens the document through OpenDoc. The
 * per-row menu icon appears only when the Doc allows modifySecret, and it opens the secret menu
 * through MenuViewListenerImpl.
 */
package com.bradarel.activity.works;

import android.app.Activity;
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
import com.bradarel.activity.MenuViewListenerImpl;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.model.ExchangeDetailResult;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Acts as its own back-button listener and row listener, so the adapter reports row clicks back
 * here by position.
 */
public class ExchangeFilesActivity extends AppCompatActivity implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    /**
     * Intent extra key whose value is parsed as a JSON array of ExchangeDetailResult.Doc; if the
     * extra is absent the activity finishes before any list is built.
     */
    public static final String DATA_LIST = "data_list";

    private ListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_exchange_detail_files);

        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tv_title = findViewById(R.id.tv_title);
        RecyclerView list = findViewById(R.id.list);

        String dataList = getIntent().getStringExtra(DATA_LIST);
        // Without the extra there is nothing to show, and returning keeps the rest of onCreate
        // from running with a null string.
        if (dataList == null) {
            finish();
            return;
        }
        // The anonymous TypeToken subclass keeps the generic element type, so the parser builds
        // Doc objects rather than generic maps.
        ArrayList<ExchangeDetailResult.Doc> docList = Json.fromJson(dataList, new TypeToken<ArrayList<ExchangeDetailResult.Doc>>() {
        }.getType());

        // The title shows the starting count, e.g. three docs give the label followed by "(3)"; it
        // is not updated when a broadcast later replaces the list.
        tv_title.setText(getString(R.string.exchange_files) + "(" + docList.size() + ")");

        adapter = new ListAdapter(this);
        // The listener is set before the data arrives, so click positions always index the same
        // mItems list that getItem reads.
        adapter.setOnItemListener(this);
        list.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // Adds a 0.5F-wide divider in the light grey color resource between rows.
        list.addItemDecoration(new RecyclerViewDecoration(list, DimensionUtils.color(getApplicationContext(),
                R.color.color_ffcccccc), 0.5F));
        list.setAdapter(adapter);
        // Calls the adapter's own overload, which rebuilds Items from Docs, rather than the plain
        // RecyclerView refresh.
        adapter.notifyDataSetChanged(docList);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        // Subscribes to the exchange refresh action only; onReceive checks for the same string.
        return ReceiveInfo.get(new String[]{"com.bradarel.broadcast.action.refresh.exchange"});
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        if (action.equals("com.bradarel.broadcast.action.refresh.exchange")) {
            // The broadcast carries the raw server response; anything failing Json.check is
            // ignored and the current list stays on screen.
            String response = intent.getStringExtra("response");
            if (!Json.check(response)) {
                return;
            }
            ExchangeDetailResult result = Json.fromJson(response, ExchangeDetailResult.class);
            // Replaces every row with the refreshed docList.
            adapter.notifyDataSetChanged(result.data.docList);
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        ListAdapter.Item item = adapter.getItem(position);
        // folders cannot be opened
        if (item.info.fType == Constant.Doc.DOC_TYPE_FOLDER) {
            return;
        }

        // The document is opened by its file id together with the connect code stored in
        // preferences.
        String connectCode = Preferences.Connect.code(getApplicationContext());
        OpenDoc.open(item.info.fid, connectCode, this);
    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        // Returning true consumes the long press without any action.
        return true;
    }

    /**
     * Holds a private Item list derived from Docs; mCount mirrors its size and changes only when
     * the list is rebuilt, so getCount and getItem stay consistent.
     */
    private final static class ListAdapter extends RecyclerViewAdapter<ListAdapter.ViewHolder> {
        /**
         * Held weakly so the adapter does not keep the activity alive; mContext.get() can return
         * null once the activity is gone.
         */
        private final WeakReference<Activity> mContext;
        private final LayoutInflater inflater;
        private final ArrayList<Item> mItems;
        private int mCount;

        ListAdapter(Activity activity) {
            mContext = new WeakReference<>(activity);
            inflater = LayoutInflater.from(activity);
            mItems = new ArrayList<>();
            mCount = 0;
        }

        /**
         * Clears and refills mItems, picking the folder icon for folder docs and a name-based icon
         * otherwise, then notifies the base adapter; an empty docList leaves zero rows.
         */
        public void notifyDataSetChanged(ArrayList<ExchangeDetailResult.Doc> docList) {
            mItems.clear();
            for (ExchangeDetailResult.Doc info : docList) {
                int resId;
                if (info.fType == Constant.Doc.DOC_TYPE_FOLDER) {
                    resId = R.drawable.icon_folder_normal;
                } else {
                    resId = MimeResource.get(info.fName);
                }
                Item item = new Item();
                item.resId = resId;
                item.info = info;
                mItems.add(item);
            }
            mCount = mItems.size();
            super.notifyDataSetChanged();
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
        public ViewHolder onCreateView(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.layout_exchange_files_item, parent, false));
        }

        @Override
        public void onBindView(@NonNull ViewHolder holder, int position) {
            Item item = getItem(position);
            holder.iv_exchange_files_icon.setImageResource(item.resId);
            holder.tv_exchange_files_filename.setText(item.info.fName);
            holder.tv_exchange_files_secret.setText(item.info.secretName);
            // The position goes into the tag because one shared listener serves the menu icon of
            // every row and reads the tag back to find the Item.
            holder.iv_exchange_files_menu.setTag(position);
            holder.iv_exchange_files_menu.setOnClickListener(mMenuClickListener);
            // The menu icon is shown only for docs whose modifySecret flag is set.
            holder.iv_exchange_files_menu.setVisibility(item.info.modifySecret ? View.VISIBLE : View.GONE);
        }

        /**
         * Gathers the tapped row's id, parent folder, type and name and opens the secret menu with
         * the stored connect code.
         */
        private final View.OnClickListener mMenuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                ListAdapter.Item item = getItem(position);
                long id = item.info.fid;
                long parentFolderId = item.info.parentFolderId;
                int type = item.info.fType;
                String fileName = item.info.fName;
                String connectCode = Preferences.Connect.code(mContext.get());
                MenuViewListenerImpl.newInstance(mContext.get()).openSecret(id, parentFolderId, type, fileName, connectCode);
            }
        };

        /**
         * Looks up the four row views once per inflated layout, so binding does not search the
         * view tree again.
         */
        final static class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView iv_exchange_files_icon;
            private final TextView tv_exchange_files_filename;
            private final TextView tv_exchange_files_secret;
            private final ImageView iv_exchange_files_menu;

            public ViewHolder(View itemView) {
                super(itemView);
                iv_exchange_files_icon = itemView.findViewById(R.id.iv_exchange_files_icon);
                tv_exchange_files_filename = itemView.findViewById(R.id.tv_exchange_files_filename);
                tv_exchange_files_secret = itemView.findViewById(R.id.tv_exchange_files_secret);
                iv_exchange_files_menu = itemView.findViewById(R.id.iv_exchange_files_menu);
            }
        }

        /**
         * Pairs a Doc with the icon resource chosen for it when the list was built.
         */
        final static class Item {
            public int resId;
            public ExchangeDetailResult.Doc info;
        }
    }
}
