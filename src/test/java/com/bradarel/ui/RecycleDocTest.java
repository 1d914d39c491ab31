package com.bradarel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.bradarel.R;
import com.bradarel.service.push.PushService;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import stubserver.DocsCalls;
import stubserver.OldestCalls;

/**
 * The recycle bin on a phone-sized screen, text measured as drawn: list it, restore one item, delete one for good, empty it;
 * and My documents opened from the cloud-doc tab, two folders down (three path buttons) and one back with the back key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecycleDocTest {

    /** The row showing name. */
    static View row(StartFixture app, String name) {
        ListView list = (ListView) app.find(R.id.pull_refresh_list).findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (StartFixture.visibleTexts(row).contains(name)) return row;
        }
        throw new AssertionError("no row " + name + " in " + StartFixture.visibleTexts(list));
    }

    /** The texts of the list's rows. */
    static List<String> rows(StartFixture app) {
        return StartFixture.visibleTexts(app.find(R.id.pull_refresh_list).findViewById(android.R.id.list));
    }

    /** Ticks the check box of the row showing name. */
    static void pick(StartFixture app, String name) {
        app.tap(row(app, name).findViewById(R.id.iv_select));
    }

    @Test
    public void listRestoreAndDeleteForGood() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            String reportName = "a quarterly report on the regional sales figures of the year.txt";
            String notesName = "notes taken at the meeting with the suppliers of the new building.txt";
            long report = OldestCalls.addDeleted(app.server, app.user, reportName, false);
            long notes = OldestCalls.addDeleted(app.server, app.user, notesName, false);
            long old = OldestCalls.addDeleted(app.server, app.user, "old", true);
            ServiceController<PushService> push = OldestSession.signInToMain(app);

            app.open(OldestSession.mainOn(app, 9));
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).containsAll(List.of(reportName, notesName, "old")),
                    "the three deleted items in the bin");

            pick(app, reportName);
            app.click(R.id.btn_recycle_restore);
            app.waitFor(() -> !StartFixture.visibleTexts(app.current()).contains(reportName)
                    && StartFixture.visibleTexts(app.current()).contains(notesName), "the bin again, without the report");
            assertTrue(OldestCalls.isLive(app.server, report));
            assertEquals(StartFixture.latestToast(), app.app.getString(R.string.recycle_restore_done));

            pick(app, notesName);
            app.click(R.id.btn_recycle_delete);
            app.waitFor(() -> !StartFixture.visibleTexts(app.current()).contains(notesName)
                    && StartFixture.visibleTexts(app.current()).contains("old"), "the bin again, without the notes");
            assertTrue(OldestCalls.isGone(app.server, notes));
            assertFalse(OldestCalls.isGone(app.server, old));

            app.click(R.id.btn_recycle_clean);
            app.waitFor(() -> OldestCalls.isGone(app.server, old)
                    && !StartFixture.visibleTexts(app.current()).contains("old"), "the bin emptied");
            assertTrue(OldestCalls.isLive(app.server, report));
            push.destroy();
        }
    }

    @Test
    public void restoringOverATakenNameFails() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            long deleted = OldestCalls.addDeleted(app.server, app.user, "plan.txt", false);
            OldestCalls.addFile(app.server, app.user, "plan.txt");
            ServiceController<PushService> push = OldestSession.signInToMain(app);

            app.open(OldestSession.mainOn(app, 9));
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).contains("plan.txt"), "plan.txt in the bin");
            pick(app, "plan.txt");
            app.click(R.id.btn_recycle_restore);
            app.waitFor(() -> app.app.getString(R.string.recycle_restore_failed).equals(StartFixture.latestToast()),
                    "the failure told");
            assertFalse(OldestCalls.isLive(app.server, deleted));
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).contains("plan.txt"), "plan.txt still in the bin");
            push.destroy();
        }
    }

    @Test
    public void myDocumentsFromTheCloudDocTabShowTheirRows() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            String file = "the minutes of the yearly meeting of the board of the company.txt";
            String folder = "photographs of the opening of the new building in the spring";
            OldestCalls.addFile(app.server, app.user, file);
            long folderId = DocsCalls.addFolder(app.server, app.user, -2, folder).id;
            long grantsId = DocsCalls.addFolder(app.server, app.user, folderId, "Grant applications 2027").id;
            DocsCalls.addFolder(app.server, app.user, grantsId, "sent");
            ServiceController<PushService> push = OldestSession.signInToMain(app);

            app.click(R.id.tab_item_2);
            app.click(R.id.main_mine_layout);
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).containsAll(List.of(folder, file)),
                    "my folder and file in My documents");

            app.tap(row(app, folder));
            app.waitFor(() -> rows(app).contains("Grant applications 2027"), "the folder's rows");
            app.tap(row(app, "Grant applications 2027"));
            app.waitFor(() -> {
                List<String> path = StartFixture.visibleTexts(app.find(R.id.pathview));
                return rows(app).contains("sent") && !rows(app).contains("Grant applications 2027")
                        && path.size() == 3 && path.subList(1, 3).equals(List.of(folder, "Grant applications 2027"));
            }, "the subfolder's rows under three path buttons");

            app.pressBack();
            app.waitFor(() -> rows(app).contains("Grant applications 2027") && !rows(app).contains("sent"), "the folder's rows again");
            push.destroy();
        }
    }
}
