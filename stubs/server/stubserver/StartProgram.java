/*
 * Stands for: the device the program runs on (the host stand-in). The start command,
 * `mvn -B -q test -Pstart`, runs this class alone: it starts the stub server on a loopback port,
 * gives it a user, points the app's server setting at it, launches StartActivity under
 * Robolectric, signs in on the sign-in screen the way a user does, and prints the visible texts
 * of each screen it reaches. It is left out of the normal test run (its name is no test name).
 */
package stubserver;

import static org.junit.Assert.fail;

import android.app.Activity;

import com.bradarel.testing.StartFixture;

import org.junit.AssumptionViolatedException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    private static void print(String title, Activity screen) {
        System.out.println("== " + title + " (" + (screen == null ? "no screen" : screen.getClass().getSimpleName()) + ")");
        for (String text : StartFixture.visibleTexts(screen)) {
            System.out.println("   " + text);
        }
    }

    @Test
    public void start() {
        StartFixture app;
        try {
            app = StartFixture.start();
        } catch (AssumptionViolatedException e) {
            fail("The program can't start: " + e.getMessage());
            return;
        }
        try {
            System.out.println("== stub server at " + app.server.url() + " with user "
                    + StartFixture.ACCOUNT + " / " + StartFixture.PASSWORD);
            Activity screen = app.launch();
            app.waitFor(() -> app.isAt(StartFixture.LOGIN) || app.isAt(StartFixture.MAIN),
                    "the sign-in or main screen");
            screen = app.current();
            print("start", screen);
            if (app.isAt(StartFixture.LOGIN)) {
                app.signIn(StartFixture.ACCOUNT, StartFixture.PASSWORD);
                app.waitForScreen(StartFixture.MAIN);
            }
            print("signed in as " + StartFixture.ACCOUNT, app.current());
        } finally {
            app.close();
        }
    }
}
