package com.bradarel.activity.main.message;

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

import com.bradarel.R;
import com.bradarel.activity.adapter.MessageAdapter;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.main.OnTabPushListener;
import com.bradarel.activity.message.ChatTransitionActivity;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.biz.MessageInfo;
import com.bradarel.utils.Badger;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.widget.MessageDialog;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;

import java.util.ArrayList;

/**
 * Lists recent conversations from the local message table and pushes the summed unread count to
 * the host activity and the launcher badge.
 */
public class HomeFragment extends ClouDocFragment
        implements RecyclerViewAdapter.OnItemListener {
    static final String TAG = HomeFragment.class.getName();

    RecyclerView mList;
    TextView tv_empty;

    MessageAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here, not in onCreateView, so load() does nothing until this has
        // run; onResume then fills it.
        adapter = new MessageAdapter(mActivity);
        adapter.setOnItemListener(this);

        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.addItemDecoration(new RecyclerViewDecoration(mList,
                DimensionUtils.color(mActivity, R.color.color_ffcccccc), 0.5F));
        mList.setAdapter(adapter);

        Log.i(TAG, "onActivityCreated()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View v = inflater.inflate(R.layout.f_message_home, container, false);
        mList = v.findViewById(R.id.list);
        tv_empty = v.findViewById(R.id.tv_empty);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.v(TAG, "onDetach()");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.v(TAG, "onHiddenChanged()");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so counts changed while another screen was open are picked up.
        load();
        Log.v(TAG, "onResume()");
    }

    @Override
    public void onItemClick(View view, final int position) {
        MessageAdapter.ItemInfo info = adapter.getItem(position);
        // The adapter is told of the click before the chat opens, so its own state for this row
        // updates at once.
        adapter.onClick(position);
        String code = info.info.code;
        long talkId = info.info.talkId;
        String talkName = info.info.talkName;
        boolean workshop = info.info.isWorkShop();
        int userId = info.info.userId;

        Intent intent = new Intent(mActivity, ChatTransitionActivity.class);
        intent.putExtra("data_code", code);
        intent.putExtra("data_talkId", talkId);
        intent.putExtra("data_talkName", talkName);
        intent.putExtra("data_workshop", workshop);
        intent.putExtra("data_userId", userId);
        startActivity(intent);

        // Clears the pending notification for this talk, since opening it counts as reading it.
        NotificationUtils.clear(mActivity, NotificationUtils.NotificationType.type_message, talkId);
    }

    @Override
    public boolean onItemLongClick(View view, final int position) {
        // Marks the row while the dialog is open; the negative button clears the mark, and the
        // dialog cannot be dismissed any other way.
        adapter.checked(position, true);

        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setMessage(R.string.message_delete_title);
        dialog.setPositive(R.string.list_edit_delete);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveColor(DimensionUtils.color(mActivity, R.color.color_ffff5858));
        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
            @Override
            public void onNegative() {
                adapter.checked(position, false);
            }

            @Override
            public void onPositive() {
                // The item is fetched again at confirm time by the position captured at
                // long-press.
                MessageAdapter.ItemInfo info = adapter.getItem(position);
                if (info.info != null) {
                    SQLiteHelper.instance(mActivity).getMessageDao().remove(
                            info.info.code, info.info.talkId
                    );
                    // The database row goes first and the adapter row second, so a later reload
                    // shows the same result.
                    adapter.remove(position);
                }
            }
        });

        dialog.show();
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        // Both a new message and a read change alter the list or its unread totals, so either one
        // triggers a full reload.
        if (action.equals("com.bradarel.broadcast.action.refresh.message") ||
                action.equals("com.bradarel.broadcast.action.refresh.message.read")) {
            load();
        }
    }

    private void load() {
        // Broadcasts can arrive before onActivityCreated or after detach; the guard skips those
        // loads.
        if (mActivity != null && adapter != null) {
            new LoadTask().execute();
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<MessageAdapter.ItemInfo>> {
        @Override
        protected ArrayList<MessageAdapter.ItemInfo> doInBackground(Void... voids) {
            // Database work runs off the main thread; an empty table skips adapter.make.
            ArrayList<MessageInfo> datum = SQLiteHelper.instance(mActivity).getMessageDao().get();
            if (datum.isEmpty()) return new ArrayList<>();
            return adapter.make(datum);
        }

        @Override
        protected void onPostExecute(ArrayList<MessageAdapter.ItemInfo> datum) {
            adapter.set(datum);
            if (adapter.isEmpty()) {
                tv_empty.setText(R.string.message_empty);
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }

            // Unread is summed over the new rows, e.g. rows with 2, 0 and 5 unread give 7.
            int unread = 0;
            for (MessageAdapter.ItemInfo info : datum) {
                unread += info.info.unread;
            }

            if (mActivity instanceof OnTabPushListener) {
                ((OnTabPushListener) mActivity).onMessage(unread);
            }
            // The badge is sent even when unread is 0, which clears an earlier badge.
            Badger.instance().put(Badger.type.message, unread).send(mActivity);
        }
    }
}
