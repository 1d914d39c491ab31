package com.bradarel.activity.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.adapter.TaskRunAdapter;
import com.bradarel.activity.h.MenuImpl;
import com.bradarel.dao.SQLite;
import com.bradarel.log.Cache;
import com.bradarel.model.biz.DocTaskInfo;
import com.bradarel.preferences.Servers;
import com.bradarel.service.IoService;
import com.bradarel.testing.IoServiceRunner;
import com.bradarel.testing.MiddleSession;
import com.bradarel.testing.ScreenTexts;
import com.bradarel.testing.StartFixture;
import com.bradarel.utils.FileUtils;
import com.bradarel.widget.DownloadDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.DocsCalls;
import stubserver.StubServer;
import stubserver.TransferCalls;

/**
 * The transfer list: after signing in from the program's start, two files go up and two
 * come down through service.IoService over the server's file port; the transfer list
 * (activity.setting.DocTaskActivity, started by intent) shows the running and the waiting ones,
 * and empties as they complete; the downloaded files' list (TaskActivity) opens a finished one
 * on a tap. A download of a document that is gone fails, after IoService's
 * retries, and is listed as failed.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferListTest {
    static final long MINE = -2;

    private StartFixture app;
    private Context context;
    private byte[] plan;
    private DocsCalls.Item planDoc;
    private final IoServiceRunner io = new IoServiceRunner();

    @After
    public void tearDown() {
        if (app != null) {
            TransferCalls.of(app.server).resume();
            app.close();
        }
    }

    @Test
    public void uploadsAndDownloadsInTheTransferList() throws Exception {
        app = StartFixture.start();
        StubServer server = app.server;
        StubServer.User me = app.user;
        byte[] plan = content("plan", 40_000);
        byte[] budget = content("budget", 60_000);
        DocsCalls.Item planDoc = DocsCalls.addFile(server, me, MINE, "plan.txt", plan);
        DocsCalls.Item budgetDoc = DocsCalls.addFile(server, me, MINE, "budget.csv", budget);
        File sd = Environment.getExternalStorageDirectory();
        sd.mkdirs();
        byte[] report = content("report", 50_000);
        byte[] photo = content("photo", 30_000);
        Files.write(new File(sd, "report.txt").toPath(), report);
        Files.write(new File(sd, "photo.png").toPath(), photo);
        MiddleSession.signIn(app);
        context = app.context();

        String code = server.serverCode;
        long folder = planDoc.parentId;
        TransferCalls.Files files = TransferCalls.of(server);
        files.hold();
        IoService.upload(folder, code, new File(sd, "report.txt").getPath(), context);
        waitFor(() -> files.halted() == 1, "report.txt half-way up");
        IoService.download(1, planDoc.id, folder, plan.length, "plan.txt", "1.0", code, 0, null, context);
        waitFor(() -> files.halted() == 2 && task("plan.txt") != null && task("plan.txt").length == plan.length / 2,
                "plan.txt half-way down");
        IoService.upload(folder, code, new File(sd, "photo.png").getPath(), context);
        IoService.download(1, budgetDoc.id, folder, budget.length, "budget.csv", "1.0", code, 0, null, context);
        waitFor(() -> tasks().size() == 4, "four transfers");

        Activity list = app.open(new Intent(context, DocTaskActivity.class));
        waitFor(() -> rows(list).size() == 4, "the transfer list");
        Map<String, String> rows = rows(list);
        assertTrue(rows.toString(), rows.get("report.txt").startsWith("Uploading "));
        assertEquals("Downloading 50%", rows.get("plan.txt"));
        assertEquals("Waiting", rows.get("photo.png"));
        assertEquals("Waiting", rows.get("budget.csv"));

        files.resume();
        waitFor(() -> tasks().isEmpty() && rows(list).isEmpty(), "the transfers to complete");
        assertTrue(StartFixture.visibleTexts(list).contains(context.getString(R.string.task_empty)));
        assertArrayEquals(plan, Files.readAllBytes(Cache.download(context, planDoc.id, "1.0", code).toPath()));
        assertArrayEquals(budget, Files.readAllBytes(Cache.download(context, budgetDoc.id, "1.0", code).toPath()));
        // the downloaded files' list (TaskActivity) holds what IoService fetched
        Activity downloaded = app.open(new Intent(context, TaskActivity.class));
        waitFor(() -> StartFixture.visibleTexts(downloaded).containsAll(List.of("plan.txt", "budget.csv")), "the downloaded files");
        // tapping one opens it: the document it names is looked up and handed to a viewer
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(app.app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
        views.addDataType("*/*");
        shadowOf(app.app.getPackageManager()).addIntentFilterForActivity(viewer, views);
        ScreenTexts.tap(app, "plan.txt");
        waitFor(() -> app.toOtherApps.stream().anyMatch(i -> viewer.equals(i.getComponent())), "plan.txt opened in the viewer");
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("getItemInfo/d" + planDoc.id)));
        app.current().finish();
        app.settle();
        downloaded.finish();
        app.settle();
        DocsCalls.Item up = DocsCalls.child(server, me, MINE, "report.txt");
        assertNotNull(DocsCalls.names(server, me, MINE).toString(), up);
        assertArrayEquals(report, TransferCalls.stored(up));
        assertArrayEquals(photo, TransferCalls.stored(DocsCalls.child(server, me, MINE, "photo.png")));

        // A document deleted on the server: the file service refuses it; IoService tries again
        // every 30 seconds and after the tenth refusal marks the task failed.
        DocsCalls.Item gone = DocsCalls.addFile(server, me, MINE, "minutes.txt", content("minutes", 1_000));
        gone.deleted = true;
        IoService.download(1, gone.id, folder, 1_000, "minutes.txt", "1.0", code, 0, null, context);
        // Time passes while the test waits: IoService stores each refusal, then posts its retry
        // 30 seconds on, from the file service's thread.
        waitFor(() -> {
            DocTaskInfo t = task("minutes.txt");
            if (t != null && t.status == -1) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return false;
        }, "the download marked failed");
        assertEquals(10, task("minutes.txt").retry);
        list.finish();
        app.settle();
        Activity again = app.open(new Intent(context, DocTaskActivity.class));
        waitFor(() -> rows(again).size() == 1, "the failed download in the list");
        assertEquals("Download failed", rows(again).get("minutes.txt"));
        assertFalse(Cache.download(context, gone.id, "1.0", code).exists());
    }

    /**
     * Sending a file from the middle generation's share menu (activity.h.MenuImpl.share, as its files
     * list calls it) first downloads it through widget.DownloadDialog and IoService: the older
     * transfer list (IoActivity, tab f.TaskRun) shows it running; once done, it leaves the list and
     * the dialog closes.
     */
    @Test
    public void downloadBeforeSendingAFile() throws Exception {
        TransferCalls.Files files = signInWithPlanHeldHalfWay();
        String code = app.server.serverCode;

        Activity downloads = app.open(new Intent(context, TaskActivity.class));
        MenuImpl.instance(downloads).share(1, planDoc.id, planDoc.parentId, plan.length, "plan.txt", "1.0", code, 0, false);
        app.settle();
        app.click(R.id.tv_share_files);
        waitFor(() -> StartFixture.showingDialog() instanceof DownloadDialog, "the download dialog");
        waitFor(() -> files.halted() == 1, "plan.txt half-way down");

        Activity running = app.open(new Intent(context, IoActivity.class));
        RecyclerView list = running.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, "the running tab");
        TaskRunAdapter.ItemInfo row = ((TaskRunAdapter) list.getAdapter()).getItem(0);
        assertEquals("plan.txt", row.name);
        assertTrue(row.type, row.type.startsWith("Downloading "));

        files.resume();
        waitFor(() -> list.getAdapter().getItemCount() == 0 && !(StartFixture.showingDialog() instanceof DownloadDialog),
                "the download to complete");
        assertArrayEquals(plan, Files.readAllBytes(FileUtils.DocFile(planDoc.id, "1.0", code).toPath()));
    }

    /**
     * A download paused from its row in the transfer list goes on from where it stopped when its
     * row is tapped again.
     */
    @Test
    public void pauseAndResumeADownload() throws Exception {
        TransferCalls.Files files = signInWithPlanHeldHalfWay();
        String code = app.server.serverCode;
        IoService.download(1, planDoc.id, planDoc.parentId, plan.length, "plan.txt", "1.0", code, 0, null, context);
        waitFor(() -> files.halted() == 1, "plan.txt half-way down");

        Activity list = app.open(new Intent(context, DocTaskActivity.class));
        waitFor(() -> rows(list).size() == 1, "the transfer list");
        app.tap(ScreenTexts.rowOf(app, "plan.txt").findViewById(R.id.iv_status));
        waitFor(() -> task("plan.txt").status == 3, "plan.txt paused");

        files.resume();
        app.tap(ScreenTexts.rowOf(app, "plan.txt").findViewById(R.id.iv_status));
        if (StartFixture.showingDialog() != null) app.click(R.id.dialog_positive);
        waitFor(() -> tasks().isEmpty(), "plan.txt to finish after the resume");
        assertArrayEquals(plan, Files.readAllBytes(Cache.download(context, planDoc.id, "1.0", code).toPath()));
    }

    /**
     * A server reached only through its proxy ("<server code>.<proxy host>", here on loopback): the
     * middle generation's initializer finds the proxy route (mode 4) and IoService sends the uploads
     * over WebSocket to the proxy's file port, counting each frame as written against the file's
     * length (a frame header of 6 bytes under 126 bytes of file, else 8).
     */
    @Test
    public void uploadsOverWebSocketThroughTheProxy() throws Exception {
        app = StartFixture.start();
        StubServer server = app.server;
        File sd = Environment.getExternalStorageDirectory();
        sd.mkdirs();
        byte[] memo = content("memo", 100);
        byte[] scan = content("scan", 50_000);
        // one full frame of 8192 bytes, then a last frame of 100 bytes
        byte[] note = content("note", 8_292);
        Files.write(new File(sd, "memo.txt").toPath(), memo);
        Files.write(new File(sd, "scan.pdf").toPath(), scan);
        Files.write(new File(sd, "note.txt").toPath(), note);
        // the server group names only the proxy route
        server.proxyHost = "localhost";
        MiddleSession.signIn(app);
        context = app.context();
        assertTrue(Servers.connect(context).proxy());

        long folder = DocsCalls.mineRoot(server, app.user).id;
        IoService.upload(folder, server.serverCode, new File(sd, "memo.txt").getPath(), context);
        IoService.upload(folder, server.serverCode, new File(sd, "scan.pdf").getPath(), context);
        IoService.upload(folder, server.serverCode, new File(sd, "note.txt").getPath(), context);
        waitFor(() -> DocsCalls.child(server, app.user, MINE, "note.txt") != null && tasks().isEmpty(),
                "the uploads to complete");
        assertArrayEquals(memo, TransferCalls.stored(DocsCalls.child(server, app.user, MINE, "memo.txt")));
        assertArrayEquals(scan, TransferCalls.stored(DocsCalls.child(server, app.user, MINE, "scan.pdf")));
        assertArrayEquals(note, TransferCalls.stored(DocsCalls.child(server, app.user, MINE, "note.txt")));
    }

    /** Signed in (middle generation) with plan.txt in My documents; its download halts half-way. */
    private TransferCalls.Files signInWithPlanHeldHalfWay() throws Exception {
        app = StartFixture.start();
        plan = content("plan", 40_000);
        planDoc = DocsCalls.addFile(app.server, app.user, MINE, "plan.txt", plan);
        MiddleSession.signIn(app);
        context = app.context();
        TransferCalls.Files files = TransferCalls.of(app.server);
        files.hold();
        return files;
    }

    /** The stored transfers (what IoService keeps and the transfer list reads). */
    private List<DocTaskInfo> tasks() {
        return SQLite.instance(context).getDocTaskDao().list();
    }

    private DocTaskInfo task(String name) {
        for (DocTaskInfo t : tasks()) if (name.equals(t.fileName)) return t;
        return null;
    }

    /** Each row of the list as it is bound: file name and its state text. */
    private static Map<String, String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        DocTaskActivity.TaskAdapter adapter = (DocTaskActivity.TaskAdapter) list.getAdapter();
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            DocTaskActivity.TaskAdapter.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            rows.put(row.tv_name.getText().toString(), row.tv_type.getText().toString());
        }
        return rows;
    }

    /** Runs the IoService commands the app started while waiting. */
    private void waitFor(BooleanSupplier condition, String what) {
        io.waitFor(app, condition, what);
    }

    private static byte[] content(String word, int size) {
        byte[] bytes = new byte[size];
        byte[] w = (word + " ").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < size; i++) bytes[i] = w[i % w.length];
        return bytes;
    }
}
