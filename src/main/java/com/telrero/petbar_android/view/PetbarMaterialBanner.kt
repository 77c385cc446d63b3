/*
 * Defines a banner view that inflates its own layout and is assembled through a Builder that sets
 * its text and appends buttons. The Builder creates one banner up front and each call changes that
 * same instance. build hands the banner out exactly once and then drops the builder's reference.
 * After that, text and button calls no longer reach any banner, and a second build throws
 * IllegalStateException.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.telrero.petbar_android.R

class PetbarMaterialBanner constructor(context: Context) : LinearLayout(context) {

    /**
     * This init block must stay above the findViewById properties below, because Kotlin runs
     * initializers in declaration order and the lookups need the inflated layout.
     */
    init {
        View.inflate(context, R.layout.view_petbar_material_banner, this)
    }

    private val contentText: TextView = findViewById(R.id.content_text)
    private val buttonRow: LinearLayout = findViewById(R.id.button_row)

    class Builder(private val context: Context) {

        private var banner: PetbarMaterialBanner? = PetbarMaterialBanner(context)

        fun withText(text: String): Builder {
            banner?.let { it.contentText.text = text }
            return this
        }

        fun withTextRes(@StringRes resId: Int): Builder {
            return withText(context.getString(resId))
        }

        fun addButton(text: String, action: OnClickListener): Builder {
            // Inflated with no parent, so the button layout's own layout_ attributes are ignored
            // and the row's default params apply when it is added.
            val button = View.inflate(context, R.layout.view_petbar_material_button, null) as Button
            button.text = text
            button.setOnClickListener(action)
            banner?.buttonRow?.addView(button)
            return this
        }

        fun addButtonRes(@StringRes resId: Int, action: OnClickListener): Builder {
            return addButton(context.getString(resId), action)
        }

        fun build(): PetbarMaterialBanner {
            // The null check is what makes build single-use.
            val result = banner ?: throw IllegalStateException("PetbarMaterialBanner object has already been returned!")
            banner = null
            return result
        }

    }

}
