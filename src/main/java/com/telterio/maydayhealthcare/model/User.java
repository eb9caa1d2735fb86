/*
 * Holds one user's profile, session ids, messages and day-by-day availability text, and implements
 * Serializable so an object stream can write the whole user out and read it back. Availability
 * lives in two maps keyed by "yyyy-MM-dd" date strings: a synced one and an unsynced one for local
 * edits. getAvailabilityForDate reads the unsynced map first and falls back to the synced one.
 * syncComplete merges unsynced entries into the synced map and then empties the unsynced map. The
 * date formatter and the list of excluded titles are static and are built on first use.
 */
package com.telterio.maydayhealthcare.model;

import com.telterio.maydayhealthcare.util.UserInterfaceUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class User implements Serializable {


    /**
     * Built once by setupFormatter; its "yyyy-MM-dd" pattern is the key format of both
     * availability maps, so a key stored in any other format is never found by
     * getAvailabilityForDate.
     */
    private static SimpleDateFormat dayMonthYearFormatter;
    /**
     * Lower-case, trimmed titles that isExcluded matches against; filled on the first isExcluded
     * call.
     */
    private static List<String> EXCLUDED_AVAILABILITIES;

    private String id;

    private String firstName;

    private String surname;

    private String email;

    private String sessionId;

    /**
     * Starts empty, but setMessages can replace it with null, which getUnreadMessagesCount guards
     * against.
     */
    private List<Message> messages = new ArrayList<Message>();

    private Map<String, String> availability = new HashMap<String, String>();

    // Allows user to make a change to their availability prior to a successful sync with server
    private Map<String, String> unsyncedAvailability = new HashMap<String, String>();

    private String permanentSessionId;

    /**
     * Adds the space only when both parts are non-null: "Ann" and "Lee" give "Ann Lee", "Ann" and
     * null give "Ann", and both null give an empty string, never null.
     */
    public String getName() {
        String concatName = "";
        if (firstName != null) {
            concatName += (firstName) + (surname != null ? " " : "");
        }
        if (surname != null) {
            concatName += surname;
        }
        return concatName;
    }

    /**
     * A null title counts as excluded; otherwise the title is lower-cased and trimmed first, so "
     * Training " matches "training".
     */
    public static boolean isExcluded(String title) {
        if (title == null) {
            return true;
        }
        if (EXCLUDED_AVAILABILITIES == null) {
            EXCLUDED_AVAILABILITIES = new ArrayList<String>();
            EXCLUDED_AVAILABILITIES.add("crb expiry");
            EXCLUDED_AVAILABILITIES.add("training");
            EXCLUDED_AVAILABILITIES.add("fitness to work");
        }
        return EXCLUDED_AVAILABILITIES.contains(title.toLowerCase().trim());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public Map<String, String> getAvailability() {
        return availability;
    }

    public void setAvailability(Map<String, String> availability) {
        this.availability = availability;
    }

    public Map<String, String> getUnsyncedAvailability() {
        return unsyncedAvailability;
    }

    public void setUnsyncedAvailability(Map<String, String> unsyncedAvailability) {
        this.unsyncedAvailability = unsyncedAvailability;
    }

    public String getPermanentSessionId() {
        return permanentSessionId;
    }

    public void setPermanentSessionId(String permanentSessionId) {
        this.permanentSessionId = permanentSessionId;
    }

    /**
     * Returns null for a null date or when neither map has an entry for that day; when both maps
     * hold a value for the day, the unsynced one wins.
     */
    public String getAvailabilityForDate(Date date) {

        if (date == null) {
            return null;
        }

        setupFormatter();

        String formattedDate = dayMonthYearFormatter.format(date);

        // A key mapped to null is treated like a missing key, so the lookup falls through to the
        // synced map.
        if (unsyncedAvailability.get(formattedDate) != null) {
            return unsyncedAvailability.get(formattedDate);
        }

        return availability.get(formattedDate);
    }

    private static void setupFormatter() {
        if (dayMonthYearFormatter == null) {
            dayMonthYearFormatter = UserInterfaceUtils.getSimpleDateFormat("yyyy-MM-dd");
        }
    }

    /**
     * Counts messages whose status is "unread" in any letter case; a null list gives 0.
     */
    public int getUnreadMessagesCount() {
        int count = 0;
        if (messages != null) {
            for (Message msg : messages) {
                if ("unread".equalsIgnoreCase(msg.getStatus())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * A fixed id lets copies written earlier still be read back after compatible field changes.
     */
    private static final long serialVersionUID = 8322982523734552438L;

    /**
     * Each unsynced entry overwrites the synced value for the same date, so getAvailabilityForDate
     * returns the same answers before and after this call.
     */
    public void syncComplete() {
        // copy unsynced items into synced items
        Set<String> keys = unsyncedAvailability.keySet();

        // setAvailability may have stored null, so the map is recreated before the copy.
        if (availability == null) {
            availability = new HashMap<>();
        }

        for (String key : keys) {
            availability.put(key, unsyncedAvailability.get(key));
        }

        //clear unsynced items now complete
        unsyncedAvailability.clear();
    }
}
