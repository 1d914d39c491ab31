/*
 * Backs a search-result list: make turns each BaseBizExInfo into an ItemInfo with an icon, a name
 * with the search keyword colored, the later of two times and a formatted size. set merges one
 * server's batch into mData, and onBindView draws each row. Taps on a row's menu area go through
 * mMenuClick to the registered OnMenuListener. mCount is what getCount reports, and reset and set
 * keep it equal to mData's size.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.ViewInject;
import com.bradarel.widget.ViewInject.id;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchAdapter extends RecyclerViewAdapter<SearchAdapter.ViewHolder>
{
	/**
	 * Rows in display order; reset and set change it while holding this adapter's monitor, while
	 * the other mutators change it without the lock.
	 */
	ArrayList<ItemInfo> mData;
	LayoutInflater mInflater;
	/**
	 * Row count reported by getCount; only reset and set change the number of rows, and both
	 * resync it to mData.size().
	 */
	int mCount;

	public synchronized void reset()
	{
		mData.clear();
		mCount = 0;
		notifyDataSetChanged();
	}

	public SearchAdapter(Context context)
	{
		mInflater = LayoutInflater.from(context);
		mData = new ArrayList<>();
		mCount = 0;
	}

	/**
	 * 设置搜索结果.
	 */
	public void set(ArrayList<ItemInfo> list, String key)
	{
		// Only one server's rows are replaced: rows whose server code equals key are dropped, the
		// rest keep their order, and list is appended after them. E.g. rows [A(s1), B(s2)] with
		// set([C], "s1") become [B, C] and mCount becomes 2.
		synchronized (this)
		{
			//去除指定服务器的数据.
			ArrayList<ItemInfo> fList = new ArrayList<>();
			Iterator<ItemInfo> iterator = mData.iterator();
			while (iterator.hasNext())
			{
				ItemInfo item = iterator.next();
				if (!item.bizExInfo.getServerCode().equals(key))
				{
					fList.add(item);
				}
			}
			mData.clear();
			mData.addAll(fList);
			mData.addAll(list);
			mCount = mData.size();
			notifyDataSetChanged();
		}
	}

	public ItemInfo make(BaseBizExInfo bizExInfo, String key)
	{
		ItemInfo info = new ItemInfo();
		if (bizExInfo.getfType() == Constant.Doc.DOC_TYPE_FOLDER)
		{
			//文件夹.
			info.isFolder = true;
			info.resId = R.drawable.icon_type_folder;
		}
		else
		{
			//文件.
			info.isFolder = false;
			info.resId = MimeResource.get(bizExInfo.getfName());
		}
		info.name = makeName(bizExInfo.getfName(), key);

		// The row shows whichever of edit time and last operate time is later, e.g. edit 1000 and
		// operate 2000 gives 2000.
		long lastOperateTime = TimeUtils.parseTime(bizExInfo.getLastOperateTime());
		long editTime = TimeUtils.parseTime(bizExInfo.getEditTime());
		long maxTime = editTime > lastOperateTime ? editTime : lastOperateTime;
		info.date = TimeUtils.formatYearDayTime(new Date(maxTime));

		info.size = FileUtils.formatSize(bizExInfo.getFileSize());
		info.username = bizExInfo.getLastOperatorName();
		info.bizExInfo = bizExInfo;
		return info;
	}

	/**
	 * 构建带高亮搜索关键字的名称.
	 */
	private CharSequence makeName(String name, String key)
	{
		SpannableStringBuilder builder = new SpannableStringBuilder(name);
		// Pattern.quote makes the keyword match literally, so characters such as '.' or '(' in it
		// are not regex syntax; matching is case-sensitive.
		Pattern pattern = Pattern.compile(Pattern.quote(key));
		Matcher matcher = pattern.matcher(name);
		// Each non-overlapping occurrence gets its own span, e.g. name "ab_ab" with key "ab"
		// colors the ranges 0-2 and 3-5.
		while (matcher.find())
		{
			int color = DimensionUtils.color(mInflater.getContext(), R.color.color_ff1abc9c);
			builder.setSpan(new ForegroundColorSpan(color),
				matcher.start(),
				matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	public ArrayList<BaseBizExInfo> list()
	{
		// Builds a new list of the underlying entities in row order on every call.
		ArrayList<BaseBizExInfo> list = new ArrayList<>();
		int size = mData.size();
		for (int i = 0; i < size; i++)
		{
			list.add(mData.get(i).bizExInfo);
		}
		return list;
	}

	public void checked(int position)
	{
		ItemInfo item = getItem(position);
		long fid = item.bizExInfo.getFid();
		// Rows whose fid is zero or negative cannot be checked; the call returns without toggling
		// or refreshing.
		if (fid <= 0) return;

		item.checked = !item.checked;
		mData.set(position, item);
		notifyItemChanged(position);
	}

	public void update(int position, BaseBizExInfo bizExInfo)
	{
		ItemInfo item = getItem(position);
		// Only the entity is replaced; the name, date, size and icon built by make stay as they
		// were, so the row's texts do not change.
		item.bizExInfo = bizExInfo;
		mData.set(position, item);
		notifyItemChanged(position);
	}

	/**
	 * Precomputed display values for one row plus the entity they came from; checked is flipped by
	 * checked(int).
	 */
	public static final class ItemInfo
	{
		public boolean checked;
		public int resId;
		public boolean isFolder; //是否文件夹.
		public CharSequence name;
		public String date;
		public String size;
		public String username;
		public BaseBizExInfo bizExInfo;
	}

	@Override
	public ItemInfo getItem(int position)
	{
		return mData.get(position);
	}

	@Override
	public int getCount()
	{
		return mCount;
	}

	@Override
	public ViewHolder onCreateView(ViewGroup parent, int viewType)
	{
		View itemView = mInflater.inflate(R.layout.layout_search_item, parent, false);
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
		holder.tv_username.setText(item.username);

		// The position is stored on the menu view at every bind, so a recycled view reports its
		// current row to mMenuClick.
		holder.layout_menu.setTag(position);
		holder.layout_menu.setOnClickListener(mMenuClick);

		if (item.isFolder)
		{
			holder.tv_size.setVisibility(View.GONE);
		}
		else
		{
			holder.tv_size.setVisibility(View.VISIBLE);
		}
		// The checked flag is shown through the row view's selected state.
		if (item.checked)
		{
			holder.itemView.setSelected(true);
		}
		else
		{
			holder.itemView.setSelected(false);
		}
	}

	final class ViewHolder extends RecyclerView.ViewHolder
	{
		@id(R.id.iv_icon) ImageView iv_icon;
		@id(R.id.tv_name) TextView tv_name;
		@id(R.id.tv_time) TextView tv_time;
		@id(R.id.tv_size) TextView tv_size;
		@id(R.id.tv_username) TextView tv_username;
		@id(R.id.layout_menu) RelativeLayout layout_menu;

		public ViewHolder(View itemView)
		{
			super(itemView);
			ViewInject.inject(this, itemView);
		}
	}

	private final View.OnClickListener mMenuClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Taps on a view without an Integer tag are ignored, as are taps while no listener is
			// set.
			if (v.getTag() instanceof Integer)
			{
				int position = Integer.valueOf(v.getTag().toString());
				if (mMenuListener != null) mMenuListener.onMenu(v, position);
			}
		}
	};

	private OnMenuListener mMenuListener;

	public void setOnMenuListener(OnMenuListener listener)
	{
		mMenuListener = listener;
	}
}
