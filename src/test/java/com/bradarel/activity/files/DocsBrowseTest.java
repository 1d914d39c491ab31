package com.bradarel.activity.files;

import static com.bradarel.activity.files.DocsScreens.MINE;
import static com.bradarel.activity.files.DocsScreens.find;
import static com.bradarel.activity.files.DocsScreens.input;
import static com.bradarel.activity.files.DocsScreens.tap;
import static com.bradarel.activity.files.DocsScreens.waitForServer;
import static com.bradarel.activity.files.DocsScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.testing.ScreenTexts;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import stubserver.DocsCalls;

/** Browse spaces and folders, search, and create a folder or document. */
@RunWith(RobolectricTestRunner.class)
public class DocsBrowseTest {

    private static void seed(StartFixture app) throws Exception {
        DocsCalls.Item reports = DocsCalls.addFolder(app.server, app.user, MINE, "Reports");
        DocsCalls.addFile(app.server, app.user, reports.id, "Q1 sales.txt", "first".getBytes(StandardCharsets.UTF_8));
        DocsCalls.addFile(app.server, app.user, reports.id, "Q2 sales.txt", "second".getBytes(StandardCharsets.UTF_8));
        DocsCalls.addFile(app.server, app.user, MINE, "notes.txt", "notes".getBytes(StandardCharsets.UTF_8));
    }

    /** The files tab lists the spaces; My files, then a folder in it, list their items; sort. */
    @Test
    public void browseSpacesAndFolders() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            seed(app);
            app.signInToMain();
            waitForText(app, app.context().getString(R.string.main_module_company));
            waitForText(app, app.context().getString(R.string.main_module_share));
            tap(app, app.context().getString(R.string.main_module_mine));
            app.waitForScreen(DocsScreens.DOC);
            waitForText(app, "Reports");
            waitForText(app, "notes.txt");

            tap(app, "Reports");
            waitForText(app, "Q1 sales.txt");
            waitForText(app, "Q2 sales.txt");
            assertEquals("Reports", ((android.widget.TextView) app.find(R.id.tv_title)).getText().toString());

