/*
 * Shows the favorite entries from every configured server in one refreshable list. loadFavorite
 * sets mCount to the number of connections and sends one favorite-list request per server. Each
 * OnFavoriteList callback, on success or failure, hands that server's items to the adapter and
 * decrements mCount. The callback that brings mCount to zero stops the refresh indicator, shows or
 * hides the empty text and starts StateTask, which rebuilds every adapter item off the main
 * thread. Taps, the item menu and the back key all navigate through FilesFragment using the parent
 * fragment.
 */
package com.bradarel.activity.main.files;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.adapter.FavoriteAdapter;
import com.bradarel.activity.adapter.OnMenuListener;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.main.FilesFragment;
import com.bradarel.activity.utils.CustomNames;
import com.bradarel.activity.utils.MenuViewListenerImpl;
import com.bradarel.log.Log;
import com.bradarel.model.BaseBizExList;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.DocTaskInfo;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.service.IoService;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.DocService;
import com.bradarel.widget.MenuView;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FavoriteFragment extends ClouDocFragment implements View.OnClickListener,
        RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener, OnMenuListener {
    static final String TAG = FavoriteFragment.class.getName();

    RelativeLayout layout_back;
    ImageView      iv_back;
    TextView       tv_title;

    RefreshLayout  mRefresh;
    RecyclerView   mList;
    TextView       tv_empty;

    /**
     * Created in onActivityCreated and used from then on by the callbacks and by StateTask, so
     * nothing that touches it may run before that method.
     */
    FavoriteAdapter adapter;
    /**
     * Number of server replies still awaited in the current load: loadFavorite resets it to the
     * connection count and each OnFavoriteList decrements it exactly once.
     */
    AtomicInteger   mCount   = new AtomicInteger();
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment; its only use is the delayed first load.
     */
    Handler         mHandler = new Handler();

    public FavoriteFragment() {}

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views used here are bound in onCreateView, which runs before this method, so these
        // fields are already set.
        tv_title.setText(CustomNames.favorite(mActivity));
        tv_empty.setText(R.string.favorite_empty);

        layout_back.setOnClickListener(this);
        mRefresh.setOnRefreshListener(this);

        adapter = new FavoriteAdapter(mActivity);
        adapter.setOnMenuListener(this);
        adapter.setOnItemListener(this);

        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mList.addItemDecoration(new RecyclerViewDecoration(mList,
                DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
        mList.setAdapter(adapter);

        // The first load starts 200 ms later and turns the refresh indicator on by hand; whichever
        // callback finishes the count turns it off again.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRefresh.setRefreshing(true);
                loadFavorite();
            }
        }, 200);

        Log.i(TAG, "onActivityCreated()");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.f_favorite, container, false);

        // A clickable root consumes touch events, so taps on empty space do not fall through to
        // views behind this fragment.
        view.setClickable(true);
        view.setFocusable(true);

        layout_back = view.findViewById(R.id.layout_back);
        iv_back     = view.findViewById(R.id.iv_back);
        tv_title    = view.findViewById(R.id.tv_title);

        mRefresh    = view.findViewById(R.id.refresh);
        mList       = view.findViewById(R.id.list);
        tv_empty    = view.findViewById(R.id.tv_empty);
        // Stays hidden until a load finishes and decides whether the list is empty.
        tv_empty.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        // A finished I/O task matters only if it is a download, and even then only the state of
        // the items already held is recomputed; no server is queried again.
        if (action.equals("com.bradarel.service.io.action.broadcast.complete")) { // 下载缓存。
            String taskJson = intent.getStringExtra("data_info");
            // A broadcast whose data_info extra is not valid JSON is ignored.
            if (!Json.check(taskJson)) {
                return;
            }

            DocTaskInfo info = Json.fromJson(taskJson, DocTaskInfo.class);
            if (IoService.isDownload(info.type)) {
                new StateTask().execute();
            }
        } else if (action.equals("com.bradarel.broadcast.action.refresh.doc") || action.equals("com.bradarel.broadcast.action.refresh")) {
            // Either refresh broadcast refetches the whole list from every server.
            loadFavorite();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and handed to FilesFragment with the parent fragment, so
        // the default handling never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FilesFragment.back(getParentFragment());
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_back) {
            FilesFragment.back(getParentFragment());
        }
    }

    @Override
    public void onRefresh() {
        loadFavorite();
    }

    @Override
    public void onMenu(View v, int position) {
        // The menu's contents depend on the rights, interest type and flags read from the tapped
        // item.
        FavoriteAdapter.ItemInfo info = adapter.getItem(position);
        String serverCode  = info.bizExInfo.getServerCode();
        int    type        = info.bizExInfo.getfType();
        String name        = info.bizExInfo.getfName();
        int    rights      = info.bizExInfo.getRights();
        int    interest    = info.bizExInfo.getInterestType();
        // 能否添加收藏。
        boolean canFav     = info.bizExInfo.isFavorite();
        // 能否编辑为密级。
        boolean canEditSec = info.bizExInfo.isModifySecret();
        // 是否本地主机。
        boolean isMyHost   = info.bizExInfo.getProcessId() == 0
                && Servers.code(mActivity).equals(info.bizExInfo.getServerCode());

        // The row stays highlighted while its menu is open; the dismiss listener below clears it
        // with the position that the menu passes back.
        adapter.checked(position, true);

        MenuViewListenerImpl impl = MenuViewListenerImpl.newInstance(mActivity);
        impl.load(info.bizExInfo);
        impl.OnDismissListener(new MenuViewListenerImpl.OnDismissListener() {
            @Override
            public void onDismiss(int position) {
                adapter.checked(position, false);
            }
        });
        impl.OnResultListener(new MenuViewListenerImpl.OnResultListener() {
            @Override
            public void onResult(boolean report) {
                // Any finished menu action reloads the whole list from all servers, whatever the
                // report flag says.
                loadFavorite();
            }
        });
        impl.OnOpenListener(new MenuViewListenerImpl.OnOpenListener() {
            @Override
            public void onOpen(long fid, long pid, int type, String name, String serverCode) {
                // Opening from the menu passes the parent id that the menu supplies, while tapping
                // a folder row passes 0.
                FilesFragment.open(serverCode, fid, name, pid, getParentFragment());
            }
        });

        // The position is passed on so that the dismiss callback can unhighlight the same row.
        MenuView.showMenu(serverCode, type, name, rights, interest, canFav, canEditSec,
                isMyHost, position, MenuView.Mode.FAVORITE, impl, mActivity);
    }

    @Override
    public void onItemClick(View v, int position) {
        FavoriteAdapter.ItemInfo itemInfo = adapter.getItem(position);
        int type = itemInfo.bizExInfo.getfType();

        // Folders open inside FilesFragment with parent id 0; files open through OpenDoc along
        // with the adapter's whole list; any other type does nothing.
        if (type == Constant.Doc.DOC_TYPE_FOLDER) {
            FilesFragment.open(itemInfo.bizExInfo.getServerCode(),
                    itemInfo.bizExInfo.getFid(),
                    itemInfo.bizExInfo.getfName(), 0, getParentFragment());
        } else if (type == Constant.Doc.DOC_TYPE_FILE) {
            OpenDoc.open(OpenDoc.make(itemInfo.bizExInfo),
                    OpenDoc.makeToBase(adapter.list()), mActivity);
        }
    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        // Long presses are consumed and do nothing.
        return true;
    }

    //-----------------------------------
    // 加载收藏列表。
    //-----------------------------------
    private void loadFavorite() {
        ArrayList<ConnectInfo> connectInfos = Servers.getConnect(mActivity);
        // The count must be set before any request goes out, because a service that cannot be
        // created calls onFailure at once, inside the loop, and decrements it.
        mCount.set(connectInfos.size());

        for (ConnectInfo connectInfo : connectInfos) {
            DocService docService = Retrofit.create(connectInfo.code, DocService.class, mActivity);
            // A server whose service cannot be created is handled as a failure, so it still
            // counts down mCount.
            if (docService == null) {
                new OnFavoriteList(connectInfo.code).onFailure();
                continue;
            }

            // Each callback carries its server's code, which it stamps onto every item it
            // receives.
            docService.getFavoriteList().enqueue(new OnFavoriteList(connectInfo.code));
        }

        // With no servers, no callback ever runs, so this branch does the end-of-load work itself
        // from whatever the adapter already holds.
        if (connectInfos.isEmpty()) {
            mRefresh.setRefreshing(false);
            tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            new StateTask().execute();
        }
    }

    //-----------------------------------
    // 查询收藏回调。
    //-----------------------------------
    private final class OnFavoriteList extends StringCallback {
        /**
         * Server code this callback answers for; it is written into each item and passed to the
         * adapter together with the items.
         */
        String code;

        OnFavoriteList(String code) {
            this.code = code;
        }

        @Override
        public void onResponse(@NonNull String content) {
            // Content that is not valid JSON, does not parse, or carries a result other than -1 is
            // handled exactly like a network failure.
            if (!Json.check(content)) {
                onFailure();
                return;
            }

            BaseBizExList list = Json.fromJson(content, BaseBizExList.class);
            if (list == null || list.getResult().getResult() != -1) {
                onFailure();
                return;
            }

            ArrayList<FavoriteAdapter.ItemInfo> items = new ArrayList<>();

            for (BaseBizExInfo info : list.getList()) {
                // The server code is stamped onto each item here; onMenu and onItemClick later
                // read it back through getServerCode.
                info.setServerCode(code);
                FavoriteAdapter.ItemInfo itemInfo = adapter.make(info);
                items.add(itemInfo);
            }

            adapter.add(code, items);

            // Only the callback that takes the count to zero or below finishes the load; earlier
            // replies just add their server's items.
            if (mCount.decrementAndGet() <= 0) {
                mRefresh.setRefreshing(false);

                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                } else {
                    tv_empty.setVisibility(View.GONE);
                }
                new StateTask().execute();
            }
        }

        @Override
        protected void onFailure() {
            // A failed server still reports to the adapter with an empty list and still counts
            // down, so the load always finishes once every server has answered.
            adapter.add(code, new ArrayList<FavoriteAdapter.ItemInfo>());

            if (mCount.decrementAndGet() <= 0) {
                mRefresh.setRefreshing(false);

                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                } else {
                    tv_empty.setVisibility(View.GONE);
                }
                new StateTask().execute();
            }
        }
    }

    //-----------------------------------
    // 计算与更新状态的异步任务。
    //-----------------------------------
    private final class StateTask extends AsyncTask<Void, Void, ArrayList<FavoriteAdapter.ItemInfo>> {

        @Override
        protected ArrayList<FavoriteAdapter.ItemInfo> doInBackground(Void... args) {
            // Runs on a background thread and builds a new list with a fresh item made from each
            // current adapter item; the adapter is changed only in onPostExecute.
            ArrayList<FavoriteAdapter.ItemInfo> list = new ArrayList<>();

            for (FavoriteAdapter.ItemInfo info : adapter.get()) {
                FavoriteAdapter.ItemInfo itemInfo = adapter.make(info);
                list.add(itemInfo);
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<FavoriteAdapter.ItemInfo> result) {
            // An empty result leaves the adapter's current contents in place instead of replacing
            // them with nothing.
            if (result.isEmpty()) {
                return;
            }

            adapter.set(result);
        }
    }
}
