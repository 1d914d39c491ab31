/*
 * Shows a bottom-anchored, full-width action sheet with one button per MenuInfo, stacked with
 * dividers, plus a cancel button. onCreate inflates the layout, has loadItem build the item rows
 * and sets the window to the bottom edge. Each button carries its MenuInfo as its view tag.
 * onClick reads that tag to tell cancel, which has id -1, apart from real items, and passes only
 * real items to the listener before closing. The Menu key also closes the sheet while it is
 * showing.
 */
package com.bradarel.widget.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;

import java.util.List;

public class OptionsMenu extends Dialog implements View.OnClickListener, DialogInterface.OnKeyListener {
	OnItemClickListener mListener;
	/**
	 * Set only in the constructor and kept by reference. Item ids other than -1 are needed,
	 * because onClick treats -1 as cancel.
	 */
	List<MenuInfo> items;

	public OptionsMenu(Context context, List<MenuInfo> items) {
		super(context, R.style.OptionsMenuStyle);
		this.items = items;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With a null or empty list, onCreate stops here, so no layout, content view or window
		// attributes are set.
		if(items == null || items.size() == 0) return;
		
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_options, null);
		// A minimum width far beyond any screen makes the layout take the full width it is
		// offered.
		layout.setMinimumWidth(10000);

		LinearLayout layout_items = (LinearLayout) layout.findViewById(R.id.options_menu_items);
		loadItem(layout_items);

		TextView tv_cancel = (TextView) layout.findViewById(R.id.menu_options_cancel);
		tv_cancel.setText(R.string.dialog_negative);
		// The cancel tag uses id -1, so onClick dismisses without calling the listener.
		tv_cancel.setTag(new MenuInfo(-1, getContext().getString(R.string.dialog_negative)));
		tv_cancel.setOnClickListener(this);

		Window win = getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		params.x = 0;
		params.y = -10000;
		// BOTTOM gravity with MATCH_PARENT width and WRAP_CONTENT height pins the sheet to the
		// bottom edge, as tall as its content.
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM;
		onWindowAttributesChanged(params);
		
