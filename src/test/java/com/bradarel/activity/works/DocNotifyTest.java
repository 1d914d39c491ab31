package com.bradarel.activity.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.IntStream;

import stubserver.DocsCalls;
import stubserver.StubServer;
import stubserver.WorksCalls;

/**
 * Read-reminders sent to the user show on the works hub; the sender sees one unread until
 * the user opens it, then read; the user confirms one (it shows done to the user, and to the
 * sender in the sender's list and detail) while the other stays waiting; an empty reply while
 * confirming is not sent but takes the user back to the confirm panel. A reminder sent with the
 * signature switch off is done for its sender once every recipient has opened it.
 */
@RunWith(RobolectricTestRunner.class)
public class DocNotifyTest {

    @Test
    public void confirmReminder() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            app.server.setting("setting", "temp_file_folder_notify", true);
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            DocsCalls.Item plan = DocsCalls.addFile(app.server, bob, -1, "plan.docx", "plan".getBytes(StandardCharsets.UTF_8));
            DocsCalls.Item memo = DocsCalls.addFile(app.server, bob, -1, "memo.docx", "memo".getBytes(StandardCharsets.UTF_8));
            WorksCalls.Notify forPlan = WorksCalls.remind(app.server, bob, plan, "Please read the plan", app.user);
            WorksCalls.Notify forMemo = WorksCalls.remind(app.server, bob, memo, "And the memo", app.user);

            WorksScreens.openWorks(app);
            app.waitFor(() -> WorksScreens.shown(app, R.id.iv_main_notify_red), "the read-reminder dot");

            // Bob, the sender, sees the memo unread by the user
            WorksScreens.openEntryAs(app, "bob", "Bob-pass-1", R.id.layout_main_notify, "DocNotifyListActivity");
            sentState(app, "memo.docx", R.string.doc_notify_detail_state_unread);
            app.current().finish();
            app.waitFor(() -> app.isAt(StartFixture.MAIN), "the main screen");
            long lists = app.server.requests().stream().filter(r -> r.contains("getMyNotifyDetailList")).count();
            WorksScreens.openEntryAs(app, StartFixture.ACCOUNT, StartFixture.PASSWORD, R.id.layout_main_notify, "DocNotifyListActivity");
            app.waitFor(() -> app.server.requests().stream().filter(r -> r.contains("getMyNotifyDetailList")).count() >= lists + 2,
                    "the list of reminders to the user");

