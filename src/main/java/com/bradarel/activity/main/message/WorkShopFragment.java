/*
 * Shows workshop talk groups for each logged-in server, first from the local database and then
 * refreshed from that server's workshop list. onResume and the refresh broadcast rebuild one row
 * per server; with exactly one server its talks are loaded as top-level rows, otherwise a tapped
 * server row loads its talks beneath it. Each remote load goes through OnWorkShopCallback, which
 * tags the rows with their server code and user, updates the adapter and empty label, then hands
 * the list to SaveTask to store off the main thread. The create button asks for a name, posts it
 * with addWorkshop, and on success re-fetches the matching server's list.
 */
package com.bradarel.activity.main.message;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.adapter.WorkShopAdapter;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.message.ChatTransitionActivity;
import com.bradarel.activity.utils.CustomNames;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.WorkShopBiz;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.webservice.api.TalkService;
import com.bradarel.widget.InputDialog;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;

public class WorkShopFragment extends ClouDocFragment
        implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    static final String TAG = WorkShopFragment.class.getName();

    /**
     * Bound in onCreateView and used from onActivityCreated onward, so both lifecycle calls must
     * have run before any refresh or callback touches them.
     */
    TextView tv_create;
    RecyclerView mList;
    TextView tv_empty;

    /**
     * Created in onActivityCreated; the load methods return early while it is still null.
     */
    WorkShopAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new WorkShopAdapter(mActivity);
        adapter.setOnItemListener(this);

        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mList.setAdapter(adapter);

        tv_create.setOnClickListener(this);
        tv_create.setText(makeText(R.string.workshop_create));

        Log.i(TAG, "onActivityCreated()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View v = inflater.inflate(R.layout.f_message_workshop, container, false);
        tv_create = v.findViewById(R.id.tv_create);
        mList = v.findViewById(R.id.list);
        tv_empty = v.findViewById(R.id.tv_empty);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.v(TAG, "onDetach()");
    }

    /**
     * Refreshing on every resume rebuilds the server rows, so any expanded state held in the
     * adapter is replaced by collapsed rows again.
     */
    @Override
    public void onResume() {
        super.onResume();
        onRefresh();
        Log.v(TAG, "onResume()");
    }

    /**
     * A server row loads its talks only when adapter.expanded reports true for that position; talk
     * rows open the chat only when their info is a TalkBizInfo.
     */
    @Override
    public void onItemClick(View view, int position) {
        WorkShopAdapter.Item item = adapter.getItem(position);
        if (item.group) {
            if (adapter.expanded(position)) {
                loadWorkshop(item);
            }
            return;
        }

        if (item.info instanceof TalkBizInfo) {
            TalkBizInfo info = (TalkBizInfo) item.info;
            gotoTalk(info.getCode(), info.getTalkId(), info.getTalkName(), info.getOwnerId());
        }
    }

    /**
     * Returning true consumes the long press without taking any action.
     */
    @Override
    public boolean onItemLongClick(View view, int position) {
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        if (action.equals("com.bradarel.broadcast.action.refresh.workshop")) {
            onRefresh();
        }
    }

    /**
     * data_workshop is always true here, and the talk owner's id is what gets passed as
     * data_userId.
     */
    private void gotoTalk(String code, long talkId, String talkName, int userId) {
        Intent intent = new Intent(mActivity, ChatTransitionActivity.class);
        intent.putExtra("data_code", code);
        intent.putExtra("data_talkId", talkId);
        intent.putExtra("data_talkName", talkName);
        intent.putExtra("data_workshop", true);
        intent.putExtra("data_userId", userId);
        startActivity(intent);
    }

    /**
     * The string resource is formatted with the configured workshop name as its first format
     * argument.
     */
    private String makeText(int id) {
        return mActivity.getString(id, CustomNames.workshop(mActivity));
    }

    /**
     * Orders the login servers with the current one first. For example, servers A, B and C with
     * current code B become B, A, C. Each one turns into a collapsed level-0 server row whose id
     * is the server code and whose parentId is "0_c" plus that code.
     */
    private void onRefresh() {
        String code = Servers.code(mActivity);

        ArrayList<ServerInfo> datum = new ArrayList<>();
        for (ServerInfo info : Servers.loginServer(mActivity)) {
            // Servers.code must return non-null here, because equals is called on it.
            if (code.equals(info.getServerCode())) {
                datum.add(0, info);
            } else {
                datum.add(info);
            }
        }

        ArrayList<WorkShopAdapter.Item> items = new ArrayList<>();
        for (ServerInfo info : datum) {
            WorkShopAdapter.Item item = new WorkShopAdapter.Item();
            item.level = 0;
            item.id = info.getServerCode();
            item.parentId = "0_c" + info.getServerCode();
            item.group = true;
            item.expanded = false;
            item.icon = R.drawable.icon_group_un_expanded;
            item.itemName = info.getServerName();
            item.info = info;
            items.add(item);
        }

        // With more than one server only the group rows are shown, collapsed; with none the list
        // is cleared. Otherwise the single server's groups are loaded directly.
        if (items.size() != 1) {
            adapter.set(items);
            return;
        }

        loadWorkshop(items.get(0).id);
    }

    /**
     * Used when there is no server row: the cached rows replace the whole list at once. If
     * Retrofit.create returns null, only the cached rows stay visible.
     */
    private void loadWorkshop(String code) {
        if (mActivity == null || adapter == null) return;

        ArrayList<TalkBizInfo> datum = SQLiteHelper.instance(mActivity).getTalkBizDao().workshop(code);
        ArrayList<WorkShopAdapter.Item> items = adapter.make(null, datum);
        adapter.set(items);

        TalkService service = Retrofit.create(code, TalkService.class, mActivity);
        if (service == null) return;
        service.getWorkshopList().enqueue(new OnWorkShopCallback(code));
    }

    /**
     * Cached rows for this server are inserted under its row first. The remote list then arrives
     * through a callback that holds the row and updates it in place.
     */
    private void loadWorkshop(WorkShopAdapter.Item item) {
        if (mActivity == null || adapter == null) return;

        String code = item.id;
        ArrayList<TalkBizInfo> datum = SQLiteHelper.instance(mActivity).getTalkBizDao().workshop(code);
        ArrayList<WorkShopAdapter.Item> items = adapter.make(item, datum);
        adapter.add(item, items);

        TalkService service = Retrofit.create(code, TalkService.class, mActivity);
        if (service == null) return;
        service.getWorkshopList().enqueue(new OnWorkShopCallback(item));
    }

    /**
     * Skips the cache and only re-fetches, for a server row that is already expanded.
     */
    private void updateWorkshop(WorkShopAdapter.Item item) {
        if (mActivity == null || adapter == null) return;

        TalkService service = Retrofit.create(item.id, TalkService.class, mActivity);
        if (service == null) return;
        service.getWorkshopList().enqueue(new OnWorkShopCallback(item));
    }

    /**
     * Always creates the workshop on the current server code, whichever server row is expanded in
     * the list.
     */
    public void addWorkshop(final String talkName) {
        final String code = Servers.code(mActivity);
        TalkService service = Retrofit.create(code, TalkService.class, mActivity);
        if (service == null) {
            Toast.makeText(mActivity, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        service.addWorkshop(talkName).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String result) {
                long id = Json.toLong(result);
                if (id == -10) {
                    // 已超出工作群组数限制
                    Toast.makeText(mActivity, makeText(R.string.message_workshop_limit), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Any other non-positive id is a failure; a positive one is the id of the created
                // workshop.
                if (id <= 0) {
                    onFailure();
                    return;
                }

                Toast.makeText(mActivity, R.string.toast_create_success, Toast.LENGTH_SHORT).show();
                // When no server row has this code (the single-server top-level layout), the whole
                // list is reloaded. When the row is expanded its talks are re-fetched. When it is
                // collapsed and adapter.expanded reports true, its talks are loaded.
                int position = adapter.index(code);
                if (position == -1) {
                    loadWorkshop(code);
                    return;
                }

                WorkShopAdapter.Item item = adapter.getItem(position);
                if (item.expanded) {
                    updateWorkshop(item);
                    return;
                }

                if (adapter.expanded(position)) {
                    loadWorkshop(item);
                    return;
                }
            }

            @Override
            protected void onFailure() {
                Toast.makeText(mActivity, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        InputDialog dialog = new InputDialog(mActivity);
        dialog.title(makeText(R.string.workshop_create));
        // Names are limited to 20 characters by the dialog.
        dialog.maxLength(20);
        dialog.onInputListener(new InputDialog.OnInputListener() {
            @Override
            public void onInput(Dialog dialog, CharSequence old, CharSequence edit) {
                String talkName = String.valueOf(edit);
                addWorkshop(talkName);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Built with a code, its results replace the top-level list. Built with a server row, its
     * results update that row's children, keyed by the row id.
     */
    private final class OnWorkShopCallback extends StringCallback {
        String parentId;
        WorkShopAdapter.Item mParent;

        OnWorkShopCallback(String code) {
            parentId = code;
            mParent = null;
        }

        OnWorkShopCallback(WorkShopAdapter.Item item) {
            parentId = item.id;
            mParent = item;
        }

        @Override
        public void onResponse(String result) {
            // A response that fails the JSON check, has no success code or has no list goes to
            // onFailure. That only refreshes the empty label and leaves the rows already shown.
            if (!Json.check(result)) {
                onFailure();
                return;
            }

            WorkShopBiz biz = Json.fromJson(result, WorkShopBiz.class);
            if (biz == null || biz.getResult() == null || biz.getResult().getResult() != -1/*成功*/) {
                onFailure();
                return;
            }

            ArrayList<TalkBizInfo> datum = biz.getList();
            if (datum == null) {
                onFailure();
                return;
            }

            // An empty list leaves the adapter as it is, but it still reaches SaveTask below.
            if (datum.size() > 0) {
                for (int i = 0; i < datum.size(); i++) {
                    TalkBizInfo info = datum.get(i);
                    // Each row is stamped with the server code and the current user id before it
                    // is shown and stored.
                    info.setCode(parentId);
                    info.set(AuthorizationConfig.userId(mActivity));
                    datum.set(i, info);
                }

                if (mParent != null) {
                    adapter.update(parentId, datum);
                } else {
                    adapter.set(adapter.make(null, datum));
                }
            }

            // The empty label reflects the whole adapter, not just this server's rows.
            if (adapter.isEmpty()) {
                tv_empty.setText(makeText(R.string.workshop_empty));
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }

            // The list goes to the database on a background thread after the UI has been updated.
            new SaveTask(parentId, datum).execute();
        }

        @Override
        protected void onFailure() {
            if (adapter.isEmpty()) {
                tv_empty.setText(makeText(R.string.workshop_empty));
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes one server's workshop list through the DAO on an AsyncTask worker thread. It reads
     * the context only when the task runs.
     */
    private final class SaveTask extends AsyncTask<Void, Void, Void> {
        String code;
        ArrayList<TalkBizInfo> list;

        SaveTask(String code, ArrayList<TalkBizInfo> list) {
            this.code = code;
            this.list = list;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SQLiteHelper.instance(getContext()).getTalkBizDao().workshop(code, list);
            return null;
        }
    }
}
