package com.telrero.petbar_android.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.core.content.res.ResourcesCompat
import com.telrero.petbar_android.R
import com.telrero.petbar_android.util.CallbackTextWatcher
import java.text.DateFormatSymbols
import java.util.Calendar

/**
 * DatepickerFields provides month, day, and year input fields, with a spinner
 * for month options, validation error display, and SQL date formatting.
 */
class CompositeDatepickerFields : LinearLayout {

    private val dayInput: EditText
    private val monthSpinner: Spinner
    private val yearInput: EditText

    private val errorLabel: ValidationErrorLabel

    private val validationWatcher: CallbackTextWatcher
    private var hasError: Boolean = false

    // Form style attribute. Decides the gravity of the error label
    private var validatedFormStyle: Int = 0

    /**
     * Constructor
     */
    @JvmOverloads
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyle: Int = 0
    ) : super(context, attrs, defStyle) {

        // Any edit to day or year, or any month selection, clears a shown error.
        validationWatcher = CallbackTextWatcher {
            clearErrorState()
        }

        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.widget_composite_datepicker_fields, this, true)
        orientation = VERTICAL

        dayInput = findViewById(R.id.day_input)
        monthSpinner = findViewById(R.id.month_input)
        yearInput = findViewById(R.id.year_input)
        errorLabel = findViewById(R.id.error_text)

        var initialYearImeOption = 0
        if (attrs != null) {
            val attributes = context?.theme
                ?.obtainStyledAttributes(attrs, R.styleable.CompositeDatepickerFields, 0, 0)
            if (attributes != null) {
                // Index 1 is the form style and index 0 the year IME option; both default to 0
                // when absent.
                validatedFormStyle = attributes.getInt(1, 0)
                initialYearImeOption = attributes.getInt(0, 0)
                attributes.recycle()
            }
        }

        // Styles 0 and 1 share start alignment, and any other value fails construction.
        errorLabel.gravity = when (validatedFormStyle) {
            0,
            1 -> Gravity.CENTER_VERTICAL or Gravity.START
            2 -> Gravity.CENTER
            else -> throw RuntimeException("Invalid app:validatedFormStyle attribute: $validatedFormStyle")
        }

        yearInput.setImeOptions(initialYearImeOption)

        val dateFormatSymbols = DateFormatSymbols()
        val months = dateFormatSymbols.months
        val dateAdapter = ArrayAdapter<String>(
            context!!, R.layout.quicksand_spinner_item, months
        )
        dateAdapter.setDropDownViewResource(
            R.layout.quicksand_spinner_dropdown_item
        )
        monthSpinner.adapter = dateAdapter

        dayInput.addTextChangedListener(validationWatcher)
        yearInput.addTextChangedListener(validationWatcher)
        monthSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long) {
                clearErrorState()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }
    }

    /**
     * getSqlFormattedDate: Returns the date value entered in an SQL format, or null
     * if the date is invalid.
     */
    fun getSqlFormattedDate(): String? {
        return try {
            val dayValue = dayInput.text.toString().toInt()
            // The spinner position is zero-based, so this gives 1 to 12.
            val monthValue = monthSpinner.selectedItemPosition + 1
            val yearValue = yearInput.text.toString().toInt()
            if (yearValue < 1800 || yearValue > 2500) return null
            val calendar = Calendar.getInstance()
            // The day is fixed at 1 so the day previously held by the calendar cannot roll the
            // month over before getActualMaximum. For example, February 2024 gives 29 and February
            // 2023 gives 28.
            calendar.set(yearValue, monthValue - 1, 1)
            val numDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            if (dayValue < 1 || dayValue > numDaysInMonth) return null
            // For example, 2024, 2, 9 gives "2024-02-09".
            String.format("%04d-%02d-%02d", yearValue, monthValue, dayValue)
        } catch (e: NumberFormatException) {
            // An empty or non-numeric day or year yields null.
            null
        }
    }

    /**
     * setFromSqlFormattedDate: Displays the given date string, assuming its in the
     * same format produced by the getSqlFormattedDate function.
     */
    fun setFromSqlFormattedDate(dateStr: String?) {
        // Only a date string of exactly 10 characters is displayed.
        if (dateStr == null || dateStr.length != 10) return

        // Update the day value (with any leading day of month zeros stripped).
        val dayInputValue = dateStr.substring(8, 10)
        // The day is read from positions 8 to 10 of the string. Leading zeros are dropped, for
        // example "09" becomes "9".
        var dayToDisplay: CharSequence = ""
        for (index in dayInputValue.indices) {
            if (dayInputValue[index] != '0') {
                dayToDisplay = dayInputValue.subSequence(index, dayInputValue.length)
                break
            }
        }
        // Setting the text fires validationWatcher, which clears any error being shown.
        dayInput.setText(dayToDisplay.toString())

        // Update the month value (if possible)
        try {
            val monthInputValue = dateStr.substring(5, 7)
            val monthValue = monthInputValue.toInt()
            // For example, "03" selects index 2. A non-numeric month selects the first entry.
            monthSpinner.setSelection(monthValue - 1)
        } catch (e: NumberFormatException) {
            monthSpinner.setSelection(0)
        }

        // Update the year value (with any leading year zeros stripped).
        val yearInputValue = dateStr.substring(0, 4)
        // The year is read from positions 0 to 4 of the string. For example, "0999" is shown as
        // "999".
        var yearToDisplay: CharSequence = ""
        for (index in 0 until yearInputValue.length) {
            if (yearInputValue[index] != '0') {
                yearToDisplay = yearInputValue.subSequence(index, yearInputValue.length)
                break
            }
        }
        yearInput.setText(yearToDisplay.toString())
    }

    /**
     * showError: Sets the validation error state for this CompositeDatepickerFields
     * input with the given error message.
     */
    fun showError(message: String) {
        // This flag lets clearErrorState reset the backgrounds only once after each error.
        hasError = true
        errorLabel.showError(message)

        arrayOf(dayInput, monthSpinner, yearInput).forEach {
            it.background = ResourcesCompat.getDrawable(
                resources, R.drawable.pink_outlined_grey_input_capsule, null
            )
        }
    }


    /**
     * clearErrorState: Hides the validation error state displayed on this
     * CompositeDatepickerFields input.
     */
    private fun clearErrorState() {
        // Without this check, every keystroke would reload the normal backgrounds.
        if (!hasError) return
        hasError = false
        errorLabel.hideError()
        arrayOf(dayInput, monthSpinner, yearInput).forEach {
            it.background = ResourcesCompat.getDrawable(
                resources, R.drawable.grey_input_capsule, null
            )
        }
    }

}
