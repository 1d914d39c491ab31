/*
 * Shows a path as a row of overlapping buttons inside a horizontal scroll view, and keeps the
 * shown path's ids and texts in two parallel cache arrays from which each update rebuilds the row.
 * The public update methods check their input and then call one of the private update overloads.
 * The parent-based overload keeps the cached path up to the parent, appends a child and passes the
 * result to the array overload, which replaces the whole row. select marks one button, scrolls it
 * to the screen center and records that offset; the inner scroll view returns there three seconds
 * after the user's last scroll or fling. An update must run before select or updateItemText, since
 * both read the row back from the scroll view.
 */
package com.bradarel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** 
 * 路径栏. 
 * 1.设置项目路径. 
 *   void update(String[] itemIds, String[] itemTexts); // 更新整个项目树的路径.
 *   void update(String pItemId, String cItemId, String cItemText); // 更新折叠路径(+、-).
 *   void select(String itemId); // 选择指定的路径.
 * 2.参照项目:
 *   int getRelation(String presentId, String itemId);
 *   presentId 指定路径. 
 *   itemId    比较路径.
 *   返回 {parent:父项目, sub:子项目, none:无关系}.
 * 3.清除缓存数据(清除全部数据).
 *   void clearCache();
 */
public class PathView extends LinearLayout {
	/**
	 * Values returned by getRelation, which compares two ids by their positions in the cached
	 * path.
	 */
	public static final int                      RELATION_PARENT = 1; // 父项目.
	public static final int                      RELATION_SUB    = 2; // 子项目.
	public static final int                      RELATION_NONE   = 3; // 无关系.
	private LinearLayout                         mLayout;             // 路径控件.
	private CustomHorizontalScrollView           mScrollView;
	private Context                              mContext;
	/**
	 * Negative once the constructor runs, so each button after the first overlaps its left
	 * neighbour by that many pixels.
	 */
	private int                                  leftMargin = 0;         // 左边距.
	private int                                  textSize   = 0;         // 字体大小.
	/**
	 * Set only by select and cleared by clearCache; getNextItemId and getPreviousItemId start
	 * their search from it.
	 */
	private String                               mTag;                   // 当前的itemTag.
	/**
	 * Holds the very arrays passed to the array update, not copies; the public methods keep the
	 * tag and text arrays the same length.
	 */
	private String[]                             cachePathTags = null;   // 缓存相对路径(标签).
	private String[]                             cachePathTexts = null;  // 缓存相对路径(文本).
	private OnItemClickListener                  listener;

