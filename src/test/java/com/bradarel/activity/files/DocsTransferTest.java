package com.bradarel.activity.files;

import static com.bradarel.activity.files.DocsScreens.MINE;
import static com.bradarel.activity.files.DocsScreens.menu;
import static com.bradarel.activity.files.DocsScreens.tap;
import static com.bradarel.activity.files.DocsScreens.waitForServer;
import static com.bradarel.activity.files.DocsScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import stubserver.DocsCalls;

/** Upload files from the device and download a document to the device. */
@RunWith(RobolectricTestRunner.class)
public class DocsTransferTest {

    /** Two files picked in the device's storage are uploaded into My files. */
    @Test
    public void uploadFromDevice() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            File sd = Environment.getExternalStorageDirectory();
            sd.mkdirs();
            Files.write(new File(sd, "receipt.txt").toPath(), "paid 12".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(sd, "scan.txt").toPath(), "scanned page".getBytes(StandardCharsets.UTF_8));
            DocsCalls.addFile(app.server, app.user, MINE, "notes.txt", "n".getBytes(StandardCharsets.UTF_8));
            DocsScreens.openMine(app);
            waitForText(app, "notes.txt");

            DocsScreens.option(app, R.id.tv_menu_option_add);
            app.click(R.id.layout_menu_option_add_file);
            app.waitForScreen("FilesBrowserActivity");
            waitForText(app, "receipt.txt");
            tap(app, "receipt.txt");
            tap(app, "scan.txt");
            app.click(R.id.tv_send);

            waitForServer(app, MINE, "receipt.txt");
            waitForServer(app, MINE, "scan.txt");
            DocsCalls.Item scan = DocsCalls.child(app.server, app.user, MINE, "scan.txt");
            assertEquals(List.of("1.0"), DocsCalls.versions(scan));
        }
    }

    /** A document saved from its menu lands on the device with the stored content. */
    @Test
    public void downloadToDevice() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            byte[] content = "the minutes of the meeting".getBytes(StandardCharsets.UTF_8);
            DocsCalls.addFile(app.server, app.user, MINE, "minutes.txt", content);
            DocsCalls.addFile(app.server, app.user, MINE, "agenda.txt", "agenda".getBytes(StandardCharsets.UTF_8));
            DocsScreens.openMine(app);
            waitForText(app, "minutes.txt");

            menu(app, "minutes.txt");
            app.click(R.id.layout_menu_save);
            File root = Environment.getExternalStorageDirectory();
            app.waitFor(() -> !holding(root, content).isEmpty(), "minutes.txt on the device");
            // only the chosen document is fetched
            assertTrue(holding(root, "agenda".getBytes(StandardCharsets.UTF_8)).isEmpty());
        }
    }

    /** Files under dir holding exactly these bytes. */
    private static List<File> holding(File dir, byte[] content) {
        List<File> found = new ArrayList<>();
        if (!dir.isDirectory()) return found;
        try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
            walk.map(java.nio.file.Path::toFile)
                    .filter(f -> f.isFile() && f.length() == content.length)
                    .forEach(f -> {
                        try {
                            if (java.util.Arrays.equals(content, Files.readAllBytes(f.toPath()))) found.add(f);
                        } catch (java.io.IOException e) {
                            // being written
                        }
                    });
        } catch (java.io.IOException | java.io.UncheckedIOException e) {
            // not there yet
        }
        return found;
    }
}