		setCanceledOnTouchOutside(true);
		setOnKeyListener(this);
		setContentView(layout);
	}
	
	@Override
	public void onClick(View v) {
		// Views with no tag, or with a tag of another type, are ignored and leave the sheet open.
		if(v.getTag() == null) return;
		if(v.getTag() instanceof MenuInfo) {
			MenuInfo tag = (MenuInfo) v.getTag();
			if(tag.id == -1) dismiss();
			else {
				if(mListener != null) mListener.onClicked(tag);
				dismiss();
			}
		}
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Consumes the Menu key only while showing, closing the sheet. Other keys return false, so
		// default handling such as Back still runs.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			if(isShowing()){
				dismiss();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Converts dp to pixels with the current display density. For example, 45 dp at density 2.0 is
	 * 90 px.
	 */
	float dip2px(float dips) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getContext().getResources().getDisplayMetrics());
	}
	
	View getDivider() {
		View divider = new View(getContext());
		divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		divider.setBackgroundColor(getContext().getResources().getColor(R.color.Menu_dividerColor));
		return divider;
	}
	
	/**
	 * width and height go into LinearLayout params, though loadItem passes equal params again to
	 * addView.
	 */
	TextView getItemView(int drawResId, int width, int height) {
		TextView tv = new TextView(getContext());
		tv.setTextSize(20);
		tv.setTextColor(getContext().getResources().getColor(R.color.Menu_textColor1));
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(drawResId);
		tv.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		return tv;
	}
	
	/**
	 * Picks a background per position so the stack gets distinct single, first, middle or last
	 * drawables. A divider follows every row except the last, so 4 items give first, divider,
	 * middle, divider, middle, divider, last: seven children.
	 */
	void loadItem(LinearLayout layout) {
		int count = items.size();
		if(count == 0) layout.setVisibility(View.GONE);
		else {
			// Each row is 45 dp tall, converted to pixels once and shared by all rows.
			int height = (int)dip2px(45);

			if(count == 1) {
				MenuInfo item = items.get(0);
				TextView tv = getItemView(R.drawable.menu_options_single_state, LayoutParams.MATCH_PARENT, height);
				tv.setText(item.text);
				tv.setTag(item);
				tv.setOnClickListener(OptionsMenu.this);
				layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
			} else if(count == 2) {
				// With two items there is no middle row, only first, one divider and last.
				MenuInfo item_f = items.get(0);
				TextView tv_f = getItemView(R.drawable.menu_options_first_state, LayoutParams.MATCH_PARENT, height);
				tv_f.setText(item_f.text); 
				tv_f.setTag(item_f);
				tv_f.setOnClickListener(OptionsMenu.this);
				layout.addView(tv_f, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

				layout.addView(getDivider());
				
				MenuInfo item_l = items.get(1);
				TextView tv_l = getItemView(R.drawable.menu_options_last_state, LayoutParams.MATCH_PARENT, height);
				tv_l.setText(item_l.text);
				tv_l.setTag(item_l);
				tv_l.setOnClickListener(OptionsMenu.this);
				layout.addView(tv_l, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
			} else {
				// Three or more items: a divider is added after the first row and after each
				// middle row, but not after the last.
				for (int i = 0; i < count; i++) {
					MenuInfo item = items.get(i);
					if(i == 0) {
						TextView tv_f = getItemView(R.drawable.menu_options_first_state, LayoutParams.MATCH_PARENT, height);
						tv_f.setText(item.text);
						tv_f.setTag(item);
						tv_f.setOnClickListener(OptionsMenu.this);
						layout.addView(tv_f, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
						
						layout.addView(getDivider());
					} else if(i == count - 1) {
						TextView tv_l = getItemView(R.drawable.menu_options_last_state, LayoutParams.MATCH_PARENT, height);
						tv_l.setText(item.text);
						tv_l.setTag(item);
						tv_l.setOnClickListener(OptionsMenu.this);
						layout.addView(tv_l, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
					} else {
						TextView tv_m = getItemView(R.drawable.menu_options_middle_state, LayoutParams.MATCH_PARENT, height);
						tv_m.setText(item.text);
						tv_m.setTag(item);
						tv_m.setOnClickListener(OptionsMenu.this);
						layout.addView(tv_m, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
						
						layout.addView(getDivider());
					}
				}
			}
		}
	}
	
	/**
	 * One sheet entry. text is shown on its button, and id goes back to the listener to identify
	 * the action.
	 */
	public static class MenuInfo {
		public int  id;
		public CharSequence text;

		public MenuInfo() { }

		public MenuInfo(int id, CharSequence text) {
			this.id = id;
			this.text = text;
		}
		
		/**
		 * Ids 1 through 19 for the sheet's actions. The hex and decimal forms give the same
		 * consecutive values.
		 */
		public final static int MENU_ID_SETTING = 0x001;
		public final static int MENU_ID_LOGINOUT = 0x002;
		public final static int MENU_ID_EXIT = 0x003;
		public final static int MENU_ID_CREATEWORKSHOP = 0x004;
		public final static int MENU_ID_EXITWORKSHOP = 0x005;
		public final static int MENU_ID_REANMEWORKSHOP = 0x006;
		public final static int MENU_ID_DELTEWORKSHOP = 0x007;
		public final static int MENU_ID_CLEAR_INTEREST = 0x008;
		public final static int MENU_ID_TALK = 0x009;
		public final static int MENU_ID_USERLOG = 10;
		public final static int MENU_ID_CLEAR_TASK = 11;
		public final static int MENU_ID_PASTE = 12; 
		public final static int MENU_ID_UPOLOAD = 13; 
		public final static int MENU_ID_CREATEFOLDER = 14; 
		public final static int MENU_ID_MULTIPLE = 15; 
		public final static int MENU_ID_UNMULTIPLE = 16; 
		public final static int MENU_ID_SMALLICON = 17; 
		public final static int MENU_ID_THUMBICON = 18; 
		public final static int MENU_ID_CLEAR_RECYLE = 19; 
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}
	
	/**
	 * Called with the tapped item before the sheet dismisses. Cancel never reaches it.
	 */
	public static interface OnItemClickListener {
		void onClicked(MenuInfo item);
	}
}