	/** 
	 * 构造.
	 * @param context
	 */
	public PathView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLayout = this;
		mContext = context;
		// The scroll view gets the same attributes as this layout, but it is added as a child only
		// when setView runs during an update.
		mScrollView = new CustomHorizontalScrollView(context, attrs);
		float density = getDensity(context);
		this.textSize = 15;
		// Rounds to nearest only at density 1.5 or above and truncates below that: density 2.0
		// gives -(int)14.5 = -14, and density 0.75 gives -(int)5.25 = -5.
		if (density >= 1.5) {
			this.leftMargin = -(int)(7 * density + 0.5);
		} else {
			this.leftMargin = -(int)(7 * density);
		}
		Log.v("View", "textSize : " + this.textSize + "  leftMargin : " + this.leftMargin);
	}
	
	/** 绘制控件. */
	private void setView() {
		// Clearing first removes the scroll view from this layout before it is added again; adding
		// a view that still has a parent throws an exception.
		mLayout.removeAllViews();
		mLayout.addView(mScrollView);
	}

	/** 获取显示的像素值. */
    private int getRatioForWidth() {
    	// Screen width in pixels, used to center a selected item and to size the trailing spacer.
    	DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
    	return dm.widthPixels;
    }
    
    /** 获取当前分辨率. */
    private float getDensity(Context context) {
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
    	return dm.density;
    }
    
	/** 
	 * 根据父项目,更新路径.
	 * @param pItemId   父项目ID.
	 * @param citemId   要更新的项目ID.
	 * @param citemText 要更新的项目名称.
	 */
    private void update(String pItemId, String citemId, String citemText) {
		// index stays 0 when pItemId is not in the cache, so the new path becomes the root plus
		// the child.
		int index = 0;
		// With no cache yet the child becomes a one-item path; if the cached arrays differ in
		// length nothing is rebuilt.
		if (cachePathTags == null && cachePathTexts == null) {
			String[] nItemIds = new String[]{citemId};
			String[] nItemTexts = new String[]{citemText};
			update(nItemIds, nItemTexts);
		} else if (cachePathTags.length == cachePathTexts.length) {
			for (int i = 0; i < cachePathTags.length; i++) {
				if (cachePathTags[i].equals(pItemId)) {
					index = i;
					break;
				}
			}
			// Keeps entries 0..index and appends the child: cache [a, b, c] with parent b gives
			// index 1 and the new path [a, b, child], so c is dropped.
			String[] nItemIds = new String[index + 2];
			String[] nItemTexts = new String[index + 2];
			for (int i = 0; i <= index; i++) {
				nItemIds[i] = cachePathTags[i];
				nItemTexts[i] = cachePathTexts[i];
			}
			nItemIds[nItemIds.length - 1] = citemId;
			nItemTexts[nItemTexts.length - 1] = citemText;
			update(nItemIds, nItemTexts);
		}
    }
	
	/** 
	 * 根据绑定的项目,更新路径.
	 * @param itemIds   项目ID.
	 * @param itemTexts 项目名称.
	 */
    private void update(String[] itemIds, String[] itemTexts) {
    	// The cache takes these arrays by reference, so later writes by the caller show up in the
    	// cache; updateItemText clones the text array before writing into it.
    	cachePathTags = itemIds;
    	cachePathTexts = itemTexts;
    	LinearLayout layout = new LinearLayout(mContext);
    	LinearLayout.LayoutParams fullWrapParams = new LinearLayout.LayoutParams(
    			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	layout.setLayoutParams(fullWrapParams);
    	layout.setOrientation(LinearLayout.HORIZONTAL);
    	layout.setGravity(Gravity.CENTER_VERTICAL);
        // Decoded only for its width, which sets the width of every button and of the spacer.
        Bitmap dimen = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.path_item_bg);
    	for (int i = 0; i < itemIds.length; i++) {
    		Button button = new Button(mContext);
    		// The buttons get trimmed tags and texts, while the cache keeps the strings exactly as
    		// passed.
    		button.setTag(itemIds[i].trim());
    		button.setText(itemTexts[i].trim());
    		button.setTextColor(Color.BLACK);
    		button.setGravity(Gravity.CENTER);
    		button.setTextSize(textSize);
    		button.setSingleLine();
    		// A click reports the button's tag, or "" if it has none, and then stops any pending
    		// scroll-back.
    		button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					String pathTag = "";
					if (v.getTag() != null) {
						pathTag = v.getTag().toString();
					}
					if (listener != null) {
						listener.onClick(pathTag);
					}
					mScrollView.cancel();
				}
			});
    		LinearLayout.LayoutParams buttonParams = null;
    		buttonParams = new LinearLayout.LayoutParams(dimen.getWidth(), LayoutParams.WRAP_CONTENT); 
    		// The first item gets the first-item background and no overlap. The last of several
    		// gets path_item_bg_pre, the same background select gives a matched item. A single
    		// item counts as first.
    		if (i == 0) {
    			button.setBackgroundResource(R.drawable.path_item_bg_f);
    			buttonParams.leftMargin = 0;
    		} else {
    			if (i == itemTexts.length - 1) {
    				button.setBackgroundResource(R.drawable.path_item_bg_pre);
    			} else {
    				button.setBackgroundResource(R.drawable.path_item_bg);
    			}
    			buttonParams.leftMargin = leftMargin;
    		}
    		button.setLayoutParams(buttonParams);
    		layout.addView(button);
    	}
    	// A blank spacer follows the buttons, (screenWidth - itemWidth) / 2 wide (1080 and 200
    	// give 440), so the last item can still be scrolled to the center; its tag is "".
    	TextView textView = new TextView(mContext);
    	textView.setText(" ");
    	textView.setTag("");
    	textView.setBackgroundColor(Color.TRANSPARENT);
    	LinearLayout.LayoutParams horiParams = new LinearLayout.LayoutParams((getRatioForWidth() - dimen.getWidth()) / 2, LayoutParams.WRAP_CONTENT); 
    	textView.setLayoutParams(horiParams);
    	layout.addView(textView);
    	// The scroll view holds only this row; select and updateItemText read it back as child 0.
    	mScrollView.removeAllViews();
    	mScrollView.addView(layout);
    	setView();
    }

    /**
     * 判断新数组是否是旧数组的子集.
     * @param oldArray 旧数组.
     * @param newArray 新数组.
     * @return 是返回true,否则false.
     */
    private boolean isArraySubSet(String[] oldArray, String[] newArray) {
    	// Order and duplicates are ignored and strings are compared after trimming; an empty
    	// newArray counts as a subset. For example, old [1, 2, 3] with new [3, 1] gives true, and
    	// new [1, 4] gives false.
    	boolean isSubset = true;
    	for (int i = 0; i < newArray.length; i ++) {
    		boolean temp = false;
    		for (int j = 0; j < oldArray.length; j ++) {
    			if (newArray[i].trim().equals(oldArray[j].trim())) {
    				temp = true;
    				break;
    			}
    		}
    		if (!temp) {
    			isSubset = false;
    		}
    	}
		return isSubset;
    }
    
    /**
     * 选择指定的路径.
     * @param itemId 路径ID.
     */
    public void select(String itemId) {
    	// mTag is set even when no button has this id; then every button is drawn as unselected
    	// and no scroll happens.
    	mTag = itemId;
		int childCount = 0;
		LinearLayout layout = (LinearLayout)mScrollView.getChildAt(0);
		childCount = layout.getChildCount();
		for (int i = 0; i < childCount; i ++) {
			View view = layout.getChildAt(i);
			Object tag = view.getTag();
			if (tag != null && tag.toString().equals(itemId)) {
				if (i == 0) {
					// The first item scrolls to offset 0, since nothing lies to its left.
					view.setBackgroundResource(R.drawable.path_item_bg_f_pre);
					mScrollView.smoothScrollTo(0, 0);
					mScrollView.setPosition(0);
				} else {
					view.setBackgroundResource(R.drawable.path_item_bg_pre);
					// Centers the item. With screen width 1080, item width 200 and leftMargin -14,
					// item 3 starts at 3 * 186 = 558 and the centering gap is 440, so the target
					// is 118. That offset is also saved as the position the scroll view returns
					// to.
					int width = view.getLayoutParams().width;
					int center = (getRatioForWidth() - width) / 2;
					int distance_left = i * (leftMargin + width);
					mScrollView.smoothScrollTo(distance_left - center, 0);
					mScrollView.setPosition(distance_left - center);
				}
				if (view instanceof Button) {
					((Button)view).setTextColor(Color.BLACK);
				}
			} else {
				// Unmatched buttons get the normal background for their place and gray text; the
				// spacer is not a Button and is left as it is.
				if (view instanceof Button) {
					if (i == 0) {
						view.setBackgroundResource(R.drawable.path_item_bg_f);
					} else {
						view.setBackgroundResource(R.drawable.path_item_bg);
					}
					((Button)view).setTextColor(0xFF74787C);
				}
			}
		}
    }
    
    /**
     * 事件监听接口.
     */
    public interface OnItemClickListener {
    	/**
    	 * Receives the tag string of the clicked button.
    	 */
    	public void onClick(String itemId);
    }
    
    /**
     * 设置路径事件.
     * @param l 
     */
    public void setOnItemClickListener(OnItemClickListener l) {
    	this.listener = l;
    }
    
	/**
	 * 根据父项目,添加路径中的项目(已存在则不更新).
	 * @param parentItemId 父项目ID.
	 * @param itemId       项目ID.
	 * @param itemText     项目名称.
	 */
	public void updatePathView(String parentItemId, String itemId, String itemText) {
		// Returns without change if the id already appears in the cached path, compared exactly
		// without trimming; otherwise the path is cut after parentItemId and the item is appended.
		if (itemId != null && itemText != null) {
			if (cachePathTags != null && cachePathTexts != null) {
				List<String> list = Arrays.asList(cachePathTags);
				if (list.contains(itemId)) {
					return;
				}
			}
			this.update(parentItemId, itemId, itemText);
		}
	}
	
	/**
	 * 更新路径(新路径是缓存路径的子集时不更新).
	 * @param itemIds   项目ID.
	 * @param itemTexts 项目名称.
	 */
	public void updatePathView(String[] itemIds, String[] itemTexts) {
		if (itemIds == null || itemTexts == null) {
			return;
		}
		if (itemIds.length != itemTexts.length) {
			return;
		}
    	// Rebuilds only when there is no cache or some new id is missing from it; for example,
    	// cache [a, b, c] with new [a, b] keeps the longer path on screen.
    	if (cachePathTags == null || !isArraySubSet(cachePathTags, itemIds)) {
    		update(itemIds, itemTexts);
    	}
	}

	/**
	 * 强制更新路径.
	 * @param itemIds   项目ID.
	 * @param itemTexts 项目名称.
	 */
	public void realUpdatePathView(String[] itemIds, String[] itemTexts) {
		if (itemIds == null || itemTexts == null) {
			return;
		}
		if (itemIds.length != itemTexts.length) {
			return;
		}
		// Unlike updatePathView, this rebuilds even when every id is already cached.
		this.update(itemIds, itemTexts);
	}
    
	/**
	 * 获取向后一级的路径ID.
	 * @return itemId 路径ID.
	 */
	public String getNextItemId() {
		// Takes the last index whose tag equals mTag, or 0 when none does, and returns the next
		// id, or "" when that index is the end. Needs a cached path; with no match and cache [a,
		// b] it returns b.
		String itemId = "";
		int index = 0;
		for (int i = 0; i < cachePathTags.length; i ++) {
			if (cachePathTags[i].equals(mTag)) {
				index = i;
			}
		}
		if (index != cachePathTags.length - 1) {
			itemId = cachePathTags[index + 1];
		}
		return itemId;
	}

	/**
	 * 获取向前一级的路径ID.
	 * @return itemId 路径ID.
	 */
	public String getPreviousItemId() {
		// Uses the same search as getNextItemId but allows a null cache; an index of 0, whether it
		// is the root or no match, gives "".
		String itemId = "";
		int index = 0;
		if (cachePathTags != null) {
			for (int i = 0; i < cachePathTags.length; i ++) {
				if (cachePathTags[i].equals(mTag)) {
					index = i;
				}
			}
		}
		if (index != 0) {
			itemId = cachePathTags[index - 1];
		}
		return itemId;
	}
	
	/**
	 * 返回关系值.
	 * @param presentId 比较项目.
	 * @param itemId    被比较的项目.
	 * @return 父/子/无.
	 */
	public int getRelation(String presentId, String itemId) {
		// Both indices default to 0, so an id that is not in the path counts as the root. With
		// path [a, b, c], present b and item c give RELATION_SUB, present c and item a give
		// RELATION_PARENT, and equal ids give RELATION_NONE.
		int x1 = 0, x2 = 0;
		for (int k = 0, count = cachePathTags.length; k < count; k ++) {
			String temp = cachePathTags[k];
			if (temp.equals(presentId)) {
				x1 = k;
			}
			if (temp.equals(itemId)) {
				x2 = k;
			}
		}
		if(x2 > x1) {
			return RELATION_SUB;
		} else if(x2 < x1) {
			return RELATION_PARENT;
		} else {
			return RELATION_NONE;
		}
	}
	
	/**
	 * 更新路径中项目的名称.
	 * @param itemId   要更新的项目ID.
	 * @param itemText 要更新的项目名称.
	 */
	public void updateItemText(long itemId, String itemText) {
		boolean isExist = false;
		// Ids are matched as the decimal string of the long, and only the first match is changed.
		String tagStr = String.valueOf(itemId);
		for (int i = 0; i < cachePathTags.length; i ++) {
			if (cachePathTags[i].equals(tagStr)) {
				isExist = true;
				// Cloned before writing, so the array the caller passed to an update stays
				// unchanged while the cache gets the new text.
				cachePathTexts = cachePathTexts.clone();
				cachePathTexts[i] = itemText;
				break;
			}
		}
		if (isExist) {
			LinearLayout layout = (LinearLayout)mScrollView.getChildAt(0);
			// Looks up the button by the same string within the row; if no such Button is found,
			// only the cache changes.
			View v = layout.findViewWithTag(tagStr);
			if (v instanceof Button) {
				Button button = (Button)v;
				button.setText(itemText);
			}
		}
	}
	
	/**
	 * 删除路径中的项目.
	 * @param itemId 删除的项目ID.
	 */
	public void deleteItem(long itemId) {
		List<String> nItemIdList = new ArrayList<String>();
		List<String> nItemTextList = new ArrayList<String>();
		// Copies the entries above the matching id, cutting it and everything deeper. Every tag
		// must parse as a long; with no match the whole path is kept.
		for (int i = 0; i < cachePathTags.length; i ++) {
			if (itemId == Long.parseLong(cachePathTags[i])) {
				break;
			}
			nItemIdList.add(cachePathTags[i]);
			nItemTextList.add(cachePathTexts[i]);
		}
		String[] nItemIdArray = new String[nItemIdList.size()];
		String[] nItemTextArray = new String[nItemIdList.size()];
		for (int i = 0; i < nItemIdList.size(); i++) {
			nItemIdArray[i] = nItemIdList.get(i);
			nItemTextArray[i] = nItemTextList.get(i);
		}
		// Rebuilds from the kept prefix; mTag is left as it was, even when the selected item was
		// cut.
		this.update(nItemIdArray, nItemTextArray);
	}

	/** 返回路径当前选中的项目id. */
	public String getCurrentItemId() {
		// Null before any select and after clearCache.
		return mTag;
	}

	/** 返回路径中最后一级项目id. */
	public String getLastItemId() {
		// Needs a non-null, non-empty cache.
		return cachePathTags[cachePathTags.length - 1];
	}
	
	/** 清除缓存的数据. */
	public void clearCache() {
		// Only the data is cleared: the row on screen stays until the next update, and the next
		// parent-based update starts a one-item path.
		cachePathTags = null;
		cachePathTexts = null;
		mTag = null;
	}
	
	/**
	 * 带手势处理的横向ScrollView, 滑动后延时滚回选中位置.
	 */
	class CustomHorizontalScrollView extends HorizontalScrollView {
		/**
		 * Refers to this same scroll view; the timer task uses it to cancel.
		 */
		public CustomHorizontalScrollView mScrollView; // scrollview.
		private GestureDetector           mGestureDetector;
		/**
		 * Non-null only while a scroll-back is pending.
		 */
		private Timer                     mTimer;
		private TimerTask                 mTask;
		private final int                 EVENT_BACK = 0x0100;
		/**
		 * nowpos is the scroll offset read when the current wait began; oldpos is the offset
		 * select last scrolled to, which is where the view returns.
		 */
		private int                       nowpos;
		private int                       oldpos;
        private Handler                   handler;
        
		public void setPosition(int position) {
			this.oldpos = position;
		}
		
		public int getPosition() {
			return this.oldpos;
		}

		/** 取消滑动处理. */
		public void cancel() {
			// Stops the timer and any task on it; setting mTimer to null lets the next scroll or
			// fling schedule a new wait.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}

		/** 滚动任务. */
		class ScrollToTask extends TimerTask {
			@Override
			public void run() {
				// Runs on the Timer's background thread, so the scroll is posted through handler
				// and runs on the thread that built this view.
				Message message = handler.obtainMessage(EVENT_BACK);
				message.arg1 = oldpos;
				message.arg2 = nowpos;
				message.sendToTarget();
				nowpos = 0;
				mScrollView.cancel();
			}
		}

		/** 自动滚动过去. */
		private void autoScrollTo(int ox, int nx) {
			// Scrolls only to ox, which is oldpos from the message.
			super.smoothScrollTo(ox, 0);
		}

		/** 构造. */
		public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mScrollView = this;
			loadProperty();
			setOnTouchListener(new MyOnTouchListener());
			// A Handler made without a Looper binds to the constructing thread's looper, the UI
			// thread when the view is inflated there.
			handler = new Handler() {
		        public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == EVENT_BACK) {
						autoScrollTo(msg.arg1, msg.arg2);
					}
		        }
			};
		}

		/** 加载属性. */
		private void loadProperty() {
			LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mScrollView.setLayoutParams(fullParams);
			mScrollView.setFadingEdgeLength(0);
			mScrollView.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_AUTO);
			mScrollView.setHorizontalScrollBarEnabled(false);
			mScrollView.setHorizontalFadingEdgeEnabled(false);
			mScrollView.setScrollbarFadingEnabled(false);
		}

		/** ontouch事件. */
		class MyOnTouchListener implements OnTouchListener {
			public boolean onTouch(View v, MotionEvent event) {
				if (mGestureDetector == null) {
					// Created on the first touch. When the detector does not consume the event,
					// the false result lets the scroll view's own touch handling run.
					mGestureDetector = new GestureDetector(new MyGestureListener());
				}
				return mGestureDetector.onTouchEvent(event);
			}
		}
		
		/** 手势监听. */
		class MyGestureListener implements GestureDetector.OnGestureListener {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// cancel() always clears mTimer first, so each scroll event restarts the 3000 ms
				// wait and the scroll-back fires only after the last movement. Returning false
				// leaves the scrolling to the view.
				mScrollView.cancel();
				if (mTimer == null) {
					mTimer = new Timer();
					if (mTask != null) {
						mTask.cancel();
						mTask = null;
					}
					mTask = new ScrollToTask();
					mTimer.schedule(mTask, 3000);
					nowpos = mScrollView.computeHorizontalScrollOffset();
				}
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {

			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Restarts the 3000 ms wait the same way onScroll does.
				mScrollView.cancel();
				if (mTimer == null) {
					mTimer = new Timer();
					if (mTask != null) {
						mTask.cancel();
						mTask = null;
					}
					mTask = new ScrollToTask();
					mTimer.schedule(mTask, 3000);
					nowpos = mScrollView.computeHorizontalScrollOffset();
				}
				return false;
			}
		}
	}
}
