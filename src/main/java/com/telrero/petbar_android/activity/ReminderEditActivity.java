/*
 * Creates a new reminder, or edits one passed in through the intent, covering category, name,
 * address, notes, date, time, repeat and a "remind me before" offset. onCreate binds the views,
 * fills the form from the reminder or from the input manager's starting time, and only then
 * attaches the listeners. The preset buttons, the count field and the unit spinner share the
 * intervalEdited and ignoreIntervalSelection flags, which decide when the preset highlight is
 * cleared; every change recomputes the shown trigger time. Submitting validates the fields, builds
 * a "Category: name" title and sends a save (new) or an update (existing) through ApiHandler.
 * After success with the pencil toggle on, it asks for calendar read and write permission, then
 * updates an event matching the old title or opens a calendar app's prefilled insert screen, and
 * finishes.
 */
package com.telrero.petbar_android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.pojos.DateTimeInputManager;
import com.telrero.petbar_android.pojos.Reminder;
import com.telrero.petbar_android.util.DateUtils;
import com.telrero.petbar_android.util.logging.Logger;
import com.telrero.petbar_android.validation.FieldValidationException;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReminderEditActivity extends AppCompatActivity {

    /**
     * Saves a new reminder, updates an existing one and, through markReminded, removes one from
     * the delete dialog.
     */
    private ApiHandler reminderStore;
    /**
     * Holds the full title as the reminder arrived, including any "Category: " prefix, and is
     * empty for a new reminder. It is captured before populateFromReminder strips the prefix from
     * reminder's own title, so addToCalendar can still find a calendar event stored under the old
     * title.
     */
    private String reminderTitle;
    /**
     * Null means create mode; a non-null value switches setupForm, setupListeners and saveReminder
     * into edit mode.
     */
    private Reminder reminder = null;

    // UI components
    private ToggleButton pencilToggle;
    private ToggleButton beRemindedToggle;
    private Spinner repeatSpinner;
    /**
     * Its position is the unit of the remind-me offset: 0 minutes, 1 hours, 2 days, 3 weeks.
     * computeOffsetMillis reads it and setIntervalFromMinutes sets it.
     */
    private Spinner remindIntervalSpinner;
    private ImageButton closeButton;
    private ImageButton submitButton;
    private ImageButton categoryButton;
    private LinearLayout categoriesLayout;
    private LinearLayout allRemindersLayout;
    private Button oneHourButton;
    private Button twoHoursButton;
    private Button oneDayButton;
    private Button oneWeekButton;
    /**
     * Holds the count of units for the remind-me offset; text that doesn't parse as a long counts
     * as 0.
     */
    private EditText remindMeNumberEdit;
    private EditText editName;
    private EditText editAddress;
    private EditText editNotes;
    private EditText dayDate;
    private EditText dayMonth;
    private EditText dayYear;
    private EditText timeHour;
    private EditText timeMinute;
    private EditText timeAmPm;
    private ImageView blindsImage;
    private ProgressBar loadingBar;
    private Button deleteButton;
    private TextView triggerTimeText;
    private TextView titleText;
    /**
     * Created in bindViews. It keeps the picked date and time, opens the pickers and reports picks
     * back through setDateTimeFields and onMonthPicked; addToCalendar reads its fields.
     */
    private DateTimeInputManager dateTimeInputManager;

    // Lookup lists
    private static int[] categoryLabelIds = {
            R.string.reminder_cat_appt,
            R.string.reminder_cat_checkup,
            R.string.reminder_cat_grooming,
            R.string.reminder_cat_medication,
            R.string.reminder_cat_play,
            R.string.reminder_cat_event,
            R.string.reminder_cat_other
    };

    /**
     * Each constant's ordinal indexes categoryLabelIds, so the two must keep the same order and
     * count (seven each). The label text is also the title prefix that saveReminder writes and
     * populateFromReminder matches.
     */
    private enum ReminderCategory {
        APPOINTMENT, CHECKUP, GROOMING, MEDICATION, PLAY_DATE, EVENT, OTHER
    }

    ;

    // Variables
    private ReminderCategory category = ReminderCategory.APPOINTMENT;
    /**
     * Tracks whether the category list is open. The title and category button toggle it, and
     * setCategory resets it to closed.
     */
    private boolean categoriesVisible = false;
    /**
     * Is false right after a preset button writes the count field, so the text watcher keeps that
     * preset highlighted once. The watcher then sets it to true, so later typing clears the
     * highlight.
     */
    private boolean intervalEdited = false;
    // Set when the next spinner selection callback comes from code (first layout or a preset)
    // rather than from the user, so the preset highlight is kept.
    private boolean ignoreIntervalSelection = true;

    /**
     * The order of the three setup calls matters. bindViews creates the views and input manager
     * that setupForm uses, and setupListeners runs last, so texts and spinner positions set by
     * setupForm don't reach the text watcher.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_new);
        reminderStore = new ApiHandler(this);

        // If we are editing an existing reminder, load up the intent
        final Intent intent = getIntent();
        // The bundle key and the inner "reminder" key must match those written by
        // createIntentWithReminder.
        if (intent.hasExtra("reminderBundle")) {
            Bundle bundle = intent.getBundleExtra("reminderBundle");
            reminder = (Reminder) bundle.getSerializable("reminder");
            reminderTitle = reminder.getTitle();
        }
        else {
            reminderTitle = "";
        }


        // Setup views
        bindViews();
        setupForm();
        setupListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes come from requestCalendarPermissionAndAdd: 716 follows a newly created
        // reminder and goes straight to the insert screen. 747 follows an update and first tries
        // to change the matching event.
        if (requestCode == 716) {
            // Both permissions are requested together, so their results are read at index 0 and 1
            // in that order. If either is denied, no calendar work is done.
            if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                try {
                    addToCalendar(false);
                } catch (Exception e) {
                    LayoutHelper.showToastById(R.string.error_reminder_not_put_in_calendar, this);
                    finish();
                }
            }
        }
        if (requestCode == 747) {
            if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                try {
                    addToCalendar(true);
                } catch (Exception e) {
                    LayoutHelper.showToastById(R.string.error_reminder_not_put_in_calendar, this);
                    finish();
                }
            }
        }
        // Reached in every case, granted or denied, so the screen closes once the permission
        // answer arrives.
        finish();
    }

    /** Initialisation **/

    void setupForm() {
        // Setting up spinners
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.reminder_repeat_types,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeatSpinner.setAdapter(adapter);

        // The interval items must stay in the unit order used by computeOffsetMillis and
        // setIntervalFromMinutes (minutes, hours, days, weeks).
        ArrayAdapter<CharSequence> intervalAdapter = ArrayAdapter.createFromResource(this,
                R.array.reminder_interval_types,
                R.layout.spinner_item_pink);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        remindIntervalSpinner.setAdapter(intervalAdapter);

        // Set default for custom be reminded
        highlightButton(oneHourButton, new Button[]{twoHoursButton, oneDayButton, oneWeekButton});

        // Update for existing reminder
        if (reminder != null) {
            // In edit mode the stored date string is parsed here for the input manager and again
            // inside populateFromReminder for the visible fields. updateTriggerTime then shows the
            // reminder time minus the loaded offset.
            Date reminderDate = DateUtils.INSTANCE.parseIsoDate(reminder.getSqlDateString());
            this.dateTimeInputManager.setAtTime(reminderDate);
            populateFromReminder();
            updateTriggerTime();
            // The spinner's first selection callback clears the default highlight, which need
            // not match the reminder's interval.
            ignoreIntervalSelection = false;
        }

        // Update for new reminder
        else {
            // In create mode the input manager chooses the starting time and the category defaults
            // to appointment. ignoreIntervalSelection stays true, so the spinner's first callback
            // keeps the one-hour preset highlighted.
            this.dateTimeInputManager.setAt3HoursAhead();
            setCategory(ReminderCategory.APPOINTMENT);
        }
    }

    /**
     * Only looks up views and builds the input manager; setupForm and setupListeners use these
     * fields, so this must run first.
     */
    void bindViews() {
        titleText = findViewById(R.id.txt_reminder_title);
        editName = findViewById(R.id.edit_reminder_name);
        editAddress = findViewById(R.id.edit_reminder_address);
        editNotes = findViewById(R.id.edit_reminder_notes);
        dayDate = findViewById(R.id.reminder_day_date);
        dayMonth = findViewById(R.id.reminder_day_month);
        dayYear = findViewById(R.id.reminder_day_year);
        timeHour = findViewById(R.id.reminder_time_hour);
        timeMinute = findViewById(R.id.reminder_time_minute);
        timeAmPm = findViewById(R.id.reminder_time_apm);
        pencilToggle = findViewById(R.id.switch_reminder_pencil);
        beRemindedToggle = findViewById(R.id.switch_be_reminded);
        repeatSpinner = findViewById(R.id.spin_repeat_reminder);
        remindIntervalSpinner = findViewById(R.id.reminder_remind_me_interval);
        closeButton = findViewById(R.id.close_btn);
        submitButton = findViewById(R.id.submit_reminder_button);
        categoryButton = findViewById(R.id.spn_reminder_cat);
        categoriesLayout = findViewById(R.id.lyt_list_reminder_categories);
        allRemindersLayout = findViewById(R.id.lyt_all_be_reminded_controls);
        remindMeNumberEdit = findViewById(R.id.reminder_remind_me_number);
        oneHourButton = findViewById(R.id.btn_rem_custom_1hour);
        twoHoursButton = findViewById(R.id.btn_rem_custom_2hours);
        oneDayButton = findViewById(R.id.btn_rem_custom_1day);
        oneWeekButton = findViewById(R.id.btn_rem_custom_1week);
        blindsImage = findViewById(R.id.blinds_over_reminders);
        loadingBar = findViewById(R.id.loading_over_reminders);
        triggerTimeText = findViewById(R.id.show_reminder_trigger_time);
        deleteButton = findViewById(R.id.delete_reminder_btn);

        // The two boolean arguments are passed through as they stand. The first callback writes a
        // full picked date and time into the fields; the second writes only a picked month.
        dateTimeInputManager = new DateTimeInputManager(
                true,
                true,
                (year, month, dayOfMonth, hourOfDay, minute) -> setDateTimeFields(year, month, dayOfMonth, hourOfDay, minute),
                (month) -> ReminderEditActivity.this.onMonthPicked(month)
        );
    }

    void setupListeners() {
        // Delete button for existing reminder
        if (reminder != null) {
            // The title is shortened to 30 characters for both the confirm dialog and the deleted
            // toast.
            final String shortTitle = LayoutHelper.ellipsize(reminderTitle, 30);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(l -> LayoutHelper.showTwoButtonDialog(ReminderEditActivity.this,
                    getString(R.string.title_confirm),
                    getString(R.string.text_confirm_delete_reminder, shortTitle),
                    getString(R.string.label_delete),
                    getString(R.string.label_cancel),
                    (dialogInterface, i) -> {
                        // Deletion goes through markReminded, and the activity finishes only in
                        // its success callback. The dialog's cancel handler does nothing.
                        reminderStore.markReminded(reminder.getId(), () -> {
                            LayoutHelper.showToast(getString(R.string.text_deleted_something, shortTitle), ReminderEditActivity.this);
                            ReminderEditActivity.this.finish();
                        });
                    },
                    (dialogInterface, i) -> {
                    }));
        }

        // Show the be-reminded controls while either toggle is on
        CompoundButton.OnCheckedChangeListener onCheckListener = (compoundButton, b) -> {
            boolean isPencil = pencilToggle.isChecked();
            boolean isBeReminded = beRemindedToggle.isChecked();
            // The controls hide only when both toggles are off. The listener is shared, so a
            // change on either toggle re-evaluates both.
            int visibility = (!isPencil && !isBeReminded) ? View.GONE : View.VISIBLE;
            allRemindersLayout.setVisibility(visibility);
        };
        pencilToggle.setOnCheckedChangeListener(onCheckListener);
        beRemindedToggle.setOnCheckedChangeListener(onCheckListener);

        // Close button finishes the activity
        closeButton.setOnClickListener((l) -> {
            ReminderEditActivity.this.finish();
        });

        // Submit button
        submitButton.setOnClickListener(l -> ReminderEditActivity.this.saveReminder());

        // Custom reminder interval buttons
        oneHourButton.setOnClickListener(l -> {
            // Cleared before setText, so the text watcher fired by that setText keeps this
            // highlight instead of clearing it.
            ReminderEditActivity.this.intervalEdited = false;
            highlightButton(oneHourButton, new Button[]{twoHoursButton, oneDayButton, oneWeekButton});
            remindMeNumberEdit.setText(R.string.label_1);
            // Each preset pairs a count string with a spinner unit. This one uses label_1 with
            // position 1 (hours), two hours uses label_2 with hours, one day uses label_1 with
            // position 2 (days), and one week uses label_1 with position 3 (weeks).
            selectPresetInterval(1);
            // Recomputes the trigger time directly, since when the spinner is already on this
            // unit, setSelection doesn't change the position.
            ReminderEditActivity.this.updateTriggerTime();
        });
        twoHoursButton.setOnClickListener(l -> {
            ReminderEditActivity.this.intervalEdited = false;
            highlightButton(twoHoursButton, new Button[]{oneHourButton, oneDayButton, oneWeekButton});
            remindMeNumberEdit.setText(R.string.label_2);
            selectPresetInterval(1);
            ReminderEditActivity.this.updateTriggerTime();
        });
        oneDayButton.setOnClickListener(l -> {
            ReminderEditActivity.this.intervalEdited = false;
            highlightButton(oneDayButton, new Button[]{oneHourButton, twoHoursButton, oneWeekButton});
            remindMeNumberEdit.setText(R.string.label_1);
            selectPresetInterval(2);
            ReminderEditActivity.this.updateTriggerTime();
        });
        oneWeekButton.setOnClickListener(l -> {
            ReminderEditActivity.this.intervalEdited = false;
            highlightButton(oneWeekButton, new Button[]{oneHourButton, twoHoursButton, oneDayButton});
            remindMeNumberEdit.setText(R.string.label_1);
            selectPresetInterval(3);
            ReminderEditActivity.this.updateTriggerTime();
        });

        // Custom reminder interval inputs
        remindMeNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Deselect all if we just edited it
                if (ReminderEditActivity.this.intervalEdited) {
                    // Runs only for edits after the first change since a preset was applied. The
                    // null first argument switches all four presets to the unselected look.
                    highlightButton(null, new Button[]{
                            ReminderEditActivity.this.oneHourButton,
                            ReminderEditActivity.this.twoHoursButton,
                            ReminderEditActivity.this.oneDayButton,
                            ReminderEditActivity.this.oneWeekButton
                    });
                }

                // Update value regardless
                ReminderEditActivity.this.intervalEdited = true;
                // Runs for every text change, including the preset's own, so the shown time
                // follows the count field.
                ReminderEditActivity.this.updateTriggerTime();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });

        // Custom reminder interval spinner
        remindIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Consumes one callback per time the flag is set: the first one after layout, or
                // one caused by a position change in selectPresetInterval. Any other selection
                // counts as the user's and clears the presets.
                if (ReminderEditActivity.this.ignoreIntervalSelection) {
                    ReminderEditActivity.this.ignoreIntervalSelection = false;
                } else {
                    highlightButton(null, new Button[]{
                            ReminderEditActivity.this.oneHourButton,
                            ReminderEditActivity.this.twoHoursButton,
                            ReminderEditActivity.this.oneDayButton,
                            ReminderEditActivity.this.oneWeekButton
                    });
                }

                // Runs in both branches, so the shown time follows the chosen unit.
                ReminderEditActivity.this.updateTriggerTime();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Submit button, close button
        submitButton.post(() -> LayoutHelper.expandTouchAreas(new View[]{submitButton, closeButton}));

        // Date selection
        View.OnClickListener onDateClickListener = view -> ReminderEditActivity.this.dateTimeInputManager.openDatePicker(ReminderEditActivity.this);
        // Any of the three date fields opens the date picker. The month field is also filled
        // through onMonthPicked.
        dayDate.setOnClickListener(onDateClickListener);
        dayMonth.setOnClickListener(onDateClickListener);
        dayYear.setOnClickListener(onDateClickListener);

        // Time selection
        View.OnClickListener onTimeClickListener = view -> ReminderEditActivity.this.dateTimeInputManager.openTimePicker(ReminderEditActivity.this);
        // Only the hour and minute fields open the time picker. AM/PM is written only by
        // setDateTimeFields.
        timeMinute.setOnClickListener(onTimeClickListener);
        timeHour.setOnClickListener(onTimeClickListener);

        // Category selection
        View.OnClickListener onDropDownClick = view -> {
            // Opening and closing share this listener; picking a category in setCategory also
            // closes the list and resets the flag.
            categoriesVisible = !categoriesVisible;
            if (categoriesVisible) {
                categoriesLayout.setVisibility(View.VISIBLE);
            } else {
                categoriesLayout.setVisibility(View.GONE);
            }

        };
        titleText.setOnClickListener(onDropDownClick);
        categoryButton.setOnClickListener(onDropDownClick);

        // Category components
        findViewById(R.id.sel_cat_appt).setOnClickListener((view -> setCategory(ReminderCategory.APPOINTMENT)));
        // Each category row sets its category, which also closes the list and updates the screen
        // title.
        findViewById(R.id.sel_cat_checkup).setOnClickListener((view -> setCategory(ReminderCategory.CHECKUP)));
        findViewById(R.id.sel_cat_grooming).setOnClickListener((view -> setCategory(ReminderCategory.GROOMING)));
        findViewById(R.id.sel_cat_medic).setOnClickListener((view -> setCategory(ReminderCategory.MEDICATION)));
        findViewById(R.id.sel_cat_play).setOnClickListener((view -> setCategory(ReminderCategory.PLAY_DATE)));
        findViewById(R.id.sel_cat_event).setOnClickListener((view -> setCategory(ReminderCategory.EVENT)));
        findViewById(R.id.sel_cat_other).setOnClickListener((view -> setCategory(ReminderCategory.OTHER)));
    }

    /** Internal logic **/

    private void updateTriggerTime() {
        // Get date and time for the reminder
        String day = this.dayDate.getText().toString().trim();
        String year = this.dayYear.getText().toString().trim();
        String sHour = this.timeHour.getText().toString().trim();
        String sMinute = this.timeMinute.getText().toString().trim();
        String amPm = this.timeAmPm.getText().toString().trim();

        // Any empty field blanks the trigger text rather than showing a partial time. The month
        // field is not checked and is not passed to stringifyDateTime here.
        if (day.length() == 0 || year.length() == 0 || sHour.length() == 0 || sMinute.length() == 0 || amPm.length() == 0) {
            this.triggerTimeText.setText("");
            return;
        }

        // Combine
        String sDate = this.dateTimeInputManager.stringifyDateTime(this, year, day, sHour, sMinute, amPm, false);
        // A combined string that fails to parse also blanks the text.
        Date date = DateUtils.INSTANCE.parseIsoDate(sDate);
        if (date == null) {
            this.triggerTimeText.setText("");
            return;
        }

        // Subtract from date to get reminder time
        long time = date.getTime() - (computeOffsetMillis() * 60000L);
        // computeOffsetMillis gives a count of minutes, so it is multiplied by 60000 for
        // milliseconds. For example, a 5:00 PM event with count 2 on the hours unit is 120
        // minutes, or 7,200,000 ms, so the trigger shows 3:00 PM.
        Date triggerTime = new Date(time);

        // Set as string
        final String sTriggerTime = DateUtils.INSTANCE.formatReminderDateTime(this.getResources(), triggerTime);
        // The text is formatted with the app resources, so its wording comes from DateUtils and
        // the string resources.
        this.triggerTimeText.setText(sTriggerTime);
    }

    /**
     * The result is in minutes: the parsed count times the unit's minutes. For example, count 3 at
     * position 2 gives 3 × 1440 = 4320. An empty or unparsable field, or a position outside 0–3,
     * gives 0. A negative count stays negative, and saveReminder turns that down.
     */
    private long computeOffsetMillis() {
        final int spinnerType = this.remindIntervalSpinner.getSelectedItemPosition();
        long multiplier = 0;
        long offset = 0;
        try {
            // NullPointerException is caught along with parse failures, so either case falls back
            // to an offset of 0.
            offset = Long.parseLong(this.remindMeNumberEdit.getText().toString());
        } catch (NumberFormatException | NullPointerException e) {
            offset = 0;
        }

        switch (spinnerType) {
            case 0:
                // Minutes
                multiplier = 1;
                break;
            case 1:
                // Hours
                multiplier = 60;
                break;
            case 2:
                // Days
                multiplier = 24 * 60;
                break;
            case 3:
                // Weeks
                multiplier = 7 * 24 * 60;
                break;
            default:
                multiplier = 0;
        }
        return multiplier * offset;
    }

    /**
     * Called only in edit mode from setupForm, before any listener exists. The category comes from
     * the title: the first category in enum order whose label starts the title is selected, and
     * "label: " is removed from the title. With no match, the category falls back to appointment
     * and the title stays whole. This changes reminder's own title, while reminderTitle keeps the
     * original.
     */
    private void populateFromReminder() {
        setDateTime(DateUtils.INSTANCE.parseIsoDate(reminder.getSqlDateString()));
        // The stored minutes are shown in the largest unit that divides them exactly; see
        // setIntervalFromMinutes.
        setIntervalFromMinutes(reminder.getMinutesBefore());
        repeatSpinner.setSelection(reminder.getRepeatInterval());
        beRemindedToggle.setChecked(reminder.getNotifyMe());
        repeatSpinner.setSelection(reminder.getRepeatInterval());
        boolean couldNotFind = true;
        for (ReminderCategory cat : ReminderCategory.values()) {
            String prefix = getString(categoryLabelIds[cat.ordinal()]);
            // The match checks only the label, while the removal looks for the label followed by
            // ": ". String.replace removes every occurrence of that text in the title.
            if (reminder.getTitle().startsWith(prefix)) {
                setCategory(cat);
                reminder.setTitle(reminder.getTitle().replace(prefix + ": ", ""));
                couldNotFind = false;
                break;
            }
        }
        if (couldNotFind) {
            setCategory(ReminderCategory.APPOINTMENT);
        }
        editName.setText(reminder.getTitle());
        editAddress.setText(reminder.getAddress());
        editNotes.setText(reminder.getDescription());
    }

    /**
     * Reads all fields, validates them, computes the offset, builds the title and date string,
     * then locks the form and calls the store. A validation failure shows a toast and returns with
     * the form still editable.
     */
    private void saveReminder() {
        //collects in progress edits, validates them and passes them on to be saved.
        final String name = editName.getText().toString().trim();
        final String address = editAddress.getText().toString().trim();
        final String notes = editNotes.getText().toString().trim();
        final String sDate = dayDate.getText().toString().trim();
        final String sMonth = dayMonth.getText().toString().trim();
        final String sYear = dayYear.getText().toString().trim();
        final String sHour = timeHour.getText().toString().trim();
        final String sMinute = timeMinute.getText().toString().trim();
        final String sAmPm = timeAmPm.getText().toString().trim();
        final boolean pencil = pencilToggle.isChecked();
        final boolean beReminded = beRemindedToggle.isChecked();
        final int repeatInterval = repeatSpinner.getSelectedItemPosition();
        // Validations
        try {
            // Empty checks run in field order, so the first empty field is the one reported and
            // handed to the exception.
            if (name.equals("")) {
                throw new FieldValidationException(this, R.string.error_no_reminder_name, editName);
            }

            if (sDate.equals("")) {
                throw new FieldValidationException(this, R.string.error_no_reminder_day_time, dayDate);
            }
            if (sMonth.equals("")) {
                throw new FieldValidationException(this, R.string.error_no_reminder_day_time, dayMonth);
            }
            if (sYear.equals("")) {
                throw new FieldValidationException(this, R.string.error_no_reminder_day_time, dayYear);
            }

            if (sHour.equals("")) {
                throw new FieldValidationException(this, R.string.error_no_reminder_day_time, timeHour);
            }
            if (sMinute.equals("")) {
                throw new FieldValidationException(this, R.string.error_no_reminder_day_time, timeMinute);
            }
            if (sAmPm.equals("")) {
                throw new FieldValidationException(this, R.string.error_no_reminder_day_time, timeAmPm);
            }

            // Do validation on inputs and check future date is after current date
            if (!this.dateTimeInputManager.validateWithFutureRequirements(this.getResources(), sYear, sDate, sHour, sMinute, sAmPm)) {
                // A date that fails the future-time check is tied to the minute field.
                throw new FieldValidationException(this, R.string.error_date_not_in_future, timeMinute);
            }

            // The month text must equal one of the short month names that onMonthPicked and
            // setDateTimeFields write.
            final String[] months = this.getResources().getStringArray(R.array.short_months_array);
            boolean foundMonth = false;
            for (String month : months) {
                if (sMonth.equals(month)) {
                    foundMonth = true;
                    break;
                }
            }
            if (!foundMonth) {
                throw new FieldValidationException(this, R.string.error_date_is_bad, dayMonth);
            }
        } catch (FieldValidationException e) {
            LayoutHelper.showToast(e.getMessage(), this);
            return;
        } catch (NumberFormatException e) {
            // A NumberFormatException from the checks above is reported as a bad date rather than
            // crashing.
            LayoutHelper.showToastById(R.string.error_date_is_bad, this);
            return;
        }
        long minutesBefore = 0;
        // With the be-reminded toggle off, the stored offset is 0 whatever the interval fields
        // hold. computeOffsetMillis supplies minutes, which is what minutesBefore carries.
        if (beReminded) {
            minutesBefore = this.computeOffsetMillis();
        }

        // A negative count typed into the number field gives a negative offset, which is rejected
        // here.
        if (minutesBefore < 0) {
            LayoutHelper.showToastById(R.string.error_date_remind_after_event, this);
            return;
        }

        // Concatenate title
        String title = this.getResources().getString(categoryLabelIds[this.category.ordinal()]) + ": " + name;

        // The last argument is true here but false in updateTriggerTime; its effect lies inside
        // DateTimeInputManager. A null or empty result returns without a message, after validation
        // has already passed.
        String dateString = this.dateTimeInputManager.stringifyDateTime(this, sYear, sDate, sHour, sMinute, sAmPm, true);

        if(dateString == null || dateString.equals("")) {
            // Do nothing
            return;
        }

        //disable submit button to avoid multiple submissions while
        // making a server request.
        //these controls are restored after an error response.
        submitButton.setEnabled(false);
        // The submit button and overlay are restored only in the failure callbacks. On success the
        // activity finishes or moves on to the calendar step.
        blindsImage.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);

        if (reminder == null) {
            // In the create path the pencil flag is sent to the store, and the error callback
            // shows the store's message as is. minutesBefore is cast to int for the call.
            reminderStore.saveReminder(this, title, address, dateString, pencil, beReminded, (int) minutesBefore, notes, repeatInterval,
                    () -> {
                        LayoutHelper.showToastById(R.string.response_reminder_added, this);
                        if (pencil) {
                            // false selects request code 716 and the insert-only calendar path.
                            requestCalendarPermissionAndAdd(false);
                        } else {
                            finish();
                        }
                    },
                    (String errorMessage) -> {
                        LayoutHelper.showToast(errorMessage, this);
                        submitButton.setEnabled(true);
                        blindsImage.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                    });
        }
        else {
            // The update path passes the reminder id but not the pencil flag, and its failure
            // callback shows a fixed message.
            reminderStore.createReminder(reminderStore, reminder.getId(), title, address, dateString, beReminded, (int) minutesBefore, notes, repeatInterval,
                    () -> {
                        LayoutHelper.showToastById(R.string.response_reminder_updated, this);
                        if (pencil) {
                            // true makes addToCalendar first try to update an event titled with
                            // the original reminderTitle.
                            requestCalendarPermissionAndAdd(true);
                        } else {
                            finish();
                        }

                    },
                    () -> {
                        LayoutHelper.showToastById(R.string.error_failed_to_update_reminder, this);
                        submitButton.setEnabled(true);
                        blindsImage.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                    });
        }
    }

    /**
     * Indices 0–11 pick from the short month array. Any other value is ignored, leaving the field
     * and trigger text unchanged.
     */
    private void onMonthPicked(int pickedMonth) {
        if (pickedMonth < 0 || pickedMonth >= 12) {
            // Do nothing
        } else {
            String activeMonth = this.getResources().getStringArray(R.array.short_months_array)[pickedMonth];
            this.dayMonth.setText(activeMonth);
            this.updateTriggerTime();
        }
    }

    /**
     * Builds the event from the input manager's picked date and time. The event ends at the
     * reminder time and starts the remind-me offset earlier, so a zero offset gives equal start
     * and end. With the flag true it first tries to update an existing event; if that throws,
     * matches nothing or changes no row, it falls through to the insert screen.
     */
    private void addToCalendar(boolean isRequestPermission) {
        // The title is rebuilt from the current category and the untrimmed name field.
        String title = this.getResources().getString(categoryLabelIds[this.category.ordinal()]) + ": " + this.editName.getText().toString();
        // The five-field set leaves seconds and milliseconds at their values from getInstance.
        Calendar cal = Calendar.getInstance();
        cal.set(this.dateTimeInputManager.get(Calendar.YEAR),
                this.dateTimeInputManager.get(Calendar.MONTH),
                this.dateTimeInputManager.get(Calendar.DAY_OF_MONTH),
                this.dateTimeInputManager.get(Calendar.HOUR_OF_DAY),
                this.dateTimeInputManager.get(Calendar.MINUTE)
        );
        long endMillis = cal.getTimeInMillis();
        // For example, a 5:00 PM reminder with count 30 on the minutes unit gives a start of 4:30
        // PM and an end of 5:00 PM.
        long startMillis = endMillis - (this.computeOffsetMillis() * 60000L);

        // Get repeat rule
        final int repeatType = this.repeatSpinner.getSelectedItemPosition();
        String rRule = null;
        // Repeat positions map to recurrence rules: 1 daily, 2 weekly, 3 every two weeks, 4
        // monthly, 5 yearly. Position 0 or any other value leaves rRule null, so no recurrence is
        // set.
        switch (repeatType) {
            case 1:
                rRule = "FREQ=DAILY";
                break;
            case 2:
                rRule = "FREQ=WEEKLY";
                break;
            case 3:
                rRule = "FREQ=WEEKLY;INTERVAL=2";
                break;
            case 4:
                rRule = "FREQ=MONTHLY";
                break;
            case 5:
                rRule = "FREQ=YEARLY";
                break;
        }

        // If this is an update, update the existing calendar
        if (isRequestPermission) {
            try {
                // Get our query vars
                ContentResolver cr = getApplicationContext().getContentResolver();
                String[] projection = new String[]{
                        CalendarContract.Events._ID,
                        CalendarContract.Events.DTEND,
                        CalendarContract.Events.DURATION
                };
                // Matches the title the reminder had when the screen opened, before any category
                // or name change made here.
                String[] params = new String[]{reminderTitle};

                // Query
                Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI,
                        projection, "(" + CalendarContract.Events.TITLE + " = ?)", params, null);

                // Get the event ID of any calendar events with same title
                int idIndex = cursor.getColumnIndex(projection[0]);
                int endIndex = cursor.getColumnIndex(projection[1]);
                int durationIndex = cursor.getColumnIndex(projection[2]);
                int numRows = 0;
                int id = 0;
                boolean usesEnd = false;
                // Walks all matches but keeps only the last row's id and end style; numRows just
                // records whether any row matched.
                while (cursor.moveToNext()) {
                    id = cursor.getInt(idIndex);
                    long end = cursor.getLong(endIndex);
                    String duration = cursor.getString(durationIndex);
                    // An event counts as duration-based when its end is 0 and it has a non-empty
                    // DURATION. The update then writes DURATION instead of DTEND, keeping that
                    // style.
                    usesEnd = end == 0 && duration != null && duration.length() > 0;
                    numRows++;
                }
                cursor.close();

                // Update the last matching event
                if (numRows > 0) {
                    Uri uriEvents = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Events.TITLE, title);
                    values.put(CalendarContract.Events.DTSTART, startMillis);
                    if(usesEnd) {
                        // Splits the span in minutes into weeks, days, hours and minutes. For
                        // example, 1500 minutes gives 0 weeks, 1 day, 1 hour and 0 minutes,
                        // written as "P0W1DT1H0M".
                        final long duration = (endMillis - startMillis) / 60000l;
                        long minutes = duration % 60;
                        long hours = (duration % (60 * 24)) / 60;
                        long days = (duration % (60 * 24 * 7)) / (60 * 24);
                        long weeks = duration / (60 * 24 * 7);
                        values.put(CalendarContract.Events.DURATION, String.format((Locale) null, "P%dW%dDT%dH%dM", weeks, days, hours, minutes));
                    }
                    else {
                        values.put(CalendarContract.Events.DTEND, endMillis);
                    }

                    if (rRule != null) {
                        values.put(CalendarContract.Events.RRULE, rRule);
                    }
                    // A successful update returns here. If no row changed, control falls through
                    // to the insert screen below.
                    int rows = cr.update(uriEvents, values, null, null);
                    if (rows > 0) {
                        return;
                    }
                }
            } catch (SecurityException | NullPointerException e) {
                // A missing permission or a null cursor ends up here. It is only logged, then the
                // insert screen is opened as well.
                Logger.logDebug("CAL_UPDATE", e.getMessage());
            }
        }

        // Config intent (for creating)
        PackageManager manager = this.getPackageManager();
        // ACTION_EDIT with the event MIME type opens a calendar app on a prefilled new event,
        // which the user saves there.
        Intent openCalendarIntent = new Intent(Intent.ACTION_EDIT)
                .setType("vnd.android.cursor.item/event");
        if (openCalendarIntent.resolveActivity(manager) != null) {
            openCalendarIntent.putExtra(CalendarContract.Events.TITLE, title)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
            if (rRule != null) {
                openCalendarIntent = openCalendarIntent.putExtra(CalendarContract.Events.RRULE, rRule);
            }
            startActivity(openCalendarIntent);
        } else {
            // If no app handles the intent, only a toast is shown; the caller still finishes the
            // activity.
            LayoutHelper.showToastById(R.string.error_calendar_no_calendar, this);
        }
    }

    /**
     * Called after a successful save. With both permissions already granted, the calendar work
     * runs and the activity finishes at once; otherwise the request is sent and
     * onRequestPermissionsResult finishes later. The flag picks the request code, 747 for true and
     * 716 for false. Any exception shows a toast and finishes.
     */
    public void requestCalendarPermissionAndAdd(final boolean isRequestPermission) {
        try {
            int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR);
            int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR);
            if (readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED) {
                // Request callback will finish activity
                int requestCode = 747;
                if (!isRequestPermission) {
                    requestCode = 716;
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, requestCode);
            } else {
                addToCalendar(isRequestPermission);
                finish();
            }
        } catch (Exception e) {
            LayoutHelper.showToastById(R.string.error_reminder_not_put_in_calendar, this);
            finish();
        }
    }

    /** Configuration **/

    public static Intent createIntent(Activity activity) {
        // Create mode: no reminder bundle is added, so onCreate leaves reminder null.
        return createIntentWithReminder(activity, null);
    }

    /**
     * Puts the reminder as a Serializable in a nested bundle under "reminderBundle" and
     * "reminder", the keys onCreate reads back.
     */
    public static Intent createIntentWithReminder(Activity activity, Reminder reminder) {
        Intent intent = new Intent(activity, ReminderEditActivity.class);
        if (reminder != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("reminder", reminder);
            intent.putExtra("reminderBundle", bundle);
        }
        return intent;
    }

    /** UI Controls **/

    private void setCategory(ReminderCategory category) {
        // Also closes the category list and shows the category's label as the screen title.
        this.category = category;
        categoriesVisible = false;
        categoriesLayout.setVisibility(View.GONE);
        titleText.setText(categoryLabelIds[this.category.ordinal()]);
    }

    /**
     * Selects a preset's spinner position. A change of position marks the spinner callback it
     * causes as coming from code, so that callback keeps the preset's highlight.
     */
    private void selectPresetInterval(int position) {
        if (remindIntervalSpinner.getSelectedItemPosition() != position) ignoreIntervalSelection = true;
        remindIntervalSpinner.setSelection(position);
    }

    /**
     * The chosen preset gets rounded_btn_inactive with white text, and each other button gets
     * rounded_btn_active with pink text. A null first argument only sets every listed button to
     * the second look.
     */
    private void highlightButton(Button onButton, Button[] offButtons) {
        Resources resources = this.getResources();
        if (onButton != null) {
            onButton.setBackground(resources.getDrawable(R.drawable.rounded_btn_inactive));
            onButton.setTextColor(resources.getColor(R.color.White));
        }
        for (Button offButton : offButtons) {
            offButton.setBackground(resources.getDrawable(R.drawable.rounded_btn_active));
            offButton.setTextColor(resources.getColor(R.color.PetPinkDefault));
        }
    }

    /**
     * Splits the date into local calendar fields, then fills the form through setDateTimeFields.
     */
    private void setDateTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        setDateTimeFields(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Takes a 0-based month, as Calendar.MONTH gives it, which indexes the short month array. The
     * hour becomes 12 - ((24 - h) % 12): 0 gives 12, 9 gives 9, 12 gives 12 and 13 gives 1.
     * Minutes below 10 get a leading zero, so 5 becomes "05".
     */
    private void setDateTimeFields(int year, int month, int dayOfMonth, int hour24, int minute) {
        String sMinute = String.format((Locale) null, minute < 10 ? "0%d" : "%d", minute);
        this.dayDate.setText(String.format((Locale) null, "%d", dayOfMonth));
        this.dayMonth.setText(this.getResources().getStringArray(R.array.short_months_array)[month]);
        this.dayYear.setText(String.format((Locale) null, "%d", year));
        this.timeHour.setText(String.format((Locale) null, "%d", 12 - ((24 - hour24) % 12)));
        this.timeMinute.setText(sMinute);
        if (this.timeAmPm != null) {
            // Hours 0–11 show AM and hours 12–23 show PM, matching the 12-hour conversion above.
            String amPm = hour24 < 12 ? "AM" : "PM";
            this.timeAmPm.setText(amPm);
        }

        // Each write ends by refreshing the trigger time, so picker results show at once.
        this.updateTriggerTime();
    }

    /**
     * Picks the largest unit that divides the minutes exactly, checking weeks, days, hours, then
     * minutes. For example, 2880 shows "2" at position 2 (days), and 90 shows "90" at position 0
     * (minutes). 0 divides by every unit, so it shows "0" with weeks.
     */
    private void setIntervalFromMinutes(int minutes) {
        if (minutes % (60 * 24 * 7) == 0) {
            remindMeNumberEdit.setText(String.format((Locale) null, "%d", minutes / (60 * 24 * 7)));
            remindIntervalSpinner.setSelection(3);
        }
        else if (minutes % (60 * 24) == 0) {
            remindMeNumberEdit.setText(String.format((Locale) null, "%d", minutes / (60 * 24)));
            remindIntervalSpinner.setSelection(2);
        }
        else if (minutes % (60) == 0) {
            remindMeNumberEdit.setText(String.format((Locale) null, "%d", minutes / 60));
            remindIntervalSpinner.setSelection(1);
        }
        else {
            remindMeNumberEdit.setText(String.format((Locale) null, "%d", minutes));
            remindIntervalSpinner.setSelection(0);
        }
    }

}
