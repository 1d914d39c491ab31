/*
 * A base fragment that caches its host activity on attach and gives subclasses no-op hooks to
 * override. Its getters resolve the application, the context or MainActivity from the cached
 * activity first, then from getActivity(), and return null when neither is set.
 */
package com.bradarel.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.bradarel.ui.main.MainActivity;

/**
 * 基础碎片类，用于统一管理API
 * 
 * 
 */
public abstract class BaseFragment extends Fragment {
	Activity mActivity;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored so the getters below can resolve the host through this field before falling back
		// to getActivity().
		mActivity = activity;
	}

	public void onKeyDown(int keyCode, KeyEvent event, Activity activity, BaseFragment fragment) {

	}

	public void onFragmentResult(int responseCode, Bundle data) {

	}

	/**
	 * The default returns false and leaves menu handling to the caller.
	 */
	public boolean onMenuOpened(Activity activity) {
		return false;
	}

	public void onReceiver(Activity activity, Intent intent) {

	}

	public void onRefresh(boolean refresh) {

	}

	protected final Application getApp() {
		if (mActivity != null) {
			return mActivity.getApplication();
		}
		if (getActivity() != null) {
			return getActivity().getApplication();
		}
		return null;
	}

	/**
	 * The cast assumes the application class is com.bradarel.app.Application; returns null when
	 * neither activity reference is set.
	 */
	protected final com.bradarel.app.Application getOwnApp() {
		if (mActivity != null || getActivity() != null) {
			return (com.bradarel.app.Application) getApp();
		}
		return null;
	}

	/**
	 * Returns the application context, not the activity, so it carries no activity theme.
	 */
	public final Context getContext() {
		if (mActivity != null) {
			return mActivity.getApplicationContext();
		}
		if (getActivity() != null) {
			return getActivity().getApplicationContext();
		}
		return null;
	}

	/**
	 * The cast throws ClassCastException when the host is any activity other than MainActivity.
	 */
	public final MainActivity getMainActivity() {
		if (mActivity != null) {
			return (MainActivity) mActivity;
		} else if (getActivity() != null) {
			return (MainActivity) getActivity();
		}
		return null;
	}

}
