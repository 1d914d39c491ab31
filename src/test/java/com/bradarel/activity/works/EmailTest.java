package com.bradarel.activity.works;

import static com.bradarel.activity.works.ShareLinkScreens.MINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import stubserver.DocsCalls;
import stubserver.SharingCalls;

/** Read mails from the server's mailbox, reply to one, delete it; a reply goes to the address in To; a reply to a bad address fails. */
@RunWith(RobolectricTestRunner.class)
public class EmailTest {

    private static StartFixture start() {
        StartFixture app = StartFixture.start();
        app.server.setting("feature", "email", 1);
        app.server.setting("setting", "cooperation_android_ios", true);
        return app;
    }

    private static long file(StartFixture app, String name) throws Exception {
        return DocsCalls.addFile(app.server, app.user, MINE, name, name.getBytes(StandardCharsets.UTF_8)).id;
    }

    /** Works tab, mail, then the mail whose attachment shows this name. */
    private static void openMail(StartFixture app, String attachment) {
        ShareLinkScreens.openWorks(app);
        app.click(R.id.layout_main_email);
        app.waitForScreen("EmailActivity");
        ShareLinkScreens.waitForText(app, attachment);
        // the row opens the attachment; its arrow opens the mail
        app.tap(ShareLinkScreens.row(ShareLinkScreens.find(app, attachment)).findViewById(R.id.iv_arrow));
        app.waitForScreen("EmailDetailActivity");
        ShareLinkScreens.waitForText(app, attachment);
    }

    /** The open mail's reply screen, once it shows the sending mailbox. */
    private static void reply(StartFixture app) {
        app.click(R.id.mail_menu_reply);
        app.waitForScreen("EmailSenderActivity");
        ShareLinkScreens.waitForText(app, SharingCalls.address(app.server, app.user));
    }

    @Test
    public void readReplyAndDelete() throws Exception {
        try (StartFixture app = start()) {
            SharingCalls.deliver(app.server, app.user, "carol@example.com", "Carol", "Quarterly report", "Numbers attached.", file(app, "report.pdf"));
            SharingCalls.deliver(app.server, app.user, "dave@example.com", "Dave", "Budget", "See the sheet.", file(app, "budget.xlsx"));
            openMail(app, "report.pdf");
            ShareLinkScreens.waitForText(app, "Quarterly report");

            reply(app);
            ((EditText) app.find(R.id.txt_mail_text)).setText("Thanks, Carol");
            String sent = app.context().getString(R.string.mail_sender_send_success);
            app.click(R.id.iv_send_mail);
            app.waitFor(() -> sent.equals(StartFixture.latestToast()), "the reply sent");
            assertEquals(1, SharingCalls.outgoing(app.server).size());
            assertEquals("carol@example.com", SharingCalls.outgoing(app.server).get(0).address);
            assertTrue(SharingCalls.outgoing(app.server).get(0).title.endsWith("Quarterly report"));
            app.waitForScreen("EmailDetailActivity"); // the sent reply's screen closes

            app.click(R.id.mail_menu_delete);
            app.click(R.id.dialog_positive);
            app.waitFor(() -> SharingCalls.mails(app.server, app.user).size() == 1, "the mail deleted on the server");
            assertEquals("Budget", SharingCalls.mails(app.server, app.user).get(0).title);
        }
    }

    @Test
    public void replyGoesToTheAddressTypedInTo() throws Exception {
        try (StartFixture app = start()) {
            SharingCalls.deliver(app.server, app.user, "carol@example.com", "Carol", "Agenda", "Items for Monday.", file(app, "agenda.docx"));
            openMail(app, "agenda.docx");

            reply(app);
            EditText to = (EditText) app.find(R.id.txt_mail_to);
            assertEquals("carol@example.com", to.getText().toString());
            to.setText("erin@example.com"); // the user writes another receiver in To
            String sent = app.context().getString(R.string.mail_sender_send_success);
            app.click(R.id.iv_send_mail);
            app.waitFor(() -> sent.equals(StartFixture.latestToast()), "the reply sent");
            assertEquals(1, SharingCalls.outgoing(app.server).size());
            assertEquals("erin@example.com", SharingCalls.outgoing(app.server).get(0).address);
        }
    }

    @Test
    public void replyToAMalformedAddressFails() throws Exception {
        try (StartFixture app = start()) {
            SharingCalls.deliver(app.server, app.user, "carol.example.com", "Carol", "Minutes", "Draft minutes.", file(app, "minutes.docx"));
            openMail(app, "minutes.docx");

            reply(app);
            String failed = app.context().getString(R.string.mail_sender_send_fail);
            app.click(R.id.iv_send_mail);
            app.waitFor(() -> failed.equals(StartFixture.latestToast()), "the reply refused");
            assertTrue(SharingCalls.outgoing(app.server).isEmpty());
        }
    }
}
