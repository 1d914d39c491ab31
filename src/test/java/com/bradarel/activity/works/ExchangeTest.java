package com.bradarel.activity.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.DocsCalls;
import stubserver.ExchangeCalls;
import stubserver.StubServer;

/**
 * Job 38: a folder of two documents is sent to another network's server for a receiver, through
 * its auditor (not without a receiver); the auditor, signed in, passes the node from the exchange
 * list's audit tab; the receiver gets the documents and the applicant's list shows the exchange
 * passed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

    @Test
    public void exchangeThroughAudit() throws Exception {
        WorksScreens.assumeWorksBuilt("ExchangeLaunchActivity", "ExchangeListActivity", "ExchangeDetailActivity");
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            StubServer.User carol = app.server.addUser("carol", "Carol-pass-1", "Carol");
            DocsCalls.Item reports = DocsCalls.addFolder(app.server, app.user, -1, "Reports");
            DocsCalls.addFile(app.server, app.user, reports.id, "q1.xlsx", "1".getBytes(StandardCharsets.UTF_8));
            DocsCalls.addFile(app.server, app.user, reports.id, "q2.xlsx", "2".getBytes(StandardCharsets.UTF_8));
            ExchangeCalls.allow(app.server, "000002", "Partner network", reports, bob);
            app.signInToMain();

            // what the file menu's exchange (MenuViewListenerImpl.openExchangeLaunch, id 23) starts
            Intent intent = new Intent().setClassName(app.context(), AuthorizeRequestTest.PKG + "ExchangeLaunchActivity");
            intent.putExtra("data_fileId", reports.id);
            intent.putExtra("data_fileType", 2);
            intent.putExtra("data_fileName", reports.name);
            Activity launch = app.open(intent);
            app.waitFor(() -> WorksScreens.shown(app, R.id.layout_exchange_audit), "the peer server and its auditor");
            assertEquals("Partner network", ((TextView) app.find(R.id.tv_exchange_receive_server)).getText().toString());
            assertEquals("Bob", ((TextView) app.find(R.id.tv_exchange_audit)).getText().toString());

            // no receiver: nothing is sent
            app.click(R.id.btn_commit);
            assertEquals(app.context().getString(R.string.exchange_message_17), StartFixture.latestToast());
            assertTrue(ExchangeCalls.appliesOf(app.server, app.user).isEmpty());

            // Carol, as the user picker hands her back
            app.click(R.id.layout_receive_user);
            Activity picker = app.waitForScreen("UsersBrowserActivity");
            UserTreeBizInfo info = new UserTreeBizInfo();
            info.setSourceType(3);
            info.setSourceId((int) carol.id);
            info.setItemName(carol.name);
            picker.setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("data_user", new ArrayList<>(Arrays.asList(info))));
            picker.finish();
            WorksScreens.returnResult(app, picker, launch);
            ((EditText) app.find(R.id.txt_comment)).setText("Quarterly figures");
            app.click(R.id.btn_commit);
            app.waitFor(() -> !ExchangeCalls.appliesOf(app.server, app.user).isEmpty(), "the apply on the server");
            ExchangeCalls.Apply apply = ExchangeCalls.appliesOf(app.server, app.user).get(0);
            assertEquals(0, apply.status);
            assertEquals(Arrays.asList(carol.id), apply.receivers);
            app.waitFor(() -> StartFixture.showingDialog() != null, "the note that it was sent");
            app.click(R.id.dialog_negative);
            app.waitFor(() -> app.isAt(StartFixture.MAIN), "the main screen");

            // Bob, signed in, has an audit waiting: he passes it from the audit tab's row
            signInAs(app, "bob", "Bob-pass-1");
            app.click(R.id.layout_main_bottom_tab_works);
            app.waitFor(() -> WorksScreens.shown(app, R.id.iv_main_exchange_red), "the exchange dot");
            app.click(R.id.layout_main_exchange);
            app.waitForScreen("ExchangeListActivity");
            WorksScreens.tapRow(app, "Reports");
            app.waitForScreen("ExchangeDetailActivity");
            app.waitFor(() -> WorksScreens.shown(app, R.id.layout_exchange_audit), "the audit buttons");
            assertTrue(StartFixture.visibleTexts(app.current()).containsAll(Arrays.asList("q1.xlsx", "q2.xlsx", "Carol")));
            app.click(R.id.tv_exchange_pass);
            app.click(R.id.dialog_positive);
            app.waitFor(() -> apply.status == 1, "the exchange passed");
            assertEquals(1, apply.nodes.get(0).status);

            // Carol has the two documents in her own space
            ExchangeCalls.Receive received = ExchangeCalls.receivedBy(app.server, carol).get(0);
            assertEquals(0, received.status);
            assertEquals(Arrays.asList("q1.xlsx", "q2.xlsx"), DocsCalls.names(app.server, carol, received.copy.id));

            // the applicant's list shows it passed
            app.waitFor(() -> app.isAt("ExchangeListActivity"), "the exchange list");
            app.current().finish();
            app.waitFor(() -> app.isAt(StartFixture.MAIN), "the main screen");
            signInAs(app, StartFixture.ACCOUNT, StartFixture.PASSWORD);
            app.click(R.id.layout_main_bottom_tab_works);
            app.waitFor(() -> WorksScreens.shown(app, R.id.layout_main_exchange), "the exchange entry");
            app.click(R.id.layout_main_exchange);
            app.waitForScreen("ExchangeListActivity");
            String passed = app.context().getString(R.string.exchange_list_status_pass);
            app.waitFor(() -> WorksScreens.row(app, "Reports") != null
                    && StartFixture.visibleTexts(WorksScreens.row(app, "Reports")).contains(passed), "the passed exchange");
        }
    }

    /** Logs out from the settings tab and signs in as another user, to the main screen. */
    private static void signInAs(StartFixture app, String account, String password) {
        app.click(R.id.layout_main_bottom_tab_settings);
        app.click(R.id.tv_exit);
        app.click(R.id.tv_login_out);
        app.waitForScreen(StartFixture.LOGIN);
        app.signIn(account, password);
        app.waitFor(() -> app.isAt(StartFixture.MAIN), "the main screen of " + account);
        app.settle();
    }
}
