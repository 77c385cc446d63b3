/*
 * Draws the image into an offscreen bitmap together with another view, then copies that bitmap to
 * the screen. applyMask must run once this view has a size, because it sizes the bitmap from width
 * and height and sets the offscreen canvas that onDraw relies on. Before that call, onDraw falls
 * back to normal image drawing.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

class MaskedImageView : AppCompatImageView {
    private val paint = Paint()
    private lateinit var offscreenCanvas: Canvas
    private lateinit var offscreenBitmap: Bitmap
    /**
     * Non-null only after applyMask; onDraw uses it to choose between offscreen and default
     * drawing.
     */
    private var maskedView: View? = null

    constructor (context: Context) : super(context) { }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context, attrs, defStyleAttr) { }


    fun applyMask(view: View) {
        maskedView = view
        offscreenBitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        offscreenCanvas = Canvas(offscreenBitmap)

        // The layer paint uses DST_OUT, which keeps destination pixels only where the drawn view
        // is transparent.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, Paint().apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        })
    }

    override fun onDraw(canvas: Canvas?) {
        if (maskedView != null) {
            offscreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            super.onDraw(offscreenCanvas)

            maskedView?.let{
                offscreenCanvas.save()
                offscreenCanvas.clipRect(0, 0, it.width, it.height)
                it.draw(offscreenCanvas)
                offscreenCanvas.restore()
            }

            canvas?.drawBitmap(offscreenBitmap, 0f, 0f, paint)
        } else {
            // Do default drawing
            super.onDraw(canvas)
        }
    }
}
