package com.bradarel.activity.files;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.ShortCutActivity;
import com.bradarel.activity.adapter.DocAdapter;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.testing.MiddleSession;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.DocsCalls;

/**
 * Job 18 in the middle generation: a home-screen shortcut (activity.ShortCutActivity with the
 * "data" bundle MenuImpl.createShortcut puts in it) to one of the user's folders opens it in My
 * files after the middle generation's sign-in; a shortcut for a server without a sign-in asks for
 * one instead. The shortcut checks the sign-in in config.AuthorizationConfig and config.ServerConfig,
 * kept as service.KeepAliveLogin keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortCutTest {

    private static Intent shortcut(StartFixture app, String code, DocsCalls.Item item) {
        Bundle data = new Bundle();
        data.putString("code", code);
        data.putLong("fId", item.id);
        data.putLong("folderId", DocsScreens.MINE);
        data.putInt("fType", 2);
        data.putInt("ownerId", (int) app.user.id);
        data.putString("fName", item.name);
        Intent intent = new Intent(app.context(), ShortCutActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("data", data);
        return intent;
    }

    @Test
    public void shortcutOpensFolder() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            DocsCalls.Item plans = DocsCalls.addFolder(app.server, app.user, DocsScreens.MINE, "Plans");
            DocsCalls.addFile(app.server, app.user, plans.id, "budget.txt", "12".getBytes(StandardCharsets.UTF_8));
            DocsCalls.addFile(app.server, app.user, plans.id, "rota.txt", "rota".getBytes(StandardCharsets.UTF_8));
            MiddleSession.signIn(app);

            app.open(shortcut(app, "nowhere", plans));
            app.waitForScreen("com.bradarel.activity.LoginActivity");
            assertEquals(app.context().getString(R.string.toast_login_cookie_invalid), StartFixture.latestToast());
            app.current().finish();
            app.settle();

            app.open(shortcut(app, app.server.serverCode, plans));
            MineDocActivity doc = (MineDocActivity) app.waitForScreen("MineDocActivity");
            app.waitFor(() -> {
                List<String> names = new ArrayList<>();
                for (BaseBizExInfo info : ((DocAdapter) ((RecyclerView) doc.findViewById(R.id.list)).getAdapter()).list()) {
                    names.add(info.getfName());
                }
                names.sort(null);
                return names.equals(List.of("budget.txt", "rota.txt"));
            }, "the folder's documents");
        }
    }
}
