package com.bradarel.activity.files;

import static com.bradarel.activity.files.DocsScreens.MINE;
import static com.bradarel.activity.files.DocsScreens.menu;
import static com.bradarel.activity.files.DocsScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.MimeTypeMap;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.bradarel.R;
import com.bradarel.core.services.worker.LockWorker;
import com.bradarel.core.services.worker.ObserverWorker;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import stubserver.DocsCalls;
import stubserver.StubServer;
import stubserver.TransferCalls;

/**
 * A document opened for editing is locked for the user; one another user is editing
 * shows who, and the user can ask them to unlock it.
 */
@RunWith(RobolectricTestRunner.class)
public class DocsEditLockTest {

    @Test
    public void editUnderLock() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, MINE, "plan.docx", "plan".getBytes(StandardCharsets.UTF_8));
            DocsCalls.Item budget = DocsCalls.addFile(app.server, app.user, MINE, "budget.docx", "budget".getBytes(StandardCharsets.UTF_8));
            DocsCalls.lock(app.server, bob, budget);
            DocsScreens.openMine(app);
            waitForText(app, "plan.docx");

            // Bob is editing budget.docx: the user is told so and asks him to unlock it
            menu(app, "budget.docx");
            app.click(R.id.layout_menu_open);
            app.waitForScreen("OpenDocActivity");
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).stream().anyMatch(t -> t.contains("Bob")),
                    "who is editing budget.docx");
            app.click(R.id.layout_lock_apply);
            app.waitFor(() -> DocsCalls.unlockRequested(app.server, app.user, budget), "the unlock request");
            // the file Bob is editing is not fetched for editing behind the dialog
            assertFalse(app.server.requests().toString(),
                    app.server.requests().stream().anyMatch(r -> r.contains("DownloadServlet")));
            app.current().finish();
            app.settle();

            // nobody is editing plan.docx: opening it to edit locks it for the user
            app.waitForScreen(DocsScreens.DOC);
            menu(app, "plan.docx");
            app.click(R.id.layout_menu_open);
            app.waitForScreen("OpenDocActivity");
            app.waitFor(() -> app.find(R.id.btn_open) != null && app.find(R.id.btn_open).isEnabled(), "the download");
            app.click(R.id.btn_open);
            app.waitFor(() -> DocsCalls.lockHolder(app.server, plan) == app.user.id, "plan.docx locked for the user");
        }
    }
    /**
     * Editing with the one editor app the device has: it opens the file straight away; the edit
     * it saves is stored as version 2.0, its next save as 3.0, and once the unlock work is due the
     * lock is released.
     */
    @Test
    public void editInTheOneEditorApp() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            ComponentName editor = new ComponentName("com.example.writer", "com.example.writer.EditActivity");
            DocsCalls.Item plan = openToEdit(app, "writer");
            app.waitFor(() -> app.toOtherApps.stream().anyMatch(i -> editor.equals(i.getComponent())), "the editor started");
            app.waitFor(() -> DocsCalls.lockHolder(app.server, plan) == app.user.id, "plan.docx locked for the user");
            WorkManager work = WorkManager.getInstance(app.app);
            app.waitFor(() -> work(work, ObserverWorker.class, WorkInfo.State.RUNNING) != null, "the edit watched");

            // the editor saves the file it was handed (a save the watch misses is found by its minutely check)
            Intent edit = app.toOtherApps.stream().filter(i -> editor.equals(i.getComponent())).findFirst().get();
            try (OutputStream out = app.app.getContentResolver().openOutputStream(edit.getData(), "wt")) {
                out.write("plan, edited".getBytes(StandardCharsets.UTF_8));
            }
            app.waitFor(() -> DocsCalls.versions(plan).contains("2.0"), "the edit stored as version 2.0", 90_000);

            // the editor saves again: that edit is stored too, as version 3.0
            try (OutputStream out = app.app.getContentResolver().openOutputStream(edit.getData(), "wt")) {
                out.write("plan, edited again".getBytes(StandardCharsets.UTF_8));
            }
            app.waitFor(() -> DocsCalls.versions(plan).contains("3.0") && "plan, edited again".equals(stored(plan)),
                    "the second edit stored as version 3.0", 90_000);

            // the system runs the unlock work when it is due; the file has not changed since
            app.waitFor(() -> work(work, LockWorker.class, WorkInfo.State.ENQUEUED) != null, "the unlock work queued");
            WorkManagerImpl.getInstance(app.app).startWork(work(work, LockWorker.class, WorkInfo.State.ENQUEUED).getId().toString());
            app.waitFor(() -> DocsCalls.lockHolder(app.server, plan) == 0, "the lock released");
            work.cancelAllWork();
        }
    }

    /**
     * With two editor apps the file opened to edit comes with the app chooser; its Preview shows
     * the document's preview instead and gives the lock back.
     */
    @Test
    public void previewFromTheAppChooser() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            DocsCalls.Item plan = openToEdit(app, "writer", "office");
            app.waitFor(() -> app.find(R.id.tv_preview) != null && app.find(R.id.tv_preview).isShown(), "the app chooser");
            assertEquals(app.user.id, DocsCalls.lockHolder(app.server, plan));
            app.click(R.id.tv_preview);
            app.waitForScreen("PreviewListActivity");
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).contains("plan.docx"), "the preview of plan.docx");
            app.waitFor(() -> DocsCalls.lockHolder(app.server, plan) == 0, "the lock released");
        }
    }

    /** Installs the named editor apps for .docx, then opens a new plan.docx in My files to edit. */
    private static DocsCalls.Item openToEdit(StartFixture app, String... editors) throws Exception {
        IntentFilter docx = new IntentFilter(Intent.ACTION_VIEW);
        docx.addCategory(Intent.CATEGORY_DEFAULT);
        docx.addDataType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx"));
        for (String name : editors) {
            ComponentName editor = new ComponentName("com.example." + name, "com.example." + name + ".EditActivity");
            shadowOf(app.app.getPackageManager()).addActivityIfNotPresent(editor);
            shadowOf(app.app.getPackageManager()).addIntentFilterForActivity(editor, docx);
        }
        DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, MINE, "plan.docx", "plan".getBytes(StandardCharsets.UTF_8));
        DocsScreens.openMine(app);
        waitForText(app, "plan.docx");

        menu(app, "plan.docx");
        app.click(R.id.layout_menu_open);
        app.waitForScreen("OpenDocActivity");
        return plan;
    }

    private static String stored(DocsCalls.Item file) {
        try {
            return new String(TransferCalls.stored(file), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static WorkInfo work(WorkManager work, Class<?> worker, WorkInfo.State state) {
        try {
            return work.getWorkInfosByTag(worker.getName()).get(5, TimeUnit.SECONDS).stream()
                    .filter(w -> w.getState() == state).findFirst().orElse(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
