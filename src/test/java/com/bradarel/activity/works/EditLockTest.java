package com.bradarel.activity.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bradarel.R;
import com.bradarel.activity.adapter.EditLockToEditingAdapter;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.DocsCalls;
import stubserver.StubServer;

/**
 * The works hub's edit locks list the files being edited; the user releases a lock of
 * their own, and for a file another user is editing can only ask them to unlock it.
 */
@RunWith(RobolectricTestRunner.class)
public class EditLockTest {

    @Test
    public void manageLocks() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, -1, "plan.docx", "plan".getBytes(StandardCharsets.UTF_8));
            DocsCalls.Item memo = DocsCalls.addFile(app.server, app.user, -1, "memo.docx", "memo".getBytes(StandardCharsets.UTF_8));
            DocsCalls.Item budget = DocsCalls.addFile(app.server, bob, -1, "budget.xlsx", "1,2".getBytes(StandardCharsets.UTF_8));
            DocsCalls.lock(app.server, app.user, plan);
            DocsCalls.lock(app.server, app.user, memo);
            DocsCalls.lock(app.server, bob, budget);

            WorksScreens.openWorks(app);
            app.click(R.id.layout_main_lock);
            app.waitForScreen("EditLockActivity");
            EditLockToEditing editing = editing(app);
            app.waitFor(() -> names(editing).size() == 3, "the three files being edited");

            // Bob's file: no unlock of the user's own, only a request to Bob
            tap(app, editing, "budget.xlsx");
            assertNotEquals(View.VISIBLE, app.find(R.id.layout_lock_unlock).getVisibility());
            app.click(R.id.layout_lock_apply);
            app.waitFor(() -> DocsCalls.unlockRequested(app.server, app.user, budget), "the unlock request to Bob");
            assertEquals(bob.id, DocsCalls.lockHolder(app.server, budget));

            // the user's own lock is released
            tap(app, editing, "plan.docx");
            app.click(R.id.layout_lock_unlock);
            app.waitFor(() -> DocsCalls.lockHolder(app.server, plan) == 0, "plan.docx unlocked");
            assertEquals(app.user.id, DocsCalls.lockHolder(app.server, memo));
        }
    }

    private static EditLockToEditing editing(StartFixture app) {
        for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof EditLockToEditing) return (EditLockToEditing) f;
        }
        throw new AssertionError("no editing tab");
    }

    private static EditLockToEditingAdapter adapter(EditLockToEditing editing) {
        androidx.recyclerview.widget.RecyclerView list = editing.getView().findViewById(R.id.list);
        return (EditLockToEditingAdapter) list.getAdapter();
    }

    private static List<String> names(EditLockToEditing editing) {
        List<String> names = new ArrayList<>();
        EditLockToEditingAdapter adapter = editing.getView() == null ? null : adapter(editing);
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) names.add(adapter.getItem(i).info.fName);
        return names;
    }

    /** What a tap on the file's row does: the fragment's item click, which shows the lock menu. */
    private static void tap(StartFixture app, EditLockToEditing editing, String name) {
        int position = names(editing).indexOf(name);
        editing.onItemClick(editing.getView(), position);
        app.waitFor(() -> StartFixture.showingDialog() != null, "the lock menu of " + name);
    }
}
