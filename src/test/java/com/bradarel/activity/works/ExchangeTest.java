package com.bradarel.activity.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.app.Preferences;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubserver.DocsCalls;
import stubserver.ExchangeCalls;
import stubserver.StubServer;

/**
 * A folder of two documents is sent, from the company space's file menu (which offers
 * exchange for the folder the server allows, not for another), to another network's server for a
 * receiver, through its auditor (not without a receiver); the auditor, signed in, passes the node
 * from the exchange list's audit tab; the receiver gets the documents and the applicant's list
 * shows the exchange passed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

    @Test
    public void exchangeThroughAudit() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            StubServer.User carol = app.server.addUser("carol", "Carol-pass-1", "Carol");
            DocsCalls.Item reports = DocsCalls.addFolder(app.server, app.user, -1, "Reports");
            DocsCalls.Item minutes = DocsCalls.addFolder(app.server, app.user, -1, "Minutes");
            // display, preview, download: the label bit the file menu asks for
            reports.rights = minutes.rights = 0x2 | 0x4 | 0x8;
            DocsCalls.addFile(app.server, app.user, reports.id, "q1.xlsx", "1".getBytes(StandardCharsets.UTF_8));
            DocsCalls.addFile(app.server, app.user, reports.id, "q2.xlsx", "2".getBytes(StandardCharsets.UTF_8));
            ExchangeCalls.allow(app.server, "000002", "Partner network", reports, bob);
            app.signInToMain();
            // the works tab, loaded hidden beside the files tab, stores what the server allows
            app.waitFor(() -> !Preferences.Basic.getExchangeList(app.context()).isEmpty(), "the allowed ids");

            // the company space's file menu offers exchange for the allowed folder only
            ShareLinkScreens.openSpace(app, R.string.main_module_company);
            ShareLinkScreens.menu(app, "Minutes");
            assertFalse(WorksScreens.shown(app, R.id.layout_menu_send_exchange));
            StartFixture.showingDialog().cancel();
            ShareLinkScreens.menu(app, "Reports");
            assertTrue(WorksScreens.shown(app, R.id.layout_menu_send_exchange));
            app.click(R.id.layout_menu_send_exchange);
            Activity launch = app.waitForScreen("ExchangeLaunchActivity");
            assertEquals(reports.id, launch.getIntent().getLongExtra("data_fileId", 0));
            assertEquals(2, launch.getIntent().getIntExtra("data_fileType", 0));
            assertEquals("Reports", launch.getIntent().getStringExtra("data_fileName"));
            app.waitFor(() -> WorksScreens.shown(app, R.id.layout_exchange_audit), "the peer server and its auditor");
            assertEquals("Partner network", ((TextView) app.find(R.id.tv_exchange_receive_server)).getText().toString());
            assertEquals("Bob", ((TextView) app.find(R.id.tv_exchange_audit)).getText().toString());

            // no receiver: nothing is sent
            app.click(R.id.btn_commit);
            assertEquals(app.context().getString(R.string.exchange_message_17), StartFixture.latestToast());
            assertTrue(ExchangeCalls.appliesOf(app.server, app.user).isEmpty());

            // Carol, picked in the user picker
            WorksScreens.pickUsers(app, launch, R.id.layout_receive_user, "Carol");
            ((EditText) app.find(R.id.txt_comment)).setText("Quarterly figures");
            app.click(R.id.btn_commit);
            app.waitFor(() -> !ExchangeCalls.appliesOf(app.server, app.user).isEmpty(), "the apply on the server");
            ExchangeCalls.Apply apply = ExchangeCalls.appliesOf(app.server, app.user).get(0);
            assertEquals(0, apply.status);
            assertEquals(Arrays.asList(carol.id), apply.receivers);
            app.waitFor(() -> StartFixture.showingDialog() != null, "the note that it was sent");
            app.click(R.id.dialog_negative);
            app.waitFor(() -> app.isAt("DocActivity"), "the company space");
            app.current().finish();
            app.waitFor(() -> app.isAt(StartFixture.MAIN), "the main screen");

            // Bob, signed in, has an audit waiting: he passes it from the audit tab's row
            WorksScreens.signInAs(app, "bob", "Bob-pass-1");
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
            WorksScreens.openEntryAs(app, StartFixture.ACCOUNT, StartFixture.PASSWORD, R.id.layout_main_exchange, "ExchangeListActivity");
            String passed = app.context().getString(R.string.exchange_list_status_pass);
            app.waitFor(() -> WorksScreens.row(app, "Reports") != null
                    && StartFixture.visibleTexts(WorksScreens.row(app, "Reports")).contains(passed), "the passed exchange");
        }
    }
}
