/*
 * Keeps one activity-scoped SignUpInformation in LiveData for the sign-up fragments of an
 * activity. create registers an observer for the fragment's lifetime that forwards values to a
 * ValueConsumer, while forActivity fetches the same instance without observing. Updates either
 * mutate the held object through updateInformation or replace it whole through postInformation.
 */
package com.telrero.petbar_android.viewmodels

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.telrero.petbar_android.pojos.ProfilePictureInformation
import com.telrero.petbar_android.pojos.SignUpInformation
import com.telrero.petbar_android.traits.ProfilePictureEditor
import com.telrero.petbar_android.traits.ValueConsumer

class SignUpViewModel : ViewModel(), ProfilePictureEditor {
    private val liveData: MutableLiveData<SignUpInformation> by lazy {
        MutableLiveData<SignUpInformation>().also {
            it.value = SignUpInformation()
        }
    }

    companion object SignUpFactory {
        /**
         * Returns the same activity-scoped instance as create, without adding an observer.
         */
        fun forActivity(activity: FragmentActivity): SignUpViewModel = ViewModelProvider(activity).get(
            SignUpViewModel::class.java)

        fun create(fragment: Fragment, observer: ValueConsumer<in SignUpInformation>): SignUpViewModel {
            val activity = fragment.requireActivity()
            val vm = ViewModelProvider(activity).get(SignUpViewModel::class.java)
            vm.liveData.observe(fragment, Observer<SignUpInformation> { item -> observer.accept(item) })
            return vm
        }
    }

    /**
     * This compiles because SignUpInformation is a ProfilePictureInformation, so the
     * profile-picture block can run on it.
     */
    override fun modifyInfo(block: ProfilePictureInformation.() -> Unit) = updateInformation(block)

    fun updateInformation(block: SignUpInformation.() -> Unit) {
        liveData.value = liveData.value?.also(block)
    }

    fun currentInformation() = liveData.value ?: SignUpInformation()

    fun postInformation(info: SignUpInformation) {
        // Swaps in a different object, and observers receive the new instance. References to the
        // old object stop reflecting later updates.
        liveData.value = info
    }
}
