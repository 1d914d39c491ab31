/*
 * Sets up a list fragment with an AuthorizeListAdapter in mode 2. The fragment is the adapter's
 * menu and item listener, and pull-to-refresh is turned off.
 */
package com.bradarel.activity.works;

import android.os.Bundle;

import com.bradarel.activity.adapter.AuthorizeListAdapter;

public class AuthorizeToPass extends AuthorizeF {
	static final String TAG = "com.bradarel.activity.works.AuthorizeToPass";

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Refresh is disabled, so this list only changes when data is added to it from outside.
        mRefresh.setEnabled(false);

        adapter = new AuthorizeListAdapter(mActivity, 2);
        adapter.setOnMenuListener(this);
        adapter.setOnItemListener(this);
        mList.setAdapter(adapter);
	}
}
