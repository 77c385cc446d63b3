/*
 * Keeps one activity-scoped BusinessSignUpInformation in LiveData, so fragments of the same
 * activity share business sign-up state. Fragments get it through create, which also forwards
 * every change to a ValueConsumer for that fragment's lifetime. Edits go through
 * updateInformation, which mutates the held object and republishes it.
 */
package com.telrero.petbar_android.viewmodels

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.telrero.petbar_android.pojos.BusinessSignUpInformation
import com.telrero.petbar_android.pojos.ProfilePictureInformation
import com.telrero.petbar_android.traits.ProfilePictureEditor
import com.telrero.petbar_android.traits.ValueConsumer

class BusinessSignUpViewModel : ViewModel(), ProfilePictureEditor {
    private val liveData: MutableLiveData<BusinessSignUpInformation> by lazy {
        MutableLiveData<BusinessSignUpInformation>().also {
            it.value = BusinessSignUpInformation()
        }
    }

    companion object BusinessSignUpFactory {
        fun create(fragment: Fragment, observer: ValueConsumer<in BusinessSignUpInformation>): BusinessSignUpViewModel {
            val activity = fragment.requireActivity()
            val vm = ViewModelProvider(activity).get(BusinessSignUpViewModel::class.java)
            // Each create call adds a new observer, so calling it twice from one fragment delivers
            // every update twice.
            vm.liveData.observe(fragment, Observer<BusinessSignUpInformation> { item -> observer.accept(item) })
            return vm
        }
    }

    override fun modifyInfo(block: ProfilePictureInformation.() -> Unit) {
        updateInformation(block)
    }

    fun updateInformation(block: BusinessSignUpInformation.() -> Unit) {
        // Mutates the same instance in place and then reassigns it so observers are notified;
        // setting value requires the main thread.
        liveData.value = liveData.value?.also(block)
    }

    fun currentInformation() = liveData.value ?: BusinessSignUpInformation()
}
