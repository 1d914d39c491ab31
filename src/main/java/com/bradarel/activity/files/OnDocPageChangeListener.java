package com.bradarel.activity.files;

import androidx.viewpager.widget.ViewPager;

/**
 * What a DocFragment asks of the activity holding its page stack (DocActivity): paging, title,
 * edit-mode state and a per-activity cache of folder list replies.
 */
public interface OnDocPageChangeListener extends ViewPager.OnPageChangeListener {
    void onBackPage();

    void onNextPage(DocFragment fragment);

    void onRefreshName(int position, String name);

    void onItemLongClick(boolean showCheckbox);

    void onChecked(int checked);

    boolean isLazyFragment(int position);

    void putCache(String key, String value);

    String getCache(String key);
}
