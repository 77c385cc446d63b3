package com.telrero.petbar_android.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Form input: an [EditText] with an error line below it that stays hidden until [showError].
 * The hint and input type given in XML go to the inner EditText.
 */
class PetbarFormEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private val input = EditText(context)
    private val errorText = TextView(context)

    init {
        orientation = VERTICAL
        val attributes = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.hint, android.R.attr.inputType))
        input.hint = attributes.getText(0)
        val inputType = attributes.getInt(1, -1)
        if (inputType != -1) {
            input.inputType = inputType
        }
        attributes.recycle()
        errorText.visibility = View.GONE
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(errorText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** The entered text. */
    val text: String
        get() = input.text.toString()

    fun setText(text: CharSequence) {
        input.setText(text)
    }

    /**
     * Calls the listener with the new text after every edit.
     */
    fun setOnTextChangedListener(listener: (String) -> Unit) {
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                listener(s?.toString() ?: "")
            }
        })
    }

    /**
     * Shows the message under the input; with requestFocus the input also takes the focus.
     */
    fun showError(message: String, requestFocus: Boolean = false) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
        if (requestFocus) {
            input.requestFocus()
        }
    }

    fun showError(messageId: Int) {
        showError(resources.getString(messageId))
    }

    fun clearError() {
        errorText.text = ""
        errorText.visibility = View.GONE
    }
}
