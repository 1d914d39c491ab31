/*
 * Adds onNext, taking the fragment to move forward to, and onBack to ViewPager page-change
 * callbacks.
 */
package com.bradarel.activity.main.files;

import androidx.viewpager.widget.ViewPager;

import com.bradarel.activity.base.ClouDocFragment;

public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {

    void onNext(ClouDocFragment fragment);

    void onBack();
}
