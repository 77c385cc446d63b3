/*
 * Shows the intro screen of business sign-up, with a back button and a Next button that moves to
 * the personal-details form. It registers a back callback that asks the activity to collapse its
 * header banner. It also shrinks the Lottie animation in proportion when the screen height left
 * after a fixed reserve is smaller than the animation's set height.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.traits.ExpandableHeaderHost
import com.telrero.petbar_android.traits.FragmentNavigationHost
import kotlin.math.max

class BusinessStarterFragment : Fragment(), FragmentNavigationHost {

    private lateinit var backButton: ImageView
    private lateinit var nextButton: Button
    private lateinit var lottieAnimation: LottieAnimationView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_business_starter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        backButton = view.findViewById(R.id.back_button)
        nextButton = view.findViewById(R.id.btnNext)
        lottieAnimation = view.findViewById(R.id.fancy_animation)

        backButton.setOnClickListener { activity?.onBackPressed() }
        nextButton.setOnClickListener {
            navigateTo(R.id.action_businessStarterFragment_to_businessFormPersonalFragment)
        }

        // Only acts when the activity implements ExpandableHeaderHost.
        registerBackCallback(this) {
            (activity as? ExpandableHeaderHost)?.collapseToHeaderBanner()
        }

        // Scale the animation down when the screen leaves too little height for it
        val buffer = (resources.displayMetrics.density * 420f).toInt()
        // Screen height minus a 420dp reserve, clamped at 0; e.g. density 2.0 gives an 840px
        // reserve, so 1600px leaves 760px.
        val space = max(resources.displayMetrics.heightPixels - buffer, 0)
        var lottieHeight = resources.getDimensionPixelSize(R.dimen.signupLottieH)

        // Only ever shrinks the animation; with enough space the layout sizes stay as they are.
        if (space < lottieHeight) {

            // With 760px of space and a 900px height, ratio is about 0.844; zero space gives a
            // zero ratio and collapses the view.
            val ratio = space / lottieHeight.toFloat()

            // Width comes from a different dimension but uses the same ratio, so the proportions
            // are kept.
            val lottieWidth = resources.getDimensionPixelSize(R.dimen.sheepLottieW)

            lottieAnimation.apply {
                layoutParams.width = (lottieWidth * ratio).toInt()
                layoutParams.height = (lottieHeight * ratio).toInt()
            }
        }

    }

}
