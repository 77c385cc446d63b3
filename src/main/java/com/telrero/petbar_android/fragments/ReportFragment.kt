/*
 * Lets the user report a profile or a post with a free-text reason. newInstance stores the target
 * in the arguments under reportableObject, onAttach reads it back into reportedProfile or
 * reportedPost, and getTitle builds the title from whichever is set. Submitting validates the
 * text, locks the form and sends the report through the app state with two callbacks. On failure
 * the form is unlocked again; on success the layout is replaced by a confirmation view and the
 * title changes.
 */
package com.telrero.petbar_android.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentNavigator
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.pojos.Profile
import java.io.Serializable

class ReportFragment : Fragment(), FragmentActions {
    companion object {
        /**
         * Accepts any Serializable, but onAttach only recognises a Profile or a Post; any other
         * type leaves an empty title and reports null.
         */
        fun newInstance(reportablePostOrProfile: Serializable): ReportFragment {
            val instance = ReportFragment()
            val args = Bundle()
            args.putSerializable("reportableObject", reportablePostOrProfile)
            instance.arguments = args
            return instance
        }
    }

    private var apiClientOwner: ApiClientOwner? = null
    private var container: FragmentNavigator? = null
    private var reportedProfile: Profile? = null
    private var reportedPost: Post? = null
    /**
     * Set only in showSuccessView; getTitle checks it before the reported objects.
     */
    private var submitted = false

    private lateinit var rootView: ViewGroup
    private lateinit var submitButton: Button
    private lateinit var textInput: EditText

    override fun isHeaderVisible(): Boolean {
        return false
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    override fun getAttributeIds(): IntArray? {
        return null
    }

    override fun getLayoutId(): Int {
        return 0
    }

    override fun getTitle(): String {
        // Order matters: after a successful submit the success title wins, and a profile target is
        // preferred over a post.
        return if (submitted) {
            getString(R.string.title_successful_report)
        } else if (reportedProfile != null) {
            getString(R.string.title_report_user, reportedProfile!!.profileName)
        } else if (reportedPost != null) {
            getString(R.string.title_report_post, reportedPost!!.postedBy?.profileName)
        } else ""
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let { args ->
            val reportableObject = args.getSerializable("reportableObject")
            // Each as? cast yields null when the type does not match, so the field of the other
            // kind stays null.
            reportedProfile = reportableObject as? Profile
            reportedPost = reportableObject as? Post
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity is ApiClientOwner) {
            apiClientOwner = activity as ApiClientOwner
            if (activity is FragmentNavigator) {
                container = (activity as FragmentNavigator).hostActivity
            } else throw RuntimeException("$context must implement FragmentContainer")
        } else {
            throw RuntimeException("$context must implement ApiClientOwner")
        }
    }

    override fun onDetach() {
        super.onDetach()
        apiClientOwner = null
        container = null
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.activity_report, parent, false) as ViewGroup
        submitButton = rootView.findViewById(R.id.btn_submit_report)
        textInput = rootView.findViewById(R.id.report_text)

        submitButton.setOnClickListener {
            val text = textInput.text.toString().trim()
            // The trimmed text needs at least 9 characters: "bad photo" passes, while "  spam  "
            // trims to 4 and only shows a toast.
            if (text.length < 9) {
                container?.hostActivity?.also { LayoutHelper.showToastById(R.string.error_report_not_so_detailed, it) }
            } else {
                // A profile takes precedence over a post; with neither set, null is passed as the
                // content.
                val contentToReport: Any? = reportedProfile ?: reportedPost

                // Locks the form before the request so the report cannot be sent again while it is
                // pending.
                updateFormState(false)

                val onSuccess = Runnable { showSuccessView() }
                val onFail = Runnable { updateFormState(true) }

                apiClientOwner?.getAppState()?.reportContent(contentToReport, text, onSuccess, onFail)
            }
        }
        return rootView
    }

    private fun showSuccessView() {
        // Set before the layout swap so that getTitle returns the success title from now on; the
        // form views are removed from rootView and the confirmation layout is inflated into it.
        submitted = true
        rootView.removeAllViews()
        val layoutInflater: LayoutInflater = layoutInflater
        layoutInflater.inflate(R.layout.successful_report, rootView)
        container?.addFragment(this)
    }

    private fun updateFormState(active: Boolean) {
        // The enabled flags change first; then the button background and the text colours switch
        // between the normal and the disabled look.
        submitButton.isEnabled = active
        textInput.isEnabled = active

        withContext(context) {
            if (active) {
                submitButton.background = ResourcesCompat.getDrawable(resources, R.drawable.btn_orange, null)
                submitButton.setTextColor(ResourcesCompat.getColor(resources, R.color.White, null))
                textInput.setTextColor(ResourcesCompat.getColor(resources, R.color.Charcoal, null))
            } else {
                submitButton.background = ResourcesCompat.getDrawable(resources, R.drawable.btn_orange_disabled, null)
                submitButton.setTextColor(ResourcesCompat.getColor(resources, R.color.PetOrangeDefault, null))
                textInput.setTextColor(ResourcesCompat.getColor(resources, R.color.PaleGray, null))
            }
        }
    }

    override fun onButtonClick(buttonId: Int, button: View) = Unit
}
