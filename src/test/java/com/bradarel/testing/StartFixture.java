package com.bradarel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.bradarel.R;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ServerInfo;
import com.bradarel.model.LoginStatus;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubserver.StubServer;

/**
 * The program from its start, against the stubs/ server, for the Robolectric tests.
 *
 * <pre>
 *   try (StartFixture app = StartFixture.start()) {       // server on 127.0.0.1, one user, app pointed at it
 *       Activity main = app.signInToMain();                // StartActivity -> LoginActivity -> MainActivity
 *       app.click(R.id.layout_main_bottom_tab_settings);   // then go on the way the app does
 *       app.waitFor(() -> ..., "what we wait for");
 *       List&lt;String&gt; texts = StartFixture.visibleTexts(app.current());
 *   }
 * </pre>
 * Activities the app starts (startActivity, with any flags) are followed: the fixture creates
 * each started activity from the intent the app built, and destroys the ones that finished.
 * The main looper is PAUSED (Robolectric's default): {@link #idle()} runs what is due on it,
 * {@link #waitFor} keeps idling (and following) while the app's background calls to the stub
 * server run, until a condition holds or a bounded time passes.
 */
public final class StartFixture implements Closeable {

    public static final String START = "com.bradarel.activity.StartActivity";
    public static final String LOGIN = "com.bradarel.activity.LoginActivity";
    public static final String MAIN = "com.bradarel.activity.MainActivity";

    /** The user every fixture gives the server. */
    public static final String ACCOUNT = "alice";
    public static final String PASSWORD = "Secret-123";
    public static final String NAME = "Alice Chen";

    /** Default bound of {@link #waitFor}. */
    public static final long TIMEOUT_MS = 20_000;

    public final StubServer server;
    public final StubServer.User user;
    public final Application app;
    private final File dir;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final java.util.Set<Activity> paused = new java.util.HashSet<>();
    /** What the app started in other apps (an editor, a viewer, a chooser), oldest first. */
    public final List<Intent> toOtherApps = new ArrayList<>();

    private StartFixture(File dir) {
        this.dir = dir;
        this.app = RuntimeEnvironment.getApplication();
        initializeWorkManager(app);
        forgetFileProviderRoots();
        // Robolectric keeps the public folders (Download, ...) outside its external storage folder;
        // on a device they lie inside it, where the app's FileProvider root (external-path) is.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        this.server = StubServer.start(new File(dir, "server"));
        this.user = server.addUser(ACCOUNT, PASSWORD, NAME);
    }

