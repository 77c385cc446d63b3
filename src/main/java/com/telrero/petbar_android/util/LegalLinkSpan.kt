/*
 * Styles fixed character ranges of agreement strings with fonts and clickable legal links. Each
 * companion method loads a string resource, attaches FontSpan and LegalLinkSpan instances at
 * hard-coded offsets, and installs the result on a TextView with a LinkMovementMethod so taps
 * reach the spans. A tap then opens the document for that span's LinkTarget through AboutActivity.
 */
package com.telrero.petbar_android.util

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.MetricAffectingSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AboutActivity
import java.lang.ref.WeakReference

/**
 * Holds the activity only through a WeakReference, so the span does not keep the screen alive; a
 * click after the activity is collected does nothing.
 */
class LegalLinkSpan(activity: Activity, private val linkTarget: LinkTarget) :
    ClickableSpan() {

    /*region Fields*/

    private val activityRef = WeakReference(activity)

    enum class LinkTarget {
        TERMS_AND_CONDITIONS, PRIVACY_POLICY, MERCHANT_AGREEMENT
    }

    /*endregion*/

    /*region ClickableSpan*/

    override fun onClick(widget: View) {
        (activityRef.get() ?: return).apply {
            // Privacy and terms both go through openPolicyPdf and differ only in the boolean; the
            // merchant agreement instead starts AboutActivity with the LaunchBusinessTCs extra set
            // to true.
            when(linkTarget) {
                LinkTarget.PRIVACY_POLICY -> AboutActivity.openPolicyPdf(
                    this,
                    true)
                LinkTarget.TERMS_AND_CONDITIONS -> AboutActivity.openPolicyPdf(
                    this,
                    false)
                LinkTarget.MERCHANT_AGREEMENT -> startActivity(Intent(
                    this,
                    AboutActivity::class.java).apply { putExtra("LaunchBusinessTCs", true) })
            }
        }
    }

    /**
     * Replaces the default link colour and underline set by the superclass, so links draw as black
     * text marked out only by the bold FontSpan over the same range.
     */
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.BLACK
        ds.isUnderlineText = false
    }

    /*endregion*/

    companion object LegalTextStyler {

        fun applyTermsText(textView: TextView, activity: Activity) {
            val text = activity.resources.getString(R.string.i_agree_tot_and_c)
            SpannableString(text).apply {
                // Each range needs its own span object, because setting a span that is already
                // attached moves it instead of adding a copy.
                val standardTypeFace = FontSpan(ResourcesCompat.getFont(activity, R.font.quicksand_medium))
                val secondStandardTypeFace = FontSpan(ResourcesCompat.getFont(activity, R.font.quicksand_medium))
                val boldTypeFace = FontSpan(ResourcesCompat.getFont(activity, R.font.quicksand_bold))
                val secondBoldTypeFace = FontSpan(ResourcesCompat.getFont(activity, R.font.quicksand_bold))

                val termsLinkSpan = LegalLinkSpan(activity,
                    LinkTarget.TERMS_AND_CONDITIONS)
                val privacyLinkSpan = LegalLinkSpan(activity,
                    LinkTarget.PRIVACY_POLICY)

                // Ranges are end-exclusive: 0–16 plain, 16–34 bold terms link, 34–39 plain, 39–53
                // bold privacy link. The string must have at least 53 characters or setSpan
                // throws, and every translation must keep these positions.
                setSpan(standardTypeFace, 0, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(secondStandardTypeFace, 34, 39, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(boldTypeFace, 16, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(termsLinkSpan, 16, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(secondBoldTypeFace, 39, 53, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(privacyLinkSpan, 39, 53, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                textView.text = this
                textView.movementMethod = LinkMovementMethod()
            }
        }

        fun applyMerchantText(textView: TextView, activity: Activity) {
            val text = activity.resources.getString(R.string.i_agree_to_merch_t_and_c)
            SpannableString(text).apply {
                val standardTypeFace = FontSpan(ResourcesCompat.getFont(activity, R.font.quicksand_medium))
                val boldTypeFace = FontSpan(ResourcesCompat.getFont(activity, R.font.quicksand_bold))

                val termsLinkSpan = LegalLinkSpan(activity,
                    LinkTarget.MERCHANT_AGREEMENT)

                // Same scheme with one link: 0–16 plain, 16–45 bold merchant link, so the text
                // needs at least 45 characters.
                setSpan(standardTypeFace, 0, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(boldTypeFace, 16, 45, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(termsLinkSpan, 16, 45, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                textView.text = this
                textView.movementMethod = LinkMovementMethod()
            }
        }
    }

    class FontSpan(private val typeface: Typeface?) : MetricAffectingSpan() {

        private fun applyTypeface(paint: TextPaint?) {
            // Keeps the style bits of the paint's current typeface (0 if it has none) and swaps
            // only the family, so bold or italic from other spans survives.
            val style = paint!!.typeface?.style ?: 0
            paint.typeface = Typeface.create(typeface, style)
        }

        override fun updateDrawState(paint: TextPaint?) {
            applyTypeface(paint)
        }

        override fun updateMeasureState(textPaint: TextPaint) {
            applyTypeface(textPaint)
        }
    }
}
