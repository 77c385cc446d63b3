/*
 * Shows a platform DatePickerDialog starting from the year, month and day fields, optionally
 * capped by maxDate. It can have a negative remove button. A chosen date goes to the listener
 * through onDateSet, and the remove button calls the listener's no-argument notImplemented before
 * dismissing.
 */
package com.telrero.petbar_android.fragments

import android.annotation.TargetApi
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import com.telrero.petbar_android.R
import com.telrero.petbar_android.util.Placeholder

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
    private var listener: Placeholder? = null
    private var maxDate: Long? = null
    private var showRemoveButton: Boolean = true
    private var year: Int = 2000
    /**
     * The value goes to DatePickerDialog as is, and that dialog counts months from 0, so the
     * default 1 opens on February.
     */
    private var month: Int = 1
    private var day: Int = 1

    @TargetApi(21)
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
        // activity!! throws if the dialog is built while detached.
        val picker = DatePickerDialog(activity!!, android.R.style.Theme_Material_Light_Dialog, this, year, month, day)
        if (this.maxDate !== null) {
            // maxDate is in epoch milliseconds and stops the picker from going past that day.
            picker.datePicker.maxDate = this.maxDate!!
        }

        if (showRemoveButton) {
            val text = resources.getString(R.string.btn_remove)
            picker.setButton(DialogInterface.BUTTON_NEGATIVE, text) { di, _ ->
                this.listener?.notImplemented()
                di.dismiss()
            }
        }

        picker
    } else {
        val picker = DatePickerDialog(activity!!, this, year, month, day)
        if (this.maxDate !== null)
            picker.datePicker.maxDate = this.maxDate!!

        if (showRemoveButton) {
            val text = resources.getString(R.string.btn_remove)
            picker.setButton(DialogInterface.BUTTON_NEGATIVE, text) { di, _ ->
                this.listener?.notImplemented()
                di.dismiss()
            }
        }

        picker
    }

    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, day: Int) {
        // month is forwarded in the picker's zero-based form.
        this.listener?.notImplemented(year, month, day)
    }
}
