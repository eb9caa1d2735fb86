package com.telterio.maydayhealthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import com.parse.ParseInstallation;
import com.telterio.maydayhealthcare.activities.ForgottenPasswordActivity;
import com.telterio.maydayhealthcare.activities.HomeActivity;
import com.telterio.maydayhealthcare.activities.RegisterActivity;
import com.telterio.maydayhealthcare.model.User;
import com.telterio.maydayhealthcare.util.StorageUtils;
import com.telterio.maydayhealthcare.webservices.WebService;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    @Test
    public void logInOpensHomeSavesUserAndTagsInstallation() throws Exception {
        Intent next = logIn(StartTest.launch(), EMAIL, PASSWORD);

        // logIn returns the intent that the login screen started after it finished, which must be
        // the home screen.
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The user is read back from storage rather than from memory, which shows that the log in
        // persisted it.
        User saved = (User) StorageUtils.retrieveObject(RuntimeEnvironment.getApplication(), MyApplication.USER_KEY);
        assertEquals("Jane Carter", saved.getName());
        assertEquals(EMAIL, ParseInstallation.getCurrentInstallation().get("email"));
        // The installation's user_id must equal the saved user's id, which ties this device's
        // installation to that account.
        assertEquals(saved.getId(), ParseInstallation.getCurrentInstallation().get("user_id"));

        // Each request lets go of its connection.
        int open = openFiles();
        // Thirty log ins may add fewer than ten descriptors; a connection kept open by each
        // request would add about thirty.
        for (int i = 0; i < 30; i++) {
            WebService.getInstance().loginUser(RuntimeEnvironment.getApplication(), EMAIL, PASSWORD);
        }
        assertTrue(openFiles() < open + 10);
    }

    @Test
    public void logInWithoutAPermanentSessionIdStoresZero() throws Exception {
        // completeLogin is private, so it is reached by reflection and given a reply whose
        // loginData has an id but no permanent session id.
        Method complete = LoginActivity.class.getDeclaredMethod("completeLogin", JSONObject.class);
        complete.setAccessible(true);
        complete.invoke(StartTest.launch(), new JSONObject("{\"responseCode\": \"1\", \"loginData\": {\"id\": \"7\"}}"));
        // The missing field is stored as the string "0", not as null.
        assertEquals("0", MyApplication.user.getPermanentSessionId());
    }

    @Test
    public void failedLogInsShowTheirErrors() throws Throwable {
        Activity login = StartTest.launch();
        // The same login screen is reused: each failed attempt shows a toast and leaves the screen
        // open, so logIn returns on the toast.
        logIn(login, EMAIL, "wrong");
        assertEquals("Error: Incorrect password", ShadowToast.getTextOfLatestToast());
        logIn(login, "nobody@mayday.example", PASSWORD);
        assertEquals("Error: Incorrect username", ShadowToast.getTextOfLatestToast());
        logIn(login, "sam@mayday.example", "carer2024");
        assertEquals("Error: Your account is inactive", ShadowToast.getTextOfLatestToast());

        // withoutConnection points WebService at a closed local port, so this request fails to
        // connect instead of getting an error reply from the service.
        withoutConnection(() -> logIn(login, EMAIL, PASSWORD));
        assertEquals("Error: Connection error, please try again", ShadowToast.getTextOfLatestToast());
        // A failed log in neither finishes the screen nor sets a user.
        assertTrue(!login.isFinishing() && MyApplication.user == null);
    }

    @Test
    public void nextStartRestoresTheSavedUser() throws Exception {
        logIn(StartTest.launch(), EMAIL, PASSWORD);
        // The process ends: what it held in memory is gone.
        MyApplication.user = null;
        MyApplication.THIS = null;

        Activity login = StartTest.launch();

        // The new launch reloads the user from storage and starts home at once, with no log in.
        assertEquals(EMAIL, MyApplication.user.getEmail());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Reading the saved user lets go of the file.
        int open = openFiles();
        // Thirty reads may add fewer than ten descriptors; a file left open by each read would add
        // about thirty.
        for (int i = 0; i < 30; i++) {
            StorageUtils.retrieveObject(login, MyApplication.USER_KEY);
        }
        assertTrue(openFiles() < open + 10);
    }

    @Test
    public void signUpMailsAPasswordThatLogsIn() throws Exception {
        Activity login = StartTest.launch();
        login.findViewById(R.id.LoginRegisterButton).performClick();
        // next asserts that the login screen started the register screen and opens it.
        RegisterActivity register = next(login, RegisterActivity.class);

        // Each failing sign up leaves the register screen open, so the same one is reused;
        // employee 1003 with 1990 fails on the date, while 1003 with 1988 later succeeds.
        assertEquals("Error: Your employee number and date of birth do not match", signUp(register, "1003", 1990, "priya@mayday.example"));
        assertEquals("Error: Your account is inactive", signUp(register, "1002", 1990, "sam@mayday.example"));
        assertEquals("Error: Your account has already been setup", signUp(register, "1001", 1985, EMAIL));
        ((EditText) register.findViewById(R.id.RegisterEmail2)).setText("priya@mayday.exampel");
        // The confirmation differs from the email by two swapped letters; the toast is read right
        // after the click, with no wait for a worker thread.
        register.findViewById(R.id.RegisterSendButton).performClick();
        assertEquals("Error: The email addresses don't match", ShadowToast.getTextOfLatestToast());
        ((EditText) register.findViewById(R.id.RegisterEmpNo)).setText("");
        // With the employee number emptied, the fill-in check fires, again without waiting.
        register.findViewById(R.id.RegisterSendButton).performClick();
        assertEquals("Please fill in all fields.", ShadowToast.getTextOfLatestToast());
        assertEquals("Sign up successful, please check your email for your new password", signUp(register, "1003", 1988, "priya@mayday.example"));
        // The picked 21 November 1988 is shown as day, month and two-digit year: 21/11/88.
        assertEquals("21/11/88", ((EditText) register.findViewById(R.id.RegisterDob)).getText().toString());
        assertTrue(register.isFinishing());
        JSONObject reply = WebService.getInstance().loginUser(register, "priya@mayday.example", mailedPassword("priya@mayday.example"));
        assertEquals("1", reply.getString("responseCode"));
    }

    /**
     * Fills the form with the employee number, a birth date of 21 November of the given year and
     * the email twice, sends it and returns the toast that follows.
     */
    private static String signUp(RegisterActivity register, String employeeNumber, int yearOfBirth, String email) throws Exception {
        ((EditText) register.findViewById(R.id.RegisterEmpNo)).setText(employeeNumber);
        register.findViewById(R.id.RegisterDob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 10 is November, since DatePicker months are zero-based.
        picker.updateDate(yearOfBirth, 10, 21);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs what the date choice posted to the main looper before the form is read and sent.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) register.findViewById(R.id.RegisterEmail)).setText(email);
        ((EditText) register.findViewById(R.id.RegisterEmail2)).setText(email);
        // Counting toasts first lets waitFor notice a new toast even when its text equals the last
        // one.
        int toasts = ShadowToast.shownToastCount();
        register.findViewById(R.id.RegisterSendButton).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void helpStartsAnEmailToSupportWhenAnEmailAppIsThere() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.RegisterHelpButton).performClick();
        // With no app that handles the email intent, the help button starts nothing.
        assertNull(shadowOf(register).getNextStartedActivity());

        // Registers a compose activity that answers ACTION_SENDTO for mailto, so the help intent
        // now resolves.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(register.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(register.getPackageManager()).addIntentFilterForActivity(mail, filter);
        register.findViewById(R.id.RegisterHelpButton).performClick();

        Intent email = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("support@staffapp.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void forgottenPasswordMailsANewOne() throws Exception {
        Activity login = StartTest.launch();
        login.findViewById(R.id.LoginForgottenPasswordButton).performClick();
        ForgottenPasswordActivity forgotten = next(login, ForgottenPasswordActivity.class);
        EditText email = forgotten.findViewById(R.id.ForgottenPasswordEmail);

        email.setText("nobody@mayday.example");
        forgotten.findViewById(R.id.ForgottenPasswordSendButton).performClick();
        // A count of 1 means the first toast shown in this test, the reply to the unknown address.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Error: Couldn't find that email address, have you signed up to use the app?", ShadowToast.getTextOfLatestToast());

        email.setText("sam@mayday.example");
        forgotten.findViewById(R.id.ForgottenPasswordSendButton).performClick();
        // Success finishes the screen, so the wait is on the finish and the toast is checked after
        // it.
        waitFor(forgotten::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Password reset successful"));
        assertTrue(mailedPassword("sam@mayday.example") != null);
    }

    @Test
    public void logOutClearsTheUserAndShowsLogin() throws Exception {
        HomeActivity home = home();
        WebService.getInstance().getMessages(home);
        // Kept to compare with the session id of the next log in.
        String firstSession = MyApplication.user.getSessionId();
        home.findViewById(R.id.HomeLogoutButton).performClick();

        // Log out must clear the user in memory and in storage and remove both installation keys
        // that the log in set.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(MyApplication.user);
        assertNull(StorageUtils.retrieveObject(home, MyApplication.USER_KEY));
        assertNull(ParseInstallation.getCurrentInstallation().get("email"));
        assertNull(ParseInstallation.getCurrentInstallation().get("user_id"));

        // The next log in keeps the session that the service opens for it.
        logIn(StartTest.launch(), EMAIL, PASSWORD);
        // A different session id shows the new log in's session replaced the old one.
        assertNotEquals(firstSession, MyApplication.user.getSessionId());
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        Activity login = StartTest.launch();
        // Registers tom with a birth date and email, so that a password is mailed and can be used
        // to log in.
        WebService.getInstance().registerUser(login, "1004", "090993", "tom@mayday.example");
        Intent next = logIn(login, "tom@mayday.example", mailedPassword("tom@mayday.example"));
        // The home screen is built from the intent the log in started, so it runs with tom's
        // session.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup();
        // The password is reset elsewhere, which ends this session.
        WebService.getInstance().forgottenPassword(login, "tom@mayday.example");

        // Resuming makes the home screen contact the service; with the session ended, the user is
        // cleared and the login screen is started.
        home.pause().resume();
        waitFor(() -> MyApplication.user == null);

        assertEquals(LoginActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
