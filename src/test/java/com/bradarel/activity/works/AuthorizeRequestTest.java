package com.bradarel.activity.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.bradarel.R;
import com.bradarel.activity.adapter.AuthorizeListAdapter;
import com.bradarel.testing.ScreenTexts;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.DocsCalls;
import stubserver.StubServer;
import stubserver.WorksCalls;

/**
 * The user asks for rights on a document, choosing its auditor (not without one); the
 * requests others sent the user are listed on the works hub, one is approved (the rights are
 * granted), one rejected, and a request already handled cannot be approved again.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizeRequestTest {

    static final String PKG = "com.bradarel.activity.works.";

    @Test
    public void requestAccess() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            app.server.addUser("carol", "Carol-pass-1", "Carol");
            DocsCalls.Item budget = DocsCalls.addFile(app.server, bob, -1, "budget.xlsx", "1,2".getBytes(StandardCharsets.UTF_8));
            budget.rights = 0x2; // display only: the file menu offers to ask for more
            app.signInToMain();
            ShareLinkScreens.openSpace(app, R.string.main_module_company);
            ShareLinkScreens.menu(app, budget.name);
            app.click(R.id.layout_menu_authorize_apply);
            app.waitForScreen("AuthorizeDocApplyActivity");

            // no auditor chosen: nothing is sent
            app.click(R.id.btn_commit);
            assertEquals(app.context().getString(R.string.authorize_apply_toast_auditor), StartFixture.latestToast());
            assertTrue(WorksCalls.requestsOf(app.server, app.user).isEmpty());

            android.app.Activity apply = app.current();
            app.click(R.id.layout_authorize_apply_grant);
            android.app.Activity picker = app.waitForScreen("AuthorizeDocApplyGrantUserActivity");
            ListView list = (ListView) app.find(R.id.list);
            app.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, "the users who may grant rights");
            ScreenTexts.waitForText(app, "Bob");
            for (int i = 0; i < list.getChildCount(); i++) {
                if (StartFixture.visibleTexts(list.getChildAt(i)).contains("Bob")) app.tap(list.getChildAt(i));
            }
            app.click(R.id.btn_commit);
            WorksScreens.returnResult(app, picker, apply);
            app.waitForScreen("AuthorizeDocApplyActivity");
            app.click(R.id.btn_commit);
            app.waitFor(() -> !WorksCalls.requestsOf(app.server, app.user).isEmpty(), "the request on the server");
            WorksCalls.Request sent = WorksCalls.requestsOf(app.server, app.user).get(0);
            assertEquals(0, sent.state);
            app.waitFor(() -> !app.isAt("AuthorizeDocApplyActivity"), "the request screen to close");
            assertEquals(app.context().getString(R.string.authorize_apply_toast_success), StartFixture.latestToast());
        }
    }

    @Test
    public void approveAndReject() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, -2, "plan.docx", "plan".getBytes(StandardCharsets.UTF_8));
            DocsCalls.Item memo = DocsCalls.addFile(app.server, app.user, -2, "memo.docx", "memo".getBytes(StandardCharsets.UTF_8));
            WorksCalls.Request forPlan = WorksCalls.apply(app.server, bob, plan, 3, app.user);
            WorksCalls.Request forMemo = WorksCalls.apply(app.server, bob, memo, 1, app.user);

            // both requests are listed on the hub's access-request screen
            WorksScreens.openWorks(app);
            app.click(R.id.layout_main_authorize);
            app.waitForScreen("AuthorizeListActivity");
            app.waitFor(() -> listed(app).containsAll(java.util.Arrays.asList("plan.docx", "memo.docx")), "both requests");

            decide(app, forPlan, bob, 3, R.id.tv_authorize_pass);
            app.waitFor(() -> forPlan.state == 1, "the approval");
            assertEquals(3, WorksCalls.grantedRights(app.server, bob, plan));

            decide(app, forMemo, bob, 1, R.id.tv_authorize_reject);
            app.waitFor(() -> forMemo.state == 2, "the rejection");
            assertEquals(0, WorksCalls.grantedRights(app.server, bob, memo));

            // the rejected request cannot be approved afterwards
            decide(app, forMemo, bob, 1, R.id.tv_authorize_pass);
            app.waitFor(() -> app.context().getString(R.string.authorize_notification_message_3).equals(StartFixture.latestToast()),
                    "the already-handled message");
            assertEquals(2, forMemo.state);
            assertEquals(0, WorksCalls.grantedRights(app.server, bob, memo));
        }
    }

    /** The documents of the requests on the list screen's first tab (all requests). */
    private static List<String> listed(StartFixture app) {
        List<String> names = new ArrayList<>();
        androidx.recyclerview.widget.RecyclerView list = app.current().findViewById(R.id.list);
        if (list != null && list.getAdapter() instanceof AuthorizeListAdapter) {
            AuthorizeListAdapter adapter = (AuthorizeListAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getItem(i).info.getfName());
        }
        return names;
    }

    /** Opens the request as its notification does (NotificationActivity, push 35) and taps a button. */
    private static void decide(StartFixture app, WorksCalls.Request request, StubServer.User from, int rights, int button) {
        Intent intent = new Intent().setClassName(app.context(), PKG + "AuthorizeNotificationActivity");
        intent.putExtra("data_authorizationId", String.valueOf(request.id));
        intent.putExtra("data_code", app.server.serverCode);
        intent.putExtra("data_type", 1);
        intent.putExtra("data_fId", 0L);
        intent.putExtra("data_name", "");
        intent.putExtra("data_rights", rights);
        intent.putExtra("data_user", from.name);
        intent.putExtra("data_userId", (int) from.id);
        app.open(intent);
        app.settle();
        app.click(button);
        app.settle();
    }
}
