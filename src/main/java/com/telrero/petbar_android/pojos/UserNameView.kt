package com.telrero.petbar_android.pojos

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.telrero.petbar_android.api.UserNameCheckTask

/**
 * Username input that asks the server whether each entered name is free. Only the newest check
 * counts: a new edit cancels the one still running.
 */
class UserNameView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    /** The entered name once the server reported it free, else null. */
    var availableUserName: String? = null
        private set

    /** The server's reason for refusing the last checked name, if it gave one. */
    var apiErrorMessage: String? = null
        private set

    private var checkTask: UserNameCheckTask? = null

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                checkAvailability(s?.toString() ?: "")
            }
        })
    }

    private fun checkAvailability(name: String) {
        checkTask?.cancel(true)
        availableUserName = null
        apiErrorMessage = null
        if (name.isEmpty()) {
            checkTask = null
            return
        }
        val task = UserNameCheckTask(name) { available: Boolean?, message: String? ->
            if (available == true) {
                availableUserName = name
            } else {
                apiErrorMessage = message
            }
        }
        task.execute()
        checkTask = task
    }
}
