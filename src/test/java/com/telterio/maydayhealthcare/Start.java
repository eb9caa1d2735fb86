package com.telterio.maydayhealthcare;

import android.app.Activity;

import org.junit.Test;

/**
 * The app's start in its host (mvn -q test -Dtest=Start): opens it as a user does and says which
 * screen is showing. Left out of the test run.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Activity activity = StartTest.launch();
        System.out.println("Showing: " + activity.getClass().getSimpleName());
    }
}
