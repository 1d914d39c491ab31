package com.bradarel.activity.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import androidx.core.content.FileProvider;

import com.bradarel.activity.LoginActivity;
import com.bradarel.activity.MainActivity;
import com.bradarel.activity.StartActivity;
import com.bradarel.app.Preferences;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.File;

/**
 * Navigation of the app (sign-in, main screen, restart), sharing, HTML text and the rights
 * checks of the newest screens.
 */
public class ActivityUtils {

    /** Authority of the app's FileProvider. */
    private static final String PROVIDER = "com.bradarel.provider";
    /** Bit that marks a confidential item; the rights checks leave it out. */
    private static final int RIGHTS_SECRET = 0x100000;
    /** Rights value of a reader with full access to an item. */
    private static final int RIGHTS_READ_ALL = 2048;

    /** Opens the sign-in screen in a new task. */
    public static void startLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Opens the sign-in screen in a new task with the account filled in. */
    public static void startLoginActivity(Context context, String account) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(LoginActivity.DATA_ACCOUNT, account);
        intent.putExtra(LoginActivity.DATA_PASSWORD, "");
        context.startActivity(intent);
    }

    /**
     * Asks for a sign-in and comes back: the sign-in screen reports the result to
     * {@code activity} under {@code requestCode} instead of opening the main screen.
     */
    public static void startLoginActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(LoginActivity.data_result, true);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Opens the main screen as the only screen of the task and closes {@code activity}. */
    public static void startMainActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /** Stores the language and starts the app again so every screen takes it. */
    public static void restartApplicationFromLanguage(String language, Context context) {
        Preferences.Basic.setLanguage(language, context);
        restartApplication(context);
    }

    /** Stores the font scale and starts the app again. */
    public static void restartApplicationFromFont(float scale, Context context) {
        Preferences.Basic.setFontSize(scale, context);
        restartApplication(context);
    }

    /** Stores the screen orientation and starts the app again. */
    public static void restartApplicationFromOrientation(int orientation, Context context) {
        Preferences.Basic.setOrientation(context, orientation);
        restartApplication(context);
    }

    private static void restartApplication(Context context) {
        Intent intent = new Intent(context, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        context.sendBroadcast(new Intent("com.bradarel.broadcast.exit"));
    }

    /** Shares a link file (.cld) with other apps. */
    public static void shareLink(Context context, File file) {
        share(context, file, "application/cld", null);
    }

    /** Shares a file with other apps under the given name. */
    public static void shareFile(Context context, File file, String fileName) {
        share(context, file, "*/*", fileName);
    }

    private static void share(Context context, File file, String type, String title) {
        Uri uri = FileProvider.getUriForFile(context, PROVIDER, file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(type);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        if (title != null) send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** Shares the text of an external link with other apps. */
    public static void shareExternal(Context context, String content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, content);
        Intent chooser = Intent.createChooser(send, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** A page with a device-width viewport around the given HTML. */
    public static String toHtml(String content) {
        Document doc = Jsoup.parse(content == null ? "" : content);
        doc.head().append("<meta name='viewport' content='width=device-width, initial-scale=1.0', charset='UTF-8'>");
        return doc.html();
    }

    /** Plain text as HTML that keeps its line breaks, tabs and spaces. */
    public static String makeHtml(String text) {
        String html = text == null ? "" : text;
        html = html.replace("\n", "<br>");
        html = html.replace("\t", "&nbsp;");
        html = html.replace(" ", "&nbsp;");
        return "<div style='width:100%; text-align:left; margin-left:2px; color:#333333; font-size:16px'>" + html + "</div>";
    }

    private static int secretFilter(int rights) {
        return (rights & RIGHTS_SECRET) == RIGHTS_SECRET ? rights - RIGHTS_SECRET : rights;
    }

    /** Preview right (0x4), or full reader access. */
    public static boolean isExistPreviewRights(int rights) {
        rights = secretFilter(rights);
        return rights == RIGHTS_READ_ALL || (rights & 0x4) == 0x4;
    }

    /** Download right (0x8), or full reader access. */
    public static boolean isExistDownloadRights(int rights) {
        rights = secretFilter(rights);
        return rights == RIGHTS_READ_ALL || (rights & 0x8) == 0x8;
    }

    /** Modify right (0x40), or full reader access. */
    public static boolean isExistEditRights(int rights) {
        rights = secretFilter(rights);
        return rights == RIGHTS_READ_ALL || (rights & 0x40) == 0x40;
    }

    /** External-link right (0x100), or full reader access. */
    public static boolean isExistExternalRights(int rights) {
        rights = secretFilter(rights);
        return rights == RIGHTS_READ_ALL || (rights & 0x100) == 0x100;
    }

    /**
     * Upload right into the folder {@code pId}: the team root (-1) follows the account's own
     * rights (bit 1), "my documents" (-2) always allows, project documents (-3) never; any other
     * folder needs full reader access or the upload bit (0x10).
     */
    public static boolean isExistUploadRights(long pId, int rights, String code, Context context) {
        rights = secretFilter(rights);
        if (pId == -1L) {
            return (Preferences.Auth.getAccessUserRights(code, context) & 1) != 0;
        } else if (pId == -2L) {
            return true;
        } else if (pId == -3L) {
            return false;
        } else if (rights == RIGHTS_READ_ALL) {
            return true;
        }
        return (rights & 0x10) == 0x10;
    }

    /** Only display or preview rights: the exact values 0, 1, 4 and 6 once the secret bit is out. */
    public static boolean isOnlyPreviewRights(int rights) {
        rights = secretFilter(rights);
        return rights == 0 || rights == 1 || rights == 4 || rights == 6;
    }
}
