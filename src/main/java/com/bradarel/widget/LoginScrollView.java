package com.bradarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

/** 登录界面Scrollview扩展类 */
public class LoginScrollView extends ScrollView {
    private Context     context;
	public  boolean     isKeyboardShown; // 键盘显示:true, 隐藏:false.
	int                 compressedHeight = 0; // 页面需要压缩的高度.

	public LoginScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		isKeyboardShown = false;
	}

	public LoginScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		isKeyboardShown = false;
	}

	public LoginScrollView(Context context) {
		super(context);
		this.context = context;
		isKeyboardShown = false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A shrinking size since the last change is read as the keyboard being open, which a touch
		// hides; every touch then goes to the parent's handling so the content still scrolls.
		if (isKeyboardShown) {
			InputMethodManager imm = (InputMethodManager) 
					this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Lays children out as if the view were compressedHeight pixels shorter; compressSize(0)
		// restores the full height.
		super.onLayout(changed, l, t, r, b - compressedHeight); // 根据压缩的高度重绘布局.
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A smaller new height means the soft keyboard took space; equal or larger heights count
		// as closed.
		if (h < oldh) {
			isKeyboardShown = true; // 键盘开启.
		} else {
			isKeyboardShown = false; // 键盘关闭.
		}
	}

	public void compressSize(int h) {
		this.compressedHeight = h;
	}
}
