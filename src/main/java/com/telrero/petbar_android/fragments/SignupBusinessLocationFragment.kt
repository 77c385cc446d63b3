/*
 * Shows the business-location step of the business sign-up flow. It inflates the layout, wires the
 * back, next and skip controls, and scales the Lottie animation down on short screens. The view
 * model is obtained in onActivityCreated, after the view exists. The fragment also implements the
 * value-consumer callback that receives BusinessSignUpInformation.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.pojos.BusinessSignUpInformation
import com.telrero.petbar_android.traits.ExpandableHeaderHost
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.traits.ValueConsumer
import com.telrero.petbar_android.ui.fixToContainerClientAreaHeight
import com.telrero.petbar_android.viewmodels.BusinessSignUpViewModel
import kotlin.math.max

class SignupBusinessLocationFragment : Fragment(), FragmentNavigationHost,
    ValueConsumer<BusinessSignUpInformation> {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        BusinessSignUpViewModel.create(this, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_signup_business_location, container, false)
    }

    private lateinit var backButton: ImageView
    private lateinit var nextButton: Button
    private lateinit var skipButton: TextView
    private lateinit var lottieAnimation: LottieAnimationView
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        backButton = view.findViewById(R.id.back_button)

        nextButton = view.findViewById(R.id.next_button)
        skipButton = view.findViewById(R.id.skip_button)
        lottieAnimation = view.findViewById(R.id.fancy_animation)

        // Back goes through the activity's own back handling, so it behaves like the system back
        // key. If the fragment is detached, activity is null and the click does nothing.
        backButton.setOnClickListener {
            activity?.onBackPressed()
        }

        nextButton.setOnClickListener {
            navigateTo(R.id.action_signupBusinessLocationFragment_to_uploadBusinessSignupFragment)
        }

        skipButton.setOnClickListener(SkipClickListener)

        // Shrink the animation proportionally when the screen height left beside 420dp is smaller than it
        (resources.run { displayMetrics.density * 420f }.toInt()).run {
            // 420dp is converted to pixels with the screen density and subtracted from the screen
            // height. max clamps the result at 0, so a screen shorter than 420dp gives no spare
            // room instead of a negative value, and the animation then scales to zero size.
            max(resources.displayMetrics.heightPixels - this, 0)
        }.let { spareAvailableHeight ->
            resources.getDimensionPixelSize(R.dimen.locationLottieH).also { lottieHeight ->
                if (spareAvailableHeight < lottieHeight) {
                    // Example: at density 2.0, 420dp is 840px, so a 1920px-tall screen leaves
                    // 1080px spare. With a 1200px animation height the scale is 0.9, and a 1000px
                    // width becomes 900px. The float division keeps the fraction that integer
                    // division would drop.
                    val scale = spareAvailableHeight / lottieHeight.toFloat()
                    val lottieWidth =
                        resources.getDimensionPixelSize(R.dimen.locationLottieW)
                    // Width and height take the same factor, so the animation keeps its aspect
                    // ratio, and toInt truncates each result. When the spare height already fits
                    // the animation, the layout params are left as inflated.
                    lottieAnimation.layoutParams.apply {
                        width = (lottieWidth * scale).toInt()
                        height = (lottieHeight * scale).toInt()
                    }
                }
            }
        }

        val contentHolder: ConstraintLayout = view.findViewById(R.id.lyt_all)
        (activity as? ExpandableHeaderHost)?.let { contentHolder.fixToContainerClientAreaHeight(it) }
    }

    override fun accept(value: BusinessSignUpInformation) {
    }

    private object SkipClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            TODO()
        }
    }
}
