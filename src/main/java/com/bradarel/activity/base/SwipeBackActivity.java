package com.bradarel.activity.base;

import android.os.Bundle;

import com.bradarel.activity.AppCompatActivity;

/**
 * A screen that closes when swiped from its left edge to the right: activity.AppCompatActivity whose
 * content sits in a SwipeBackLayout.
 */
public class SwipeBackActivity extends AppCompatActivity implements SwipeBack {
    private SwipeBackLayout mSwipeBackLayout;

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.getSwipeBackLayout().attachToActivity(this);
    }

    @Override public SwipeBackLayout getSwipeBackLayout() {
        if (this.mSwipeBackLayout == null) this.mSwipeBackLayout = new SwipeBackLayout(this);
        return this.mSwipeBackLayout;
    }

    @Override public void setSwipeBackEnable(boolean enable) {
        this.getSwipeBackLayout().setEnableGesture(enable);
    }

    @Override public void scrollToFinishActivity() {
        this.getSwipeBackLayout().scrollToFinishActivity();
    }

    @Override public void onFinish() {
        this.finish();
        this.overridePendingTransition(0, 0);
    }
}
