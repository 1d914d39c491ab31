package com.bradarel.activity.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.adapter.DocAdapter;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.testing.MiddleSession;
import com.bradarel.testing.ScreenTexts;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.DocsCalls;

/**
 * Browsing My files in the middle generation: MineDocActivity (its list is activity.h.DocUI), started as
 * MenuImpl.openFolder starts it to show an item in its folder, after the middle generation's
 * sign-in. The folder's items show with the item marked; a folder opens in place and Back goes
 * up, then closes the screen; a folder removed on the server meanwhile does not open.
 */
@RunWith(RobolectricTestRunner.class)
public class MineDocTest {

    @Test
    public void browsesMyFilesAndGoesBack() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            DocsCalls.Item plans = DocsCalls.addFolder(app.server, app.user, DocsScreens.MINE, "Plans");
            DocsCalls.addFile(app.server, app.user, plans.id, "budget.txt", "12".getBytes(StandardCharsets.UTF_8));
            DocsCalls.Item old = DocsCalls.addFolder(app.server, app.user, DocsScreens.MINE, "Old");
            DocsCalls.Item notes = DocsCalls.addFile(app.server, app.user, DocsScreens.MINE, "notes.txt",
                    "notes".getBytes(StandardCharsets.UTF_8));
            MiddleSession.signIn(app);

            Intent intent = new Intent(app.context(), MineDocActivity.class);
            intent.putExtra("_id_folder", DocsScreens.MINE);
            intent.putExtra("_id", notes.id);
            intent.putExtra("_type", 1);
            intent.putExtra("_parent", true);
            intent.putExtra("_code", app.server.serverCode);
            intent.putExtra("_external", 5);
            MineDocActivity doc = (MineDocActivity) app.open(intent);
            shows(app, doc, "Old", "Plans", "notes.txt");
            assertEquals(app.context().getString(R.string.main_module_mine), title(doc));
            // the item it was opened for is marked once the list has settled
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(adapter(doc).isChecked(names(doc).indexOf("notes.txt")));

            ScreenTexts.tap(app, "Plans");
            shows(app, doc, "budget.txt");
            assertEquals("Plans", title(doc));

            doc.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            shows(app, doc, "Old", "Plans", "notes.txt");

            old.deleted = true;
            ScreenTexts.tap(app, "Old");
            String error = app.context().getString(R.string.toast_folder_open_error);
            app.waitFor(() -> error.equals(StartFixture.latestToast()), "the folder-open error");
            assertEquals(app.context().getString(R.string.main_module_mine), title(doc));

            doc.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            assertTrue(doc.isFinishing());
        }
    }

    private static DocAdapter adapter(MineDocActivity doc) {
        return (DocAdapter) ((RecyclerView) doc.findViewById(R.id.list)).getAdapter();
    }

    private static List<String> names(MineDocActivity doc) {
        List<String> names = new ArrayList<>();
        for (BaseBizExInfo info : adapter(doc).list()) names.add(info.getfName());
        return names;
    }

    private static String title(MineDocActivity doc) {
        return ((TextView) doc.findViewById(R.id.tv_title)).getText().toString();
    }

    /** Waits until the list shows these names (in any order). */
    private static void shows(StartFixture app, MineDocActivity doc, String... expected) {
        List<String> want = new ArrayList<>(Arrays.asList(expected));
        want.sort(null);
        app.waitFor(() -> {
            List<String> names = names(doc);
            names.sort(null);
            return want.equals(names);
        }, "the list " + want);
    }
}
