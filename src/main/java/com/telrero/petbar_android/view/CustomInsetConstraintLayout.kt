package com.telrero.petbar_android.view

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.telrero.petbar_android.R

/**
 * ConstraintLayout that applies the system window insets to itself, its first child or its last child.
 */
class CustomInsetConstraintLayout : ConstraintLayout {
    private var topInsetTarget: Int = 1; // Where the top inset goes: 1 self, 2 first child, 3 last child
    private var bottomInsetTarget: Int = 1; // Where the bottom inset goes: 1 self, 2 first child, 3 last child

    constructor(context: Context?, set: AttributeSet?) : this(context, set, 0)

    constructor(context: Context?, set: AttributeSet?, defStyleAttr: Int) : super(context, set, defStyleAttr) {
        // Set inset targets
        if (context != null && set != null) {
            // Index 1 is read as the top target and index 0 as the bottom target. Both default to
            // 1 (self) when the attribute is absent.
            val a = context.theme.obtainStyledAttributes(set, R.styleable.CustomInsetConstraintLayout, 0, 0);

            this.topInsetTarget = a.getInt(1, 1);
            this.bottomInsetTarget = a.getInt(0, 1);

            a.recycle();
        }

        // Apply the system window insets to the targets
        ViewCompat.setOnApplyWindowInsetsListener(
            this,
            object : androidx.core.view.OnApplyWindowInsetsListener {
                // On API 20 and above, insets arrive through this listener rather than through
                // fitSystemWindows.
                override fun onApplyWindowInsets(view: View?, insetsCompat: WindowInsetsCompat): WindowInsetsCompat {
                    applyInsets(insetsCompat.systemWindowInsetTop, insetsCompat.systemWindowInsetBottom);
                    // Consuming the insets stops them from also being passed down to the children,
                    // so no view gets them twice.
                    return insetsCompat.consumeSystemWindowInsets();
                }
            })
    }

    /**
     * On older versions this path does the work instead. Returning true marks the insets as
     * handled. A null rect counts as zero insets.
     */
    override fun fitSystemWindows(rect: Rect?): Boolean {
        // # Disable processing on >= parent android version's insets handler
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            applyInsets(rect?.top ?: 0, rect?.bottom ?: 0)
        }

        return true
    }

    private fun applyInsets(top: Int, bottom: Int) {
        // # Apply top
        // Self target
        if (topInsetTarget == 1) {
            InsetHelper.setTopInset(this, top);
        }

        // Child Target
        else if (topInsetTarget == 2) {
            val index: Int = 0;

            val isValid: Boolean = childCount > 0;

            if (isValid) {
                InsetHelper.setTopInset(getChildAt(index), top);
            }
        }

        // End-child Target
        else if (topInsetTarget == 3) {
            // Last child: with 3 children, childCount - 1 picks index 2. Target values other than
            // 1, 2 or 3 apply nothing for that edge.
            val index: Int = childCount;

            val isValid: Boolean = childCount > 0;

            if (isValid) {
                InsetHelper.setTopInset(getChildAt(index - 1), top);
            }
        }
        // # Apply bottom
        // Self target
        if (bottomInsetTarget == 1) {
            InsetHelper.setBottomInset(this, bottom);
        }

        // Child Target
        else if (bottomInsetTarget == 2) {
            val index: Int = 0;

            val isValid: Boolean = childCount > 0;

            if (isValid) {
                InsetHelper.setBottomInset(getChildAt(index), bottom);
            }
        }

        // End-child Target
        else if (bottomInsetTarget == 3) {
            val index: Int = childCount;

            val isValid: Boolean = childCount > 0;

            if (isValid) {
                InsetHelper.setBottomInset(getChildAt(index - 1), bottom);
            }
        }
    }
}
