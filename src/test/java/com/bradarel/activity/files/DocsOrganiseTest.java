package com.bradarel.activity.files;

import static com.bradarel.activity.files.DocsScreens.MINE;
import static com.bradarel.activity.files.DocsScreens.find;
import static com.bradarel.activity.files.DocsScreens.input;
import static com.bradarel.activity.files.DocsScreens.menu;
import static com.bradarel.activity.files.DocsScreens.tap;
import static com.bradarel.activity.files.DocsScreens.waitForServer;
import static com.bradarel.activity.files.DocsScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradarel.R;
import com.bradarel.testing.ScreenTexts;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubserver.DocsCalls;

/**
 * Rename, delete, copy, move; favourites; recent documents; and a file's
 * log and versions, an old version downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class DocsOrganiseTest {

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Rename, copy and move through the row menu and the folder picker, then delete. */
    @Test
    public void renameCopyMoveDelete() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            DocsCalls.Item archive = DocsCalls.addFolder(app.server, app.user, MINE, "Archive");
            DocsCalls.addFile(app.server, app.user, MINE, "draft.txt", text("draft"));
            DocsCalls.addFile(app.server, app.user, MINE, "old.txt", text("old"));
            DocsScreens.openMine(app);
            waitForText(app, "draft.txt");

            menu(app, "draft.txt");
            app.click(R.id.layout_menu_rename);
            input(app, "final.txt");
            waitForServer(app, MINE, "final.txt");
            waitForText(app, "final.txt");

            // the name left as it is sends no rename; a name another item has is refused
            long renames = app.server.requests().stream().filter(r -> r.contains("renameFile2")).count();
            menu(app, "final.txt");
            app.click(R.id.layout_menu_rename);
            input(app, "final.txt");
            input(app, "old.txt");
            String renameFail = app.context().getString(R.string.toast_modify_fail);
            app.waitFor(() -> renameFail.equals(StartFixture.latestToast()), "the rename-failed toast");
            assertEquals(renames + 1, app.server.requests().stream().filter(r -> r.contains("renameFile2")).count());

            menu(app, "final.txt");
            app.click(R.id.layout_menu_copy);
            app.waitForScreen("DocBrowserActivity");
            waitForText(app, app.context().getString(R.string.main_module_mine));
            tap(app, app.context().getString(R.string.main_module_mine));
            waitForText(app, "Archive");
            tap(app, "Archive");
            app.click(R.id.tv_commit);
            waitForServer(app, archive.id, "final.txt");
            assertTrue(DocsCalls.names(app.server, app.user, MINE).contains("final.txt"));

            app.waitForScreen(DocsScreens.DOC);
            menu(app, "old.txt");
            app.click(R.id.layout_menu_cut);
            app.waitForScreen("DocBrowserActivity");
            waitForText(app, app.context().getString(R.string.main_module_mine));
            tap(app, app.context().getString(R.string.main_module_mine));
            waitForText(app, "Archive");
            tap(app, "Archive");
            app.click(R.id.tv_commit);
            waitForServer(app, archive.id, "old.txt");
            assertFalse(DocsCalls.names(app.server, app.user, MINE).contains("old.txt"));

            app.waitForScreen(DocsScreens.DOC);
            waitForText(app, "final.txt");
            menu(app, "final.txt");
            app.click(R.id.layout_menu_delete);
            app.click(R.id.dialog_positive);
            app.waitFor(() -> !DocsCalls.names(app.server, app.user, MINE).contains("final.txt"), "final.txt deleted");
            app.waitFor(() -> find(app, "final.txt") == null, "final.txt gone from the list");
            assertEquals(Arrays.asList("Archive"), DocsCalls.names(app.server, app.user, MINE));
        }
    }

    /** Files picked together (long press, then taps) are deleted at once and leave the list. */
    @Test
    public void deleteSeveral() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            for (String name : new String[]{"a.txt", "b.txt", "keep.txt"}) {
                DocsCalls.addFile(app.server, app.user, MINE, name, text(name));
            }
            DocsScreens.openMine(app);
            waitForText(app, "keep.txt");

            app.press(ScreenTexts.rowOf(app, "a.txt"));
            tap(app, "a.txt");
            tap(app, "b.txt");
            app.click(R.id.tv_delete);
            app.click(R.id.dialog_positive);
            app.waitFor(() -> find(app, "a.txt") == null && find(app, "b.txt") == null, "a.txt and b.txt gone from the list");
            waitForText(app, "keep.txt");
            assertEquals(Arrays.asList("keep.txt"), DocsCalls.names(app.server, app.user, MINE));
        }
    }

    /**
     * A favourite's menu keeps its entries; a file made a favourite shows on the files tab;
     * removed there, it goes.
     */
    @Test
    public void favourites() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            DocsCalls.Item report = DocsCalls.addFile(app.server, app.user, MINE, "report.txt", text("r"));
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, MINE, "plan.txt", text("p"));
            DocsCalls.favorite(app.server, app.user, plan);
            DocsScreens.openMine(app);
            waitForText(app, "report.txt");

            // a favourite's menu still offers what the owner may do to it, and no secret level
            menu(app, "plan.txt");
            for (int id : new int[]{R.id.layout_menu_rename, R.id.layout_menu_delete, R.id.layout_menu_cut, R.id.layout_menu_send_process}) {
                assertTrue(app.find(id).isShown());
            }
            assertFalse(app.find(R.id.layout_menu_secret).isShown());
            StartFixture.showingDialog().cancel();

            menu(app, "report.txt");
            app.click(R.id.layout_menu_favorite);
            app.waitFor(() -> DocsCalls.isFavorite(app.server, app.user, report), "report.txt a favourite");

            app.current().finish();
            app.waitForScreen(StartFixture.MAIN);
            waitForText(app, "report.txt");
            waitForText(app, "plan.txt");

            menu(app, "plan.txt");
            app.click(R.id.layout_menu_favorite);
            app.waitFor(() -> !DocsCalls.isFavorite(app.server, app.user, plan), "plan.txt no longer a favourite");
            app.waitFor(() -> find(app, "plan.txt") == null, "plan.txt gone from the favourites");
        }
    }

    /** The files tab lists the recent documents, and the filter keeps the downloads. */
    @Test
    public void recentDocuments() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            DocsCalls.Item budget = DocsCalls.addFile(app.server, app.user, MINE, "budget.xlsx", text("b"));
            DocsCalls.Item memo = DocsCalls.addFile(app.server, app.user, MINE, "memo.docx", text("m"));
            DocsCalls.visited(app.server, app.user, budget, "download");
            DocsCalls.visited(app.server, app.user, memo, "edit");
            app.signInToMain();
            waitForText(app, "budget.xlsx");
            waitForText(app, "memo.docx");

            app.click(R.id.iv_recent_filter);
            app.click(R.id.layout_log_download);
            app.waitFor(() -> find(app, "memo.docx") == null, "the edited document filtered out");
            assertTrue(find(app, "budget.xlsx") != null);
        }
    }

    /** A file's versions and log; an old version is fetched by its number. */
    @Test
    public void logAndVersions() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            DocsCalls.Item contract = DocsCalls.addFile(app.server, app.user, MINE, "contract.txt", text("one"));
            DocsCalls.addFileVersion(app.server, app.user, contract, text("two, longer"));
            DocsScreens.openMine(app);
            waitForText(app, "contract.txt");

            menu(app, "contract.txt");
            app.click(R.id.layout_menu_version);
            app.waitForScreen("DocVersionActivity");
            waitForText(app, "V1.0");
            waitForText(app, "V2.0");
            tap(app, "V1.0");
            app.waitFor(() -> app.server.requests().stream().anyMatch(r -> r.contains("DownloadServlet")),
                    "the old version downloaded");
            // no app here takes a .txt: the downloaded copy is told unopenable
            waitForText(app, app.context().getString(R.string.dialog_open_doc_message_1));
            StartFixture.showingDialog().dismiss();
            app.current().finish();

            app.waitForScreen(DocsScreens.DOC);
            menu(app, "contract.txt");
            app.click(R.id.layout_menu_log);
            app.waitForScreen("DocLogActivity");
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).stream()
                    .filter(t -> t.contains("contract.txt")).count() >= 2, "the created and edited entries");
        }
    }
}
