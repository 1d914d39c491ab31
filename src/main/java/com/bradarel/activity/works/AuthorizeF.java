package com.bradarel.activity.works;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.adapter.AuthorizeListAdapter;
import com.bradarel.activity.adapter.OnMenuListener;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RefreshLayout;

import java.util.ArrayList;

/**
 * Base of the four access-request tabs of AuthorizeListActivity. AuthorizeToAll loads the rows and
 * hands the same list to every tab; each tab's adapter keeps the rows of its own state.
 */
public abstract class AuthorizeF extends AppCompatFragment implements RecyclerViewAdapter.OnItemListener, OnMenuListener {
    protected RefreshLayout mRefresh;
    protected RecyclerView mList;
    protected AuthorizeListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list, container, false);
        mRefresh = view.findViewById(R.id.refresh);
        mList = view.findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        view.findViewById(R.id.tv_empty).setVisibility(View.GONE);
        return view;
    }

    public ArrayList<AuthorizeF> getFragments() {
        return ((AuthorizeListActivity) mActivity).getFragments();
    }

    public void clear() {
        if (adapter != null) adapter.clear();
    }

    public void add(ArrayList<AuthorizeListAdapter.ItemInfo> data) {
        if (adapter != null) adapter.set(data);
    }

    @Override
    public void onItemClick(@NonNull View view, int position) {
        Intent intent = new Intent(mActivity, AuthorizeDetailActivity.class);
        intent.putExtra(AuthorizeDetailActivity.DATA_INFO, adapter.getItem(position).info);
        mActivity.startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(@NonNull View view, int position) {
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        // AuthorizeListActivity takes the refresh broadcast and reloads every tab.
    }

    @Override
    public void onMenu(View view, int position) {
        onItemClick(view, position);
    }
}
