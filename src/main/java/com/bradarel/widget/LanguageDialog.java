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
}
