/*
 * Lists the user's stored conversations so that one can be picked as a forward target. Once the
 * host activity exists, LoadTask reads every MessageInfo from the local message DAO off the main
 * thread. When the inherited mCode is set, it keeps only the conversations with that code. It
 * turns them into ItemInfo rows and hands them to the adapter on the main thread. Tapping a row
 * passes that conversation's id, code, name, workshop flag and user id to the inherited forward
 * method.
 */
package com.bradarel.activity.message.forward;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.model.biz.MessageInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;

import java.util.ArrayList;

public class ForwardMessageFragment extends ForwardFragment
        implements RecyclerViewAdapter.OnItemListener {
    MessageAdapter adapter;

    /**
     * Runs after the inherited setup that provides mActivity and mList. The adapter must exist
     * before LoadTask starts, because both doInBackground and onPostExecute call into it.
     */
    @Override public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
        adapter = new MessageAdapter(mActivity);
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.addItemDecoration(new RecyclerViewDecoration(mList,
                DimensionUtils.color(mActivity, R.color.color_ffcccccc), 0.5F));
        mList.setAdapter(adapter);

        LoadTask task = new LoadTask();
        task.execute();
    }

    /**
     * The position indexes the adapter's data list directly, so the row comes from whatever set
     * last stored.
     */
    @Override public void onItemClick(View view, int position) {
        MessageAdapter.ItemInfo talk = adapter.getItem(position);
        String code = talk.info.code;
        forward(talk.info.talkId, code, talk.info.talkName, talk.info.isWorkShop(), talk.info.userId);
    }

    /**
     * Returns true without acting on the long press.
     */
    @Override public boolean onItemLongClick(View view, int position) {
        return true;
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<MessageAdapter.ItemInfo>> {
        @Override protected ArrayList<MessageAdapter.ItemInfo> doInBackground(Void... voids) {
            ArrayList<MessageInfo> list = SQLiteHelper.instance(getContext()).getMessageDao().get();

            // An empty table yields null, which onPostExecute treats as nothing to show, so the
            // adapter keeps its current rows.
            if (list.isEmpty()) {
                return null;
            }

            // With a code set, only matching conversations remain: codes A, B, A with mCode A give
            // two rows. make only builds new objects and touches no adapter state, so calling it
            // off the main thread leaves the adapter unchanged until onPostExecute.
            if (mCode != null) {
                ArrayList<MessageInfo> messages = new ArrayList<>();

                for (MessageInfo m : list) {
                    if (mCode.equals(m.code)) {
                        messages.add(m);
                    }
                }
                return adapter.make(messages);
            }
            return adapter.make(list);
        }

        @Override protected void onPostExecute(ArrayList<MessageAdapter.ItemInfo> talks) {
            if (talks != null) {
                adapter.set(talks);
            }
        }
    }

    private final class MessageAdapter extends RecyclerViewAdapter<MessageAdapter.ViewHolder> {
        int count;
        ArrayList<ItemInfo> data;
        Context mContext;
        LayoutInflater inflater;

        MessageAdapter(Context context) {
            this.mContext = context;
            this.data = new ArrayList<>();
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Replaces all rows and keeps count equal to data's size, because getCount reports count
         * rather than the list.
         */
        public void set(ArrayList<ItemInfo> items) {
            this.data.clear();
            this.data.addAll(items);
            this.count = items.size();
            notifyDataSetChanged();
        }

        public ArrayList<ItemInfo> make(ArrayList<MessageInfo> list) {
            ArrayList<ItemInfo> items = new ArrayList<>();

            if (list != null && !list.isEmpty()) {
                for (MessageInfo info : list) {
                    ItemInfo item = new ItemInfo();

                    // Workshop conversations get the group icon whatever the sex. A userSex other
                    // than 0 or 1 leaves header at 0, which onBindView still passes to
                    // setImageResource.
                    if (info.isWorkShop()) {
                        item.header = R.drawable.icon_group_72;
                    } else if (info.userSex == 0) {
                        item.header = R.drawable.icon_female_72;
                    } else if (info.userSex == 1) {
                        item.header = R.drawable.icon_male_72;
                    }
                    item.talkName = info.talkName;
                    item.info = info;
                    items.add(item);
                }
            }
            return items;
        }

        @Override public int getCount() {
            return this.count;
        }

        @Override public ItemInfo getItem(int i) {
            return this.data.get(i);
        }

        @Override public ViewHolder onCreateView(ViewGroup viewGroup, int i) {
            View view = inflater.inflate(R.layout.layout_forward_message_item, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override public void onBindView(ViewHolder viewHolder, int i) {
            ItemInfo item = getItem(i);
            viewHolder.header.setImageResource(item.header);
            viewHolder.talkName.setText(item.talkName);
        }

        final class ViewHolder extends RecyclerView.ViewHolder {
            ImageView header;
            TextView talkName;

            ViewHolder(View itemView) {
                super(itemView);
                this.header = itemView.findViewById(R.id.iv_icon);
                this.talkName = itemView.findViewById(R.id.tv_name);
            }
        }

        /**
         * Row model that pairs the chosen icon resource and display name with the source
         * MessageInfo, which onItemClick reads back.
         */
        final class ItemInfo {
            int header;
            String talkName;
            MessageInfo info;
        }
    }
}
