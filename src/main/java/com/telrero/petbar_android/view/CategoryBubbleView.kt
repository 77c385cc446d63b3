/*
 * Builds a fixed-size square bubble that shows a category name and has an animatable layer that
 * grows or shrinks when tapped. Each tap flips the selection flag on the shared
 * CategoryWithProfiles object and then plays showBubble or hideBubble to match. The flag and the
 * animation stay in step only while selection changes go through this click listener.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.pojos.CategoryWithProfiles

class CategoryBubbleView(context: Context, private val category: CategoryWithProfiles, boundsSize: Int)
    : FrameLayout(context) {

    private val animatableBubble : ViewGroup
    val staticBubble: ViewGroup

    val catText : TextView
    val catTextSelected : TextView

    /**
     * Exact measure spec built once from boundsSize and reused for both axes in onMeasure.
     */
    val sizeSpec : Int

    val bubbleBackground
        get() = animatableBubble

    init {
        View.inflate(context, R.layout.view_category_bubble, this)
        animatableBubble = findViewById(R.id.animatable_bubble)
        staticBubble = findViewById(R.id.static_bubble)
        catText = findViewById(R.id.txt_cat)
        catTextSelected = findViewById(R.id.txt_cat_selected)

        sizeSpec = MeasureSpec.makeMeasureSpec(boundsSize, MeasureSpec.EXACTLY)

        catText.text = category.category
        catTextSelected.text = category.category

        // Ten percent inset on every side of both layers, e.g. boundsSize 200 gives 20 px.
        val padding = (boundsSize*0.1f).toInt()

        staticBubble.setPadding(padding, padding, padding, padding)
        animatableBubble.setPadding(padding, padding, padding, padding)

        setOnClickListener {
            // A null flag becomes false, so the first tap on a category without a selection state
            // hides the bubble rather than showing it.
            category.isSelected = category.isSelected?.not() ?: false
            // update check state
            if (category.isSelected == true) {
                showBubble()
            } else {
                hideBubble()
            }
        }
    }

    /**
     * Scale snaps to 1 and then overshoots down to 0 over 300 ms; the layer is left VISIBLE at
     * zero scale.
     */
    fun hideBubble() {
        animatableBubble.visibility = View.VISIBLE
        animatableBubble.scaleX = 1.0f
        animatableBubble.scaleY = 1.0f
        animatableBubble.animate().setInterpolator(OvershootInterpolator()).scaleX(0.0f).scaleY(0.0f).setDuration(300)
    }

    /**
     * The parent's specs are ignored, so the view is always boundsSize square.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(sizeSpec, sizeSpec)
    }

    /**
     * Mirror of hideBubble: scale snaps to 0 and then overshoots up to 1 over 300 ms.
     */
    fun showBubble() {
        animatableBubble.visibility = View.VISIBLE
        animatableBubble.scaleX = 0.0f
        animatableBubble.scaleY = 0.0f
        animatableBubble.animate().setInterpolator(OvershootInterpolator()).scaleX(1.0f).scaleY(1.0f).setDuration(300)
    }
}
