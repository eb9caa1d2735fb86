package com.telterio.maydayhealthcare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseReset;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: each test starts the app as a new process would, and the main looper
 * is run while the app's worker threads answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void resetProcessState() throws Exception {
        ParseReset.reset();
        MyApplication.user = null;
        MyApplication.THIS = null;
        java.lang.reflect.Field splash = LoginActivity.class.getDeclaredField("SHOWN_SPLASH");
        splash.setAccessible(true);
        splash.setBoolean(null, false);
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
