/*
 * DateTimeInputManager holds one date and time as separate integer fields, filled from picker
 * dialogs, typed year and day strings, and optional hour, minute and AM/PM strings. The month is
 * never parsed from text: it comes only from the month picker or setMonth, so it must be set
 * before any validation, because the checks read mMonth as it stands. The InputFiller and
 * MonthFiller callbacks push picked values back to the view. From the stored fields the class
 * derives a sign-up age category, formatted date strings, a minute difference to another instance,
 * and a "lies in the future" test. Every parsing call overwrites the fields, even when it later
 * fails.
 */
package com.telrero.petbar_android.pojos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class DateTimeInputManager {
    /**
     * Marks "no month chosen", which only an optional field can hold. It also lies outside
     * JANUARY..DECEMBER, so validation rejects it.
     */
    public static final int EMPTY_MONTH = -1;

    /**
     * INVALID means the input could not be parsed. UNDERAGE and OLD_ENOUGH split valid dates at a
     * 13-year threshold.
     */
    public enum AgeCategory
    {
        INVALID,
        UNDERAGE,
        OLD_ENOUGH,
        ;
    }

    /**
     * The reference "now" used by setAt3HoursAhead. It is fixed at construction and refreshed only
     * by validateWithFutureRequirements.
     */
    private Calendar mToday;
    /**
     * The month follows Calendar numbering (0 is January), or holds EMPTY_MONTH. The hour is on a
     * 24-hour clock.
     */
    private int mYear, mMonth, mDay, mHour, mMinute;
    private DateTimeInputManager.InputFiller inputFiller;
    private DateTimeInputManager.MonthFiller monthFiller;
    private boolean containsTime, mandatoryField;

    /**
     *
     * @param mandatoryField Whether a month must be chosen; if not, the month selector offers a blank "none" option.
     * @param containsTime Whether to hold time inputs.
     * @param inputFiller Callback to update view
     * @param monthFiller Callback to update month-input-specific view
     */
    public DateTimeInputManager(boolean mandatoryField, boolean containsTime,
                                DateTimeInputManager.InputFiller inputFiller, DateTimeInputManager.MonthFiller monthFiller) {
        this.mandatoryField = mandatoryField;
        this.containsTime = containsTime;
        this.inputFiller = inputFiller;
        this.monthFiller = monthFiller;
        mToday = Calendar.getInstance();
    }

    /**
     * @return Whether the person born at the given time could register for an account at the given time.
     */
    private static boolean calendarIsOldEnoughForSignup(Calendar them, Calendar me) {
        int yearDifference = me.get(Calendar.YEAR) - them.get(Calendar.YEAR);
        if (yearDifference > 13) {
            return true;
        }
        if (yearDifference < 13) {
            return false;
        }
        int monthDifference = me.get(Calendar.MONTH) - them.get(Calendar.MONTH);
        if (monthDifference > 0) {
            return true;
        }
        if (monthDifference < 0) {
            return false;
        }
        int dayDifference = me.get(Calendar.DAY_OF_MONTH) - them.get(Calendar.DAY_OF_MONTH);
        if (dayDifference < 0) {
            return false;
        }
        return true;
    }

    /**
     * Expects exactly ten characters laid out as year-month-day, such as "2010-06-15": the first
     * four characters are the year, characters 5–6 the month (1-based) and characters from 8 the
     * day. Any other length or a non-numeric part gives INVALID.
     */
    public static AgeCategory getAgeCategory(String date) {
        if (date.length() != 10) {
            return AgeCategory.INVALID;
        }
        int day, month, year;
        try {
            day = Integer.parseInt(date.substring(8));
            month = Integer.parseInt(date.substring(5, 7));
            year = Integer.parseInt(date.substring(0, 4));
        } catch (NumberFormatException ex) {
            return AgeCategory.INVALID;
        }
        Calendar inputDay = Calendar.getInstance();
        inputDay.set(Calendar.YEAR, year);
        // The input month is 1-based while Calendar's is 0-based, so June ("06") becomes 5.
        inputDay.set(Calendar.MONTH, month - 1);
        inputDay.set(Calendar.DAY_OF_MONTH, day);
        Calendar now = Calendar.getInstance();
        if (calendarIsOldEnoughForSignup(inputDay, now)) {
            return AgeCategory.OLD_ENOUGH;
        }
        return AgeCategory.UNDERAGE;
    }

    /**
     * @return Whether the given parts and the current month form a valid date.
     */
    private boolean updateInternalState(Resources resources, String year, String date)
    {
        try
        {
            try
            {
                mDay = Integer.parseInt(date);
            } catch (NumberFormatException nfe)
            {
                throw new Exception(resources.getString(R.string.text_day));
            }
            if (this.mMonth < Calendar.JANUARY || this.mMonth > Calendar.DECEMBER)
            {
                throw new Exception(resources.getString(R.string.text_month));
            }
            try
            {
                mYear = Integer.parseInt(year);
            } catch (NumberFormatException nfe)
            {
                throw new Exception(resources.getString(R.string.text_year));
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setLenient(false);
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.MONTH, mMonth);
            calendar.set(Calendar.DATE, mDay);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            // invoke to prod the milliseconds to resolve
            calendar.getTimeInMillis();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Valid input is compared against the instant exactly 13 years before now. A birth date after
     * that instant is UNDERAGE, and an equal or earlier one is OLD_ENOUGH.
     */
    public AgeCategory calculateUserAgeCategory(Activity activity, String year, String date) {
        if (updateInternalState(activity.getResources(), year, date) == false) {
            return AgeCategory.INVALID;
        }

        // set(year, month, day) changes only the date fields; the time of day stays at "now", and
        // both calendars share it. The comparison therefore turns on the date alone.
        Calendar burnedOnDay = Calendar.getInstance();
        burnedOnDay.set(mYear, mMonth, mDay);
        Calendar todaySnapshot = Calendar.getInstance();
        todaySnapshot.set(Calendar.YEAR, todaySnapshot.get(Calendar.YEAR) - 13);

        if (burnedOnDay.getTime().getTime() > todaySnapshot.getTime().getTime()) {
            return AgeCategory.UNDERAGE;
        }
        return AgeCategory.OLD_ENOUGH;
    }

    /**
     * Returns -1 for any field not listed. A month of EMPTY_MONTH also returns -1.
     */
    public int get(int field) {
        switch (field) {
            case Calendar.YEAR:
                return mYear;
            case Calendar.MONTH:
                return mMonth;
            case Calendar.DATE:
                return mDay;
            case Calendar.HOUR_OF_DAY:
                return mHour;
            case Calendar.MINUTE:
                return mMinute;
            default:
                return -1;
        }
    }

    public void openDatePicker(Activity activity)
    {
        // The dialog opens on the stored fields and reports a 0-based month, the same numbering
        // this class keeps.
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, R.style.dateortimepicker,
                (view, year, monthOfYear, dayOfMonth) -> {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    inputFiller.fillValues(mYear, mMonth, mDay, mHour, mMinute);
                    // Annoyingly, this also just sets the internal state exactly like the above call
                    calculateUserAgeCategory(activity, Integer.toString(this.mYear), Integer.toString(this.mDay));
                }, this.mYear, this.mMonth, this.mDay);
        datePickerDialog.show();
    }

    public void openMonthPicker(Activity activity) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(activity.getString(R.string.hint_month_month));

        String[] months = activity.getResources().getStringArray(R.array.long_months_array);
        // In an optional field, a "none" entry goes in front of the month names. That shifts every
        // real month down by one position in the list.
        if (mandatoryField == false) {
            String[] updated = new String[months.length + 1];
            System.arraycopy(months, 0, updated, 1, months.length);
            updated[0] = activity.getString(R.string.text_none_brackets);
            months = updated;
        }

        alertBuilder.setItems(months, (dialog, which) -> {
            if (mandatoryField == false) {
                // Position 0 is "none" and clears the month. Other positions are shifted back, so
                // which 3 becomes month 2 (March).
                if (which <= 0) {
                    mMonth = EMPTY_MONTH;
                    monthFiller.fillMonth(mMonth);
                    dialog.dismiss();
                    return;
                }
                which--;
            }
            mMonth = which;
            monthFiller.fillMonth(mMonth);
            dialog.dismiss();
        });
        alertBuilder.show();
    }

    public void openTimePicker(Activity activity)
    {
        // The last argument, false, selects a 12-hour display. The callback still delivers the
        // hour on a 24-hour clock, which is how mHour is stored.
        TimePickerDialog timePickerDialog = new TimePickerDialog(activity, R.style.dateortimepicker,
                (view, hourOfDay, minute) -> {
                    mHour = hourOfDay;
                    mMinute = minute;
                    inputFiller.fillValues(mYear,mMonth,mDay,mHour,mMinute);
                }, this.mHour, this.mMinute, false);
        timePickerDialog.show();
    }

    /**
     * Carries any overflow by hand, with mToday's month length used for the day carry. From 22:15
     * on December 31, the hour becomes 1, the day 32 wraps to 1, month 12 wraps to 0 (January) and
     * the year goes up by one. No callback fires, so the view is not updated here.
     */
    public void setAt3HoursAhead() {
        mYear = mToday.get(Calendar.YEAR);
        mMonth = mToday.get(Calendar.MONTH);
        mDay = mToday.get(Calendar.DATE);
        mHour = mToday.get(Calendar.HOUR_OF_DAY) + 3;
        mMinute = mToday.get(Calendar.MINUTE);
        if (mHour > 23) {
            mHour -= 24;
            mDay++;
            int lastOfMonth = mToday.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (mDay > lastOfMonth) {
                mDay -= lastOfMonth;
                mMonth++;
                if (mMonth > Calendar.DECEMBER) {
                    mMonth -= 12;
                    mYear++;
                }
            }
        }
    }

    /**
     * The five fields are copied, then pushed to the view through inputFiller.
     */
    public void setAtCopiedTime(Context context, DateTimeInputManager original) {
        mYear = original.mYear;
        mMonth = original.mMonth;
        mDay = original.mDay;
        mHour = original.mHour;
        mMinute = original.mMinute;
        inputFiller.fillValues(mYear, mMonth, mDay, mHour, mMinute);
    }

    /**
     * The fields take the date's values in the device's default time zone; no callback fires.
     */
    public void setAtTime(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DATE);
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);
    }

    /**
     * Takes a Calendar month (0-based) or EMPTY_MONTH and does no range check; validation happens
     * later.
     */
    public void setMonth(int soldSince) {
        this.mMonth = soldSince;
    }

    /**
     * Midnight is given as "0" and "AM". The full result is cut to its first ten characters, and
     * an empty or shorter result is returned unchanged.
     */
    public String stringifyDate(Activity activity,
                                String year, String date) {
        String dateTime = stringifyDateTime(activity, year, date, "0", "0", "AM", false);
        if (dateTime == null || dateTime.length() < 10) {
            return dateTime;
        }
        return dateTime.substring(0, 10);
    }

    /**
     * Returns "" when parsing fails. The non-lenient calendar then rejects impossible values such
     * as minute 75 or day 31 in April, shows the exception message as a toast, and also returns
     * "". forServer picks DateUtils' UTC formatting over its ISO formatting.
     */
    public String stringifyDateTime(Activity activity,
                                    String year, String date, String hour, String minute, String amOrPm, boolean forServer)
    {
        if (updateInternalState(activity.getResources(), year, date, hour, minute, amOrPm) == false) {
            return "";
        }
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setLenient(false);
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.MONTH, mMonth);
            calendar.set(Calendar.DATE, mDay);
            calendar.set(Calendar.HOUR_OF_DAY, mHour);
            calendar.set(Calendar.MINUTE, mMinute);
            calendar.set(Calendar.SECOND, 0);
            // invoke to prod the milliseconds to resolve
            calendar.getTime();
            return forServer ? DateUtils.INSTANCE.formatUtcDate(calendar.getTime()) : DateUtils.INSTANCE.formatIsoDate(calendar.getTime());
        }
        catch (Exception ex)
        {
            LayoutHelper.showToast(ex.getMessage(), activity);
            return "";
        }
    }

    /**
     * @return Number of minutes by which this instance is later than the other date. -1 if this instance is in an invalid state.
     */
    public long timeAfter(Resources resources, String year, String date,
                          String hour, String minute, String amOrPm, DateTimeInputManager otherDate)
    {
        if (updateInternalState(resources, year, date, hour, minute, amOrPm) == false) {
            return -1;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, mYear);
        calendar.set(Calendar.MONTH, mMonth);
        calendar.set(Calendar.DATE, mDay);
        calendar.set(Calendar.HOUR_OF_DAY, mHour);
        calendar.set(Calendar.MINUTE, mMinute);

        Calendar otherCalendar = Calendar.getInstance();
        otherCalendar.set(Calendar.YEAR, otherDate.mYear);
        otherCalendar.set(Calendar.MONTH, otherDate.mMonth);
        otherCalendar.set(Calendar.DATE, otherDate.mDay);
        otherCalendar.set(Calendar.HOUR_OF_DAY, otherDate.mHour);
        otherCalendar.set(Calendar.MINUTE, otherDate.mMinute);
        return (calendar.getTimeInMillis() - otherCalendar.getTimeInMillis()) / (1000 * 60);
    }

    public boolean validateWithFutureRequirements(Resources resources,
                                                  String year, String date, String hour, String minute,
                                                  String amOrPm)
    {
        // mToday is refreshed only after parsing succeeds. The comparison goes year, month, day,
        // hour, minute, and an equal minute counts as not in the future, so the time must be at
        // least one minute ahead.
        if (!updateInternalState(resources,
                year, date, hour, minute, amOrPm)) {
            return false;
        }
        mToday = Calendar.getInstance();
        int todayYear = mToday.get(Calendar.YEAR);
        int todayMonth = mToday.get(Calendar.MONTH);
        int todayDate = mToday.get(Calendar.DATE);
        if (mYear < todayYear) {
            return false;
        }
        if (mYear > todayYear) {
            return true;
        }
        if (mMonth < todayMonth) {
            return false;
        }
        if (mMonth > todayMonth) {
            return true;
        }
        if (mDay < todayDate) {
            return false;
        }
        if (mDay > todayDate) {
            return true;
        }
        int todayHour = mToday.get(Calendar.HOUR_OF_DAY);
        int todayMinute = mToday.get(Calendar.MINUTE);
        if (mHour < todayHour) {
            return false;
        }
        if (mHour > todayHour) {
            return true;
        }
        return mMinute > todayMinute;
    }

    /**
     * @return Whether the given parts could be parsed into the internal state
     */
    public boolean updateInternalState(Resources resources,
                                       String year, String date, String hour, String minute, String amOrPm) {
        try
        {
            try
            {
                mDay = Integer.parseInt(date);
            } catch (NumberFormatException nfe)
            {
                throw new Exception(resources.getString(R.string.text_day));
            }
            if (this.mMonth < Calendar.JANUARY || this.mMonth > Calendar.DECEMBER)
            {
                throw new Exception(resources.getString(R.string.text_month));
            }
            try
            {
                mYear = Integer.parseInt(year);
            } catch (NumberFormatException nfe)
            {
                throw new Exception(resources.getString(R.string.text_year));
            }
            if (hour != null && minute != null && amOrPm != null) {
                try
                {
                    mHour = Integer.parseInt(hour);
                    // The 12-hour input is converted by first mapping 12 to 0 and then adding 12
                    // for PM. So "12 AM" becomes 0, "12 PM" becomes 12, and "3 PM" becomes 15. Any
                    // value other than "PM" (compared without case) counts as AM.
                    if (mHour == 12) {
                        mHour = 0;
                    }
                    if (amOrPm.equalsIgnoreCase("PM")) {
                        mHour += 12;
                    }
                } catch (NumberFormatException nfe)
                {
                    throw new Exception(resources.getString(R.string.text_hour));
                }
                try
                {
                    mMinute = Integer.parseInt(minute);
                } catch (NumberFormatException nfe)
                {
                    throw new Exception(resources.getString(R.string.text_minute));
                }
            }
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Called with all five stored fields after a date or time is picked or copied.
     */
    public interface InputFiller {
        void fillValues(int year, int month, int day, int hour, int minute);
    }

    /**
     * Called with the chosen Calendar month or EMPTY_MONTH.
     */
    public interface MonthFiller {
        void fillMonth(int month);
    }
}
