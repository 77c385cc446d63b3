/*
 * Turns @usernames and #hashtags in a text into bold tappable spans and routes taps on them to
 * profile, hashtag or copy actions in the hosting AppContainerActivity. linkifyText builds the
 * spans and installs a shared TagLinkMovementMethod. That movement method hit-tests each touch
 * against the text layout, times the press and sets the view's touchConsumed flag. onTouchEvent
 * returns that flag, so touches that miss a tag are left for parent views. Navigation happens only
 * while ApiHandler reports a current profile.
 */
package com.telrero.petbar_android.view

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.method.Touch
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.fragments.HashtagSummaryFragment
import com.telrero.petbar_android.fragments.ProfileDetailFragment
import java.util.regex.Pattern

class TaggableTextView : TextView {

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attribSet: AttributeSet) : super(context, attribSet) {}

    constructor(context: Context, attribSet: AttributeSet, defStyleAttr: Int) :
            super(context, attribSet, defStyleAttr) {
    }

    /**
     * Set by TagLinkMovementMethod when a touch lands on a TagSpan, and reset at the start of
     * every onTouchEvent.
     */
    private var touchConsumed: Boolean = false
    private var useSpanTouchResult: Boolean = true

    /**
     * Span with a second tap action: onClick runs on a quick tap and onSpanTapped on a slower one.
     */
    abstract class TagSpan : ClickableSpan() {
        abstract fun onSpanTapped(view: View)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchConsumed = false
        // super.onTouchEvent passes the event to the movement method, which may set touchConsumed
        // during this call.
        val parentResult = super.onTouchEvent(event);
        // With useSpanTouchResult at its initial true, the view claims only touches that hit a
        // tag.
        return if (useSpanTouchResult) touchConsumed else parentResult
    }

    private class TagLinkMovementMethod : LinkMovementMethod() {

        private var lastClickTime: Long = 0

        override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
            val action = event.action

            // Moves and cancels fall through to plain scrolling; only down and up are hit-tested.
            if (action != MotionEvent.ACTION_UP &&
                action != MotionEvent.ACTION_DOWN) {
                return Touch.onTouchEvent(widget, buffer, event)
            }

            var x = event.x.toInt()
            var y = event.y.toInt()

            // Converts the touch point from view coordinates to layout coordinates by removing
            // padding and adding scroll, so the offset lookup matches the text under the finger.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            val link = buffer.getSpans<TagSpan>(off, off, TagSpan::class.java)

            if (link.isNotEmpty()) {

                // A quick tap opens the tag, a longer press shows the tag dialog
                if (action == MotionEvent.ACTION_UP) {
                    // Timed from the last ACTION_DOWN on a tag. A down at 1000 ms and an up at
                    // 1300 ms is 300 ms, under 500, so onClick runs; an up at 1700 ms runs
                    // onSpanTapped instead. The timestamp lives in the shared instance, so every
                    // view using it shares one timestamp.
                    if ((System.currentTimeMillis() - lastClickTime) < DOUBLE_CLICK_TIME_INTERVAL_MS) {
                        link[0].onClick(widget)
                    } else {
                        link[0].onSpanTapped(widget)
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // Highlights the whole tag while it is pressed.
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]))
                    lastClickTime = System.currentTimeMillis()
                }
                if(widget is TaggableTextView) {
                    widget.touchConsumed = true
                }
                return true

            } else {
                // Touches off a tag clear any highlight and still scroll, but return false so
                // onTouchEvent reports them as unhandled.
                Selection.removeSelection(buffer)
                Touch.onTouchEvent(widget, buffer, event)
                return false
            }
        }


        companion object {
            private val DOUBLE_CLICK_TIME_INTERVAL_MS: Long = 500

            private var instance: TagLinkMovementMethod? = null

            /**
             * Lazily created single instance reused by every call to linkifyText.
             */
            fun sharedInstance(): TagLinkMovementMethod {
                if (instance == null) {
                    instance = TagLinkMovementMethod()
                }
                return instance!!
            }
        }

    }

    private fun showTagDialog(activity: AppContainerActivity, tagText: String) {
        val resources = activity.resources
        // Dialog titled with the @-prefixed name; choice 0 opens the profile and choice 1 copies
        // the bare name.
        LayoutHelper.showSingleChoiceDialog("@$tagText", activity, arrayOf<CharSequence>(resources.getString(R.string.btn_open_profile), resources.getString(R.string.btn_copy_username)), DialogInterface.OnClickListener { _, which ->
            when(which) {
                0 -> openProfile(activity, tagText)
                1 -> copyToClipboard(activity, tagText)
            }
        })
    }

    fun linkifyText(activity: AppContainerActivity, text: CharSequence) {
        val unspannedText = text.toString()

        // The @ must not follow a word character, so "a@b" is skipped while " @rex!" matches
        // "@rex!". The name runs to the next whitespace or zero-width space and can include
        // punctuation. Hashtags stop at the first non-alphanumeric character, so "#dog." yields
        // "#dog".
        val usernamePattern = Pattern.compile("\\B(@[^\\s\\u200B]+)")
        val hashtagPattern = Pattern.compile("\\B#[a-zA-Z0-9]+")
        val usernameMatcher = usernamePattern.matcher(unspannedText)
        val hashtagMatcher = hashtagPattern.matcher(unspannedText)
        val spannableString = SpannableString(text)


        while (usernameMatcher.find()) {
            val start = usernameMatcher.start()
            val end = usernameMatcher.end()
            val tagSpan = object : TagSpan() {
                override fun onSpanTapped(view: View) {
                    // start + 1 drops the leading @, so both the dialog and the profile get the
                    // bare username.
                    val tagText = unspannedText.substring(start + 1, end)
                    showTagDialog(activity, tagText)
                }
                override fun onClick(widget: View) {
                    val tagText = unspannedText.substring(start + 1, end)
                    openProfile(activity, tagText)
                }
            }
            val boldSpan = StyleSpan(Typeface.BOLD);
            // EXCLUSIVE_EXCLUSIVE stops the spans from growing when text is inserted at either
            // edge.
            spannableString.setSpan(tagSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(boldSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        while (hashtagMatcher.find()) {
            val start = hashtagMatcher.start()
            val end = hashtagMatcher.end()
            val tagSpan = object : TagSpan() {
                // Hashtag spans do the same thing on quick and slow taps.
                override fun onSpanTapped(view: View) {
                    val tagText = unspannedText.substring(start + 1, end)
                    openHashtagSummary(activity, tagText)
                }
                override fun onClick(widget: View) {
                    val tagText = unspannedText.substring(start + 1, end)
                    openHashtagSummary(activity, tagText)
                }
            }
            val boldSpan = StyleSpan(Typeface.BOLD);
            spannableString.setSpan(tagSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(boldSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        setText(spannableString)
        // Without this movement method, the spans would receive no touches.
        movementMethod = TagLinkMovementMethod.sharedInstance()
    }

    private fun openHashtagSummary(activity: AppContainerActivity, hashtag: String) {
        val profile = ApiHandler.getCurrentProfile();
        // Navigation is skipped while no current profile is loaded.
        if (profile != null) {
            activity.showFragment(HashtagSummaryFragment.FACTORY.newInstance(hashtag))
        }
    }

    private fun openProfile(activity: AppContainerActivity, username: String) {
        val profile = ApiHandler.getCurrentProfile();
        if (profile != null) {
            activity.showFragment(ProfileDetailFragment.FACTORY.newInstance(username))
        }
    }

    private fun copyToClipboard(activity: Activity, label: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the username without the @; "Tag User" is only the clip's label.
        val clip = ClipData.newPlainText("Tag User", label)
        clipboard.setPrimaryClip(clip)
    }
}
