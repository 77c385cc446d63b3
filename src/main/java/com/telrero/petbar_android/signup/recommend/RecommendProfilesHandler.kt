/*
 * Stores the profiles returned at sign-up, then leads the user to the next setup screen for the
 * master profile. When the profiles cannot be stored, it reports through `errorCallback` and
 * stops. Otherwise it sets the session flag that makes `BaseActivity` resume this step on a later
 * launch. When a user id is known, the move to the next screen is passed to `sendRecommendation`;
 * without one, it runs at once.
 */
package com.telrero.petbar_android.signup.recommend

import android.content.Intent
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.activity.ChooseProfileCategoriesActivity
import com.telrero.petbar_android.activity.FinishBusinessAccountActivity
import com.telrero.petbar_android.pojos.Profile

class RecommendProfilesHandler(private val apiHandler: ApiHandler, private val userId: String?, val errorCallback: () -> Unit) {

    fun onProfilesReceived(profiles: List<Profile>) {
        // A lone profile is made master, so `getMasterProfile` below can find it.
        if (profiles.size == 1) {
            profiles[0].setIsMaster(true)
        }

        // On failure the in-progress flag is never set, so a relaunch does not resume this step.
        if (!apiHandler.setProfiles(profiles)) {
            errorCallback()
            return
        }


        apiHandler.sessionStore.setFlag("recommendProfilesSignupStepInProgress", true)

        // With no master profile, nothing further happens and the flag stays set.
        val masterProfile = ApiHandler.getMasterProfile()
        if (masterProfile != null) {
            val toRun = Runnable {
                val activity = apiHandler.activity
                // A business account is finished (bio, categories) before the interest categories.
                val next = if (masterProfile.isBusiness()) FinishBusinessAccountActivity::class.java else ChooseProfileCategoriesActivity::class.java
                val intent = Intent(activity, next)
                intent.putExtra("token", masterProfile.getLoginToken())
                intent.putExtra("profileType", masterProfile.type)
                // Clearing the task leaves the next screen as the only activity in the stack.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
                activity.finish()
            }
            val currentUserId = userId
            // With a user id the runnable goes to `sendRecommendation` along with the master's
            // login token; without one it runs here.
            if (currentUserId != null) {
                apiHandler.sendRecommendation(currentUserId, masterProfile.getLoginToken(), toRun)
            } else {
                toRun.run()
            }
        }
    }

}
