package com.bradarel.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.adapter.LogBizAdapter;
import com.bradarel.activity.main.works.OperateLogF;
import com.bradarel.testing.MiddleSession;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.DocsCalls;
import stubserver.StubServer;

/**
 * The team activity feed: colleagues create, edit, download and delete documents in the
 * company space; after the program's sign-in on its sign-in screen (which signs the middle
 * generation in too, its older Volley requests' session cookie included), the older
 * main screen (activity.main.MainActivity) is started as its host starts it, already signed in.
 * Its works tab lists the feed (services/json/lv/getLogListAllInServerFrom), each operation tab
 * only its own kind; a deleted document's row tapped says it is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class WorksOperateLogTest {
    static final long COMPANY = -1;

    @Test
    public void followsColleaguesOperations() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            StubServer server = app.server;
            StubServer.User bob = server.addUser("bob", "Secret-456", "Bob Li");
            StubServer.User carol = server.addUser("carol", "Secret-789", "Carol Wu");
            DocsCalls.Item plan = DocsCalls.addFile(server, bob, COMPANY, "plan.docx", bytes("plan"));
            DocsCalls.Item budget = DocsCalls.addFile(server, carol, COMPANY, "budget.xlsx", bytes("budget"));
            DocsCalls.Item draft = DocsCalls.addFile(server, bob, COMPANY, "draft.txt", bytes("draft"));
            DocsCalls.addFileVersion(server, bob, plan, bytes("plan, second draft"));
            DocsCalls.addFileVersion(server, carol, budget, bytes("budget, revised"));
            DocsCalls.downloaded(server, carol, plan);
            DocsCalls.delete(server, bob, draft);

            MiddleSession.signIn(app);
            Context context = app.context();

            Intent intent = new Intent();
            intent.setClassName(context, "com.bradarel.activity.main.MainActivity");
            intent.putExtra("isLogin", true);
            FragmentActivity main = (FragmentActivity) app.open(intent);
            app.settle();
            app.click(R.id.tv_main_work);
            Fragment works = main.getSupportFragmentManager().findFragmentByTag("WORK");
            app.waitFor(() -> works.isVisible(), "the works tab");
            WorksOperateLogFragment feed = (WorksOperateLogFragment) works;

            app.waitFor(() -> rows(feed, 0).size() == 7, "the whole feed");
            assertEquals(List.of("add budget.xlsx", "add draft.txt", "add plan.docx", "delete draft.txt",
                    "download plan.docx", "edit budget.xlsx", "edit plan.docx"), rows(feed, 0));
            app.click(R.id.tv_download);
            assertEquals(List.of("download plan.docx"), rows(feed, 1));
            app.click(R.id.tv_edit);
            assertEquals(List.of("edit budget.xlsx", "edit plan.docx"), rows(feed, 2));
            app.click(R.id.tv_add);
            assertEquals(List.of("add budget.xlsx", "add draft.txt", "add plan.docx"), rows(feed, 3));
            app.click(R.id.tv_delete);
            assertEquals(List.of("delete draft.txt"), rows(feed, 4));

            // the deleted document's row tapped: it is gone, nothing opens
            RecyclerView deleted = feed.adapter.mList.get(4).getView().findViewById(R.id.list);
            app.tap(deleted.getChildAt(0));
            assertEquals(context.getString(R.string.toast_del_message), StartFixture.latestToast());
            assertEquals(main, app.current());
        }
    }

    /** Security levels on, external links off: a feed row's menu offers no share row. */
    @Test
    public void noShareRowWithSecurityLevelsAndNoLinks() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            app.server.setting("setting", "document_security", true);
            app.server.setting("feature", "external", 0);
            DocsCalls.addFile(app.server, app.user, COMPANY, "plan.docx", bytes("plan"));

            MiddleSession.signIn(app);
            Intent intent = new Intent();
            intent.setClassName(app.context(), "com.bradarel.activity.main.MainActivity");
            intent.putExtra("isLogin", true);
            FragmentActivity main = (FragmentActivity) app.open(intent);
            app.settle();
            app.click(R.id.tv_main_work);
            WorksOperateLogFragment feed = (WorksOperateLogFragment) main.getSupportFragmentManager().findFragmentByTag("WORK");
            app.waitFor(() -> rows(feed, 0).size() == 1, "the feed");

            RecyclerView list = feed.adapter.mList.get(0).getView().findViewById(R.id.list);
            app.tap(list.getChildAt(0).findViewById(R.id.iv_menu));
            assertTrue("the menu", app.find(R.id.layout_menu_log).isShown());
            assertFalse(app.find(R.id.layout_menu_share).isShown());
        }
    }

    /** "operate name" of each row of a feed tab, sorted. */
    private static List<String> rows(WorksOperateLogFragment feed, int page) {
        List<String> rows = new ArrayList<>();
        OperateLogF tab = feed.adapter.mList.get(page);
        if (tab.getView() == null) return rows;
        RecyclerView list = tab.getView().findViewById(R.id.list);
        LogBizAdapter adapter = (LogBizAdapter) list.getAdapter();
        if (adapter == null) return rows;
        for (int i = 0; i < adapter.getCount(); i++) {
            LogBizAdapter.ItemInfo item = adapter.getItem(i);
            rows.add(item.operate + " " + item.logBizInfo.getfName());
        }
        Collections.sort(rows);
        return rows;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
