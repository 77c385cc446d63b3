/*
 * Image view that draws bitmaps with rounded corners. setImageDrawable turns a BitmapDrawable into
 * a BitmapShader on the paint and sets a flag. onDraw then fills a rounded rectangle over the
 * canvas clip bounds using that shader. Other drawables clear the flag and use the superclass
 * drawing path. The corner radius comes from the standardMargin dimension.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.telrero.petbar_android.R

class RoundedCornerImageView : ProfileImageView {
    val rectF = RectF()
    /**
     * Corner radius in pixels, used for both x and y, taken from the standardMargin dimension.
     */
    val radius: Float

    /**
     * True only while the last drawable passed in was a BitmapDrawable.
     */
    var shaderSet: Boolean = false
    val paint = Paint()

    constructor(context: Context) : super(context) {
        paint.isAntiAlias = true
        radius = resources.getDimensionPixelSize(R.dimen.standardMargin).toFloat()
    }

    constructor(context: Context, attribSet: AttributeSet) : super(context, attribSet, 0) {
        paint.isAntiAlias = true
        radius = resources.getDimensionPixelSize(R.dimen.standardMargin).toFloat()
    }

    constructor(context: Context, attribSet: AttributeSet, defStyle: Int) : super(context, attribSet, defStyle) {
        paint.isAntiAlias = true
        radius = resources.getDimensionPixelSize(R.dimen.standardMargin).toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        if (shaderSet) {
            val bounds = canvas?.clipBounds
            if (bounds != null) {
                // The shader has no matrix, so the bitmap is drawn at its own pixel size from the
                // top-left, and CLAMP repeats its edge pixels if the clip area is larger.
                rectF.set(bounds)
                canvas?.drawRoundRect(rectF, radius, radius, paint)
            }
        } else {
            super.onDraw(canvas)
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        if (drawable is BitmapDrawable) {
            val bitmapShader = BitmapShader(drawable.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            paint.shader = bitmapShader
            shaderSet = true
            // The superclass setter is skipped for bitmaps, so layout and redraw are requested by
            // hand.
            requestLayout()
            invalidate()
        } else {
            shaderSet = false
            super.setImageDrawable(drawable)
        }
    }
}
