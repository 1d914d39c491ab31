/*
 * Shows the entry screen of the recent section with three tappable areas, and each click asks the
 * main activity to open a module by a fixed number.
 */
package com.bradarel.ui.main.recent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bradarel.R;
import com.bradarel.cache.Logs;
import com.bradarel.ui.BaseFragment;

public class RecentFragment extends BaseFragment implements View.OnClickListener {
	static final String TAG = RecentFragment.class.getName();
	LinearLayout layout_colleage;
	LinearLayout layout_myhistory;
	LinearLayout layout_task;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logs.i(TAG, "onCreateView");

		// The three layouts must be in this layout file, since each is cast and given a listener
		// right away.
		View v = inflater.inflate(R.layout.fragment_recent_home, container, false);
		layout_myhistory = (LinearLayout) v.findViewById(R.id.main_myhistory_layout);
		layout_colleage = (LinearLayout) v.findViewById(R.id.main_colleage_layout);
		layout_task = (LinearLayout) v.findViewById(R.id.main_task_layout);
		
		// All three areas share this fragment as listener, so onClick tells them apart by view id.
		layout_myhistory.setOnClickListener(this);
		layout_colleage.setOnClickListener(this);
		layout_task.setOnClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logs.i(TAG, "onActivityCreated");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logs.i(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Logs.i(TAG, "onPause");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logs.i(TAG, "onDestroyView");
	}

	@Override
	public void onClick(View v) {
		// Each area maps to one module number, 10, 11 or 12; the false and null arguments are the
		// same for all, and any other id does nothing.
		switch (v.getId()) {
		case R.id.main_myhistory_layout:
			getMainActivity().openModule(10, false, null);
			break;

		case R.id.main_colleage_layout:
			getMainActivity().openModule(11, false, null);
			break;

		case R.id.main_task_layout:
			getMainActivity().openModule(12, false, null);
			break;
		}
	}
}
