/*
 * Opens the app through its manifest launcher entry and checks what the login screen does on
 * start, plus a StorageUtils image round trip. launch() is shared with other tests, which log in
 * from the activity it returns.
 */
package com.telterio.maydayhealthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.parse.ParseInstallation;
import com.telterio.maydayhealthcare.util.StorageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    /** Opens the manifest's launcher activity, as the host does when the user opens the app. */
    public static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's launcher entry, so launch() follows
        // the manifest rather than a fixed class; with no such entry, launcher is null and the
        // next line throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    @Test
    public void opensLoginWithSplashForThreeSeconds() throws Exception {
        // The clock is read before launching, so setup time counts toward the three seconds.
        long start = System.currentTimeMillis();
        Activity activity = launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertNotNull(ParseInstallation.getCurrentInstallation());
        assertTrue(activity instanceof LoginActivity);
        View splash = activity.findViewById(R.id.LoginSplashView);
        assertEquals(View.VISIBLE, splash.getVisibility());
        waitFor(() -> splash.getVisibility() == View.GONE);
        // The splash must stay up for at least 3000 ms of the measured span before it goes.
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }

    @Test
    public void footerHidesWhileTheKeyboardShrinksTheScreen() throws Exception {
        Activity activity = launch();
        View main = activity.findViewById(R.id.MainLayout);
        View footer = activity.findViewById(R.id.FooterView);
        // The full height is measured after setup has laid out the screen. At density 2, the 300dp
        // below is 600 px, so the layout is set to full minus 600.
        int full = main.getHeight();
        assertEquals(View.VISIBLE, footer.getVisibility());

        // The keyboard takes 300dp of the window, and the layout is resized above it.
        main.getLayoutParams().height = full - (int) (300 * activity.getResources().getDisplayMetrics().density);
        main.requestLayout();
        // A shorter layout hides the footer, and restoring the full height shows it again.
        waitFor(() -> footer.getVisibility() == View.GONE);

        main.getLayoutParams().height = full;
        main.requestLayout();
        waitFor(() -> footer.getVisibility() == View.VISIBLE);
    }

    @Test
    public void storedImageComesBack() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);

        StorageUtils.storeImage(bitmap, context, "photo.jpg");
        Bitmap back = StorageUtils.retrieveImage(context, "photo.jpg");

        assertEquals(8, back.getWidth());
        assertEquals(6, back.getHeight());
        // The centre pixel must stay clearly red; the threshold of 200, not 255, allows the stored
        // form to lose some precision.
        assertTrue(Color.red(back.getPixel(4, 3)) > 200);
        // A name that was never stored gives null rather than an exception.
        assertNull(StorageUtils.retrieveImage(context, "never.jpg"));
    }
}
