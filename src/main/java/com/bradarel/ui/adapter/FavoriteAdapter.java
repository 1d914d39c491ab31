/*
 * Adapts favorite document records into list rows with a small or a large icon layout, showing a
 * folder or file icon, a status overlay, an optional progress bar and a checkbox in
 * multiple-selection mode. setData and addData convert each BaseBizExInfo into a precomputed
 * DocItem through getDocItem, so getView only copies DocItem fields into an ItemViewHolder. The
 * selectedFiles and selectedFolders maps hold the current selection, keyed by fid;
 * checkboxListener toggles them and setValue reads them. Download and upload progress calls skip
 * the rebuild and resize the progress image of an on-screen row in place, found through
 * getProgressView.
 */
package com.bradarel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.cache.FileManager;
import com.bradarel.logic.DocHandler;
import com.bradarel.model.DocUpInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.utils.ImageUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FavoriteAdapter extends BaseAdapter
{
	/**
	 * Selects the row layout and icon size: LIST_SMALL uses 48-sized file icons and LIST_LARGE
	 * uses 96-sized ones.
	 */
	public enum ViewMode
	{
		LIST_SMALL, LIST_LARGE;
	}
	/**
	 * Row model built once per record, so that getView does not query download state or the file
	 * system while scrolling.
	 */
	public class DocItem
	{
		public boolean isFolder;
		public int rId;
		/**
		 * Drawable for the status badge over the icon; 0 means no badge, and setValue hides the
		 * overlay for any value not above 0.
		 */
		public int rId_overlay;
		/**
		 * Width for the progress image's layout params; 0 hides the bar in setValue.
		 */
		public int progressWidth;
		public String filenameStr;
		public String pathStr;
		public String dateStr;
		public String usernameStr;
		/**
		 * Source record, either a BaseBizExInfo or a DocUpInfo; progress lookups and checkbox
		 * handling branch on its runtime type.
		 */
		public Object info;
	}
	
	Context mContext;
	LayoutInflater inflater;
	List<BaseBizExInfo> bizExInfos;
	List<DocItem> data;
	/**
	 * Mirrors data.size() and is reset only by setData and addData; getCount and the progress
	 * lookups read this value, not the list.
	 */
	int count;
	ViewMode viewMode = ViewMode.LIST_SMALL;
	boolean offline;
	boolean isMultiple;
	/**
	 * Keyed by fid and kept apart from selectedFolders, so a file and a folder that share an fid
	 * are tracked separately.
	 */
	HashMap<Long, BaseBizExInfo> selectedFiles;
	HashMap<Long, BaseBizExInfo> selectedFolders;
	
	public FavoriteAdapter(Context context)
	{
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		this.data = new ArrayList<DocItem>();
		selectedFiles = new HashMap<Long, BaseBizExInfo>();
		selectedFolders = new HashMap<Long, BaseBizExInfo>();
	}
	public FavoriteAdapter(Context context, ViewMode viewMode)
	{
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		this.data = new ArrayList<DocItem>();
		selectedFiles = new HashMap<Long, BaseBizExInfo>();
		selectedFolders = new HashMap<Long, BaseBizExInfo>();
		this.viewMode = viewMode;
	}
	
	private DocItem getDocItem(BaseBizExInfo info)
	{
		DocItem docItem = new DocItem();
		
		// The large layout takes the 96 icon set; setViewMode later recomputes only rId, which
		// keeps the icon matched to the mode.
		boolean imageMode_96 = false;
		if(viewMode == ViewMode.LIST_LARGE)
		{
			imageMode_96 = true;
		}
		boolean isFolder = false;
		if(info.getFType() == Constant.Doc.DOC_TYPE_FOLDER)
		{
			isFolder = true;
		}
		
		if(isFolder)
		{
			docItem.rId = imageMode_96 ? R.drawable.ico_folder_96 : R.drawable.ico_folder;
			docItem.rId_overlay = (info.getIsShareSetting() ? R.drawable.ico_overlay_share : 0);
			
			// Replaces the stored record only for an fid that is already selected, so a reload
			// keeps the selection and the getters return the fresh record.
			if(selectedFolders.get(info.getFid()) != null)
			{
				selectedFolders.put(info.getFid(), info);
			}
		}
		else
		{
			if(imageMode_96)
			{
				docItem.rId = ImageUtils.getFileResId_96(mContext, info.getFName());
			}
			else
			{
				docItem.rId = ImageUtils.getFileResId_48(mContext, info.getFName());
			}
			
			boolean isDown = DocHandler.isDownloadFinish
					(info.getFid(), info.getVersion(), PreferencesUtils.getMainCode(mContext), mContext);
			boolean isNewVersion = DocHandler.isNewVersion
					(info.getFid(), info.getVersion(), PreferencesUtils.getMainCode(mContext), mContext);
			
			// A finished download gets the ok badge when isNewVersion reports true and the update
			// badge otherwise; any other file shows the share badge only when sharing is set.
			if(isDown)
			{
				if(isNewVersion)
				{
					docItem.rId_overlay = R.drawable.ico_overlay_ok;
				}
				else
				{
					docItem.rId_overlay = R.drawable.ico_overlay_update;
				}
				
				docItem.progressWidth = 0;
			}
			else
			{
				docItem.rId_overlay = (info.getIsShareSetting() ? R.drawable.ico_overlay_share : 0);
			}
			
			File file = FileManager.getDocFile_Temp
					(info.getFid(), info.getVersion(), PreferencesUtils.getMainCode(mContext));
			// A temp file shorter than the full size counts as a partial download, for example 250
			// of 1000 bytes gives pro 25. Since a file length is never negative, this test passing
			// means fileSize is above 0, so the division cannot be by zero.
			if(file.exists() && file.length() < info.getFileSize())
			{
				int pro = (int)(100 * file.length() / info.getFileSize());
				docItem.progressWidth = DocHandler.getProgressWidth(mContext, pro);
			}
			else
			{
				docItem.progressWidth = 0;
			}
			
			if(selectedFiles.get(info.getFid()) != null)
			{
				selectedFiles.put(info.getFid(), info);
			}
		}
		
		docItem.isFolder = isFolder;
		docItem.filenameStr = info.getFName();
		docItem.pathStr = info.getPathString();
		docItem.dateStr = TimeUtils.getRowDateStr(info.getLastOperateTime());
		docItem.usernameStr = info.getLastOperatorName();
		docItem.info = info;
		
		return docItem;
	}
	/**
	 * The result follows HashMap iteration order, not list order, and holds one entry per selected
	 * fid.
	 */
	public List<BaseBizExInfo> getSelectedFiles()
	{
		List<BaseBizExInfo> list = new ArrayList<BaseBizExInfo>();
		Set<Long> key = selectedFiles.keySet();
		for (Long k : key) 
		{
			list.add(selectedFiles.get(k));
		}
		
		return list;
	}
	public List<BaseBizExInfo> getSelectedFolders()
	{
		List<BaseBizExInfo> list = new ArrayList<BaseBizExInfo>();
		Set<Long> key = selectedFolders.keySet();
		for (Long k : key) 
		{
			list.add(selectedFolders.get(k));
		}
		
		return list;
	}
	
	/**
	 * Rebuilds every DocItem, rereading download state and temp file sizes; a null list leaves an
	 * empty adapter with count 0. The selection maps are not cleared here.
	 */
	public void setData(List<BaseBizExInfo> bizExList)
	{
		data.clear();
		this.bizExInfos = bizExList;
		if(bizExInfos != null)
		{
			for (BaseBizExInfo info : bizExInfos)
			{
				data.add(getDocItem(info));
			}
		}
		count = data.size();
		notifyDataSetChanged();
	}
	/**
	 * Appends rows for another batch. When no list is held yet, the caller's list is kept as is,
	 * so later batches are added into that same list object.
	 */
	public synchronized void addData(List<BaseBizExInfo> bizExList)
	{
		if(bizExInfos == null)
		{
			bizExInfos = bizExList;
		}
		else
		{
			bizExInfos.addAll(bizExList);
		}
		
		if(bizExList != null)
		{
			for (BaseBizExInfo info : bizExList)
			{
				data.add(getDocItem(info));
			}
		}
		count = data.size();
		notifyDataSetChanged();
	}
	/**
	 * A null argument redraws the list held now, which refreshes overlays and progress without new
	 * data.
	 */
	public void updateData(List<BaseBizExInfo> bizExList)
	{
		if(bizExList == null)
		{
			bizExList = bizExInfos;
		}
		
		setData(bizExList);
	}
	public void update()
	{
		setData(bizExInfos);
	}
	public void offLine(boolean offline)
	{
		this.offline = offline;
		notifyDataSetChanged();
	}
	/**
	 * Finds the first non-folder row whose fid matches, then sets its bar width in place if the
	 * row is on screen. A fileSize of 0 gives 0 percent. For example, progess 300 of 1200 gives
	 * 25.
	 */
	public void updateProgess_Down(long progess, long fileId, ListView lv)
	{
		int i = -1;
		long fileSize = 0;
		for (int j = 0; j < count; j++)
		{
			DocItem docItem = data.get(j);
			if(docItem.info instanceof BaseBizExInfo)
			{
				BaseBizExInfo info = (BaseBizExInfo)docItem.info;
				if(info.getFType() != Constant.Doc.DOC_TYPE_FOLDER)
				{
					if(info.getFid() == fileId)
					{
						i = j;
						fileSize = info.getFileSize();
						break;
					}
				}
			}
		}
		
		ImageView iv_progress = getProgressView(i, lv);
		if(iv_progress != null)
		{
			boolean imageMode_96 = false;
			if(viewMode == ViewMode.LIST_LARGE)
			{
				imageMode_96 = true;
			}
			iv_progress.setBackgroundResource(imageMode_96 ? 
					R.drawable.browser_item_down_bg_2 : R.drawable.browser_item_down_bg);
			
			ViewGroup.LayoutParams params = iv_progress.getLayoutParams();
			int pro = fileSize > 0 ? (int)(100 * progess / fileSize) : 0;
			params.width = DocHandler.getProgressWidth(mContext, pro);
			iv_progress.setLayoutParams(params);
			iv_progress.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Hides the matching row's bar only; the DocItem keeps its old progressWidth and overlay until
	 * the data is rebuilt.
	 */
	public void downloadCompleted(long fileId, ListView lv)
	{
		int i = -1;
		for (int j = 0; j < count; j++)
		{
			DocItem docItem = data.get(j);
			if(docItem.info instanceof BaseBizExInfo)
			{
				BaseBizExInfo info = (BaseBizExInfo)docItem.info;
				if(info.getFType() != Constant.Doc.DOC_TYPE_FOLDER)
				{
					if(info.getFid() == fileId)
					{
						i = j;
						break;
					}
				}
			}
		}
		
		ImageView iv_progress = getProgressView(i, lv);
		if(iv_progress != null)
		{
			iv_progress.setVisibility(View.GONE);
		}
	}
	/**
	 * Same in-place update as for downloads, but it matches DocUpInfo rows by task id.
	 */
	public void updateProgess_Up(long progess, int taskId, ListView lv)
	{
		int i = -1;
		long fileSize = 0;
		for (int j = 0; j < count; j++)
		{
			DocItem docItem = data.get(j);
			if(docItem.info instanceof DocUpInfo)
			{
				DocUpInfo info = (DocUpInfo)docItem.info;
				if(info.getId() == taskId)
				{
					i = j;
					fileSize = info.getFileSize();
					break;
				}
			}
		}
		
		ImageView iv_progress = getProgressView(i, lv);
		if(iv_progress != null)
		{
			boolean imageMode_96 = false;
			if(viewMode == ViewMode.LIST_LARGE)
			{
				imageMode_96 = true;
			}
			iv_progress.setBackgroundResource(imageMode_96 ? 
					R.drawable.browser_item_down_bg_2 : R.drawable.browser_item_down_bg);
			
			ViewGroup.LayoutParams params = iv_progress.getLayoutParams();
			int pro = fileSize > 0 ? (int)(100 * progess / fileSize) : 0;
			params.width = DocHandler.getProgressWidth(mContext, pro);
			iv_progress.setLayoutParams(params);
			iv_progress.setVisibility(View.VISIBLE);
		}
	}
	public void uploadCompleted(long taskId, ListView lv)
	{
		int i = -1;
		for (int j = 0; j < count; j++)
		{
			DocItem docItem = data.get(j);
			if(docItem.info instanceof DocUpInfo)
			{
				DocUpInfo info = (DocUpInfo)docItem.info;
				if(info.getId() == taskId)
				{
					i = j;
					break;
				}
			}
		}
		
		ImageView iv_progress = getProgressView(i, lv);
		if(iv_progress != null)
		{
			iv_progress.setVisibility(View.GONE);
		}
	}
	/**
	 * Returns null for location -1 or for a row outside the visible range, so callers change
	 * nothing for rows that are not on screen. The child index is the offset from the first
	 * visible position plus one. It uses the holder's view when a tag is present and falls back to
	 * findViewById otherwise.
	 */
	private ImageView getProgressView(int location, ListView lv)
	{
		ImageView iv_progress = null;
		if(location != -1)
		{
			int fVP = lv.getFirstVisiblePosition();
			int lVP = lv.getLastVisiblePosition();
			if(location >= fVP && location <= lVP)
			{
				View view = lv.getChildAt(location - fVP + 1);
				if(view != null)
				{
					if(view.getTag() != null)
					{
						ItemViewHolder vh = (ItemViewHolder)view.getTag();
						iv_progress = vh.iv_progress;
					}
					else
					{
						iv_progress = (ImageView)view.findViewById(R.id.iv_progress);
					}
				}
			}
		}
		return iv_progress;
	}
	
	/**
	 * Swaps only the icon resource of each row; overlays, progress and selection stay the same.
	 * With count 0 no redraw is requested.
	 */
	public void setViewMode(ViewMode viewMode)
	{
		this.viewMode = viewMode;
		if(count != 0)
		{
			boolean imageMode_96 = false;
			if(viewMode == ViewMode.LIST_LARGE)
			{
				imageMode_96 = true;
			}
			
			for (DocItem item : data)
			{
				if(item.isFolder)
				{
					item.rId = (imageMode_96 ?
							R.drawable.ico_folder_96 : R.drawable.ico_folder);
				}
				else
				{
					if(imageMode_96)
					{
						item.rId = ImageUtils.getFileResId_96
								(mContext, item.filenameStr);
					}
					else
					{
						item.rId = ImageUtils.getFileResId_48
								(mContext, item.filenameStr);
					}
				}
			}
			
			notifyDataSetChanged();
		}
	}
	public ViewMode getViewMode()
	{
		return viewMode;
	}
	/**
	 * Redraws only when rows exist, which shows or hides the checkboxes in setValue.
	 */
	public void setMultiple(boolean isMultiple)
	{
		this.isMultiple = isMultiple;
		if(count != 0)
		{
			notifyDataSetChanged();
		}
	}
	public boolean isMultiple()
	{
		return isMultiple;
	}
	
	@Override
	public int getCount()
	{
		return count;
	}
	@Override
	public DocItem getItem(int position)
	{
		return data.get(position);
	}
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	@Override
	public int getViewTypeCount()
	{
		return ViewMode.values().length;
	}
	/**
	 * Every row reports the same type, namely the current mode's ordinal, so the list recycles
	 * only views inflated for the active layout.
	 */
	@Override
	public int getItemViewType(int position)
	{
		return viewMode.ordinal();
	}
	/**
	 * Each mode inflates its own layout; the view type per mode keeps the list from handing back
	 * views made for the other layout.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// vh stays null for a mode other than these two.
		ItemViewHolder vh = null;
		if(viewMode == ViewMode.LIST_SMALL)
		{
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.layout_favorite_doc_item, null);
				vh = findView(convertView);
				convertView.setTag(vh);
			}
			else
			{
				vh = (ItemViewHolder)convertView.getTag();	
			}
		}
		else if(viewMode == ViewMode.LIST_LARGE)
		{
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.layout_browser_item_2, null);
				vh = findView(convertView);
				convertView.setTag(vh);
			}
			else
			{
				vh = (ItemViewHolder)convertView.getTag();	
			}
		}
		
		DocItem item = getItem(position);
		setValue(item, vh, position);
		
		return convertView;
	}
	
	ItemViewHolder findView(View convertView)
	{
		ItemViewHolder vh = new ItemViewHolder();
		vh.iv_progress = (ImageView)convertView.findViewById(R.id.iv_progress);
		vh.iv_icon = (ImageView)convertView.findViewById(R.id.iv_icon);
		vh.iv_overlay_icon = (ImageView)convertView.findViewById(R.id.iv_overlay_icon);
		vh.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
		vh.tv_path = (TextView)convertView.findViewById(R.id.tv_path);
		vh.tv_date = (TextView)convertView.findViewById(R.id.tv_date);
		vh.tv_username = (TextView)convertView.findViewById(R.id.tv_username);
		vh.iv_selected = (ImageView)convertView.findViewById(R.id.iv_select);
		
		return vh;
	}
	/**
	 * Binds a DocItem to a recycled holder. Each branch sets or resets visibility, listener, bar
	 * and colors, so nothing carries over from the row the view showed before.
	 */
	void setValue(DocItem item, ItemViewHolder vh, int position)
	{
		// Only BaseBizExInfo rows can be selected; upload rows never show a checkbox.
		if(!isMultiple || !(item.info instanceof BaseBizExInfo))
		{
			vh.iv_selected.setVisibility(View.GONE);
			vh.iv_selected.setOnClickListener(null);
		}
		else
		{
			vh.iv_selected.setVisibility(View.VISIBLE);
			// The position tag is how checkboxListener finds the row it was tapped on.
			vh.iv_selected.setTag(position);
			vh.iv_selected.setOnClickListener(checkboxListener);
			
			boolean condition_file = false;
			boolean condition_folder = false;
			BaseBizExInfo bizInfo = (BaseBizExInfo)item.info;
			
			if(bizInfo.getFType() == Constant.Doc.DOC_TYPE_FILE
					&& selectedFiles.get(bizInfo.getFid()) != null)
			{
				condition_file = true;
			}
			
			if(bizInfo.getFType() == Constant.Doc.DOC_TYPE_FOLDER
					&& selectedFolders.get(bizInfo.getFid()) != null)
			{
				condition_folder = true;
			}
			
			if(!condition_file && !condition_folder)
			{
				vh.iv_selected.setImageResource(R.drawable.checkbox_normal);
			}
			else
			{
				vh.iv_selected.setImageResource(R.drawable.checkbox_checked);
			}
		}
		
		vh.iv_icon.setImageResource(item.rId);
		if(item.rId_overlay > 0)
		{
			vh.iv_overlay_icon.setImageResource(item.rId_overlay);
			vh.iv_overlay_icon.setVisibility(View.VISIBLE);
		}
		else
		{
			vh.iv_overlay_icon.setVisibility(View.GONE);
		}
		vh.tv_name.setText(item.filenameStr);
		vh.tv_path.setText(item.pathStr);
		vh.tv_date.setText(item.dateStr);
		vh.tv_username.setText(item.usernameStr);
		// Upload rows take the up background and download rows take the down background, each
		// sized to the mode.
		if(item.progressWidth > 0)
		{
			if(item.info instanceof DocUpInfo)
			{
				boolean imageMode_96 = false;
				if(viewMode == ViewMode.LIST_LARGE)
				{
					imageMode_96 = true;
				}
				vh.iv_progress.setBackgroundResource(imageMode_96 ? 
						R.drawable.browser_item_up_bg_2 : R.drawable.browser_item_up_bg);
			}
			else if(item.info instanceof BaseBizExInfo)
			{
				boolean imageMode_96 = false;
				if(viewMode == ViewMode.LIST_LARGE)
				{
					imageMode_96 = true;
				}
				vh.iv_progress.setBackgroundResource(imageMode_96 ? 
						R.drawable.browser_item_down_bg_2 : R.drawable.browser_item_down_bg);
			}
			
			ViewGroup.LayoutParams params = vh.iv_progress.getLayoutParams();
			params.width = item.progressWidth;
			vh.iv_progress.setLayoutParams(params);
			vh.iv_progress.setVisibility(View.VISIBLE);
		}
		else
		{
			// Resets the bar only when a recycled view left it visible, clearing its background
			// and width.
			if(vh.iv_progress.getVisibility() == View.VISIBLE)
			{
				vh.iv_progress.setBackgroundDrawable(null);
				ViewGroup.LayoutParams params = vh.iv_progress.getLayoutParams();
				params.width = 0;
				vh.iv_progress.setLayoutParams(params);
				vh.iv_progress.setVisibility(View.GONE);	
			}
		}
		// Offline mode greys all four texts; online restores the dark name color and the grey
		// detail color.
		if(offline)
		{
			vh.tv_name.setTextColor(0xff777d85);
			vh.tv_path.setTextColor(0xff777d85);
			vh.tv_date.setTextColor(0xff777d85);
			vh.tv_username.setTextColor(0xff777d85);
		}
		else
		{
			vh.tv_name.setTextColor(0xff363636);
			vh.tv_path.setTextColor(0xff7c7c7c);
			vh.tv_date.setTextColor(0xff7c7c7c);
			vh.tv_username.setTextColor(0xff7c7c7c);
		}
	}
	
	final View.OnClickListener checkboxListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if(v.getTag() == null)
			{
				return ;
			}
			
			// Toggles the tapped row's fid in the map for its type, then redraws so setValue shows
			// the new checkbox image.
			int position = Integer.valueOf(v.getTag().toString());
			DocItem item = getItem(position);
			if(item.info instanceof BaseBizExInfo)
			{
				BaseBizExInfo info = (BaseBizExInfo)item.info;
				if(info.getFType() == Constant.Doc.DOC_TYPE_FILE)
				{
					if(selectedFiles.get(info.getFid()) != null)
					{
						selectedFiles.remove(info.getFid());
					}
					else
					{
						selectedFiles.put(info.getFid(), info);
					}
				}
				else if(info.getFType() == Constant.Doc.DOC_TYPE_FOLDER)
				{
					if(selectedFolders.get(info.getFid()) != null)
					{
						selectedFolders.remove(info.getFid());
					}
					else
					{
						selectedFolders.put(info.getFid(), info);
					}
				}
				notifyDataSetChanged();
			}
		}
	};
	class ItemViewHolder
	{
		ImageView iv_progress;
		ImageView iv_icon;
		ImageView iv_overlay_icon;
		TextView tv_name;
		TextView tv_path;
		TextView tv_date;
		TextView tv_username;
		ImageView iv_selected;
	}
}
