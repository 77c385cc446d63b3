/*
 * Displays a pet profile passed in through the fragment arguments. newInstance stores the Profile
 * under "viewedProfile", onAttach reads it back, and onCreateView fills the breed or species for
 * any profile. Gender and birthday are filled only when ApiHandler reports a profile with the same
 * id, and are hidden otherwise. getTitle uses the profile name, and the host activity must
 * implement FragmentContainer.
 */
package com.telrero.petbar_android.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.contracts.FragmentContainer
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.util.DateUtils

/**
 * Use the [PetInfoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */

class PetInfoFragment(

) : Fragment(), FragmentActions {
    /**
     * Null until onAttach. It stays null if the arguments are missing or hold something other than
     * a Profile, because of the as? cast.
     */
    private var profile: Profile? = null

    private lateinit var privateButton: Button
    private lateinit var privateSectionTitle: TextView
    private lateinit var breedOrSpeciesView: TextView
    private lateinit var genderView: TextView
    private lateinit var birthdayView: TextView


    companion object Factory {
        /**
         * Putting the Profile into the arguments bundle lets onAttach recover it, including when
         * the system recreates the fragment.
         */
        fun newInstance(profile: Profile): PetInfoFragment {
            val fragment = PetInfoFragment()
            val args = Bundle()
            args.putSerializable("viewedProfile", profile)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Falls back to an empty title when there is no profile or it has no name.
     */
    override fun getTitle(): String {
        val profile = profile
        if (profile != null) {
            val name = profile.profileName
            if (name != null) return name
        }
        return ""
    }

    /**
     * Read in onAttach so the profile is available before onCreate and onCreateView run.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        arguments?.let {
            profile = it.getSerializable("viewedProfile") as? Profile
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Creation fails when the host does not implement FragmentContainer.
        if (activity is FragmentContainer) {
            val container = activity as FragmentContainer
            container.getHostActivity()
        } else {
            throw RuntimeException(context.toString() + " must implement FragmentContainer")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):
            View? {
        // Inflate the layout for this fragment

        val view = inflater.inflate(R.layout.activity_pet_information, container,false)
        // All five views are lateinit and must be assigned here before anything else reads them.
        privateButton = view.findViewById(R.id.btnViewPrivatePets) as Button
        privateSectionTitle = view.findViewById(R.id.txtPrivateSection) as TextView
        breedOrSpeciesView = view.findViewById(R.id.valueBreedOrSpecies) as TextView
        genderView = view.findViewById(R.id.valueGender) as TextView
        birthdayView = view.findViewById(R.id.valueBirthday) as TextView

        val p = profile
        // Private details show only when ApiHandler has a profile with this id. With no
        // profile, id 0 is checked.
        val showPrivate = ApiHandler.hasProfileWithId(p?.id ?: 0)

        // With no profile, none of the value views are touched, so they keep whatever the layout
        // defines.
        if (p != null) {

            if (!showPrivate) {

                // INVISIBLE rather than GONE, so the hidden views keep their space in the layout.
                privateButton.visibility = View.INVISIBLE
                privateSectionTitle.visibility = View.INVISIBLE

                genderView.visibility = View.INVISIBLE
                birthdayView.visibility = View.INVISIBLE
            } else {
                /**
                 * Gender
                 */
                val gender = p.gender
                // The birth date is passed as its toString text to DateUtils.formatSqlDateOrdinal
                // along with resources.
                val birthday = p.dob
                // A null gender or birthday leaves that view's layout text in place.
                if (gender != null) {
                    genderView.text = gender
                }
                if (birthday != null) {
                    birthdayView.text = DateUtils
                        .formatSqlDateOrdinal(resources, birthday.toString())
                }
            }

            if (profile != null) {
                // Breed or species is filled whether or not the private details are shown.
                val breedOrSpecies = p.breedOrSpecies
                if (breedOrSpecies != null) {
                    breedOrSpeciesView.text = breedOrSpecies.toString()
                }
            }
        }

        return view
    }
    /**
     * Implementations of FragmentActions abstract / interface methods
     * onButtonClick() implements
     *
     * @param buttonIndex          : The index of the button that was clicked
     * @param button               : A reference to the button as a full view
     */
    override fun onButtonClick(buttonIndex: Int, button: View){
        // no buttons yet!
    }

    /**
     * Holds no references to release, so it only calls through to the superclass.
     */
    override fun onDetach() {
        super.onDetach()

    }

    /**
     * Uses the same FragmentActions defaults as the notifications screen: no header, no attribute
     * ids, not collapsible and layout id 0.
     */
    override fun isHeaderVisible(): Boolean {
        return false
    }

    override fun getAttributeIds(): IntArray? {
        return null
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return 0
    }
}
