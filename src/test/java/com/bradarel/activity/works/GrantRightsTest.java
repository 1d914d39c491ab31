package com.bradarel.activity.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.bradarel.R;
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
 * On a document's rights screen the owner adds another user, saves, and the server
 * records the rights (the reopened screen lists them); rights on a document the user does not
 * own are refused and nothing is recorded. The user picker made again (the device turned) still
 * hands back the user picked on it.
 */
@RunWith(RobolectricTestRunner.class)
public class GrantRightsTest {

    @Test
    public void grantRights() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            app.server.addUser("carol", "Carol-pass-1", "Carol");
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, -2, "plan.docx", "plan".getBytes(StandardCharsets.UTF_8));
            DocsCalls.Item budget = DocsCalls.addFile(app.server, bob, -1, "budget.xlsx", "1,2".getBytes(StandardCharsets.UTF_8));
            ShareLinkScreens.openMine(app);

            AuthorizeDocActivity screen = openRights(app, plan);
            assertEquals(0, screen.adapter.getCount());
            WorksScreens.pickUsers(app, screen, R.id.iv_add, "Bob", "Carol");
            app.waitFor(() -> screen.adapter.getCount() == 2, "the two picked users");
            app.click(R.id.tv_send);
            app.waitFor(() -> WorksCalls.sharesOf(app.server, plan).size() == 2, "the rights on the server");
            String saved = app.context().getString(R.string.toast_save_success);
            app.waitFor(() -> saved.equals(StartFixture.latestToast()), "the saved toast");
            for (WorksCalls.Share h : WorksCalls.sharesOf(app.server, plan)) {
                assertEquals(3, h.targetType); // a (male) user, as the picker gives Bob and Carol
                assertEquals(2, h.right);
            }
            screen.finish();

            // the screen opened again lists the rights the server holds
            AuthorizeDocActivity again = openRights(app, plan);
            assertEquals(2, again.adapter.getCount());
            List<String> names = new ArrayList<>();
            for (int i = 0; i < again.adapter.getCount(); i++) names.add(again.adapter.getItem(i).authorizeInfo.targetName);
            assertTrue(names.contains("Bob") && names.contains("Carol"));
            again.finish();

            // not the owner (Bob's, in the company files): the server refuses and the screen says the save failed
            ShareLinkScreens.back(app);
            ShareLinkScreens.openSpace(app, R.string.main_module_company);
            AuthorizeDocActivity other = openRights(app, budget);
            WorksScreens.pickUsers(app, other, R.id.iv_add, "Carol");
            app.waitFor(() -> other.adapter.getCount() == 1, "the picked user");
            app.click(R.id.tv_send);
            app.waitFor(() -> app.context().getString(R.string.toast_save_fail).equals(StartFixture.latestToast()), "the failed save");
            assertTrue(WorksCalls.sharesOf(app.server, budget).isEmpty());
        }
    }

    @Test
    public void pickUsersAfterTurningTheScreen() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            app.server.addUser("bob", "Bob-pass-1", "Bob");
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, -2, "plan.docx", "plan".getBytes(StandardCharsets.UTF_8));
            ShareLinkScreens.openMine(app);

            // the user picker is made again (the device turned) before the user picks Bob and sends
            AuthorizeDocActivity screen = openRights(app, plan);
            app.click(R.id.iv_add);
            app.waitForScreen("UsersBrowserActivity").recreate();
            app.settle();
            android.app.Activity picker = app.waitForScreen("UsersBrowserActivity");
            ScreenTexts.waitForText(app, app.server.serverName);
            ScreenTexts.tap(app, app.server.serverName);
            ScreenTexts.waitForText(app, "Bob");
            ScreenTexts.tap(app, "Bob");
            app.click(R.id.tv_send);
            WorksScreens.returnResult(app, picker, screen);
            app.waitFor(() -> screen.adapter.getCount() == 1, "the picked user");
        }
    }

    /** Opens the rights screen from the file's menu in the shown list and waits for its list. */
    private static AuthorizeDocActivity openRights(StartFixture app, DocsCalls.Item item) {
        ShareLinkScreens.menu(app, item.name);
        app.click(R.id.layout_menu_authorize);
        AuthorizeDocActivity screen = (AuthorizeDocActivity) app.waitForScreen(AuthorizeRequestTest.PKG + "AuthorizeDocActivity");
        app.waitFor(() -> screen.switch_rights_inherit.isEnabled(), "the rights list");
        app.settle();
        return screen;
    }
}
