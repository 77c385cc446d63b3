/*
 * Adds a reminder through its form after logging in and opening the reminders from the container's
 * toolbar menu. openForm stores the container in a field, so openList can reopen the list from it
 * after the form closes. One test saves a named reminder dated next year and finds it in the list.
 * The other leaves the name empty and expects an error toast with the form still open.
 */
package com.telrero.petbar_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Reminders opened from the container's menu, added through the form. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Set by openForm; openList always starts from it, so openList must not run before openForm.
     */
    private Activity container;

    /** Opens the reminders from the container's toolbar menu. */
    private void openList(AppRun app) throws Exception {
        // AppRun must point at the container so settle follows the activity its menu starts.
        app.activity = container;
        ((Toolbar) container.findViewById(R.id.container_toolbar)).getMenu()
                .performIdentifierAction(R.id.container_menu_reminders, 0);
        app.settle();
        assertTrue(app.activity instanceof ReminderListActivity);
    }

    /** Logs in, opens the reminders and then the new-reminder form. */
    private Activity openForm(AppRun app) throws Exception {
        container = app.logIn("demo", "password");
        openList(app);
        // On the list, btnNext opens the new-reminder form.
        app.activity.findViewById(R.id.btnNext).performClick();
        app.settle();
        assertTrue(app.activity instanceof ReminderEditActivity);
        return app.activity;
    }

    private void pickDateTime(Activity form, int year) {
        form.findViewById(R.id.reminder_day_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 2 is March: the date becomes 15 March of the
        // given year.
        date.updateDate(year, 2, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the picker's callback reaches the form before the time picker
        // opens.
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.reminder_time_hour).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14 and 30 give half past two in the afternoon on the 24-hour clock.
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedReminderIsListed() throws Exception {
        AppRun app = new AppRun();
        Activity form = openForm(app);
        ((EditText) form.findViewById(R.id.edit_reminder_name)).setText("Vet visit");
        // Next year keeps the date in the future on whatever day the test runs.
        pickDateTime(form, Calendar.getInstance().get(Calendar.YEAR) + 1);
        form.findViewById(R.id.submit_reminder_button).performClick();
        AppRun.waitFor(form::isFinishing);
        assertTrue(form.isFinishing());
        openList(app); // the list shown again (AppRun does not resume the one below the form)
        Activity list = app.activity;
        assertTrue(list instanceof ReminderListActivity);
        // The list line is the reminder_cat_appt label, a colon, a space and the name.
        String shown = list.getString(R.string.reminder_cat_appt) + ": Vet visit";
        AppRun.waitFor(() -> app.texts().contains(shown));
        assertTrue(app.texts().toString(), app.texts().contains(shown));
    }

    @Test
    public void reminderWithoutNameIsNotSaved() throws Exception {
        AppRun app = new AppRun();
        Activity form = openForm(app);
        pickDateTime(form, Calendar.getInstance().get(Calendar.YEAR) + 1);
        form.findViewById(R.id.submit_reminder_button).performClick();
        app.settle();
        // Without a name the form stays open, submit stays enabled and error_no_reminder_name is
        // toasted.
        assertTrue(!form.isFinishing());
        assertTrue(form.findViewById(R.id.submit_reminder_button).isEnabled());
        assertEquals(form.getString(R.string.error_no_reminder_name),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
