package com.telrero.petbar_android.util

import android.graphics.Rect
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View

/**
 * Multiple view [TouchDelegate] container.
 * When constructing a TouchDelegateGroup, provide it an array of Views as a parameter.
 * The area surrounding the provided Views will delegate touch events within their entire area to
 * them.
 * Dispatches the event to each touch delegate in turn until one handles it. This can be useful in
 * cases where the buttons don't form a contiguous area.
 * Set it as the touch delegate of the containing View with [View.setTouchDelegate]
 * (e.g. `containingView.touchDelegate =
 * TouchDelegateGroup(arrayOf(container1, container2, container3))`, where containingView is the
 * parent view of container1, container2 and container3).
 */
class TouchDelegateGroup(delegateItems : Array<View>) : TouchDelegate(Rect(), delegateItems[0]) {
  /**
   * The parent TouchDelegate gets an empty Rect, so only these delegates handle hits.
   * delegateItems must not be empty, or index 0 throws.
   */
  private val touchDelegates = ArrayList<TouchDelegate>()

  init {
    // 16dp in pixels, e.g. density 2.0 gives 32px added on each side.
    val paddingPx = 16.0f * delegateItems[0].resources.displayMetrics.density

    /**
     * Add each view/rectangle combination as its own touch delegate, this just saves having to
     * do the hit detection ourselves.
     */
    for (view in delegateItems) {
      val hitRect = Rect()
      // Hit rects are taken once, in the parent's coordinates. Build this after layout; later
      // moves or resizes are not picked up.
      view.getHitRect(hitRect)
      /* Expand targets for touches */
      hitRect.top -= paddingPx.toInt()
      hitRect.bottom += paddingPx.toInt()
      hitRect.left -= paddingPx.toInt()
      hitRect.right += paddingPx.toInt()

      touchDelegates.add(TouchDelegate(hitRect, view))
    }
  }

  override fun onTouchEvent(event: MotionEvent?): Boolean {
    val x = event?.x ?: 0.0f
    val y = event?.y ?: 0.0f
    var hit = false

    // A delegate may shift the event's location to its view's coordinates, hence the reset before
    // each one.
    for (delegate in touchDelegates) {
      event?.let {
        /* Restore the original location before each delegate checks the event */
        event.setLocation(x, y)
      }
      // Once a delegate handles the event, the remaining delegates are not asked.
      if (hit || delegate.onTouchEvent(event)) {
        hit = true
      }
    }
    return hit
  }
}
