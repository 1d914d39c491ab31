/*
 * Lists finished-task files built from DocCacheInfo entries, with an edit mode for selecting rows
 * to delete. make precomputes a row's icon, name, date and size; add replaces all rows with a new
 * batch. Checks set through checked(int) or checkedAll are read back by checked() or consumed by
 * removeChecked. add, removeChecked and removeAll keep count equal to data's size, and getCount
 * reports count.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.model.biz.DocCacheInfo;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.ViewInject;
import com.bradarel.widget.ViewInject.id;

import java.util.ArrayList;
import java.util.Date;

/**
 * 任务完成界面列表数据适配器。
 */
public class TaskCompleteAdapter extends RecyclerViewAdapter<TaskCompleteAdapter.ViewHolder>
{
	private ArrayList<ItemInfo> data;
	private LayoutInflater inflater;
	private int count; //数据条数。
	private boolean isEdit; //是否编辑模式。

	public TaskCompleteAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
		data = new ArrayList<>();
		count = 0;
		isEdit = false;
	}

	/**
	 * Replaces rather than appends: the previous rows are dropped, and an empty list leaves count
	 * at 0.
	 */
	public void add(ArrayList<ItemInfo> list)
	{
		data.clear();
		data.addAll(list);
		count = data.size();
		notifyDataSetChanged();
	}

	/**
	 * 将数据实体转换为可用数据。
	 *
	 * @param docCacheInfo 待转换的数据实体。
	 * @return 可用数据。
	 */
	public ItemInfo make(DocCacheInfo docCacheInfo)
	{
		ItemInfo info = new ItemInfo();
		info.resId = MimeResource.get(docCacheInfo.getName());
		info.name = docCacheInfo.getName();
		// getTime is used directly as epoch milliseconds for the Date.
		info.date = TimeUtils.formatYearDayTime(new Date(docCacheInfo.getTime()));
		info.size = FileUtils.formatSize(docCacheInfo.getSize());
		info.checked = false;
		info.docCacheInfo = docCacheInfo;
		return info;
	}

	/**
	 * 列表编辑模式，可以多选并执行删除功能。
	 */
	public void setEdit(boolean isEdit)
	{
		this.isEdit = isEdit;
		// Leaving edit mode clears every check so old selections are not carried into the next
		// session; entering it keeps existing checks.
		if (!this.isEdit)
		{
			//清除选中标记。
			for (int i = 0; i < count; i++)
			{
				ItemInfo info = data.get(i);
				info.checked = false;
				data.set(i, info);
			}
		}
		// A full refresh is needed because every row's selection-icon visibility depends on
		// isEdit.
		notifyDataSetChanged();
	}

	public boolean isEdit()
	{
		return isEdit;
	}

	/**
	 * 标记或取消标记指定ItemInfo。
	 *
	 * @param position ItemInfo位置。
	 */
	public void checked(int position)
	{
		ItemInfo info = getItem(position);
		// Toggles whether or not edit mode is on; the mark is only visible while it is.
		info.checked = !info.checked;
		data.set(position, info);
		notifyItemChanged(position);
	}

	/**
	 * 全部选中或取消全部选中。
	 *
	 * @param isChecked true全选false全不选。
	 */
	public void checkedAll(boolean isChecked)
	{
		// Covers rows 0 to count-1, which is all of data as long as count matches its size.
		for (int i = 0; i < count; i++)
		{
			ItemInfo info = data.get(i);
			info.checked = isChecked;
			data.set(i, info);
		}
		notifyDataSetChanged();
	}

	/**
	 * 获取选中的数据实体。
	 *
	 * @return 所选中的数据实体。
	 */
	public ArrayList<DocCacheInfo> checked()
	{
		// Collects checked entities in row order; the list is empty when nothing is checked.
		ArrayList<DocCacheInfo> list = new ArrayList<>();
		for (ItemInfo info : data)
		{
			if (info.checked)
			{
				list.add(info.docCacheInfo);
			}
		}
		return list;
	}

	/**
	 * 获取所有数据实体。
	 *
	 * @return 所有数据实体。
	 */
	public ArrayList<DocCacheInfo> all()
	{
		ArrayList<DocCacheInfo> list = new ArrayList<>();
		for (ItemInfo info : data)
		{
			list.add(info.docCacheInfo);
		}
		return list;
	}

	/**
	 * 删除已选中的ItemInfo。
	 *
	 * @return true刷新UI false未选中任何ItemInfo。
	 */
	public boolean removeChecked()
	{
		//找到已选中的ItemInfo。
		ArrayList<ItemInfo> newList = new ArrayList<>();
		// Checked rows are gathered first and removed in one removeAll call, so data is never
		// modified while it is being iterated.
		for (ItemInfo info : data)
		{
			if (info.checked)
			{
				newList.add(info);
			}
		}
		// With nothing checked there is no refresh, and false tells the caller nothing was
		// deleted.
		if (newList.isEmpty()) return false;

		data.removeAll(newList);
		newList.clear();
		// count must follow data's new size, otherwise getCount would still report the removed
		// rows.
		count = data.size();
		notifyDataSetChanged();
		return true;
	}

	public void removeAll()
	{
		data.clear();
		count = 0;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return count;
	}

	@Override
	public ItemInfo getItem(int position)
	{
		return data.get(position);
	}

	@Override
	public ViewHolder onCreateView(ViewGroup parent, int viewType)
	{
		View itemView = inflater.inflate(R.layout.layout_task_complete_item, parent, false);
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindView(ViewHolder holder, int position)
	{
		ItemInfo item = getItem(position);
		holder.iv_icon.setImageResource(item.resId);
		holder.tv_name.setText(item.name);
		holder.tv_time.setText(item.date);
		holder.tv_size.setText(item.size);
		// The icon reflects checked even while hidden, so it is already correct when edit mode
		// shows it.
		holder.iv_selected.setSelected(item.checked);
		if (isEdit)
		{
			holder.iv_selected.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.iv_selected.setVisibility(View.GONE);
		}
	}

	public static final class ItemInfo
	{
		public int resId; //图标ID
		public String name; //文件名
		public String date; //时间
		public String size; //文件大小
		public boolean checked; //是否选中
		public DocCacheInfo docCacheInfo;
	}

	final class ViewHolder extends RecyclerView.ViewHolder
	{
		@id(R.id.iv_icon) ImageView iv_icon; //图标
		@id(R.id.tv_name) TextView tv_name; //文件名称
		@id(R.id.tv_time) TextView tv_time; //时间
		@id(R.id.tv_size) TextView tv_size; //文件大小
		@id(R.id.iv_selected) ImageView iv_selected;

		public ViewHolder(View itemView)
		{
			super(itemView);
			ViewInject.inject(this, itemView);
		}
	}
}