    /**
     * What androidx.startup's InitializationProvider does on a device at process start (Robolectric
     * does not run it): WorkManager with its default configuration. Robolectric keeps static state
     * from test to test, so each test's application gets a WorkManager of its own; otherwise the
     * workers would run on the first test's context (its server setting and sign-in).
     */
    static void initializeWorkManager(Context context) {
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    /**
     * FileProvider keeps the roots it read from the paths resource in a static cache; Robolectric
     * keeps static state from test to test, and each test's application has folders of its own.
     */
    static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            synchronized (cache.get(null)) {
                ((java.util.Map<?, ?>) cache.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the stub server with one user ({@link #ACCOUNT} / {@link #PASSWORD}) and points the
     * app's server setting at it. Set up the server more (settings, users, offers) before
     * {@link #launch()}.
     */
    public static StartFixture start() {
        try {
            return new StartFixture(Files.createTempDirectory("start-fixture").toFile()).pointAppAtServer();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's own server setting (Preferences.Connect: current code and server list) set to the
     * stub server's 127.0.0.1 port, as the server-setting screen stores it; the device has granted
     * storage. The bundled res/raw/server is then not used.
     */
    public StartFixture pointAppAtServer() {
        Map<String, Object> info = server.serverInfo();
        ServerInfo s = new ServerInfo();
        s.serverId = ((Number) info.get("serverId")).longValue();
        s.serverCode = (String) info.get("serverCode");
        s.serverName = (String) info.get("serverName");
        s.webContext = (String) info.get("webContext");
        s.localString = (String) info.get("localString");
        s.remoteString = "";
        s.hostnameString = "";
        s.proxyString = "";
        s.useSSL = false;
        ArrayList<ServerInfo> list = new ArrayList<>();
        list.add(s);
        Preferences.Connect.setCode(s.serverCode, app);
        Preferences.Connect.setServer(list, app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        return this;
    }

    /** Stores a signed-in account with auto sign-in on, as the sign-in screen does. */
    public StartFixture storeAutoLogin(String account, String password) {
        Preferences.Auth.setLoginStatus(new LoginStatus(true, true, account, password), app);
        return this;
    }

    // ------------------------------------------------------------------ launching and following

    /** Launches StartActivity as the launcher does and follows the app until it settles. */
    public Activity launch() {
        return launch(null);
    }

    /** Launches StartActivity with these extras (as another app's sign-in hand-over does). */
    public Activity launch(android.os.Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(app, START);
        if (extras != null) intent.putExtras(extras);
        open(intent);
        settle();
        return current();
    }

    /**
     * Signs in from the start: launches StartActivity; on the sign-in screen enters
     * {@link #ACCOUNT} / {@link #PASSWORD} and taps the sign-in button; waits until MainActivity
     * shows and returns it.
     */
    public Activity signInToMain() {
        Activity activity = launch();
        waitFor(() -> isAt(LOGIN) || isAt(MAIN), "the sign-in or main screen");
        if (isAt(LOGIN)) {
            signIn(ACCOUNT, PASSWORD);
        }
        waitFor(() -> isAt(MAIN), "the main screen after signing in");
        settle();
        return current();
    }

    /** On the sign-in screen: types the account and password and taps the sign-in button. */
    public void signIn(String account, String password) {
        Activity login = current();
        ((EditText) login.findViewById(R.id.eTxt_account)).setText(account);
        ((EditText) login.findViewById(R.id.eTxt_password)).setText(password);
        click(R.id.btn_login);
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                // a new task in place of the old one: the screens in it go
                for (ActivityController<? extends Activity> c : controllers) {
                    if (!c.get().isFinishing()) c.get().finish();
                }
            }
            Activity top = current();
            if (top != null && !top.isFinishing()) {
                controllerOf(top).pause();
                paused.add(top);
            }
            controllers.add(controller);
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + intent, e);
        }
    }

    /**
     * One round: runs what is due on the main looper, opens the activities the app started and
     * destroys those that finished. True when something happened.
     */
    public boolean step() {
        boolean changed = false;
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
                changed = true;
            } else {
                toOtherApps.add(next); // choosers, viewers and editors of other apps
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
            Activity a = c.get();
            if (a.isFinishing() && !a.isDestroyed()) {
                if (paused.remove(a)) c.stop().destroy();
                else c.pause().stop().destroy();
                controllers.remove(c);
                changed = true;
            }
        }
        Activity top = current();
        if (top != null && paused.remove(top)) {
            controllerOf(top).resume(); // back on top after the one above it finished
            changed = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return changed;
    }

    /** Steps until nothing more happens on the main thread. */
    public void settle() {
        for (int i = 0; i < 50 && step(); i++) {
            // keep going
        }
    }

    /** Runs what is due on the main looper now. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps stepping (main looper, started activities) while background calls run, until the
     * condition holds; fails after {@link #TIMEOUT_MS}.
     */
    public void waitFor(BooleanSupplier condition, String what) {
        waitFor(condition, what, TIMEOUT_MS);
    }

    public void waitFor(BooleanSupplier condition, String what, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited " + timeoutMs + " ms for " + what + "; at "
                        + (current() == null ? "no screen" : current().getClass().getName())
                        + " showing " + visibleTexts(current()) + "; server calls " + server.requests());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the screen on top is the named activity (simple or full class name). */
    public Activity waitForScreen(String name) {
        waitFor(() -> isAt(name), name);
        settle();
        return current();
    }

    // ------------------------------------------------------------------ the screen

    /** The activity on top: the newest one not finishing, or null. */
    public Activity current() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity a = controllers.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /** Whether the activity on top has this class (simple or full name). */
    public boolean isAt(String name) {
        Activity a = current();
        return a != null && (a.getClass().getName().equals(name) || a.getClass().getSimpleName().equals(name));
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : controllers) {
            if (c.get() == activity) return c;
        }
        throw new IllegalStateException("not followed: " + activity);
    }

    /** Taps the view with this id on the top screen (or the showing dialog) and steps. */
    public void click(int id) {
        View view = find(id);
        if (view == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id)
                    + " on " + current() + " showing " + visibleTexts(current()));
        }
        tap(view);
    }

    /** Taps the view as a user does, so only one a user sees (see {@link #seen}), and steps. */
    public void tap(View view) {
        seen(view);
        if (view.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent(); // a list row: the list takes the tap
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        step();
    }

    /** Presses and releases the device's back key on the top screen. */
    public void pressBack() {
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Long-presses the view as a user does, so only a shown one, and steps. */
    public void press(View view) {
        seen(view);
        view.performLongClick();
        step();
    }

    /** Touches a shown view at x (pixels from its left, half-way down) and lets go, as a user moves a slider; steps. */
    public void touch(View view, float x) {
        seen(view);
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
        step();
    }

    /**
     * Refuses a view a user can't see: not shown (it or a parent not VISIBLE), with no size on
     * screen (it or a parent 0 px wide or high), or showing nothing (no text, picture or
     * background, and no shown child that shows one).
     */
    private void seen(View view) {
        String why = !view.isShown() ? "not shown" : !sized(view) ? "no size on screen"
                : !showsSomething(view) ? "showing nothing" : null;
        if (why != null) {
            throw new AssertionError(why + ": " + view + " on " + current() + " showing " + visibleTexts(current()));
        }
    }

    private static boolean sized(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (((View) v).getWidth() <= 0 || ((View) v).getHeight() <= 0) return false;
        }
        return true;
    }

    private static boolean showsSomething(View view) {
        if (view.getBackground() != null || view instanceof CompoundButton) return true;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (t.getText().toString().trim().length() > 0 || (t.getHint() != null && t.getHint().length() > 0)) return true;
            for (Drawable d : t.getCompoundDrawables()) if (d != null) return true;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && child.getWidth() > 0 && child.getHeight() > 0
                        && showsSomething(child)) return true;
            }
        }
        return false;
    }

    /** The view with this id in the showing dialog, else on the top screen; null if none. */
    public View find(int id) {
        Dialog dialog = showingDialog();
        if (dialog != null && dialog.getWindow() != null) {
            View v = dialog.getWindow().getDecorView().findViewById(id);
            if (v != null) return v;
        }
        Activity a = current();
        return a == null ? null : a.findViewById(id);
    }

    /** The dialog showing now, or null. */
    public static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of the newest toast, or null. */
    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The texts a user sees: of every shown TextView (buttons, edits' text or hint) on the
     * activity, then on a showing dialog, in layout order.
     */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        if (activity != null && activity.getWindow() != null) {
            collect(activity.getWindow().getDecorView(), texts);
        }
        Dialog dialog = showingDialog();
        if (dialog != null && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The texts of the shown TextViews under a view. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence text = t.getText();
            if ((text == null || text.length() == 0) && view instanceof EditText) text = t.getHint();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public Context context() {
        return app;
    }

    /**
     * Lets the middle generation's requests under way (its sign-ins run on after a short test) end
     * and be delivered in this test, then drops its queue: a later delivery would reach the next
     * test's application.
     */
    private static void endVolley() {
        for (int round = 0; round < 3; round++) {
            try {
                java.lang.reflect.Field helper = com.bradarel.webservice.VolleyHelper.class.getDeclaredField("mHelper");
                java.lang.reflect.Field queue = com.bradarel.webservice.VolleyHelper.class.getDeclaredField("mQueue");
                java.lang.reflect.Field executor = com.android.volley.RequestQueue.class.getDeclaredField("mExecutor");
                helper.setAccessible(true);
                queue.setAccessible(true);
                executor.setAccessible(true);
                Object h = helper.get(null);
                if (h == null) return;
                java.util.concurrent.ExecutorService e = (java.util.concurrent.ExecutorService) executor.get(queue.get(h));
                com.bradarel.webservice.VolleyHelper.destroy();
                if (e != null) e.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS);
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException ignored) {
                // a delivery to screens already torn down does not fail the test
            }
        }
    }

    /** Stops the server, destroys the followed activities and removes the fixture's files. */
    @Override
    public void close() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                Activity a = controllers.get(i).get();
                if (a.isDestroyed()) continue;
                if (paused.contains(a)) controllers.get(i).stop().destroy();
                else controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // an activity that can't be torn down cleanly does not fail the test
            }
        }
        controllers.clear();
        endVolley();
        server.stop();
        try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
            walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (Exception ignored) {
            // temp files left behind are harmless
        }
    }
}
