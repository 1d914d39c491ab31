/*
 * Lets a registered listener take over the paste action from this EditText's text context menu.
 */
package com.bradarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class TalkEditText extends EditText {
	OnPasteListener          listener;
	
	public TalkEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TalkEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TalkEditText(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
		// Only paste goes to the listener; when it returns true the default paste is skipped. For
		// every other item, or when the listener returns false, the normal handling runs.
		boolean consumed = false;
		if (id == android.R.id.paste && listener != null) {
			consumed = listener.onPaste();
			if (consumed) {
				return consumed;
			}
		}
		return super.onTextContextMenuItem(id);
	}

	/** 设置监听. */
	public void setOnPasteListener(OnPasteListener l) {
		this.listener = l;
	}
	
	/** 粘贴监听. */
	public interface OnPasteListener {
		// 拦截系统回调, 消费粘贴事件return true；否则false
		public boolean onPaste();
	}
}
