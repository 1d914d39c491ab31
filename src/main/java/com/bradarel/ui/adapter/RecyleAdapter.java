/*
 * Shows recycle-bin entries (RecycleBizInfo) in a list with a small or large layout, optional
 * multi-select checkboxes and a grey offline style. Incoming records are kept in bizExInfos, and
 * getDocItem turns each into a DocItem of icon ids, overlay, progress width and text. getView then
 * binds a DocItem into the layout matching the current ViewMode. Selections live in two maps keyed
 * by file id, one for files and one for folders; the checkbox click listener toggles them and
 * getSelectedFiles and getSelectedFolders read them back. Changes to data, mode, multi-select or
 * offline state end in notifyDataSetChanged so visible rows rebind.
 */
package com.bradarel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.cache.FileManager;
import com.bradarel.logic.DocHandler;
import com.bradarel.model.DocUpInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.RecycleBizInfo;
import com.bradarel.utils.ImageUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public class RecyleAdapter extends BaseAdapter {
	public enum ViewMode {
		LIST_SMALL, LIST_LARGE
	}
	
	Context mContext;
	/**
	 * When true, all row texts are drawn in a single grey.
	 */
	boolean offline;
	boolean isMultiple;
	/**
	 * Row count reported to the list, refreshed from data.size() by setData and addData and reset
	 * by clearData.
	 */
	int count;
	LayoutInflater inflater;
	List<DocItem> data;
	/**
	 * Source records as given by the caller; setData stores the list itself and addData appends
	 * into it.
	 */
	List<RecycleBizInfo> bizExInfos;
	
	ViewMode viewMode = ViewMode.LIST_SMALL;

	/**
	 * Selected entries by file id, with files and folders kept apart, so the same id can appear
	 * once in each.
	 */
	HashMap<Long, RecycleBizInfo> selectedFiles;
	HashMap<Long, RecycleBizInfo> selectedFolders;

	public RecyleAdapter(Context context) {
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		this.data = new ArrayList<DocItem>();
		this.selectedFiles = new HashMap<Long, RecycleBizInfo>();
		this.selectedFolders = new HashMap<Long, RecycleBizInfo>();
	}
	
	/**
	 * Same as the single-argument constructor but starts in the given mode, which decides the icon
	 * size getDocItem picks.
	 */
	public RecyleAdapter(Context context, ViewMode viewMode) {
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		this.data = new ArrayList<DocItem>();
		this.selectedFiles = new HashMap<Long, RecycleBizInfo>();
		this.selectedFolders = new HashMap<Long, RecycleBizInfo>();
		this.viewMode = viewMode;
	}
	
	/**
	 * Converts one record into display values for the current view mode.
	 */
	private DocItem getDocItem(RecycleBizInfo bizInfo) {
		DocItem item = new DocItem();
		
		boolean isLargeMode = viewMode == ViewMode.LIST_LARGE;
		boolean isFolder = bizInfo.getFType() == Constant.Doc.DOC_TYPE_FOLDER;
		
		if (isFolder) {
			item.rId = isLargeMode ? R.drawable.ico_folder_96 : R.drawable.ico_folder;
			item.rId_overlay = bizInfo.getIsShareSetting() ? R.drawable.ico_overlay_share : 0;
			
			// If the folder is already selected, its map entry is replaced by this newer record,
			// so a reload keeps the selection and getSelectedFolders returns the fresh objects.
			if (selectedFolders.get(bizInfo.getFid()) != null) {
				selectedFolders.put(bizInfo.getFid(), bizInfo);
			}
		} else {
			if (isLargeMode) {
				item.rId = ImageUtils.getFileResId_96(mContext, bizInfo.getFName());
			} else {
				item.rId = ImageUtils.getFileResId_48(mContext, bizInfo.getFName());
			}
			
			// Finished and isNewVersion gives the ok overlay, finished otherwise gives update, and
			// unfinished shows the share overlay or none.
			boolean down = DocHandler.isDownloadFinish(bizInfo.getFid(), bizInfo.getVersion(), PreferencesUtils.getMainCode(mContext), mContext);
			boolean newVersion = DocHandler.isNewVersion(bizInfo.getFid(), bizInfo.getVersion(), PreferencesUtils.getMainCode(mContext), mContext);
			
			if (down) {
				if (newVersion) {
					item.rId_overlay = R.drawable.ico_overlay_ok;
				} else {
					item.rId_overlay = R.drawable.ico_overlay_update;
				}
				item.progressWidth = 0;
			} else {
				boolean share = bizInfo.getIsShareSetting();
				item.rId_overlay = share ? R.drawable.ico_overlay_share : 0;
			}
			
			// A partly downloaded temp file shows a progress strip: 300 bytes of a 1200-byte file
			// give 300*100/1200 = 25 percent. A missing temp file, one at least as long as the
			// file, or a file size of 0 gives width 0; the length check also keeps the division
			// from running with a zero size.
			File file_temp = FileManager.getDocFile_Temp(bizInfo.getFid(), bizInfo.getVersion(), PreferencesUtils.getMainCode(mContext));
			
			if (file_temp.exists() && file_temp.length() < bizInfo.getFileSize()) {
				int progress = (int) (file_temp.length() * 100 / bizInfo.getFileSize());
				item.progressWidth = DocHandler.getProgressWidth(mContext, progress);
			} else {
				item.progressWidth = 0;
			}

			// As with folders, an already selected file is re-pointed to this newer record.
			if (selectedFiles.get(bizInfo.getFid()) != null) {
				selectedFiles.put(bizInfo.getFid(), bizInfo);
			}
		}
		
		item.isFolder = isFolder;
		item.filenameStr = bizInfo.getFName();
		item.pathStr = bizInfo.getPathString();
		item.dateStr = TimeUtils.getRowDateStr(bizInfo.getLastOperateTime());
		item.usernameStr = bizInfo.getLastOperatorName();
		item.info = bizInfo;
		
		return item;
	}

	/**
	 * Returns a new list of the selected file records; its order follows HashMap iteration, not
	 * row order, and it is empty when nothing is selected.
	 */
	public List<RecycleBizInfo> getSelectedFiles() {
		List<RecycleBizInfo> items = new ArrayList<RecycleBizInfo>();
		Set<Long> keys = selectedFiles.keySet();

		for (long key : keys) {
			items.add(selectedFiles.get(key));
		}

		return items;
	}

	public List<RecycleBizInfo> getSelectedFolders() {
		List<RecycleBizInfo> items = new ArrayList<RecycleBizInfo>();
		Set<Long> keys = selectedFolders.keySet();

		for (long key : keys) {
			items.add(selectedFolders.get(key));
		}

		return items;
	}

	/**
	 * Returns the held list itself, not a copy; it is null before any data is set.
	 */
	public List<RecycleBizInfo> getData() {
		return bizExInfos;
	}

	/**
	 * Empties only the rows; bizExInfos stays, so a later update() brings the same rows back.
	 */
	public void clearData() {
		data.clear();
		count = 0;
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces all rows; a null list leaves the adapter empty. Selections are not cleared, so ids
	 * still selected stay checked if they reappear.
	 */
	public void setData(List<RecycleBizInfo> bizExList) {
		data.clear();
		bizExInfos = bizExList;

		if (bizExInfos != null) {
			for (RecycleBizInfo bizInfo : bizExInfos) {
				data.add(getDocItem(bizInfo));
			}
		}

		count = data.size();
		notifyDataSetChanged();
	}

	/**
	 * Appends rows for bizExList after the existing ones; when no list is held yet, bizExList
	 * itself becomes the held list.
	 */
	public synchronized void addData(List<RecycleBizInfo> bizExList) {
		if (bizExInfos == null) {
			bizExInfos = bizExList;
		} else {
			bizExInfos.addAll(bizExList);
		}

		if (bizExList != null) {
			for (RecycleBizInfo bizInfo : bizExList) {
				data.add(getDocItem(bizInfo));
			}
		}

		count = data.size();
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds from bizExList, or from the held records when it is null.
	 */
	public void updateData(List<RecycleBizInfo> bizExList) {
		setData(bizExList == null ? bizExInfos : bizExList);
	}
	
	/**
	 * Rebuilds every row from the held records to pick up new download and share state.
	 */
	public void update() {
		setData(bizExInfos);
	}
	
	public void offLine(boolean offline) {
		this.offline = offline;
		notifyDataSetChanged();
	}
	
	/**
	 * Swaps only the main icons between the 48 and 96 sizes; overlays and progress widths stay as
	 * computed. With no rows it just stores the mode and skips the refresh.
	 */
	public void setViewMode(ViewMode mode) {
		this.viewMode = mode;
		
		if (count == 0) {
			return;
		}
		
		boolean isLargeMode = viewMode == ViewMode.LIST_LARGE;
		for (DocItem item : data) {
			if (item.isFolder) {
				item.rId = isLargeMode ? R.drawable.ico_folder_96 : R.drawable.ico_folder;
			} else {
				if (isLargeMode) {
					item.rId = ImageUtils.getFileResId_96(mContext, item.filenameStr);
				} else {
					item.rId = ImageUtils.getFileResId_48(mContext, item.filenameStr);
				}
			}
		}
		
		notifyDataSetChanged();
	}
	
	public ViewMode getViewMode() {
		return viewMode;
	}

	/**
	 * Stores the flag; with no rows there is nothing to redraw.
	 */
	public void setMultiple(boolean isMultiple) {
		this.isMultiple = isMultiple;

		if (count == 0) {
			return;
		}

		notifyDataSetChanged();
	}

	public boolean isMultiple() {
		return isMultiple;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public DocItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One view type per ViewMode, two in all.
		return ViewMode.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return viewMode.ordinal();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder = null;

		// Each mode inflates its own layout; the view type per mode keeps the list from handing
		// back views made for the other layout.
		if (viewMode == ViewMode.LIST_SMALL) {// Small
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_recycle_item, parent, false);
				holder = findView(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
		} else if (viewMode == ViewMode.LIST_LARGE) {// Large
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_browser_item_2, parent, false);
				holder = findView(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
		}

		DocItem item = getItem(position);

		setValue(item, holder, position);

		return convertView;
	}

	/**
	 * Both layouts are read with the same ids, so each of them must contain these views.
	 */
	ItemViewHolder findView(View convertView) {
		ItemViewHolder holder = new ItemViewHolder();
		holder.iv_progress = (ImageView) convertView.findViewById(R.id.iv_progress);
		holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
		holder.iv_overlay_icon = (ImageView) convertView.findViewById(R.id.iv_overlay_icon);
		holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		holder.tv_path = (TextView) convertView.findViewById(R.id.tv_path);
		holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
		holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
		holder.iv_selected = (ImageView) convertView.findViewById(R.id.iv_select);

		return holder;
	}

	void setValue(DocItem item, ItemViewHolder holder, int position) {
		// The checkbox shows only in multi-select mode and only for BaseBizExInfo rows; its tag
		// holds the position that checkboxListener reads back.
		if (isMultiple && item.info instanceof BaseBizExInfo) {
			holder.iv_selected.setVisibility(View.VISIBLE);
			holder.iv_selected.setTag(position); 
			holder.iv_selected.setOnClickListener(checkboxListener);
			
			BaseBizExInfo bizInfo = (BaseBizExInfo) item.info;

			// A row counts as checked when its id is in the map for its type, files or folders.
			boolean condition_file = bizInfo.getFType() == Constant.Doc.DOC_TYPE_FILE && selectedFiles.get(bizInfo.getFid()) != null;
			boolean condition_folder = bizInfo.getFType() == Constant.Doc.DOC_TYPE_FOLDER && selectedFolders.get(bizInfo.getFid()) != null;

			if (condition_file || condition_folder) {
				holder.iv_selected.setImageResource(R.drawable.checkbox_checked);
			} else {
				holder.iv_selected.setImageResource(R.drawable.checkbox_normal);
			}
		} else {
			// The listener is removed so a hidden box on a recycled row cannot toggle anything.
			holder.iv_selected.setVisibility(View.GONE);
			holder.iv_selected.setOnClickListener(null);
		}

		holder.iv_icon.setImageResource(item.rId);

		// Overlay id 0 hides the overlay.
		if (item.rId_overlay > 0) { 
			holder.iv_overlay_icon.setImageResource(item.rId_overlay);
			holder.iv_overlay_icon.setVisibility(View.VISIBLE);
		} else {
			holder.iv_overlay_icon.setVisibility(View.GONE);
		}

		holder.tv_name.setText(item.filenameStr);
		holder.tv_path.setText(item.pathStr);
		holder.tv_date.setText(item.dateStr);
		holder.tv_username.setText(item.usernameStr);

		// A positive width shows the strip with the upload background for DocUpInfo and the
		// download background for BaseBizExInfo, each in the variant for the current mode.
		if (item.progressWidth > 0) {
			if (item.info instanceof DocUpInfo) {
				holder.iv_progress.setBackgroundResource(viewMode == ViewMode.LIST_LARGE ? R.drawable.browser_item_up_bg_2 : R.drawable.browser_item_up_bg);
			} else if (item.info instanceof BaseBizExInfo) {
				holder.iv_progress.setBackgroundResource(viewMode == ViewMode.LIST_LARGE ? R.drawable.browser_item_down_bg_2 : R.drawable.browser_item_down_bg);
			}

			ViewGroup.LayoutParams params = holder.iv_progress.getLayoutParams();
			params.width = item.progressWidth;
			holder.iv_progress.setLayoutParams(params);
			holder.iv_progress.setVisibility(View.VISIBLE);
		} else {
			// The strip is reset only when showing, which also clears a strip left on a recycled
			// row.
			if (holder.iv_progress.getVisibility() == View.VISIBLE) {
				holder.iv_progress.setBackgroundDrawable(null);
				
				ViewGroup.LayoutParams params = holder.iv_progress.getLayoutParams();
				params.width = 0;
				holder.iv_progress.setLayoutParams(params);
				holder.iv_progress.setVisibility(View.GONE);
			}
		}
		
		// Offline rows use one grey for all texts; online rows use a dark name and lighter
		// secondary texts.
		if (offline) {
			holder.tv_name.setTextColor(0xff777d85);
			holder.tv_path.setTextColor(0xff777d85);
			holder.tv_date.setTextColor(0xff777d85);
			holder.tv_username.setTextColor(0xff777d85);
		} else {
			holder.tv_name.setTextColor(0xff363636);
			holder.tv_path.setTextColor(0xff7c7c7c);
			holder.tv_date.setTextColor(0xff7c7c7c);
			holder.tv_username.setTextColor(0xff7c7c7c);
		}
	}
	
	/**
	 * Display values of one row: info holds the source record, rId_overlay 0 means no overlay and
	 * progressWidth 0 means no strip.
	 */
	public class DocItem {
		public boolean isFolder;
		public Object info;
		public int rId;
		public int rId_overlay;
		public int progressWidth;
		public String filenameStr;
		public String pathStr;
		public String dateStr;
		public String usernameStr;
	}
	
	/**
	 * Child views of one row, kept in the row tag.
	 */
	class ItemViewHolder {
		ImageView iv_progress;
		ImageView iv_icon;
		ImageView iv_overlay_icon;
		ImageView iv_selected;
		TextView tv_name;
		TextView tv_path;
		TextView tv_date;
		TextView tv_username;
	}

	/**
	 * Toggles the tapped row in the file or folder selection map by file id, then refreshes so the
	 * checkbox image follows. For example, tapping a file's box twice adds it and then removes it.
	 */
	final View.OnClickListener checkboxListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				// setValue stored the row position in this tag.
				int position = Integer.valueOf(v.getTag().toString());
				DocItem item = getItem(position);

				if (item.info instanceof BaseBizExInfo) {
					RecycleBizInfo bizInfo = (RecycleBizInfo) item.info;

					if (bizInfo.getFType() == Constant.Doc.DOC_TYPE_FILE) {
						if (selectedFiles.get(bizInfo.getFid()) != null) {
							selectedFiles.remove(bizInfo.getFid());
						} else {
							selectedFiles.put(bizInfo.getFid(), bizInfo);
						}
					} else if (bizInfo.getFType() == Constant.Doc.DOC_TYPE_FOLDER) {
						
						if (selectedFolders.get(bizInfo.getFid()) != null) {
							selectedFolders.remove(bizInfo.getFid());
						} else {
							selectedFolders.put(bizInfo.getFid(), bizInfo);
						}
					}

					notifyDataSetChanged();
				}
			}
		}
	};
}
