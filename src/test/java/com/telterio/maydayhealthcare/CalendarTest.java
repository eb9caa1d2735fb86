/*
 * Robolectric tests of the availability calendar: the month grid with joined availability
 * backgrounds, moving between months by buttons and swipes, taps on days, and setting a day's
 * availability, keeping it while offline, uploading it on resume and clearing it again.
 * openCalendar logs in, opens the calendar from home and waits until day 10 has a background, a
 * sign that availability has been drawn. Cells are found by index in a Monday-first grid of six
 * rows of seven, and finishAnimations runs the main looper on so that month changes end before
 * labels are read.
 */
package com.telterio.maydayhealthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telterio.maydayhealthcare.activities.CalendarActivity;
import com.telterio.maydayhealthcare.activities.HomeActivity;
import com.telterio.maydayhealthcare.activities.SelectAvailabilityActivity;
import com.telterio.maydayhealthcare.model.User;
import com.telterio.maydayhealthcare.util.StorageUtils;
import com.telterio.maydayhealthcare.util.UserInterfaceUtils;
import com.telterio.maydayhealthcare.webservices.WebService;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CalendarTest extends AppTest {

    /**
     * The six row layouts of the grid, top to bottom; a cell's index divided by 7 picks one of
     * them.
     */
    private static final int[] ROWS = {R.id.CalendarRow1, R.id.CalendarRow2, R.id.CalendarRow3, R.id.CalendarRow4, R.id.CalendarRow5, R.id.CalendarRow6};

    /**
     * Taken when the test instance is built, so each test works with the month current at its
     * start.
     */
    private final Calendar today = UserInterfaceUtils.getCalendar();

    private ActivityController<CalendarActivity> openCalendar() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.HomeAvailabilityButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CalendarActivity> calendar = Robolectric.buildActivity(CalendarActivity.class, intent).setup();
        // The wait ends once day 10 has a drawn background, since the tests expect availability on
        // that day.
        waitFor(() -> background(calendar.get(), 10) != 0);
        return calendar;
    }

    /** The cell of a day of this month, in a Monday-first grid. */
    private View cell(CalendarActivity calendar, int day) {
        // Example: if the first is a Wednesday, its index is 2, so day 10 is at index 11.
        return cellAt(calendar, firstIndex(UserInterfaceUtils.getCalendar(1, today.get(Calendar.MONTH), today.get(Calendar.YEAR))) + day - 1);
    }

    private static View cellAt(CalendarActivity calendar, int index) {
        // index / 7 picks the row and index % 7 the column; index 11 is CalendarRow2, child 4, the
        // fifth cell.
        return ((ViewGroup) calendar.findViewById(ROWS[index / 7])).getChildAt(index % 7);
    }

    /** The grid index of the first of the month. */
    private static int firstIndex(Calendar first) {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7; adding 5 modulo 7 maps Monday 2 to 0,
        // Wednesday 4 to 2 and Sunday 1 to 6.
        return (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private int background(CalendarActivity calendar, int day) {
        View cell = cell(calendar, day);
        // 0 for no background, otherwise the drawable resource the background was made from.
        return cell.getBackground() == null ? 0 : shadowOf(cell.getBackground()).getCreatedFromResId();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void finishAnimations() {
        // Two one-second rounds let a month-change animation and whatever it posts when it ends
        // both complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Down, move and up drift only 4 pixels vertically, so the horizontal distance dominates; from
     * 300 to 20 is 280 pixels to the left.
     */
    private static void swipe(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 102, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, 104, 0));
        finishAnimations();
    }

    @Test
    public void calendarShowsTheMonthWithJoinedAvailabilityAndMovesByButtonsAndSwipes() throws Exception {
        CalendarActivity calendar = openCalendar().get();
        String thisMonth = UserInterfaceUtils.getSimpleDateFormat("MMMM yyyy").format(today.getTime());
        assertEquals(thisMonth, text(calendar.findViewById(R.id.CalendarMonthLabel)));
        assertEquals("1", text(cell(calendar, 1).findViewById(R.id.CalendarItemText)));
        // Days 10 to 12 form one run: rounded at its left end, square in the middle and rounded at
        // its right end, while day 20 stands alone, rounded on both sides, and day 14 has none.
        assertEquals(R.drawable.left_rounded, background(calendar, 10));
        assertEquals(R.drawable.rounded_none, background(calendar, 11));
        assertEquals(R.drawable.right_rounded, background(calendar, 12));
        assertEquals(0, background(calendar, 14));
        assertEquals(R.drawable.rounded, background(calendar, 20));

        // A tap on the grid still reaches the day.
        View grid = calendar.findViewById(R.id.CalendarMainLayout);
        int[] gridAt = new int[2];
        int[] cellAt = new int[2];
        grid.getLocationInWindow(gridAt);
        cell(calendar, 10).getLocationInWindow(cellAt);
        // Touch coordinates are relative to the grid, so the cell's window position minus the
        // grid's, plus 5 pixels, lands just inside day 10.
        float x = cellAt[0] - gridAt[0] + 5;
        float y = cellAt[1] - gridAt[1] + 5;
        long time = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UserInterfaceUtils.getSimpleDateFormat("EEEE dd MMMM yyyy").format(
                UserInterfaceUtils.getCalendar(10, today.get(Calendar.MONTH), today.get(Calendar.YEAR)).getTime()),
                text(calendar.findViewById(R.id.CalendarSelectedDateLabel)));
        // The selected day shows its availability name, and both the edit and the add buttons are
        // shown.
        assertEquals("Early", text(calendar.findViewById(R.id.CalendarSelectedDateAvailability)));
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.CalendarSelectedDateEditButton).getVisibility());
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.CalendarSelectedDateAddButton).getVisibility());

        // MONTH is zero-based, so MONTH + 1 presses reach December of last year; in March, MONTH
        // 2, that is three presses.
        for (int i = 0; i <= today.get(Calendar.MONTH); i++) {
            calendar.findViewById(R.id.CalendarPreviousButton).performClick();
            finishAnimations();
        }
        assertEquals("December " + (today.get(Calendar.YEAR) - 1), text(calendar.findViewById(R.id.CalendarMonthLabel)));
        // Changing month hides the selected-date details.
        assertEquals(View.GONE, calendar.findViewById(R.id.CalendarSelectedDateLabel).getVisibility());
        calendar.findViewById(R.id.CalendarNextButton).performClick();
        finishAnimations();
        assertEquals("January " + today.get(Calendar.YEAR), text(calendar.findViewById(R.id.CalendarMonthLabel)));

        // A swipe to the left moves on a month, a swipe to the right moves back.
        swipe(grid, 300, 20);
        assertEquals("February " + today.get(Calendar.YEAR), text(calendar.findViewById(R.id.CalendarMonthLabel)));
        swipe(grid, 20, 300);
        assertEquals("January " + today.get(Calendar.YEAR), text(calendar.findViewById(R.id.CalendarMonthLabel)));
    }

    @Test
    public void aDayTappedInAnotherMonthLeavesItsBlankCellsBlank() throws Exception {
        CalendarActivity calendar = openCalendar().get();
        Calendar month = UserInterfaceUtils.getCalendar(1, today.get(Calendar.MONTH), today.get(Calendar.YEAR));
        int first = firstIndex(month);
        int length = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Selects the first or last day of this month, whose cell is blank in a month to come.
        for (int months = 1; ; months++) {
            month.add(Calendar.MONTH, 1);
            int start = firstIndex(month);
            // Day 1 if this month starts further into the grid than that month, the last day if
            // this month ends further on than that month does, else 0 and the search goes on; if
            // this month starts at 2 and the next at 5, day 1's index 2 is blank next month.
            int day = first < start ? 1 : first + length > start + month.getActualMaximum(Calendar.DAY_OF_MONTH) ? length : 0;
            if (day > 0) {
                cell(calendar, day).performClick();
                for (int i = 0; i < months; i++) {
                    calendar.findViewById(R.id.CalendarNextButton).performClick();
                    finishAnimations();
                }
                // Tapping that month's first day must not redraw the cell of the day chosen
                // earlier, which stays blank there.
                cellAt(calendar, start).performClick();
                View blank = cellAt(calendar, first + day - 1);
                assertEquals("", text(blank.findViewById(R.id.CalendarItemText)));
                // A blank cell must have no click listener, so it cannot be selected.
                assertFalse(blank.hasOnClickListeners());
                return;
            }
        }
    }

    @Test
    public void setAvailabilityIsKeptUploadedAndReloaded() throws Throwable {
        ActivityController<CalendarActivity> controller = openCalendar();
        CalendarActivity calendar = controller.get();
        // Keys are yyyy-MM-dd in the fixed locale, as in the service's start field.
        String key = UserInterfaceUtils.getSimpleDateFormat("yyyy-MM-dd").format(
                UserInterfaceUtils.getCalendar(25, today.get(Calendar.MONTH), today.get(Calendar.YEAR)).getTime());

        choose(calendar, R.id.CalendarSelectedDateAddButton, null, R.id.SelectAvailabilityTwilight);
        // Twilight is held as unsynced both in memory and in the saved user until an upload
        // succeeds.
        assertEquals("Twilight", MyApplication.user.getUnsyncedAvailability().get(key));
        assertEquals("Twilight", ((User) StorageUtils.retrieveObject(calendar, MyApplication.USER_KEY)).getUnsyncedAvailability().get(key));

        // No connection: the choice is kept for the next time.
        withoutConnection(() -> {
            // The resume starts an upload; its failure shows a toast and keeps the entry.
            controller.pause().resume();
            waitFor(() -> "Upload availability failed, connection error".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertEquals("Twilight", MyApplication.user.getUnsyncedAvailability().get(key));

        controller.pause().resume();
        // With the connection back, the resume starts the upload at once and shows this toast.
        assertEquals("Uploading availability...", ShadowToast.getTextOfLatestToast());
        // The upload empties the unsynced map and day 25 is then drawn as a lone rounded day.
        waitFor(() -> MyApplication.user.getUnsyncedAvailability().isEmpty() && background(calendar, 25) == R.drawable.rounded);
        assertEquals("Twilight", serviceAvailability(calendar, key));

        // Changing the day to None and uploading removes it from the service and from the user's
        // availability.
        choose(calendar, R.id.CalendarSelectedDateEditButton, R.id.SelectAvailabilityTwilight, R.id.SelectAvailabilityNone);
        controller.pause().resume();
        waitFor(() -> MyApplication.user.getUnsyncedAvailability().isEmpty() && background(calendar, 25) == 0);
        assertNull(serviceAvailability(calendar, key));
        assertNull(MyApplication.user.getAvailability().get(key));
    }

    /** The service's availability for the day, or null. */
    private static String serviceAvailability(CalendarActivity calendar, String day) throws Exception {
        JSONArray days = WebService.getInstance().getAvailability(calendar);
        for (int i = 0; i < days.length(); i++) {
            // Entries are matched by their start date; the title holds the availability name.
            if (day.equals(days.getJSONObject(i).getString("start"))) {
                return days.getJSONObject(i).getString("title");
            }
        }
        return null;
    }

    /** Selects day 25, opens the option list from the given button, checks which option shows as chosen, and picks one. */
    private void choose(CalendarActivity calendar, int button, Integer shownOption, int option) {
        // Day 25 is selected first, so the button opens the options for that day.
        cell(calendar, 25).performClick();
        calendar.findViewById(button).performClick();
        Intent intent = shadowOf(calendar).getNextStartedActivity();
        SelectAvailabilityActivity select = Robolectric.buildActivity(SelectAvailabilityActivity.class, intent).setup().get();
        if (shownOption != null) {
            assertTrue(select.findViewById(shownOption).isSelected());
        }
        // The none option's label must read None.
        assertEquals("None", ((Button) select.findViewById(R.id.SelectAvailabilityNone)).getText().toString());
        select.findViewById(option).performClick();
        assertTrue(select.findViewById(option).isSelected());
        select.findViewById(R.id.SelectAvailabilityDone).performClick();
        // Done finishes the option screen after the choice is made.
        assertTrue(select.isFinishing());
    }
}
