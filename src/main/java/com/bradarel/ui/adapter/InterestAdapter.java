/*
 * Binds interest notification records to list rows showing a type icon, name, operator, path, time
 * and an operation icon. Rows fall into date groups: a separator with the date appears on the
 * first row unless its time is today, and on a later row when TimeUtils.isBeforDay reports a day
 * change from the previous row. Click and long-click listeners are set by the caller and attached
 * to each row's content layout, which carries the row position as its tag.
 */
package com.bradarel.ui.adapter;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.model.InterestNotifyInfo;
import com.bradarel.utils.ImageUtils;
import com.bradarel.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class InterestAdapter extends BaseAdapter
{
	Application app;
	LayoutInflater inflater;
	List<InterestNotifyInfo> data;
	/**
	 * Copied from the list size in setData; getCount returns this value.
	 */
	int count = 0;
	View.OnClickListener mClickListener;
	View.OnLongClickListener mLongClickListener;
	
	public InterestAdapter(Application application)
	{
		super();
		
		this.app = application;
		data = new ArrayList<InterestNotifyInfo>();
		inflater = LayoutInflater.from(application);
	}
	
	public void setOnItemClickListener(View.OnClickListener l)
	{
		mClickListener = l;
	}
	
	public void setOnItemLongClickListener(View.OnLongClickListener l)
	{
		mLongClickListener = l;
	}
	
	/**
	 * Keeps the caller's list object as is rather than copying it.
	 */
	public void setData(List<InterestNotifyInfo> list)
	{
		data = list;
		count = data.size();
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return count;
	}

	@Override
	public InterestNotifyInfo getItem(int position)
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		VH vh = null;
		
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.layout_interest_notify_item, null);
			vh = new VH();
			
			vh.layout_split = (LinearLayout)convertView.findViewById(R.id.layout_time_split);
			vh.layout_content = (LinearLayout)convertView.findViewById(R.id.layout_content);
			vh.txt_splitDate = (TextView)convertView.findViewById(R.id.tv_split_date);
			vh.txt_name = (TextView)convertView.findViewById(R.id.tv_name);
			vh.txt_username = (TextView)convertView.findViewById(R.id.tv_username);
			vh.txt_path = (TextView)convertView.findViewById(R.id.tv_path);
			vh.txt_time = (TextView)convertView.findViewById(R.id.tv_time);
			
			vh.iv_icon = (ImageView)convertView.findViewById(R.id.iv_icon);
			vh.iv_typeIcon = (ImageView)convertView.findViewById(R.id.iv_typeIcon);
			
			convertView.setTag(vh);
		}
		else
		{
			vh = (VH)convertView.getTag();
		}
		
		InterestNotifyInfo interest = data.get(position);
		if(interest.getfType() == Constant.Doc.DOC_TYPE_FOLDER)
		{
			vh.iv_icon.setImageResource(R.drawable.ico_folder);
		}
		else
		{
			vh.iv_icon.setImageResource(ImageUtils.getFileResId_48(app, interest.getfName()));
		}
		
		vh.txt_name.setText(interest.getfName());
		vh.txt_username.setText(interest.getOperatorName());
		vh.txt_path.setText(interest.getPath());
		vh.txt_time.setText(TimeUtils.getRowDateStr(interest.getOperateTime()));
		// A read status of 2 counts as read, which picks the read variant of the operation icon.
		boolean isRead = (interest.getReadStatus() == 2);
		vh.iv_typeIcon.setImageResource(ImageUtils.operateToIcon(interest.getOperate(), isRead));
		
		// The position tag lets a single shared listener find the tapped record.
		vh.layout_content.setTag(position);
		if(mClickListener != null)
		{
			vh.layout_content.setOnClickListener(mClickListener);
		}
		if(mLongClickListener != null)
		{
			vh.layout_content.setOnLongClickListener(mLongClickListener);
		}
		
		// The first row has no earlier row to compare with, so its separator depends only on
		// whether its time is today.
		if(position == 0)
		{
			if(TimeUtils.isToday(interest.getOperateTime()))
			{
				vh.layout_split.setVisibility(View.GONE);
			}
			else
			{
				vh.layout_split.setVisibility(View.VISIBLE);
				vh.txt_splitDate.setText(TimeUtils.getRowDateStr(interest.getOperateTime()));
			}
		}
		else if(position > 0)
		{
			// Compares the previous row's time with this one, so the separator marks where the
			// date changes between neighboring rows.
			InterestNotifyInfo beforInfo = data.get(position - 1);
			if(TimeUtils.isBeforDay(beforInfo.getOperateTime(), interest.getOperateTime()))
			{
				vh.layout_split.setVisibility(View.VISIBLE);
				vh.txt_splitDate.setText(TimeUtils.getRowDateStr(interest.getOperateTime()));
			}
			else
			{
				vh.layout_split.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	final class VH
	{
		LinearLayout layout_split;
		LinearLayout layout_content;
		TextView txt_splitDate;
		
		TextView txt_name;
		TextView txt_path;
		TextView txt_time;
		TextView txt_username;
		ImageView iv_icon;
		ImageView iv_typeIcon;
	}
}
