/*
 * Sets up a list fragment with an AuthorizeListAdapter in mode 1. The fragment is the adapter's
 * menu and item listener, and pull-to-refresh is turned off.
 */
package com.bradarel.activity.works;

import android.os.Bundle;

import com.bradarel.activity.adapter.AuthorizeListAdapter;

public class AuthorizeToWait extends AuthorizeF {
	static final String TAG = "com.bradarel.activity.works.AuthorizeToWait";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Refresh is off; items arrive only through calls made from outside.
        mRefresh.setEnabled(false);

        adapter = new AuthorizeListAdapter(mActivity, 1);
        adapter.setOnMenuListener(this);
        adapter.setOnItemListener(this);
        mList.setAdapter(adapter);
	}
}
