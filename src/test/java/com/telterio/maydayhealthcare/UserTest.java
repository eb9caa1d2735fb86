/*
 * Plain JUnit checks, with no Android runner, of how User builds the name, matches excluded
 * titles, looks up availability by day and counts unread messages.
 */
package com.telterio.maydayhealthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telterio.maydayhealthcare.model.Message;
import com.telterio.maydayhealthcare.model.User;
import com.telterio.maydayhealthcare.util.UserInterfaceUtils;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** The rules of User that the home screen and the calendar rest on. */
public class UserTest {

    @Test
    public void nameJoinsWhatThereIs() {
        User user = new User();
        // With neither part set the name is empty, and with one part alone it has no stray space.
        assertEquals("", user.getName());
        user.setSurname("Carter");
        assertEquals("Carter", user.getName());
        user.setFirstName("Jane");
        assertEquals("Jane Carter", user.getName());
        user.setSurname(null);
        assertEquals("Jane", user.getName());
    }

    @Test
    public void excludedTitlesIgnoreCaseAndSpaces() {
        // A null title counts as excluded; other titles are matched after trimming and without
        // regard to case.
        assertTrue(User.isExcluded(null));
        assertTrue(User.isExcluded(" Training "));
        assertTrue(User.isExcluded("CRB Expiry"));
        assertTrue(User.isExcluded("fitness to work"));
        assertFalse(User.isExcluded("Early"));
    }

    @Test
    public void unsyncedAvailabilityWinsUntilTheSyncCompletes() {
        User user = new User();
        // getCalendar takes day, zero-based month and year, so month 4 is the fifth month in the
        // key below.
        Date day = UserInterfaceUtils.getCalendar(3, 4, 2026).getTime();
        assertNull(user.getAvailabilityForDate(null));
        assertNull(user.getAvailabilityForDate(day));
        user.getAvailability().put("2026-05-03", "Early");
        assertEquals("Early", user.getAvailabilityForDate(day));
        user.getUnsyncedAvailability().put("2026-05-03", "Night");
        // An unsynced entry overrides a synced one for the same day.
        assertEquals("Night", user.getAvailabilityForDate(day));

        // syncComplete moves the unsynced entries into availability, overwriting older values, and
        // empties the unsynced map.
        user.syncComplete();

        assertTrue(user.getUnsyncedAvailability().isEmpty());
        assertEquals("Night", user.getAvailability().get("2026-05-03"));
    }

    @Test
    public void unreadCountIgnoresCase() {
        User user = new User();
        Message unread = new Message();
        unread.setStatus("UNREAD");
        Message sent = new Message();
        sent.setStatus("sent");
        user.setMessages(Arrays.asList(unread, sent));
        // Status is compared without regard to case, and a null message list counts as zero.
        assertEquals(1, user.getUnreadMessagesCount());
        user.setMessages(null);
        assertEquals(0, user.getUnreadMessagesCount());
    }
}
