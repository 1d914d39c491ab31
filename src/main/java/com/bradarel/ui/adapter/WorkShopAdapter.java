/*
 * Shows work groups in an expandable list, grouped under the server each one belongs to. handle()
 * buckets the items by server id and counts the children at each group position. addItem,
 * updateItem and removeItem edit the stored item list and then call handle() again to rebuild both
 * maps. The view callbacks rebind recycled rows from that state. Each row shows the group name and
 * a file icon when the group has files or folders attached.
 */
package com.bradarel.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.cache.Logs;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.TalkBizInfo;

import java.util.ArrayList;
import java.util.List;

public class WorkShopAdapter extends BaseExpandableListAdapter {
	Context mContext;
	LayoutInflater inflater;
	List<ServerInfo> mGroups;
	/**
	 * Work groups keyed by server id; getChild reaches a bucket through the server at the given
	 * group position.
	 */
	SparseArray<List<TalkBizInfo>> mItems;
	/**
	 * Child counts per group position; positions missing here read as 0 in getChildrenCount.
	 */
	SparseArray<Integer> itemsCount;
	int groupsCount;

	/**
	 * The same list object passed to handle(); the item methods below change it in place, so the
	 * caller's list changes too.
	 */
	List<TalkBizInfo> data;
	
	public WorkShopAdapter(Context c) {
		mContext = c;
		inflater = LayoutInflater.from(mContext);
		mGroups = new ArrayList<ServerInfo>();
		groupsCount = 0;

		data = new ArrayList<TalkBizInfo>();
		mItems = new SparseArray<List<TalkBizInfo>>();
		itemsCount = new SparseArray<Integer>();
	}

	public void handle(List<ServerInfo> groups, List<TalkBizInfo> items) {
		// Null input keeps the current state and sends no refresh.
		if (groups == null || items == null) {
			return;
		}
		this.mGroups = groups;
		groupsCount = mGroups.size();
		
		this.data = items;

		// Clearing first makes each call a full rebuild, which the add, update and remove methods
		// depend on.
		mItems.clear();
		itemsCount.clear();
		
		int serverId = -1;
		for (TalkBizInfo ui : items) {
			// The server id is cast to int to key the SparseArray; items sharing an id share one
			// bucket, in input order.
			serverId = (int)ui.getServerId();
			List<TalkBizInfo> itemsList = mItems.get(serverId);
			if (itemsList == null) {
				itemsList = new ArrayList<TalkBizInfo>();
				itemsList.add(ui);
				mItems.put(serverId, itemsList);
			} else {
				itemsList.add(ui);
				mItems.put(serverId, itemsList);
			}
		}
		
		int groupIndex = 0;
		// Example: groups [server 3, server 7] and items on servers 3, 3, 9 yield itemsCount {0:
		// 2}; items on server 9 are never listed.
		for (; groupIndex < groupsCount; groupIndex++) {
			ServerInfo group = mGroups.get(groupIndex);
			List<TalkBizInfo> itemsList = mItems.get(group.getServerId());
			if (itemsList != null) {
				itemsCount.put(groupIndex, itemsList.size());
				Logs.v("ADPTER", "serverInfo : "+group.getServerCode()+"   size:"+itemsList.size());
			}
		}
		
		this.notifyDataSetChanged();
	}

	/**
	 * 添加新创建的TalkGroup
	 */
	public void addItem(TalkBizInfo talkBizInfo) {
		// Appends to the stored list and rebuilds, so the new group appears at the end of its
		// server's bucket.
		data.add(talkBizInfo);
		handle(mGroups, data);
	}
	
	/**
	 * 更新工作组
	 */
	public void updateItem(TalkBizInfo talkBizInfo) {
		int i = 0;
		int count = data.size();
		
		// Replaces only the first entry whose talk id equals the given one, compared with ==; if
		// none matches, the list is unchanged but is still rebuilt.
		for (i = 0; i < count; i++) {
			TalkBizInfo info = data.get(i);
			if (info.getTalkId() == talkBizInfo.getTalkId()) {
				data.set(i, talkBizInfo);
				break;
			}
		}
		
		handle(mGroups, data);
	}
	
	/**
	 * 删除工作组
	 */
	public void removeItem(TalkBizInfo talkBizInfo) {
		int index = -1;
        int i = 0;
		int count = data.size();
		// Finds the first entry with a matching talk id; index stays -1 when there is none.
		for (i = 0; i < count; i++) {
			TalkBizInfo info = data.get(i);
			if (info.getTalkId() == talkBizInfo.getTalkId()) {
				index = i;
				break;
			}
		}

        // The guard skips removal on no match, and the rebuild and refresh still run.
        if (index >= 0) {
            data.remove(index);
        }
        handle(mGroups, data);
	}

	@Override
	public int getGroupCount() {
		return groupsCount;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 0 for groups with no recorded count, so empty servers expand to nothing.
		return itemsCount.get(groupPosition, 0);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public TalkBizInfo getChild(int groupPosition, int childPosition) {
		// Resolves the group's server id first, because the buckets are keyed by server and not by
		// position.
		ServerInfo group = mGroups.get(groupPosition);
		List<TalkBizInfo> itemsList = mItems.get(group.getServerId());
		if (null != itemsList) {
			return itemsList.get(childPosition);
		} else {
			return null;
		}
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Position-based ids are not stable across rebuilds, which matches hasStableIds returning
		// false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A new header is inflated only when there is no recycled view; otherwise the old one is
		// rebound.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_list_group_header,
					parent, false);
		}
		TextView textViewGroupName = (TextView) convertView
				.findViewById(R.id.list_group_header_name);
		ImageView imgArrow = (ImageView) convertView
				.findViewById(R.id.list_group_header_icon);
		textViewGroupName.setText(mGroups.get(groupPosition).getServerName());
		imgArrow.setImageResource(isExpanded ? R.drawable.ic_group_arrow_open
				: R.drawable.ic_group_arrow_close);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ItemViewHolder holder;

		// The holder saved in the tag lets recycled rows skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_workshop_list_item,
					parent, false);

			holder = new ItemViewHolder();
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.talk_group_name);
            holder.ibtn_fileIcon = (ImageButton) convertView
                    .findViewById(R.id.talk_group_fileIcon);
			
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}

		TalkBizInfo ti = getChild(groupPosition, childPosition);
		// When no child is found, the recycled view is returned as it is, without being rebound.
		if (null != ti) {
			holder.tv_name.setText(ti.getTalkName());
		
			boolean hasCiteFileFolder = false;
			// Either a non-empty file list or a non-empty folder list is enough to show the icon.
			if (ti.getFileList() != null && ti.getFileList().size() > 0 ||
					ti.getFolderList() != null && ti.getFolderList().size() > 0) {
				hasCiteFileFolder = true;
			}
			
			// Visibility is set on both paths so a recycled row never keeps the previous item's
			// icon state.
			if (hasCiteFileFolder) {
				holder.ibtn_fileIcon.setVisibility(View.VISIBLE);
			} else {
				holder.ibtn_fileIcon.setVisibility(View.GONE);
			}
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
		ImageButton ibtn_fileIcon;
	}

}
