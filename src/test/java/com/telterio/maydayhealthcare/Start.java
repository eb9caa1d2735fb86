package com.telterio.maydayhealthcare;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host (mvn -q test -Dtest=Start): starts the web-service stand-in, opens
 * the app as a user does and says which screen is showing; with -Demail and -Dpassword it logs in
 * too. Left out of the test run.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("Web service stand-in at " + System.getProperty("maydayhealthcare.baseUrl"));
        Activity activity = StartTest.launch();
        System.out.println("Showing: " + activity.getClass().getSimpleName());
        String email = System.getProperty("email");
        if (email != null) {
            Intent next = logIn(activity, email, System.getProperty("password", ""));
            System.out.println(next != null ? "Showing: " + next.getComponent().getClassName().replaceAll(".*\\.", "")
                    : "Showing: " + activity.getClass().getSimpleName() + ", " + ShadowToast.getTextOfLatestToast());
        }
    }
}
