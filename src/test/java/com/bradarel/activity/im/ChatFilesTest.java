package com.bradarel.activity.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradarel.R;
import com.bradarel.app.Cache;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.MessagesCalls;
import stubserver.StubServer;

/**
 * A chat file and a chat image, fetched from the server and kept on the device; a file whose
 * screen the user leaves before it comes is neither opened nor kept.
 */
@RunWith(ImRunner.class)
public class ChatFilesTest {

    @Test
    public void fetchesAChatFileAndAnImage() throws Exception {
        try (ImApp t = new ImApp()) {
            byte[] notes = "room 4, 10:00".getBytes(StandardCharsets.UTF_8);
            byte[] png = Files.readAllBytes(new File("src/main/res/mipmap/icon.png").toPath());
            MessagesCalls.Message file = t.im.sendFile(t.bob, t.me.id, false, "notes.txt", notes, false);
            MessagesCalls.Message image = t.im.sendFile(t.bob, t.me.id, false, "photo.png", png, true);
            t.openMessages();
            t.waitForText("Bob Li");
            t.tapRow("Bob Li");
            t.app.waitForScreen("ChatActivity");

            // the image row fetches the picture by itself
            File picture = new File(Cache.getImDownloadFilePath(t.app.app, image.id));
            t.waitFor(picture::exists, "the image fetched");
            assertArrayEquals(png, Files.readAllBytes(picture.toPath()));

            t.waitForText("notes.txt");
            t.app.tap(t.inRow("notes.txt", R.id.tv_open));
            t.app.waitForScreen("FileActivity");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // it opens the file 200 ms after it shows
            File saved = new File(Cache.getImDownloadFilePath(t.app.app, file.id));
            t.waitFor(() -> saved.length() == notes.length, "the file saved");
            assertArrayEquals(notes, Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void leavingTheFileScreenDropsItsFetch() throws Exception {
        try (ImApp t = new ImApp()) {
            byte[] notes = "room 4, 10:00".getBytes(StandardCharsets.UTF_8);
            MessagesCalls.Message file = t.im.sendFile(t.bob, t.me.id, false, "notes.txt", notes, false);
            CountDownLatch left = new CountDownLatch(1); // the server answers once the user has left the screen
            t.app.server.open("GET", "services2/im/downloadTalkFile/{fileId}", r -> {
                left.await(5, TimeUnit.SECONDS);
                return StubServer.Reply.bytes(notes, "application/octet-stream").attachment("notes.txt");
            });
            t.openMessages();
            t.waitForText("Bob Li");
            t.tapRow("Bob Li");
            t.app.waitForScreen("ChatActivity");
            t.waitForText("notes.txt");
            t.app.tap(t.inRow("notes.txt", R.id.tv_open));
            t.app.waitForScreen("FileActivity");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            t.waitFor(() -> t.app.server.requests().stream().anyMatch(r -> r.contains("downloadTalkFile")), "the fetch");
            t.app.click(R.id.iv_back);
            t.app.waitForScreen("ChatActivity");
            left.countDown();
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                t.app.step();
            }
            // nothing is opened for a screen the user has left, and no file is kept from the dropped fetch
            assertNull(StartFixture.showingDialog());
            assertFalse(new File(Cache.getImDownloadFilePath(t.app.app, file.id)).exists());
        }
    }
}
