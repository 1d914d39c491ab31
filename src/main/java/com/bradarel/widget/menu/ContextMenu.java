/*
 * Shows a titled, list-style dialog of caller-supplied items and reports which one was tapped. The
 * caller sets the title, items and listener before the dialog is first shown, because onCreate
 * reads them once when it builds the view. The inner adapter reads the shared items and count
 * fields directly. A tap passes the chosen ItemInfo to the listener and then closes the dialog.
 */
package com.bradarel.widget.menu;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradarel.R;

import java.util.List;

public class ContextMenu extends Dialog implements AdapterView.OnItemClickListener {
	/**
	 * Optional. When it is null, a tap only dismisses the dialog.
	 */
	OnItemClickListener mListener;
	CharSequence title;
	List<ItemInfo> items;
	/**
	 * title_resId wins over title when it is non-zero. count is cached from items in setItems and
	 * stays 0 until then, which gives an empty list.
	 */
	int title_resId, count;

	public ContextMenu(Context context) {
		super(context, R.style.CustomDialogStyle);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics metric = getContext().getResources().getDisplayMetrics();

		// Width scales with screen width in pixels: up to 480 it uses a fixed 460, then 90%, 80%
		// or 70%. For example, 1080 gives (int)(1080*0.8)=864 and 1440 gives 1008.
		int minWidth = 460;
		int screenWidth = metric.widthPixels;
		if(screenWidth<=480){
			minWidth = 460;
		}else if(screenWidth>480&&screenWidth<=720){
			minWidth = (int) (screenWidth * 0.9);
		}else if(screenWidth>720&&screenWidth<=1080){
			minWidth = (int) (screenWidth * 0.8);
		}else{
			minWidth = (int) (screenWidth * 0.7);
		}

		View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_list, null);
		layout.setMinimumWidth(minWidth);
		TextView tv_title = (TextView) layout.findViewById(R.id.menu_title);
		ListView listView = (ListView) layout.findViewById(R.id.pull_refresh_list);
		listView.setAdapter(new ListAdater());
		listView.setOnItemClickListener(this);

		if(title_resId != 0) tv_title.setText(title_resId);
		else if(title != null) tv_title.setText(title);

		setCanceledOnTouchOutside(true);
		setContentView(layout);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mListener != null) {
			// position indexes items directly because adapter rows map one-to-one onto the list.
			ItemInfo item = items.get(position);
			mListener.onItemClick(this, item);
		}
		// Runs whether or not a listener is set, so any tap closes the menu.
		dismiss();
	}
	
	/**
	 * Adapter over the enclosing dialog's items. getCount returns the count cached by setItems, so
	 * a list that changes size later needs setItems called again.
	 */
	private final class ListAdater extends BaseAdapter {
		LayoutInflater inflater;
		
		public ListAdater() {
			inflater = LayoutInflater.from(getContext());
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public ItemInfo getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			VH vh = null;
			// New rows get a VH holder stored in the view tag, so recycled rows skip findViewById.
			if(view == null) {
				view = inflater.inflate(R.layout.layout_dialog_list_item, parent, false);
				vh = new VH();
				vh.iv_icon =  (ImageView) view.findViewById(R.id.iv_icon);
				vh.txt_name = (TextView) view.findViewById(R.id.tv_name);
				view.setTag(vh);
			} else vh = (VH)view.getTag();
			ItemInfo item = getItem(position);
			// An itemIco of 0 means no icon resource is applied on this pass.
			if(item.itemIco != 0) vh.iv_icon.setImageResource(item.itemIco);
			vh.txt_name.setText(item.itemTitle);
			return view;
		}
		
		final class VH {
			TextView txt_name;
			ImageView iv_icon;
		}
		
	}
	
	/**
	 * Plain data holder for one row. The dialog shows itemTitle and itemIco and hands the whole
	 * object back to the listener; it never reads itemId itself.
	 */
	public static class ItemInfo {
		public int itemId;
		public String itemTitle;
		public int itemIco;
		
		public ItemInfo() { }
		
		public ItemInfo(int itemId) {
			this.itemId = itemId;
		}
		
		public ItemInfo(int itemId, String itemTile) {
			this.itemId = itemId;
			this.itemTitle = itemTile;
		}
		
		public ItemInfo(int itemId, String itemTile, int itemIco) {
			this.itemId = itemId;
			this.itemTitle = itemTile;
			this.itemIco = itemIco;
		}
		
		/**
		 * Id values 1 to 32 that callers can put in itemId to tell actions apart in their
		 * listener.
		 */
		public final static int ITEM_ID_OPENFILE = 1;
		public final static int ITEM_ID_COPY = 2;
		public final static int ITEM_ID_CUT = 3;
		public final static int ITEM_ID_DELETE = 4;
		public final static int ITEM_ID_RENAME = 5;
		public final static int ITEM_ID_VERSION = 6;
		public final static int ITEM_ID_TALK = 7;
		public final static int ITEM_ID_LOG = 8;
		public final static int ITEM_ID_FAVORITE = 9;
		public final static int ITEM_ID_CANCELFAVORITE = 10;
		public final static int ITEM_ID_SHARE = 11;
		public final static int ITEM_ID_OPENPARENTFOLDER = 12;
		public final static int ITEM_ID_ONLINEEDIT = 13;
		public final static int ITEM_ID_INSTEREST = 14;
		public final static int ITEM_ID_CANCELINSTEREST = 15;
		public final static int ITEM_ID_COMPLEDEDELETE = 16;
		public final static int ITEM_ID_RESTORE = 17;
		public final static int ITEM_ID_CLEAR_ACCESSHISTORY = 18;
		public final static int ITEM_ID_FILE_UPLOADE_DELETE = 19;
		public final static int ITEM_ID_OPENFOLDER = 20;
		public final static int ITEM_ID_DELETEREMIND = 21;
		public final static int ITEM_ID_START_POST = 22;
		public final static int ITEM_ID_STOP_POST = 23;
		public final static int ITEM_ID_DEL_TASK = 24;
		public final static int ITEM_ID_CREATE_SHORTCUT = 25;
		public final static int ITEM_ID_OPENFILE_VERSION = 26;
		public final static int ITEM_ID_HISTORY_LOG = 27;
		public final static int ITEM_ID_ONLINEEDITING = 28;
		public final static int ITEM_ID_SENDAGAIN = 29;
		public final static int ITEM_ID_UPLOAD_PICTURE = 30;
		public final static int ITEM_ID_UPLOAD_FILE = 31;
		public final static int ITEM_ID_UPLOAD_CAMERA = 32;
	}
	
	/**
	 * Only stored here; it takes effect when onCreate builds the view.
	 */
	public void setTitle(int resid) {
		title_resId = resid;
	}
	
	public void setTitle(CharSequence title) {
		this.title = title;
	}
	
	/**
	 * list must be non-null because its size is read at once. The reference is kept as is, not
	 * copied.
	 */
	public void setItems(List<ItemInfo> list) {
		this.items = list;
		this.count = items.size();
	}
	
	public void setOnItemClickListener(OnItemClickListener l) {
		mListener = l;
	}
	
	/**
	 * Receives the dialog itself, so handlers can use it, plus the tapped ItemInfo.
	 */
	public static interface OnItemClickListener {
		void onItemClick(Dialog dialog, ItemInfo item);
	}
}
