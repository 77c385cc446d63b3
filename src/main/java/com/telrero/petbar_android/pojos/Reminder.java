/*
 * A Serializable value object for one reminder, filled once through the constructor; afterwards
 * only the title can be changed. Being Serializable, it can be put whole into an Intent or a
 * Bundle.
 */
package com.telrero.petbar_android.pojos;

import java.io.Serializable;

/**
 * A reminder as the server lists it. The title is the reminder's name and the description its
 * notes; the date is kept as the server's SQL date string.
 */
public class Reminder implements Serializable {
    private int id;
    private String title;
    private String address;
    private String sqlDateString;
    private int minutesBefore;
    private boolean notifyMe;
    private String description;
    private boolean notified;
    private int repeatInterval;

    /**
     * Arguments are stored as given, with no null or range checks, and sqlDateString is not parsed
     * here, so its text is kept unchanged.
     */
    public Reminder(int id, String title, String address, String sqlDateString, int minutesBefore, boolean notifyMe,
                    String description, boolean notified, int repeatInterval) {
        this.id = id;
        this.title = title;
        this.address = address;
        this.sqlDateString = sqlDateString;
        this.minutesBefore = minutesBefore;
        this.notifyMe = notifyMe;
        this.description = description;
        this.notified = notified;
        this.repeatInterval = repeatInterval;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public String getSqlDateString() {
        return sqlDateString;
    }

    public int getMinutesBefore() {
        return minutesBefore;
    }

    /**
     * Because the getter is named getNotifyMe, Kotlin callers see it as the notifyMe property.
     */
    public boolean getNotifyMe() {
        return notifyMe;
    }

    public String getDescription() {
        return description;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }
}
