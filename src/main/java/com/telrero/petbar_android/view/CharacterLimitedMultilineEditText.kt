/*
 * Wraps an EditText and a counter TextView inflated from a layout, caps input at a length read
 * from the view's styled attributes, and shows the characters left after each edit. The
 * constructor must inflate before the findViewById calls, and must read maxLength before it builds
 * the length filter.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.telrero.petbar_android.R

/**
 * Character limited [EditText] displaying the remaining character count of a
 * finite max.
 */
class CharacterLimitedMultilineEditText : LinearLayout {

    private val input: EditText
    private val charCount: TextView
    /**
     * Stays 0 unless the styled attribute supplies a value, and serves as both the filter limit
     * and the base of the remaining count.
     */
    private var maxLength = 0

    /**
     * Constructor
     */
    @JvmOverloads
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyle: Int = 0) : super(context, attrs, defStyle) {
        val inflater = LayoutInflater.from(context)
        // Passing true attaches the inflated children to this layout, so the findViewById calls
        // below can find them.
        inflater.inflate(R.layout.widget_character_limited_multiline_edit_text, this, true)
        orientation = VERTICAL

        input = findViewById(R.id.input)
        charCount = findViewById(R.id.char_count)

        if (context != null && attrs != null) {
            val attributes = context.theme
                .obtainStyledAttributes(
                    attrs,
                    R.styleable.CharacterLimitedMultilineEditText,
                    0, 0)
            // Max length attribute
            maxLength = attributes.getInt(0, 0)
            // The typed array must not be used after it is recycled.
            attributes.recycle()
        }

        // Prevent further character after limit is reached.
        input.filters =
            Array(input.filters.size + 1) { i ->
                if (i < input.filters.size) {
                    // Filters already on the input are copied first, so they are kept, and the
                    // length filter is added last.
                    input.filters[i]
                } else {
                    InputFilter.LengthFilter(maxLength)
                }
            }

        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                editable?.let {
                    // For example, a maxLength of 150 with 12 characters typed shows 138.
                    val remainingCharCount = maxLength - it.length
                    charCount.text = String.format("%d", remainingCharCount)
                }
            }

            override fun beforeTextChanged(sequence: CharSequence?, i: Int,
                               i1: Int, i2: Int) { }

            override fun onTextChanged(sequence: CharSequence?, i: Int,
                                       i1: Int, i2: Int) { }
        })
    }

    /**
     * getText: Returns the currently entered text.
     */
    fun getText(): String {
        return input.text.toString()
    }

    /**
     * setText: Sets the text value to display.
     */
    fun setText(text: CharSequence) {
        // The input filters apply here too, so longer text is cut to maxLength, and the watcher
        // refreshes the count.
        input.setText(text)
    }

}