            // sort by size: the folder's order is kept on the server
            DocsScreens.option(app, R.id.tv_menu_option_sort);
            app.click(R.id.layout_sort_size);
            app.waitFor(() -> app.server.requests().stream().anyMatch(r -> r.contains("saveUserOrderColumn")),
                    "the folder's order saved");
            waitForText(app, "Q1 sales.txt");
        }
    }

    /** Back at once from My files (holding a folder), before its list has loaded: the main screen stays. */
    @Test
    public void backAtOnceFromMyFiles() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            seed(app);
            app.signInToMain();
            String mine = app.context().getString(R.string.main_module_mine);
            waitForText(app, mine);
            tap(app, mine);
            app.click(R.id.iv_back);
            app.waitFor(() -> app.server.requests().stream().anyMatch(r -> r.contains("getSubItemList")), "My files' list asked");
            long end = System.currentTimeMillis() + 2000; // the list arrives and is sorted out meanwhile
            app.waitFor(() -> System.currentTimeMillis() > end || !app.isAt(StartFixture.MAIN), "two seconds");
            assertTrue(app.isAt(StartFixture.MAIN));
        }
    }

    /**
     * A search lists what matches in the space; a word matching nothing says so. Search
     * opened again lists both words; a deleted one goes at once, and tapping the other searches it.
     */
    @Test
    public void searchByName() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            seed(app);
            DocsScreens.openMine(app);
            waitForText(app, "Reports");

            app.click(R.id.iv_search);
            ((EditText) app.find(R.id.txt_search)).setText("sales");
            app.click(R.id.tv_search);
            waitForText(app, "Q1 sales.txt");
            waitForText(app, "Q2 sales.txt");
            app.waitFor(() -> find(app, "notes.txt") == null, "notes.txt left out of the results");

            ((EditText) app.find(R.id.txt_search)).setText("budget");
            app.click(R.id.tv_search);
            waitForText(app, app.context().getString(R.string.doc_search_empty, "budget"));

            // search opened again lists both words; deleting one takes it off at once
            app.pressBack();
            waitForText(app, "Reports"); // the folder's list back
            app.click(R.id.iv_search);
            waitForText(app, "budget");
            waitForText(app, "sales");
            app.tap(ScreenTexts.rowOf(app, "budget").findViewById(R.id.iv_delete));
            assertNull("budget deleted from the history", find(app, "budget"));
            assertNotNull("sales still in the history", find(app, "sales"));
            tap(app, "sales");
            waitForText(app, "Q1 sales.txt");
        }
    }

    /**
     * A new folder and a new Word document are made in My files; an empty name is not
     * sent, and a name already in the folder is refused.
     */
    @Test
    public void createFolderAndDocument() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            seed(app);
            DocsScreens.openMine(app);
            waitForText(app, "Reports");

            DocsScreens.option(app, R.id.tv_menu_option_create);
            app.click(R.id.layout_menu_option_create_folder);
            input(app, "Minutes");
            waitForServer(app, MINE, "Minutes");
            waitForText(app, "Minutes");

            DocsScreens.option(app, R.id.tv_menu_option_create);
            app.click(R.id.layout_menu_option_create_word);
            input(app, "Plan");
            waitForServer(app, MINE, "Plan.docx");

            // an empty name: the dialog stays and nothing is sent
            DocsScreens.option(app, R.id.tv_menu_option_create);
            app.click(R.id.layout_menu_option_create_folder);
            input(app, "");
            assertNotNull("the name dialog is still up", StartFixture.showingDialog());
            app.click(R.id.dialog_negative);

            // the same name again: refused by the server, the user is told
            DocsScreens.option(app, R.id.tv_menu_option_create);
            app.click(R.id.layout_menu_option_create_folder);
            input(app, "Reports");
            String fail = app.context().getString(R.string.toast_create_fail);
            app.waitFor(() -> fail.equals(StartFixture.latestToast()), "the create-failed toast");
            assertEquals(1, Collections.frequency(DocsCalls.names(app.server, app.user, MINE), "Reports"));
            assertTrue(DocsCalls.names(app.server, app.user, MINE).containsAll(Arrays.asList("Minutes", "Plan.docx", "notes.txt")));
        }
    }
    /**
     * A folder of more than one page (100 rows): scrolled to its end, the next page adds the
     * other three once; sorted by size then, each item is still listed once.
     */
    @Test
    public void pageThenSort() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            for (int i = 0; i < 103; i++) {
                String content = i == 50 ? "xx" : i == 51 ? "" : "x"; // the largest and the smallest
                DocsCalls.addFile(app.server, app.user, MINE, String.format("f%03d.txt", i), content.getBytes(StandardCharsets.UTF_8));
            }
            DocsScreens.openMine(app);
            waitForText(app, "f000.txt");
            RecyclerView list = (RecyclerView) app.find(R.id.list);
            assertTrue(list.isShown());
            list.scrollBy(0, list.getAdapter().getItemCount() * list.getHeight());
            app.step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the next page is asked 500 ms after the end shows
            app.waitFor(() -> list.getAdapter().getItemCount() > 101, "the second page listed"); // 100 rows and the footer before
            app.settle();
            assertEquals(103, list.getAdapter().getItemCount());

            list.scrollBy(0, -list.getAdapter().getItemCount() * list.getHeight());
            app.step();
            waitForText(app, "f000.txt");
            DocsScreens.option(app, R.id.tv_menu_option_sort);
            app.click(R.id.layout_sort_size);
            app.waitFor(() -> find(app, "f050.txt") != null || find(app, "f051.txt") != null, "the list sorted by size");
            assertEquals(103, list.getAdapter().getItemCount());
        }
    }
}
