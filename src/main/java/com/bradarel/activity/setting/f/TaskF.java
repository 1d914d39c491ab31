package com.bradarel.activity.setting.f;

import com.bradarel.activity.base.ClouDocFragment;

/**
 * A tab of the transfer list (activity.setting.IoActivity): it hears the IoService broadcasts its
 * host hands on (onReceive) and runs the host's menu items (start all, stop all, delete all).
 */
public abstract class TaskF extends ClouDocFragment {

    /** @param menuItemId the id of the tapped item of the host's task menu. */
    public abstract void onMenuItemClick(int menuItemId);
}
