/*
 * Updates an existing reminder with a form-encoded PUT of its name, address, date, notification
 * settings, notes and repeat interval. The reply body is not parsed, so the result is true
 * whenever the lambda is reached. onPostExecute runs onSuccess on true and onFailure on false or
 * null.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;

import com.telrero.petbar_android.ApiHandler;

public class ReminderTask2 extends ApiRequestTask<String, String, Boolean> {
    /**
     * The reminder id selects which reminder is updated; it goes into the path and not into the
     * form.
     */
    private int reminderId;
    private String name;
    private String address;
    private String date;
    private boolean notifyMe;
    /**
     * minutesBefore and repeatInterval are sent as decimal strings and notifyMe as "true" or
     * "false". No range check is made on them here.
     */
    private int minutesBefore;
    private String notes;
    private int repeatInterval;
    private Runnable onSuccess;
    private Runnable onFailure;

    public ReminderTask2(ApiHandler profileApiClient, int reminderId, String name, String address, String date, boolean notifyMe, int minutesBefore, String notes, int repeatInterval, Runnable onSuccess, Runnable onFailure) {
        super(profileApiClient);

        this.reminderId = reminderId;
        this.name = name;
        this.address = address;
        this.date = date;
        this.notifyMe = notifyMe;
        this.minutesBefore = minutesBefore;
        this.notes = notes;
        this.repeatInterval = repeatInterval;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result == null || !result) {
            onFailure.run();
        } else {
            onSuccess.run();
        }
    }

    @Override
    protected Boolean runRequest() {
        // Uri.Builder is used only to form-encode the fields. getEncodedQuery gives the pairs
        // joined by "&" with no leading "?", for example
        // "name=Vet%20visit&...&notifyMe=true&minutesBefore=15".
        String form = new Uri.Builder()
                .appendQueryParameter("name", name)
                .appendQueryParameter("address", address)
                .appendQueryParameter("date", date)
                .appendQueryParameter("notifyMe", Boolean.toString(notifyMe))
                .appendQueryParameter("minutesBefore", Integer.toString(minutesBefore))
                .appendQueryParameter("notes", notes)
                .appendQueryParameter("repeatInterval", Integer.toString(repeatInterval))
                .build().getEncodedQuery();

        // For reminder 8 and token T the request targets "reminder/T/8".
        return putForResult(
                "reminder/" + ApiHandler.getCurrentLoginToken() + "/" + reminderId,
                form,
                false,
                reader -> true
        );
    }
}
