package com.bradarel.widget;

import android.app.Dialog;
import android.content.Context;

import com.bradarel.preferences.BasicSetting;

/**
 * 根据用户选择语言环境更新Dialog显示内容语言.
 */
public class LanguageDialog extends Dialog {
	public LanguageDialog(Context context) {
		this(context, 0);
	}

	public LanguageDialog(Context context, int themeResId) {
		super(context, themeResId);
		// Applies the saved language to the context before subclasses inflate layouts, so their
		// strings resolve in that language.
		BasicSetting.setLanguage(BasicSetting.language(context), context);
	}

	// ---- As the oldest generation's settings screen uses it: a picker of the app language ----

	/** The picked language code ("zh" Chinese, "en" English). */
	public interface OnResultClickListener {
		void onResult(Dialog dialog, String language);
	}

	private String language;
	private OnResultClickListener resultListener;

	/** The language shown as picked. */
	public void setLanguage(String language) {
		this.language = language;
	}

	/** Makes this dialog the language picker; the listener gets the choice. */
	public void setOnResultClickListener(OnResultClickListener listener) {
		this.resultListener = listener;
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (resultListener == null) {
			return;
		}
		final String[] codes = { "zh", "en" };
		String[] names = { getContext().getString(com.bradarel.R.string.chinese), getContext().getString(com.bradarel.R.string.english) };
		android.widget.ListView list = new android.widget.ListView(getContext());
		list.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new android.widget.ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, names));
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(language)) list.setItemChecked(i, true);
		}
		list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
				dismiss();
				resultListener.onResult(LanguageDialog.this, codes[position]);
			}
		});
		setContentView(list);
	}
}
