package com.telterio.maydayhealthcare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.parse.ParseReset;
import com.telterio.maydayhealthcare.activities.HomeActivity;
import com.telterio.maydayhealthcare.webservices.WebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.WebServiceStandIn;

/**
 * Base of the app's tests: each test starts the app as a new process would, and the main looper
 * is run while the app's worker threads answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String EMAIL = "jane@mayday.example";
    public static final String PASSWORD = "nurse2024";

    /** What the web-service stand-in logged: the mails it sent, among others. */
    private static final ByteArrayOutputStream STAND_IN_LOG = new ByteArrayOutputStream();
    private static WebServiceStandIn standIn;

    /** One stand-in serves the whole run, since WebService reads its address once. */
    @BeforeClass
    public static void startStandIn() throws Exception {
        if (standIn == null) {
            standIn = new WebServiceStandIn(Path.of("stubs/seed.json"), new PrintStream(STAND_IN_LOG, true));
            System.setProperty("maydayhealthcare.baseUrl", standIn.start(0));
        }
    }

    public static String standInLog() {
        return STAND_IN_LOG.toString();
    }

    /** The password in the last mail that the stand-in sent to this address. */
    public static String mailedPassword(String email) {
        Matcher mail = Pattern.compile("Mail to " + Pattern.quote(email) + ": your new password is (\\S+)").matcher(standInLog());
        String password = null;
        while (mail.find()) {
            password = mail.group(1);
        }
        return password;
    }

    /** Logs in on the login screen and gives the screen that it starts. */
    public static Intent logIn(Activity login, String email, String password) throws Exception {
        ((TextView) login.findViewById(R.id.LoginEmail)).setText(email);
        ((TextView) login.findViewById(R.id.LoginPassword)).setText(password);
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.LoginLoginButton).performClick();
        waitFor(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Opens the app, logs in with the seeded account and gives the home screen. */
    public static HomeActivity home() throws Exception {
        Intent next = logIn(StartTest.launch(), EMAIL, PASSWORD);
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    /** Opens the screen that the activity started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the action with no connection: WebService points at a closed local port meanwhile. */
    public static void withoutConnection(ThrowingRunnable action) throws Throwable {
        Field baseUrl = WebService.class.getDeclaredField("BASE_URL");
        baseUrl.setAccessible(true);
        Object standInUrl = baseUrl.get(null);
        baseUrl.set(null, "http://127.0.0.1:9/");
        try {
            action.run();
        } finally {
            baseUrl.set(null, standInUrl);
        }
    }

    @After
    public void resetProcessState() throws Exception {
        ParseReset.reset();
        MyApplication.user = null;
        MyApplication.THIS = null;
        Field splash = LoginActivity.class.getDeclaredField("SHOWN_SPLASH");
        splash.setAccessible(true);
        splash.setBoolean(null, false);
    }

    /** How many files and sockets this process holds open. */
    public static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
