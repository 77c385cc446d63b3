/*
 * Inline form error label that starts hidden and takes its layout params from its own XML
 * attributes. It aligns its text by a form style attribute and shows or hides a message through
 * the fadeIn and fadeOut helpers.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.ui.fadeIn
import com.telrero.petbar_android.ui.fadeOut

class ValidationErrorLabel(context: Context?, attrs: AttributeSet?)
    : TextView(context, attrs, R.attr.errorLabelStyle) {

    private var formStyle: Int = 0

    init {
        if (attrs != null) {
            val parent = parent
            val parentGroup = if (parent is ViewGroup) parent else null
            // Uses the parent's own layout-params type when there is a ViewGroup parent, otherwise
            // falls back to margin params read from the same attributes.
            var childLp = parentGroup?.generateLayoutParams(attrs)

            if (childLp == null) {
                childLp = ViewGroup.MarginLayoutParams(context, attrs)
            }

            layoutParams = childLp

            val theme = context?.theme
            val typedArray = theme?.obtainStyledAttributes(attrs, R.styleable.ValidationErrorLabel, 0, 0)

            if (typedArray != null) {
                // Index 0 of the ValidationErrorLabel styleable; a missing attribute leaves the
                // value at 0.
                formStyle = typedArray.getInt(0, 0)
                typedArray.recycle()
            }
        } else {
            // When built in code without attributes, the label is full width, wraps its height and
            // uses style 0.
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        visibility = View.GONE

        // Styles 0 and 1 align text to the start and center it vertically, style 2 centers it, and
        // any other value stops construction with an exception.
        gravity = when (formStyle) {
            0, 1 -> Gravity.START or Gravity.CENTER_VERTICAL
            2 -> Gravity.CENTER
            else -> throw RuntimeException("Invalid app:validatedFormStyle attribute: $formStyle")
        }
    }

    fun showError(message: String) {
        // The text is set before the fade starts, so the label appears with the new message.
        text = message
        fadeIn()
    }

    fun hideError() {
        fadeOut()
    }
}
