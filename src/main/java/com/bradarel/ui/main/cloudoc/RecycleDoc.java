package com.bradarel.ui.main.cloudoc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.RecycleDao;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.RecycleBizInfo;
import com.bradarel.ui.BaseFragment;
import com.bradarel.ui.adapter.RecyleAdapter;
import com.bradarel.ui.main.MainActivity;
import com.bradarel.utils.HostUtils;
import com.bradarel.widget.pull.PullToRefreshBase;
import com.bradarel.widget.pull.PullToRefreshListView;
import com.bradarel.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The recycle bin: the deleted files and folders of every signed-in server, shown first from the
 * local cache (RecycleDao) and then from the servers. Rows are picked with their check boxes;
 * the picked ones are restored or deleted for good, and the whole bin of every server can be
 * emptied. Each change is sent per server and per kind (files, folders) through
 * WebServiceManager, and the list is reloaded once all replies are in.
 */
public class RecycleDoc extends BaseFragment implements View.OnClickListener {
    static final String TAG = RecycleDoc.class.getName();

    /** The server's reply to one restore or delete: -1 means every item was done. */
    static final int RESULT_DONE = -1;

    PullToRefreshListView pullListView;
    ListView mListView;
    RecyleAdapter adapter;
    TextView txt_empty;
    ProgressBar bar_loading;
    Button btn_restore;
    Button btn_delete;
    Button btn_clean;
    /** Replies still awaited for the current change, and whether all were RESULT_DONE. */
    int pending;
    boolean allDone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_recycle, container, false);
        pullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        txt_empty = (TextView) view.findViewById(R.id.list_empty);
        bar_loading = (ProgressBar) view.findViewById(R.id.bar_loading);
        btn_restore = (Button) view.findViewById(R.id.btn_recycle_restore);
        btn_delete = (Button) view.findViewById(R.id.btn_recycle_delete);
        btn_clean = (Button) view.findViewById(R.id.btn_recycle_clean);
        btn_restore.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_clean.setOnClickListener(this);
        txt_empty.setVisibility(View.GONE);
        bar_loading.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullListView.setLoadingVisibility(false, false);
        mListView = pullListView.getRefreshableView();
        adapter = new RecyleAdapter(getContext());
        adapter.setMultiple(true);
        mListView.setAdapter(adapter);
        android.content.IntentFilter clean = new android.content.IntentFilter(WebServiceManager.ACTION_CLEANRECYCLE);
        AppUtils.registerReceiver(getContext(), cleanReceiver, clean, android.content.Context.RECEIVER_NOT_EXPORTED);
        new DataTask().execute();
    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event, Activity activity, BaseFragment fragment) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((MainActivity) activity).showHome();
        }
    }

    /** A server's bin was emptied (cleanRecycle tells it by broadcast only): say so and reload. */
    final android.content.BroadcastReceiver cleanReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            if (intent.getIntExtra(WebServiceManager.KEY_STEP, 0) == WebServiceManager.STEP_END && getActivity() != null) {
                boolean done = intent.getIntExtra(WebServiceManager.KEY_RESULT, 0) == RESULT_DONE;
                Toast.makeText(getContext(), done ? R.string.recycle_delete_done : R.string.recycle_delete_failed,
                        Toast.LENGTH_SHORT).show();
                new DataTask().execute();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(cleanReceiver);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_recycle_restore) {
            change(true);
        } else if (id == R.id.btn_recycle_delete) {
            change(false);
        } else if (id == R.id.btn_recycle_clean) {
            clean();
        }
    }

    /** Groups the picked items' ids by server code. */
    static Map<String, List<Long>> byServer(List<RecycleBizInfo> items, android.content.Context context) {
        Map<String, List<Long>> map = new LinkedHashMap<String, List<Long>>();
        for (RecycleBizInfo info : items) {
            ServerInfo server = HostUtils.getServerInfo(context, info.getServerId());
            if (server == null) {
                continue;
            }
            List<Long> ids = map.get(server.getServerCode());
            if (ids == null) {
                ids = new ArrayList<Long>();
                map.put(server.getServerCode(), ids);
            }
            ids.add(info.getFid());
        }
        return map;
    }

    /** Restores (restore true) or deletes for good the picked rows. */
    void change(boolean restore) {
        Map<String, List<Long>> files = byServer(adapter.getSelectedFiles(), getContext());
        Map<String, List<Long>> folders = byServer(adapter.getSelectedFolders(), getContext());
        if (files.isEmpty() && folders.isEmpty()) {
            Toast.makeText(getContext(), R.string.recycle_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        WebServiceManager manager = WebServiceManager.getInstance(getContext());
        pending = files.size() + folders.size();
        allDone = true;
        bar_loading.setVisibility(View.VISIBLE);
        ChangeListener l = new ChangeListener(restore);
        for (Map.Entry<String, List<Long>> e : files.entrySet()) {
            if (restore) {
                manager.restoreFile(e.getValue(), e.getKey(), l);
            } else {
                manager.completeDeleteFile(e.getValue(), e.getKey(), l);
            }
        }
        for (Map.Entry<String, List<Long>> e : folders.entrySet()) {
            if (restore) {
                manager.restoreFolder(e.getValue(), e.getKey(), l);
            } else {
                manager.completeDeleteFolder(e.getValue(), e.getKey(), l);
            }
        }
    }

    /** Empties the bin on every signed-in server. */
    void clean() {
        WebServiceManager manager = WebServiceManager.getInstance(getContext());
        List<ServerInfo> servers = HostUtils.getServerList(getContext());
        bar_loading.setVisibility(View.VISIBLE);
        for (ServerInfo server : servers) {
            if (StateManager.getVisibleUserId(server.getServerCode(), getContext()) > 0) {
                manager.cleanRecycle(server.getServerCode());
            }
        }
    }

    final class ChangeListener extends WebServiceManager.WebServiceListener<Integer> {
        final boolean restore;

        ChangeListener(boolean restore) {
            this.restore = restore;
        }

        @Override
        public void onPost(String code, Integer result) {
            if (result == null || result != RESULT_DONE) {
                allDone = false;
            }
            if (--pending > 0 || getActivity() == null) {
                return;
            }
            int text = allDone ? (restore ? R.string.recycle_restore_done : R.string.recycle_delete_done)
                    : (restore ? R.string.recycle_restore_failed : R.string.recycle_delete_failed);
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
            // A fresh adapter drops the picks, which name items no longer in the bin.
            adapter = new RecyleAdapter(getContext());
            adapter.setMultiple(true);
            mListView.setAdapter(adapter);
            new DataTask().execute();
        }
    }

    final class DataTask extends AsyncTask<Void, Void, List<RecycleBizInfo>> {
        final RecycleDao recycleDao = new RecycleDao(getContext(), LoginedUser.getId(getContext()),
                StateManager.getMainCode(getContext()));

        @Override
        protected void onPreExecute() {
            bar_loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<RecycleBizInfo> doInBackground(Void... voids) {
            return recycleDao.getRecycleList();
        }

        @Override
        protected void onPostExecute(List<RecycleBizInfo> cached) {
            if (cached.size() > 0) {
                adapter.setData(cached);
            }
            WebServiceManager.getInstance(getContext()).getRecycleList(new WebServiceManager.WebServiceListener<RecycleBizInfo>() {
                @Override
                public void onPost(final List<RecycleBizInfo> infos) {
                    if (getActivity() == null) {
                        return;
                    }
                    bar_loading.setVisibility(View.GONE);
                    if (infos != null) {
                        adapter.setData(infos);
                        new Thread() {
                            @Override
                            public void run() {
                                recycleDao.saveRecycleList(infos);
                            }
                        }.start();
                    }
                    txt_empty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
}
