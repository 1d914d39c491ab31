package com.bradarel.activity.works;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import stubserver.DocsCalls;
import stubserver.StubServer;
import stubserver.WorksCalls;

/**
 * The works hub shows a dot on each entry with items waiting for the user (access
 * requests to decide, process nodes to handle); entries with nothing waiting, or only items
 * already handled, stay without one.
 */
@RunWith(RobolectricTestRunner.class)
public class WorksHubTest {

    @Test
    public void badges() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            app.server.setting("setting", "temp_file_folder_notify", true);
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, -2, "plan.docx", "plan".getBytes(StandardCharsets.UTF_8));
            DocsCalls.Item memo = DocsCalls.addFile(app.server, app.user, -2, "memo.docx", "memo".getBytes(StandardCharsets.UTF_8));
            // two requests for the user to decide, one from the user to Bob (not the user's to decide)
            WorksCalls.apply(app.server, bob, plan, 3, app.user);
            WorksCalls.apply(app.server, bob, memo, 1, app.user);
            WorksCalls.apply(app.server, app.user, plan, 2, bob);
            // a process node waiting for the user; a read-reminder only the user sent
            WorksCalls.launch(app.server, bob, WorksCalls.addTemplate(app.server, "Contract review", "Draft", "Review"), app.user);
            WorksCalls.remind(app.server, app.user, plan, "read this", bob);

            WorksScreens.openWorks(app);
            app.waitFor(() -> WorksScreens.shown(app, R.id.iv_main_authorize_red), "the access-request dot");
            app.waitFor(() -> WorksScreens.shown(app, R.id.iv_main_process_red), "the process dot");
            app.settle();
            assertTrue(WorksScreens.shown(app, R.id.layout_main_notify));
            assertFalse("only reminders the user sent: no dot", WorksScreens.shown(app, R.id.iv_main_notify_red));
            assertFalse("nothing is being edited: no dot", WorksScreens.shown(app, R.id.iv_main_lock_red));
        }
    }

    @Test
    public void handledItemsRaiseNoDot() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, -2, "plan.docx", "plan".getBytes(StandardCharsets.UTF_8));
            WorksCalls.Request handled = WorksCalls.apply(app.server, bob, plan, 3, app.user);
            handled.state = 2;
            WorksCalls.Process done = WorksCalls.launch(app.server, bob, WorksCalls.addTemplate(app.server, "Leave", "Ask", "Approve"), app.user);
            done.state = 2;

            WorksScreens.openWorks(app);
            app.waitFor(() -> app.server.requests().stream().anyMatch(r -> r.contains("getNotHandleAuthorizationList"))
                    && app.server.requests().stream().anyMatch(r -> r.contains("getNotHandleProcessList")), "the hub's lists");
            app.settle();
            assertFalse(WorksScreens.shown(app, R.id.iv_main_authorize_red));
            assertFalse(WorksScreens.shown(app, R.id.iv_main_process_red));
        }
    }
}
