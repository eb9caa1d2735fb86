/*
 * Static helpers shared by the screens: long toasts, a blank-text test, date formats and calendars
 * built in one fixed locale, and reads and writes of keys on the current Parse installation. Each
 * write is followed by a background save, so the calling thread does not wait for it.
 */
package com.telterio.maydayhealthcare.util;

import android.content.Context;
import android.widget.Toast;

import com.parse.ParseInstallation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UserInterfaceUtils {

    /**
     * One locale for every date in the app, so that yyyy-MM-dd keys match the service's dates.
     */
    private static final Locale LOCALE = Locale.UK;

    /**
     * Private, so the class is only used through its static methods.
     */
    private UserInterfaceUtils() {
    }

    public static void showToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * True for null, empty, or spaces only.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static SimpleDateFormat getSimpleDateFormat(String pattern) {
        return new SimpleDateFormat(pattern, LOCALE);
    }

    public static Calendar getCalendar() {
        return Calendar.getInstance(LOCALE);
    }

    /**
     * month is zero-based, as in Calendar; the time is midnight.
     */
    public static Calendar getCalendar(int day, int month, int year) {
        Calendar calendar = getCalendar();
        // Without clear() the hour, minute, second and millisecond of the current moment would
        // remain, since set(year, month, day) leaves those fields as they are.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    public static void setParseObject(Object value, String key) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(key, value);
        // Returns without waiting for the save, so callers go on before the server holds the
        // value.
        installation.saveInBackground();
    }

    public static void setParseBoolean(boolean value, String key) {
        // The boolean is autoboxed and stored like any other value.
        setParseObject(value, key);
    }

    public static void removeParseObject(String key) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.remove(key);
        installation.saveInBackground();
    }

    public static Object getParseObject(String key) {
        return ParseInstallation.getCurrentInstallation().get(key);
    }
}
