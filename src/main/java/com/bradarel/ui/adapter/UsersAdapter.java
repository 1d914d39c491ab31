/*
 * Presents users in an expandable list, with one group per server and that server's users as its
 * children. handle() must be called before the list shows any data. It stores the server list and
 * buckets the users into per-server lists keyed by server id. It then records each group
 * position's child count. getChildrenCount and getChild read those structures, and the view
 * callbacks inflate or recycle rows to draw server names and user entries.
 */
package com.bradarel.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.UserBizInfo;
import com.bradarel.utils.TalkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * CIM - 用户适配器。
 */
public class UsersAdapter extends BaseExpandableListAdapter {
	Context mContext;
	LayoutInflater inflater;
	List<ServerInfo> mGroups;
	/**
	 * Users bucketed by their server id, not by group position; getChild maps a position to its
	 * server id before looking here.
	 */
	SparseArray<List<UserBizInfo>> mItems;
	/**
	 * Child counts keyed by group position; a group whose server has no users gets no entry here.
	 */
	SparseArray<Integer> itemsCount;
	int groupsCount;

	/**
	 * Holds the last list given to handle(); the adapter keeps that same list object rather than a
	 * copy.
	 */
	List<UserBizInfo> data;

	public UsersAdapter(Context c) {
		mContext = c;
		inflater = LayoutInflater.from(mContext);

		mGroups = new ArrayList<ServerInfo>();
		groupsCount = 0;

		data = new ArrayList<UserBizInfo>();

		mItems = new SparseArray<List<UserBizInfo>>();
		itemsCount = new SparseArray<Integer>();
	}

	public void handle(List<ServerInfo> groups, List<UserBizInfo> items) {
		// A null argument leaves the previous groups and items in place, and no refresh is sent.
		if (groups == null || items == null) {
			return;
		}
		this.mGroups = groups;
		groupsCount = mGroups.size();

		this.data = items;

		// Both maps are cleared so a repeated call rebuilds from scratch instead of appending to
		// the old buckets.
		mItems.clear();
		itemsCount.clear();

		int serverId = -1;

		// Example: items with server ids 3, 3, 9 give buckets {3: two users, 9: one user}; users
		// whose id matches no group are stored but never shown.
		for (UserBizInfo ui : items) {
			serverId = ui.getServerId();
			List<UserBizInfo> itemsList = mItems.get(serverId);
			if (itemsList == null) {
				itemsList = new ArrayList<UserBizInfo>();
				itemsList.add(ui);
				mItems.put(serverId, itemsList);
			} else {
				itemsList.add(ui);
				mItems.put(serverId, itemsList);
			}
		}

		int groupIndex = 0;
		// With groups [server 3, server 7], this loop writes itemsCount {0: 2}; position 1 has no
		// entry, and getChildrenCount then reports 0 for it.
		for (; groupIndex < groupsCount; groupIndex++) {
			ServerInfo group = mGroups.get(groupIndex);
			List<UserBizInfo> itemsList = mItems.get(group.getServerId());
			if (itemsList != null) {
				itemsCount.put(groupIndex, itemsList.size());
			}
		}

		this.notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return groupsCount;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The default of 0 covers groups with no bucket, so the list never asks getChild for rows
		// that don't exist.
		return itemsCount.get(groupPosition, 0);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public UserBizInfo getChild(int groupPosition, int childPosition) {
		ServerInfo group = mGroups.get(groupPosition);
		List<UserBizInfo> itemsList = mItems.get(group.getServerId());
		if (null != itemsList) {
			return itemsList.get(childPosition);
		} else {
			return null;
		}
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so they change when the data changes, which is why hasStableIds
		// returns false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A null convertView means there is no recycled row to reuse, so a new header is inflated;
		// otherwise the existing one is rebound.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_list_group_header,
					parent, false);
		}
		TextView textViewGroupName = (TextView) convertView
				.findViewById(R.id.list_group_header_name);
		ImageView imgArrow = (ImageView) convertView
				.findViewById(R.id.list_group_header_icon);
		textViewGroupName.setText(mGroups.get(groupPosition).getServerName());
		// The arrow icon follows the expanded state that the list passes in on every bind.
		imgArrow.setImageResource(isExpanded ? R.drawable.ic_group_arrow_open
				: R.drawable.ic_group_arrow_close);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		// Child lookups are cached in a holder stored as the view tag, so findViewById runs only
		// when a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_users_list_item,
					parent, false);

			holder = new ItemViewHolder();
			holder.iv_icon = (ImageView) convertView
					.findViewById(R.id.talk_account_item_head);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.talk_account_item_name);

			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}

		UserBizInfo ui = getChild(groupPosition, childPosition);
		if (null != ui) {
			// The avatar is chosen from the user's online state, looked up by user id, together
			// with gender.
			TalkUtils.setUserHeader(
					StateManager.getOnLineState(ui.getUserId(), mContext),
					ui.getGender(), holder.iv_icon);
			holder.tv_name.setText(ui.getUserName());
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	final class ItemViewHolder {
		ImageView iv_icon;
		TextView tv_name;
	}

}
