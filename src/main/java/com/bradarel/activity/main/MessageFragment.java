package com.bradarel.activity.main;

import com.bradarel.activity.base.ClouDocFragment;

/**
 * The message tab of the middle generation's main screen (activity.main.MainActivity). The host
 * only makes it, adds it under the tag "MESSAGE" and shows or hides it; broadcasts and the back
 * key reach it as a ClouDocFragment. The message lists (activity.main.message.*) are not built, so
 * the tab has no view of its own.
 */
public class MessageFragment extends ClouDocFragment {
}
