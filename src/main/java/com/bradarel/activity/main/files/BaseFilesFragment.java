/*
 * Base for pages nested inside a FilesFragment, giving typed access to that parent, or null when
 * there is no parent or it is another type.
 */
package com.bradarel.activity.main.files;

import androidx.fragment.app.Fragment;

import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.main.FilesFragment;

public abstract class BaseFilesFragment extends ClouDocFragment {

    protected FilesFragment filesFragment() {
        FilesFragment filesFragment = null;
        Fragment parentFragment = getParentFragment();
        if(parentFragment instanceof FilesFragment) {
            filesFragment = (FilesFragment) parentFragment;
        }
        return filesFragment;
    }
}
