package com.bradarel.activity.im;

/**
 * Implemented by the activity that hosts GroupsPropertyUsersFragment: it names the group and
 * shows the member counts the fragment reports.
 */
public interface GroupsPropertyCallback {
    long getGroupId();

    /**
     * @param online members online now
     * @param total  all members of the group
     */
    void onRefreshTab1(int online, int total);
}
