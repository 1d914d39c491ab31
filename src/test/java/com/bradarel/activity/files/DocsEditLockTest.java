package com.bradarel.activity.files;

import static com.bradarel.activity.files.DocsScreens.MINE;
import static com.bradarel.activity.files.DocsScreens.menu;
import static com.bradarel.activity.files.DocsScreens.waitForText;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import stubserver.DocsCalls;
import stubserver.StubServer;

/**
 * Job 21: a document opened for editing is locked for the user; one another user is editing
 * shows who, and the user can ask them to unlock it.
 */
@RunWith(RobolectricTestRunner.class)
public class DocsEditLockTest {

    @BeforeClass
    public static void built() {
        DocsScreens.assumeDocsBuilt();
    }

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
}
