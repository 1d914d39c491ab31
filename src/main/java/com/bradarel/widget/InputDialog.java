package com.bradarel.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.utils.DimensionUtils;

/**
 * 输入内容对话框
 */
public class InputDialog extends LanguageDialog implements View.OnClickListener {

	private String mTitle;
	private CharSequence mText;
	private int mMaxLength;
	private int mInputType;
	private boolean mFile;
	private EditText txt_input;
	private OnInputListener mListener;

	// 文件名中不允许出现的字符
	static final String regex = "/:*?\"<>|\\";

	public InputDialog(Context context) {
		super(context, R.style.DialogStyle);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Width is the screen width minus 80sp, converted with sp2px rather than dp2px.
		int width = getContext().getResources().getDisplayMetrics().widthPixels - DimensionUtils.sp2px(80, getContext());
		View content = View.inflate(getContext(), R.layout.dialog_input, null);
		content.setMinimumWidth(width);

		TextView tv_title = content.findViewById(R.id.tv_title);
		TextView tv_message = content.findViewById(R.id.tv_message);

		txt_input = content.findViewById(R.id.txt_input);

		View negative = content.findViewById(R.id.dialog_negative);
		View positive = content.findViewById(R.id.dialog_positive);

		negative.setOnClickListener(this);
		positive.setOnClickListener(this);

		if (mTitle != null) {
			tv_title.setText(mTitle);
		}
		if (mText != null) {
			txt_input.setText(mText);
			// Places the caret after the preset text, so typing appends instead of inserting at
			// the start.
			txt_input.setSelection(mText.length());
		}
		if (mInputType != 0) {
			txt_input.setInputType(mInputType);
		}
		if (mMaxLength > 0) {
			// When file is true, the filter set below keeps this one, so maxLength still applies.
			txt_input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)});
		}
		if (mFile) {
			tv_message.setText(getContext().getString(R.string.doc_create_message, regex));
			tv_message.setVisibility(View.VISIBLE);
			// Keeps any length filter set above and adds the forbidden characters filter.
			txt_input.setFilters(mMaxLength > 0
					? new InputFilter[]{new InputFilter.LengthFilter(mMaxLength), new OnTextFilter()}
					: new InputFilter[]{new OnTextFilter()});
		}

		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		setContentView(content);

		// The focus request and keyboard are delayed 200 ms so they run after the window is
		// attached.
		txt_input.postDelayed(new Runnable() {
			@Override
			public void run() {
				txt_input.requestFocus();
				InputMethod.show(txt_input, getContext());
			}
		}, 200);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialog_negative) {
			dismiss();

		} else if (v.getId() == R.id.dialog_positive) {
			// The positive button never dismisses. The listener must close the dialog itself, and
			// empty input is ignored.
			if (mListener == null) {
				return;
			}

			Editable editable = txt_input.getText();
			if (editable.length() == 0) {
				return;
			}

			// mText is the preset text from hint(), not a hint attribute. The current input is
			// passed as editable.
			mListener.onInput(this, mText, editable);
		}
	}

	/**
	 * 设置对话框标题.
	 *
	 * @param title 标题
	 * @return {@linkplain InputDialog}
	 */
	public InputDialog title(String title) {
		mTitle = title;
		return this;
	}

	/**
	 * 设置默认输入提示内容.
	 *
	 * @param hint 提示内容
	 * @return {@linkplain InputDialog}
	 */
	public InputDialog hint(CharSequence hint) {
		// This becomes the editable starting text of the field, not a grey placeholder.
		mText = hint;
		return this;
	}

	/**
	 * 设置输入框数据类型.
	 *
	 * @param type {@linkplain android.view.inputmethod.EditorInfo#TYPE_MASK_CLASS}、 {@linkplain android.view.inputmethod.EditorInfo#TYPE_MASK_VARIATION}
	 * @return {@linkplain InputDialog}
	 */
	public InputDialog inputType(int type) {
		mInputType = type;
		return this;
	}

	/**
	 * 设置输入框可编辑的最大字符个数.
	 *
	 * @param length 最大字符个数
	 * @return {@linkplain InputDialog}
	 */
	public InputDialog maxLength(int length) {
		mMaxLength = length;
		return this;
	}

	/**
	 * 设置输入内容为文件名称时使用.
	 *
	 * @param file true:输入内容过滤文件命名规则
	 * @return {@linkplain InputDialog}
	 */
	public InputDialog file(boolean file) {
		mFile = file;
		return this;
	}

	/**
	 * 输入框确定事件回调.
	 *
	 * @param listener {@linkplain OnInputListener}
	 * @return {@linkplain InputDialog}
	 */
	public InputDialog onInputListener(OnInputListener listener) {
		mListener = listener;
		return this;
	}

	/**
	 * The oldest generation's name for the input callback (DialogUtils.showInputDialog passes the
	 * input on to it).
	 */
	public interface OnResultClickListener {
		void onResult(Dialog dialog, CharSequence text, CharSequence content);
	}

	/**
	 * Dialog输入内容监听器.
	 */
	public interface OnInputListener {
		/**
		 * Input content callback.
		 *
		 * @param dialog  {@linkplain Dialog}
		 * @param text    输入框默认提示字符内容
		 * @param content 输入框当前输入的字符
		 */
		void onInput(Dialog dialog, CharSequence text, CharSequence content);
	}

	/**
	 * 文件名输入内容过滤器.
	 */
	private static class OnTextFilter implements InputFilter {

		char[] mFilter = regex.toCharArray(); // 过滤规则

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// If any inserted character is forbidden, the whole inserted chunk is rejected. For
			// example, pasting "a/b" inserts nothing. Returning null keeps the input unchanged.
			int length = source.length();
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					char c = source.charAt(i);    // 输入字符
					for (char rule : mFilter) {
						if (c == rule) {
							return "";
						}
					}
				}
			}
			return null;
		}
	}
}
