package com.bradarel.activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.main.files.OnPageChangeListener;

/**
 * The files tab of the main screen, the default tab. It holds a stack of document lists: a list
 * opened from another one comes on top, and back returns to the one below. The lists themselves
 * are the documents' screens.
 */
public class FilesFragment extends AppCompatFragment implements OnPageChangeListener {
    private static final String FOLDER_LIST = "com.bradarel.activity.main.files.DocFragment";

    /** The files tab that holds {@code fragment}, or null when it is not inside one. */
    @Nullable
    public static FilesFragment make(@Nullable Fragment fragment) {
        return fragment instanceof FilesFragment ? (FilesFragment) fragment : null;
    }

    /**
     * Opens a folder of server {@code code} in the files tab that holds {@code fragment}: folder
     * {@code id} itself when {@code parentId} is 0, else folder {@code parentId} with item
     * {@code id} picked out.
     */
    public static void open(String code, long id, String name, long parentId, @Nullable Fragment fragment) {
        FilesFragment files = make(fragment);
        if (files == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("_code", code);
        bundle.putLong("_folderId", parentId == 0 ? id : parentId);
        bundle.putLong("_target", parentId == 0 ? 0 : id);
        bundle.putString("_name", name);
        // The middle generation's folder list is made by name, so this tab builds without it.
        Fragment doc = files.getChildFragmentManager().getFragmentFactory()
                .instantiate(files.requireContext().getClassLoader(), FOLDER_LIST);
        doc.setArguments(bundle);
        files.open(doc);
    }

    /** Back in the files tab that holds {@code fragment}. */
    public static void back(@Nullable Fragment fragment) {
        FilesFragment files = make(fragment);
        if (files != null) {
            files.back();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_files, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bottom of the stack: the document spaces, favourites and recent documents.
        if (top() == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.layout_main_files_container, new FilesHomeFragment())
                    .commitAllowingStateLoss();
        }
    }

    /** Puts a list on top of the stack; back returns to the current one. */
    public void open(Fragment fragment) {
        open(fragment, true);
    }

    /**
     * Shows a list; with {@code stack} it goes on top of the current one, else it takes the
     * current one's place.
     */
    public void open(Fragment fragment, boolean stack) {
        FragmentManager manager = getChildFragmentManager();
        if (!stack && manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate();
        }
        manager.beginTransaction()
                .replace(R.id.layout_main_files_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /** Lays a screen (such as a search) over the current list; back removes it. */
    public void add(Fragment fragment) {
        getChildFragmentManager().beginTransaction()
                .add(R.id.layout_main_files_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /** Returns to the list below the top one; false when there is none. */
    public boolean back() {
        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            return false;
        }
        manager.popBackStack();
        return true;
    }

    /** A folder list opened from the one on top (the middle generation's lists). */
    @Override
    public void onNext(ClouDocFragment fragment) {
        open(fragment);
    }

    @Override
    public void onBack() {
        back();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private Fragment top() {
        return getChildFragmentManager().findFragmentById(R.id.layout_main_files_container);
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        Fragment top = top();
        if (top instanceof AppCompatFragment) {
            ((AppCompatFragment) top).onReceive(context, intent, action);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment top = top();
        if (top instanceof AppCompatFragment && ((AppCompatFragment) top).onKeyDown(keyCode, event)) {
            return true;
        }
        return keyCode == KeyEvent.KEYCODE_BACK && back();
    }
}