            // the reminder's detail, opened from its row
            open(app, memo.name);
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).stream().anyMatch(t -> t.contains("And the memo")), "the memo's note");
            app.click(R.id.tv_notify_signature_talk);
            app.click(R.id.btn_send);
            assertEquals(View.VISIBLE, app.find(R.id.layout_notify_signature).getVisibility());
            assertTrue(app.server.requests().stream().noneMatch(r -> r.contains("addNotifyMessage")));
            app.current().finish();
            app.settle();

            open(app, plan.name);
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).stream().anyMatch(t -> t.contains("Please read the plan")), "the plan's note");
            app.click(R.id.tv_notify_signature_commit);
            app.waitFor(() -> WorksCalls.confirmed(app.server, forPlan, app.user), "the confirmation");
            app.waitFor(() -> app.context().getString(R.string.doc_notify_toast_success).equals(StartFixture.latestToast()), "the success note");
            assertFalse(WorksCalls.confirmed(app.server, forMemo, app.user));
            String done = app.context().getString(R.string.doc_notify_detail_state_completed);
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).contains(done), "the reminder done for the user");

            // Bob, the sender, sees the plan's reminder done by its one recipient
            app.current().finish();
            app.waitForScreen("DocNotifyListActivity");
            app.current().finish();
            app.waitFor(() -> app.isAt(StartFixture.MAIN), "the main screen");
            WorksScreens.openEntryAs(app, "bob", "Bob-pass-1", R.id.layout_main_notify, "DocNotifyListActivity");
            tapSent(app);
            app.click(R.id.layout_doc_notify_list_item_complete);
            WorksScreens.tapRow(app, "plan.docx");
            app.waitForScreen("DocNotifyDetailActivity");
            String allDone = app.context().getString(R.string.doc_notify_detail_tag_users, 1, 1);
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).contains(allDone), "one of one done");
            View users = app.find(R.id.layout_notify_items);
            assertTrue(StartFixture.visibleTexts(users).containsAll(Arrays.asList(app.user.name, done)));

            // and the memo, which the user opened, read
            app.current().finish();
            app.waitForScreen("DocNotifyListActivity");
            sentState(app, "memo.docx", R.string.doc_notify_detail_state_read);
        }
    }

    @Test
    public void reminderWithoutSignatureIsDoneOnceOpened() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            app.server.setting("setting", "temp_file_folder_notify", true);
            app.server.addUser("bob", "Pass-word-1", "Bob");
            app.server.addUser("carol", "Pass-word-1", "Carol");
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, -2, "plan.docx", "plan".getBytes(StandardCharsets.UTF_8));
            ShareLinkScreens.openMine(app);

            // the user sends a reminder of the plan to Bob and Carol from the file's menu, the signature switch off
            ShareLinkScreens.menu(app, plan.name);
            app.click(R.id.layout_menu_send_notify);
            Activity send = app.waitForScreen("DocNotifyActivity");
            WorksScreens.pickUsers(app, send, R.id.iv_doc_notify_user, "Bob", "Carol");
            app.click(R.id.btn_commit);
            app.waitFor(send::isFinishing, "the reminder sent");
            app.current().finish();
            app.waitFor(() -> app.isAt(StartFixture.MAIN), "the main screen");

            // each recipient opens it
            for (String account : new String[]{"bob", "carol"}) {
                WorksScreens.openEntryAs(app, account, "Pass-word-1", R.id.layout_main_notify, "DocNotifyListActivity");
                WorksScreens.tapRow(app, plan.name);
                app.waitForScreen("DocNotifyDetailActivity");
                app.waitFor(() -> StartFixture.visibleTexts(app.current()).contains(app.user.name), "the reminder's sender");
                app.current().finish();
                app.waitForScreen("DocNotifyListActivity");
                app.current().finish();
                app.waitFor(() -> app.isAt(StartFixture.MAIN), "the main screen");
            }

            // the sender sees it completed, two of two done
            WorksScreens.openEntryAs(app, StartFixture.ACCOUNT, StartFixture.PASSWORD, R.id.layout_main_notify, "DocNotifyListActivity");
            tapSent(app);
            app.click(R.id.layout_doc_notify_list_item_complete);
            WorksScreens.tapRow(app, plan.name);
            app.waitForScreen("DocNotifyDetailActivity");
            String allDone = app.context().getString(R.string.doc_notify_detail_tag_users, 2, 2);
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).containsAll(Arrays.asList(allDone,
                    app.context().getString(R.string.doc_notify_detail_state_completed))), "two of two done, completed");
        }
    }

    /** From the sender's list: the waiting reminder of this file shows its recipient in this state. */
    private static void sentState(StartFixture app, String file, int state) {
        tapSent(app);
        app.click(R.id.layout_doc_notify_list_item_un_complete);
        WorksScreens.tapRow(app, file);
        app.waitForScreen("DocNotifyDetailActivity");
        app.waitFor(() -> StartFixture.visibleTexts(app.find(R.id.layout_notify_items))
                .containsAll(Arrays.asList(app.user.name, app.context().getString(state))), "the recipient's state");
        app.current().finish();
        app.waitForScreen("DocNotifyListActivity");
    }

    /** Waits until both pages show their rows or their empty note (the received lists loaded), then taps Sent. */
    private static void tapSent(StartFixture app) {
        ViewGroup pages = (ViewGroup) app.find(R.id.viewPager);
        app.waitFor(() -> pages.getChildCount() == 2 && IntStream.range(0, 2).mapToObj(pages::getChildAt).allMatch(page ->
                page.findViewById(R.id.tv_empty).isShown() || ((ViewGroup) page.findViewById(R.id.list)).getChildCount() > 0), "the lists");
        app.click(R.id.tv_launch);
    }

    /** Taps the reminder's row in the list and waits for its detail. */
    private static void open(StartFixture app, String file) {
        WorksScreens.tapRow(app, file);
        app.waitForScreen("DocNotifyDetailActivity");
    }
}
