package com.bradarel.activity.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.WorksCalls;

/**
 * A process made from a template on the template screen is started and goes to its only
 * possible handler, and its detail opens for the user and for the handler; a process waiting for
 * the user is passed node by node until it is archived; a template with no
 * node to hand on to cannot be started; the to-do list shows its processes at once; from it a
 * process is sent back a node, then failed, and one at its first node goes back to its launcher,
 * who deletes it. The template screen opened with no file lists the templates that need none.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessTest {

    @Test
    public void runProcess() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            WorksCalls.Template review = WorksCalls.addTemplate(app.server, "Contract review", "Review", "Sign-off");
            WorksCalls.Template empty = WorksCalls.addTemplate(app.server, "Notice");
            WorksCalls.Process leave = WorksCalls.launch(app.server, bob, WorksCalls.addTemplate(app.server, "Leave", "Check", "Approve"), app.user);
            WorksScreens.openWorks(app);
            app.click(R.id.layout_main_process);
            app.waitForScreen("ProcessListActivity");

            // a template with no node: nothing to hand the process on to
            fromTemplate(app, empty);
            app.click(R.id.tv_process_submit);
            assertEquals(app.context().getString(R.string.process_detail_operate_fail_next_node), StartFixture.latestToast());
            assertEquals(0, WorksCalls.launchedBy(app.server, app.user).get(0).state);
            app.current().finish();
            app.waitForScreen("ProcessListActivity");

            // started: Bob is the only one who may handle its first node; its detail opens for the user
            fromTemplate(app, review);
            app.click(R.id.tv_process_submit);
            app.waitFor(() -> WorksCalls.launchedBy(app.server, app.user).get(1).state == 1, "the process started");
            WorksCalls.Process started = WorksCalls.launchedBy(app.server, app.user).get(1);
            assertEquals(0, started.node);
            app.waitForScreen("ProcessListActivity");
            app.click(R.id.tv_process_launch);
            WorksScreens.tapRow(app, review.name);
            app.waitForScreen("ProcessDetailActivity");
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).stream().anyMatch(t -> t.contains(app.user.name)), "the detail with its starter");
            // its sign-offs: the start, with its date
            app.click(R.id.tv_process_detail);
            app.waitForScreen("ProcessDetailSignatureActivity");
            assertTrue(StartFixture.visibleTexts(app.current()).stream().anyMatch(t -> t.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}")));
            app.current().finish();
            app.waitForScreen("ProcessDetailActivity");
            app.current().finish();
            app.waitForScreen("ProcessListActivity");

            // Bob's process waits for the user: passed at its first node, then at its last
            pass(app, "Leave");
            app.waitFor(() -> leave.node == 1, "the process at its second node");
            pass(app, "Leave");
            app.waitFor(() -> leave.state == 2, "the process archived");

            // the started process opens for Bob, its handler, from his to-do list
            app.waitForScreen("ProcessListActivity");
            app.current().finish();
            app.waitFor(() -> app.isAt(StartFixture.MAIN), "the main screen");
            WorksScreens.openEntryAs(app, "bob", "Bob-pass-1", R.id.layout_main_process, "ProcessListActivity");
            openToDo(app, review.name);
        }
    }

    @Test
    public void sendBackAndFail() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            WorksCalls.Process leave = WorksCalls.launch(app.server, bob, WorksCalls.addTemplate(app.server, "Leave", "Check", "Approve"), app.user);
            WorksCalls.Process budget = WorksCalls.launch(app.server, bob,
                    WorksCalls.addTemplate(app.server, "Budget", "Draft", "Check", "Review", "Approve", "Pay"), app.user);
            budget.node = 4;
            WorksScreens.openWorks(app);
            app.click(R.id.layout_main_process);
            app.waitForScreen("ProcessListActivity");
            app.waitFor(() -> inList(app, "Leave") && inList(app, "Budget"), "both to-dos in the list at once");

            // at "Pay": the dialog offers the starter and four nodes (a list that scrolls); sent
            // back to the node before, which it has picked
            openToDo(app, "Budget");
            app.click(R.id.tv_process_back);
            assertTrue(StartFixture.visibleTexts(StartFixture.showingDialog().getWindow().getDecorView())
                    .contains(app.context().getString(R.string.process_detail_back_start_node)));
            app.click(R.id.dialog_positive);
            app.waitFor(() -> budget.node == 3 && app.isAt("ProcessListActivity"), "the process back at \"Approve\"");

            // back at "Approve", with the user again: failed
            openToDo(app, "Budget");
            app.click(R.id.tv_process_un_pass);
            app.waitFor(() -> budget.state == 3 && app.isAt("ProcessListActivity"), "the process failed");

            // at its first node only the starter is offered: the process goes back to Bob
            openToDo(app, "Leave");
            app.click(R.id.tv_process_back);
            app.click(R.id.dialog_positive);
            app.waitFor(() -> leave.state == 5 && app.isAt("ProcessListActivity"), "the process back with its launcher");

            // Bob, its launcher, deletes it from his archived list, which then shows only the failed one
            app.current().finish();
            app.waitFor(() -> app.isAt(StartFixture.MAIN), "the main screen");
            WorksScreens.openEntryAs(app, "bob", "Bob-pass-1", R.id.layout_main_process, "ProcessListActivity");
            app.click(R.id.tv_process_complete);
            openToDo(app, "Leave");
            app.click(R.id.tv_process_delete);
            app.click(R.id.dialog_positive);
            app.waitFor(() -> app.isAt("ProcessListActivity") && WorksScreens.row(app, "Budget") != null
                    && WorksScreens.row(app, "Leave") == null, "the process gone from the list");
            assertTrue(WorksCalls.launchedBy(app.server, bob).stream().noneMatch(p -> p == leave));
        }
    }

    @Test
    public void templatesWithoutFile() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            WorksCalls.addTemplate(app.server, "Contract review", "Review", "Sign-off");
            WorksScreens.openWorks(app);
            app.click(R.id.layout_main_process);
            app.waitForScreen("ProcessListActivity");

            // opened from the process list, with no file: the templates that need no file
            app.click(R.id.iv_add);
            app.waitForScreen("ProcessTemplateActivity");
            WorksScreens.tapRow(app, "General");
            assertTrue(app.server.requests().stream().anyMatch(r -> r.contains("/getTemplateListByCategory")));
            assertTrue(app.server.requests().stream().noneMatch(r -> r.contains("/getTemplateWithFileListByCategory")));
        }
    }

    /** Whether the list shows the to-do row of the process whole. */
    private static boolean inList(StartFixture app, String name) {
        View row = WorksScreens.row(app, name);
        return row != null && row.isShown() && row.getTop() >= 0 && row.getBottom() <= ((View) row.getParent()).getHeight();
    }

    /** Taps the to-do row of the process and waits for its detail. */
    private static void openToDo(StartFixture app, String name) {
        WorksScreens.tapRow(app, name);
        app.waitForScreen("ProcessDetailActivity");
        app.waitFor(() -> WorksScreens.shown(app, R.id.layout_process_operate), "the detail");
    }

    /** From the process list: the template picked on the template screen, then the process's detail. */
    private static void fromTemplate(StartFixture app, WorksCalls.Template template) {
        app.click(R.id.iv_add);
        app.waitForScreen("ProcessTemplateActivity");
        WorksScreens.tapRow(app, "General");
        WorksScreens.tapRow(app, template.name);
        app.waitForScreen("ProcessDetailActivity");
        app.waitFor(() -> StartFixture.visibleTexts(app.current()).stream().anyMatch(t -> t.contains("】" + template.name)), "the detail");
        app.settle();
    }

    /** From the process list: taps the process's row in the to-do tab and passes it, confirming. */
    private static void pass(StartFixture app, String name) {
        app.waitForScreen("ProcessListActivity");
        app.click(R.id.tv_process_todo);
        openToDo(app, name);
        app.waitFor(() -> {
            app.click(R.id.tv_process_pass);
            return StartFixture.showingDialog() != null;
        }, "the confirmation");
        app.click(R.id.dialog_positive);
        app.settle();
    }
}
