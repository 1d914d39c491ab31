/*
 * Shows a home screen of clickable rows and turns each click into a request to the main activity
 * to open a module. onCreateView inflates the layout, keeps six row views in fields and registers
 * the fragment as click listener on five of them. onClick maps each row id to a negative root id,
 * and openDoc maps that id to a module number passed to openModule. The other lifecycle methods
 * only log.
 */
package com.bradarel.ui.main.cloudoc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bradarel.R;
import com.bradarel.cache.Logs;
import com.bradarel.ui.BaseFragment;

public class CloudocFragment extends BaseFragment implements View.OnClickListener {
    static final String TAG = CloudocFragment.class.getName();
    LinearLayout layout_home;
    LinearLayout layout_company;
    LinearLayout layout_mine;
    LinearLayout layout_share;
    LinearLayout layout_favorite;
    LinearLayout layout_recycle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_cloudoc_home, container, false);
        layout_home = (LinearLayout) view.findViewById(R.id.main_home);
        layout_company = (LinearLayout) view.findViewById(R.id.main_company_layout);
        layout_mine = (LinearLayout) view.findViewById(R.id.main_mine_layout);
        layout_share = (LinearLayout) view.findViewById(R.id.main_share_layout);
        layout_favorite = (LinearLayout) view.findViewById(R.id.main_favorite_layout);
        layout_recycle = (LinearLayout) view.findViewById(R.id.main_recycle_layout);
        // Only these five rows get the listener, so clicks on layout_home never reach onClick.
        layout_company.setOnClickListener(this);
        layout_mine.setOnClickListener(this);
        layout_share.setOnClickListener(this);
        layout_favorite.setOnClickListener(this);
        layout_recycle.setOnClickListener(this);
        return view;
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
        // Row ids map to root ids: company -1, mine -2, share -3, favorite -5, recycle -4; any
        // other view id falls through and nothing happens.
        switch (v.getId()) {
            case R.id.main_company_layout:
                openDoc(-1L, null);
                break;
            case R.id.main_mine_layout:
                openDoc(-2L, null);
                break;
            case R.id.main_share_layout:
                openDoc(-3L, null);
                break;
            case R.id.main_favorite_layout:
                openDoc(-5L, null);
                break;
            case R.id.main_recycle_layout:
                openDoc(-4L, null);
                break;
        }
    }

    // Maps the virtual root folder ids to the matching main activity modules.
    void openDoc(long rootId, Bundle data) {
        // Each root id selects one module number, always opened with false and a null bundle; for
        // example the favorite row gives -5, which opens module 8, while an id outside the five
        // listed opens nothing.
        if (rootId == -1L) {
            getMainActivity().openModule(5, false, null);
        } else if (rootId == -2L) {
            getMainActivity().openModule(6, false, null);
        } else if (rootId == -3L) {
            getMainActivity().openModule(7, false, null);
        } else if (rootId == -5L) {
            getMainActivity().openModule(8, false, null);
        } else if (rootId == -4L) {
            getMainActivity().openModule(9, false, null);
        }
    }
}
