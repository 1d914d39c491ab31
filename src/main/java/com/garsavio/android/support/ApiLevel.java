package com.garsavio.android.support;

import android.os.Build;

public class ApiLevel {

	public static boolean isAtLeast24() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}
}
