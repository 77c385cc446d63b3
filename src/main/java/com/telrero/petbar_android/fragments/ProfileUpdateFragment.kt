/*
 * Shows an edit form for one Profile handed in through the fragment arguments, and sends the
 * edited values back through the host's app state. newInstance serializes the profile into the
 * arguments. onCreate reads it back and binds to the host's ApiClientOwner and FragmentContainer
 * contracts. onCreateView binds the views, shows or hides sections by the profile's master flag
 * and type, and wires the date, country, username, co-owner and delete dialogs. The first onResume
 * locks the form, reloads the profile and account, fills the fields and unlocks them. Host button
 * clicks run saveProfile, and picture changes go chooser, permission, capture or gallery, crop,
 * upload.
 */
package com.telrero.petbar_android.fragments

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.UiThread
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.mukesh.countrypicker.CountryPicker
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.MediaCaptureHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.ResultCallback
import com.telrero.petbar_android.api.ProfileLoadTask
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentContainer
import com.telrero.petbar_android.permissions.FragmentPermissionListener
import com.telrero.petbar_android.pojos.Account
import com.telrero.petbar_android.pojos.Business
import com.telrero.petbar_android.pojos.DateTimeInputManager
import com.telrero.petbar_android.pojos.DeleteProfileFragment
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.util.CountryUtils
import com.telrero.petbar_android.util.DateUtils
import com.telrero.petbar_android.util.FormRule
import com.telrero.petbar_android.util.FormValidator
import com.telrero.petbar_android.util.logging.Logger
import com.telrero.petbar_android.util.TagAndHashLookupView
import com.telrero.petbar_android.util.TextRule
import com.telrero.petbar_android.view.ProfileImageView
import com.telrero.petbar_android.view.ProfilePictureUploadView
import java.util.Calendar
import java.util.Locale

/**
 * The host activity must implement both ApiClientOwner and FragmentContainer, or onCreate throws a
 * RuntimeException.
 */
class ProfileUpdateFragment : Fragment(), FragmentActions, FragmentPermissionListener {
    /**
     * Set in onCreate and cleared in onDetach, so callbacks that arrive after detach reach null
     * through safe calls and do nothing.
     */
    private var apiClientOwner: ApiClientOwner? = null
    private var fragmentContainer: FragmentContainer? = null
    /**
     * Profile read from the arguments in onCreate. It stays null if the arguments are missing or
     * hold something other than a Profile, and most checks then treat it as a non-master, non-pet
     * profile.
     */
    private var profileToEdit: Profile? = null
    /**
     * Filled only by populateBusiness when the loaded profile carries a Business; saveProfile
     * refuses to save a type 3 profile while this is still null.
     */
    private var business: Business? = null
    /**
     * Makes the load in onResume run once per fragment instance instead of on every resume.
     */
    private var initialized = false
    /**
     * Set in onCreateView: true for master profiles or type 2 profiles. While false, saveProfile
     * sends an empty date of birth.
     */
    private var showDateOfBirth: Boolean = false
    /**
     * Created only when showDateOfBirth is true; otherwise it stays null, so the month picker
     * never opens and the setMonth calls are skipped.
     */
    private var dateTimeInputManager: DateTimeInputManager? = null
    private var countries: List<com.mukesh.countrypicker.Country>? = null

    //Picker Dialogs
    private var countryPicker: CountryPicker? = null

    //Profile Fields
    private lateinit var nameInput: EditText
    private lateinit var usernameLabel: TextView
    private lateinit var bioInput: TagAndHashLookupView

    //Personal Fields
    private lateinit var genderInput: EditText
    private lateinit var yearInput: EditText
    private lateinit var monthInput: EditText
    private lateinit var dayInput: EditText
    //Pet Fields
    private lateinit var breedOrSpeciesInput: EditText
    private lateinit var microchipInput: EditText

    //Account Fields
    private lateinit var countryInput: EditText
    private lateinit var stateInput: EditText
    private lateinit var postcodeInput: EditText
    private lateinit var emailLabel: TextView
    private lateinit var phoneLabel: TextView

    //Business Fields
    private lateinit var businessNameInput: EditText
    private lateinit var businessCategoriesLabel: TextView
    private lateinit var businessCountryLabel: TextView
    private lateinit var businessStateLabel: TextView
    private lateinit var businessPostcodeLabel: TextView
    private lateinit var businessSuburbLabel: TextView
    private lateinit var businessAddressLabel: TextView
    private lateinit var businessPhoneInput: EditText
    private lateinit var businessEmailInput: EditText
    private lateinit var businessWebsiteInput: EditText

    //Containers
    private lateinit var dateOfBirthField: ViewGroup
    private lateinit var businessSection: ViewGroup
    private lateinit var accountSection: ViewGroup
    private lateinit var petSection: ViewGroup
    private lateinit var microchipLayout: ViewGroup
    private lateinit var genderInputLayout: ViewGroup
    private lateinit var businessAddressSection: ViewGroup

    //Buttons
    private lateinit var coOwnProfileButton: Button
    private lateinit var deleteProfileButton: Button

    //Additional Views
    private lateinit var blindsImage: ImageView
    private lateinit var onlineOnlyBlurb: TextView
    private lateinit var businessRequestBlurb: View
    private lateinit var postcodeLabel: TextView
    private lateinit var businessPhoneLabel: TextView
    private lateinit var privacyHeadingAboveGender: View
    private lateinit var privacyHeadingAboveMicrochip: View
    private lateinit var progressBar: ProgressBar
    private lateinit var pictureUploadView: ProfilePictureUploadView
    private lateinit var bgImage: ProfileImageView
    /**
     * One helper shared by the capture intent, the crop step and the upload, so all three steps go
     * through the same instance.
     */
    private val pictureUploader: MediaCaptureHelper = MediaCaptureHelper()

    override fun getAttributeIds(): IntArray {
        return intArrayOf(
            R.drawable.confirmwhite
        )
    }

    override fun getLayoutId(): Int {
        return 1
    }

    override fun isHeaderVisible(): Boolean {
        return false
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    override fun getTitle(): String {
        return resources.getString(R.string.title_profile_update)
    }

    /**
     * Only RESULT_OK results are handled. Request codes 1 and 3 are the camera and gallery
     * launches from onPermissionGranted; their image goes on to cropping, and the crop's result
     * comes back here under 203 to be uploaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK ->
                when (requestCode) {
                    1, 3 ->
                        pictureUploader.cropImageForFragment(this, imageReturnedIntent)
                    // result of the crop activity
                    203 -> {
                        val result = com.theartofdev.edmodo.cropper.CropImage.getActivityResult(imageReturnedIntent)
                        // Switches the picture view to its uploading display before the upload
                        // begins; saveProfile checks isUploading on that same view.
                        pictureUploadView.showUploading()
                        // The upload runs only while a host activity exists, and it uses the login
                        // token of profileToEdit.
                        fragmentContainer?.getHostActivity()?.let { activity ->
                            pictureUploader.uploadProfilePicture(activity, result.uri, pictureUploadView, profileToEdit!!.getLoginToken())
                        }
                    }
                }
        }
    }

    /**
     * Gathers and validates the input, then saves the profile.
     */
    private fun saveProfile() {
        // Both guards return silently when the fragment is detached or the host has no activity,
        // so nothing is validated or saved.
        val container = fragmentContainer ?: return
        val context = container.getHostActivity() ?: return
        val inputName = nameInput.text.toString().trim()
        val username = usernameLabel.text.toString().trim()
        val bio = bioInput.getTextForJson().toString().trim()
        val gender = genderInput.text.toString().trim()
        val year = yearInput.text.toString().trim()
        val day = dayInput.text.toString().trim()
        // Only the year and day strings are passed; the month is not read from monthInput, because
        // the manager was given it through setMonth or its month picker. If showDateOfBirth is
        // false or the manager is null, the result is "".
        val dob = if (showDateOfBirth) dateTimeInputManager?.stringifyDate(context, year, day) ?: "" else ""
        // Rules are collected first and checked together by one validate() call on each save path.
        val validator = FormValidator(context)
        validator.addTextRule(inputName, TextRule.NAME)
        // Blocks saving while a picture upload is running, as reported by
        // pictureUploadView.isUploading.
        validator.addFlagRule(!pictureUploadView.isUploading, FormRule.UPLOAD_NOT_IN_PROGRESS)

        // Only master profiles send country, state and postcode; all others send empty strings for
        // these three. These values are not trimmed, unlike the other fields.
        val isAccount = profileToEdit != null && profileToEdit!!.getIsMaster()
        val country = if (isAccount) countryInput.text.toString() else ""
        val state = if (isAccount) stateInput.text.toString() else ""
        val postcode = if (isAccount) postcodeInput.text.toString() else ""

        var inputMicrochip = ""
        var inputBreedOrSpecies = ""

        // The breed or species and microchip fields are sent only for type 2 profiles; every other
        // type sends empty strings.
        if (profileToEdit != null && profileToEdit!!.getType() == 2) {
            inputMicrochip = microchipInput.text.toString().trim()
            inputBreedOrSpecies = breedOrSpeciesInput.text.toString().trim()
        }

        // Type 3 profiles take a separate path that needs the fetched Business and that sends four
        // business fields in addition to the shared ones.
        if (profileToEdit != null && profileToEdit!!.getType() == 3) {
            val bus = business
            if (bus == null) {
                Logger.logWithPriority(Log.ERROR, "SAVE_BUS_UPDATE", "Attempting to update a business profile, but the Business has not been fetched")
                LayoutHelper.showToastById(R.string.error_updating_business_not_fetched, context)
                return
            }

            val inputBusinessName = businessNameInput.text.toString()
            val inputBusinessPhone = businessPhoneInput.text.toString()
            val inputBusinessWebsite = businessWebsiteInput.text.toString()
            val inputBusinessEmail = businessEmailInput.text.toString()

            // Both the name and the website must be non-empty. For example, a name with an empty
            // website fails BUSINESS_COMPLETE. Phone and email have no rule here.
            validator.addFlagRule(inputBusinessName.isNotEmpty() && inputBusinessWebsite.isNotEmpty(), FormRule.BUSINESS_COMPLETE)
            if (validator.validate()) {
                // The overlay and navigation change before the request; the second Runnable
                // reverses them, and the first Runnable replaces this fragment through the
                // container.
                blindsImage.visibility = View.VISIBLE
                fragmentContainer?.showNavigation()
                apiClientOwner?.let { them ->
                    them.getAppState()?.updateProfileDetails(
                        context,
                        profileToEdit,
                        inputName,
                        username,
                        bio,
                        gender,
                        dob,
                        inputMicrochip,
                        inputBreedOrSpecies,
                        country,
                        state,
                        postcode,
                        Runnable { fragmentContainer?.replaceFragment(this) },
                        Runnable {
                            blindsImage.visibility = View.GONE
                            fragmentContainer?.hideToolbar()
                        },
                        inputBusinessName,
                        inputBusinessPhone,
                        inputBusinessWebsite,
                        inputBusinessEmail
                    )
                }
            }

        } else if (validator.validate()) {
            blindsImage.visibility = View.VISIBLE
            fragmentContainer?.showNavigation()
            apiClientOwner?.let { them ->
                them.getAppState()?.updateProfileDetails(
                    context,
                    profileToEdit,
                    inputName,
                    username,
                    bio,
                    gender,
                    dob,
                    inputMicrochip,
                    inputBreedOrSpecies,
                    country,
                    state,
                    postcode,
                    Runnable { fragmentContainer?.replaceFragment(this) },
                    Runnable {
                        fragmentContainer?.hideToolbar()
                        blindsImage.visibility = View.GONE
                    }
                )
            }
        }
    }

    /**
     * Locks the form and shows the overlay and spinner while the profile loads. The business
     * inputs are not touched here; populateBusiness manages their enabled state.
     */
    @UiThread
    private fun disableInputs() {
        fragmentContainer?.showNavigation()
        blindsImage.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        nameInput.isEnabled = false
        usernameLabel.isEnabled = false
        breedOrSpeciesInput.isEnabled = false
        bioInput.isEnabled = false
        genderInput.isEnabled = false
        yearInput.isEnabled = false
        monthInput.isEnabled = false
        dayInput.isEnabled = false
        microchipInput.isEnabled = false
        countryInput.isEnabled = false
        stateInput.isEnabled = false
        postcodeInput.isEnabled = false
        emailLabel.isEnabled = false
        phoneLabel.isEnabled = false
    }

    /**
     * Undoes disableInputs. onResume calls it both after the loaded data is filled in and from the
     * load's failure Runnable, so the form never stays locked.
     */
    @UiThread
    private fun enableInputs() {
        fragmentContainer?.hideToolbar()
        blindsImage.visibility = View.GONE
        progressBar.visibility = View.GONE
        nameInput.isEnabled = true
        usernameLabel.isEnabled = true
        breedOrSpeciesInput.isEnabled = true
        bioInput.isEnabled = true
        genderInput.isEnabled = true
        yearInput.isEnabled = true
        monthInput.isEnabled = true
        dayInput.isEnabled = true
        microchipInput.isEnabled = true
        countryInput.isEnabled = true
        stateInput.isEnabled = true
        postcodeInput.isEnabled = true
        emailLabel.isEnabled = true
        phoneLabel.isEnabled = true
    }

    /**
     * Does nothing when no profile was passed in.
     */
    private fun openCoOwners() {
        val profile = profileToEdit ?: return
        fragmentContainer?.showFragment(CoOwnersFragment.newInstance(profile))
    }

    /**
     * Any DELETE_PROFILE dialog already shown is removed in the same transaction, so only one
     * exists at a time. The transaction is added to the back stack, so Back dismisses the dialog.
     */
    private fun showDeleteProfileDialog() {
        val fragmentTransaction = fragmentManager?.beginTransaction() ?: return

        // fragmentManager was non-null when the transaction began just above.
        val prev = fragmentManager!!.findFragmentByTag("DELETE_PROFILE")
        if (prev != null) {
            fragmentTransaction.remove(prev)
        }
        fragmentTransaction.addToBackStack(null)
        blindsImage.visibility = View.VISIBLE
        // Formats the confirmation text with the profile name, which may be null when no profile
        // was given.
        val confirmText = getString(R.string.text_delete_forever, profileToEdit?.getProfileName())
        val dialogFragment = DeleteProfileFragment.getNewInstance(
            confirmText,
            profileToEdit?.getLoginToken(),
            Runnable {
                // On confirmation, ApiHandler.removeProfile decides the outcome. Success shows a
                // toast naming the profile and replaces this fragment; failure shows an error
                // toast and leaves this fragment in place.
                fragmentContainer?.let { container ->
                    if (ApiHandler.removeProfile(context, profileToEdit)) {
                        LayoutHelper.showToast(getString(R.string.text_deleted_something, profileToEdit?.getProfileName()), container.getHostActivity())
                        container.replaceFragment(this@ProfileUpdateFragment)
                    } else {
                        LayoutHelper.showToastById(R.string.error_attempt_to_delete_profile, container.getHostActivity())
                    }
                }

            },
            Runnable {
                // Runs when the dialog ends without a delete, hiding the overlay that was shown
                // before the dialog opened.
                blindsImage.visibility = View.GONE
            }
        )
        dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0)
        dialogFragment.show(fragmentTransaction, "DELETE_PROFILE")
    }

    companion object {
        /**
         * The argument key written here must match the key onCreate reads back.
         */
        fun newInstance(profileToUpdate: Profile): ProfileUpdateFragment {
            val updateProfileFragment = ProfileUpdateFragment()
            val args = Bundle()
            args.putSerializable("profileWhatShallUpdate", profileToUpdate)
            updateProfileFragment.arguments = args
            return updateProfileFragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity is ApiClientOwner) {
            apiClientOwner = activity as ApiClientOwner
        } else {
            throw RuntimeException("$context must implement ApiClientOwner")
        }

        val container = activity as? FragmentContainer
                ?: throw RuntimeException("$context must implement FragmentContainer")
        fragmentContainer = container.getHostActivity()
        val arguments = arguments
        if (arguments != null) {
            // The safe cast leaves profileToEdit null if the stored value is not a Profile.
            profileToEdit = arguments.getSerializable("profileWhatShallUpdate") as? Profile
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.activity_profile_update, container, false)
        nameInput = view.findViewById(R.id.txt_update_name)
        usernameLabel = view.findViewById(R.id.txt_update_username)
        bioInput = view.findViewById(R.id.txt_update_bio)

        genderInput = view.findViewById(R.id.txt_update_gender)
        yearInput = view.findViewById(R.id.txt_update_year)
        monthInput = view.findViewById(R.id.txt_update_month)
        dayInput = view.findViewById(R.id.txt_update_day)

        breedOrSpeciesInput = view.findViewById(R.id.txt_update_breed_or_species)
        microchipInput = view.findViewById(R.id.txt_update_microchip)

        countryInput = view.findViewById(R.id.txt_update_country)
        stateInput = view.findViewById(R.id.txt_update_state)
        postcodeInput = view.findViewById(R.id.txt_update_postcode)
        emailLabel = view.findViewById(R.id.txt_update_email)
        phoneLabel = view.findViewById(R.id.txt_update_phone)

        businessNameInput = view.findViewById(R.id.txt_update_business_name)
        businessCategoriesLabel = view.findViewById(R.id.txt_update_business_category)
        businessCountryLabel = view.findViewById(R.id.txt_update_business_country)
        businessStateLabel = view.findViewById(R.id.txt_update_business_state)
        businessPostcodeLabel = view.findViewById(R.id.txt_update_business_postcode)
        businessSuburbLabel = view.findViewById(R.id.txt_update_business_suburb)
        businessAddressLabel = view.findViewById(R.id.txt_update_business_address)
        businessPhoneInput = view.findViewById(R.id.txt_update_business_phone)
        businessEmailInput = view.findViewById(R.id.txt_update_business_email)
        businessWebsiteInput = view.findViewById(R.id.txt_update_business_website)

        dateOfBirthField = view.findViewById(R.id.lyt_input_dob)

        blindsImage = view.findViewById(R.id.blind_over_profile_update)
        progressBar = view.findViewById(R.id.progress_on_profile_update)

        coOwnProfileButton = view.findViewById(R.id.co_own_profile_btn)
        deleteProfileButton = view.findViewById(R.id.delete_profile_btn)

        pictureUploadView = view.findViewById(R.id.profilePictureUploader)
        bgImage = view.findViewById(R.id.roundedUploadProfPic)

        // Discreet sections
        accountSection = view.findViewById(R.id.lyt_section_account)
        petSection = view.findViewById(R.id.lyt_section_pets)
        microchipLayout = view.findViewById(R.id.lyt_input_microchip)
        privacyHeadingAboveGender = view.findViewById(R.id.text_private_header_1)
        privacyHeadingAboveMicrochip = view.findViewById(R.id.text_private_header_2)
        genderInputLayout = view.findViewById(R.id.lyt_input_gender)
        businessSection = view.findViewById(R.id.lyt_section_business)
        businessRequestBlurb = view.findViewById(R.id.txt_bus_request_blurb)
        businessPhoneLabel = view.findViewById(R.id.txt_update_business_ph_label)
        businessAddressSection = view.findViewById(R.id.lyt_section_business_address)
        onlineOnlyBlurb = view.findViewById(R.id.txt_bus_is_online)
        postcodeLabel = view.findViewById(R.id.postcode_label)

        // Tapping the background picture opens the camera or gallery chooser.
        bgImage.setOnClickListener { v: View? -> showPictureChooser() }

        // Setup that depends on the profile runs only when one was passed in. Without a profile,
        // the date field keeps its layout default and no date manager exists.
        if (profileToEdit != null) {
            pictureUploadView.hideAnimation()
            val profilePicView = pictureUploadView.BGImage as? ProfileImageView
            profilePicView?.loadProfileImage(profileToEdit!!.getProfilePicture(),
                    profileToEdit!!.getType(), false)
            // For example, a non-master type 2 profile still shows the date, while a non-master
            // profile of any other type hides it.
            showDateOfBirth = profileToEdit!!.getIsMaster() || profileToEdit!!.getType() == 2
            if (showDateOfBirth) {
                val editingMaster = profileToEdit?.getIsMaster() ?: false
                dateOfBirthField.visibility = View.VISIBLE
                // The filler callbacks write the picked values back into the day, month and year
                // inputs; the hour and minute are ignored.
                dateTimeInputManager = DateTimeInputManager(
                        editingMaster,
                        false,
                        object : DateTimeInputManager.InputFiller {
                            override fun fillValues(year: Int, month: Int, day: Int, hour: Int, minute: Int) {
                                setDate(year, month, day)
                            }
                        },
                        object : DateTimeInputManager.MonthFiller {
                            override fun fillMonth(month: Int) {
                                setMonthText(month)
                            }
                        }
                )
                // The month input opens the manager's picker instead of taking typed text.
                monthInput.setOnClickListener { _: View? ->
                    fragmentContainer?.getHostActivity()?.let { activity ->
                        dateTimeInputManager?.openMonthPicker(activity)
                    }
                }
            } else {
                dateOfBirthField.visibility = View.GONE
            }
        }

        apiClientOwner?.let { them ->
            bioInput.attachApi(them.getAppState())
        }

        countries = CountryUtils.countries
        // The picker is rebuilt each time the view is created and uses CountryUtils' list.
        countryPicker = CountryPicker.newInstance("Select Country")
        countryPicker?.setCountriesList(countries)
        countryPicker?.setListener(object : com.mukesh.countrypicker.CountryPickerListener {
            // Writes the country's display name, not its code, into countryInput, so saveProfile
            // sends the name.
            override fun onSelectCountry(name: String, code: String, dialCode: String, flag: Int) {
                countryInput.setText(name)
                countryPicker?.dismiss()
            }
        })

        countryInput.setOnClickListener {
            var manager = fragmentContainer?.getHostActivity()?.supportFragmentManager
            // The tag check stops repeated taps from stacking several pickers.
            if (manager != null && manager.findFragmentByTag("COUNTRY_PICKER") == null) {
                countryPicker?.show(manager, "COUNTRY_PICKER")
            }
        }

        // First fill from the argument profile; the load in onResume later overwrites these values
        // with fresh data.
        nameInput.setText(profileToEdit?.getFullName())
        usernameLabel.text = profileToEdit?.getProfileName()
        bioInput.setText(profileToEdit?.getBio())
        genderInput.setText(profileToEdit?.getGender())
        setDateOfBirth(profileToEdit?.getDob())

        // The account section is shown only when editing a master profile.
        if (profileToEdit == null || !profileToEdit!!.getIsMaster()) {
            accountSection.visibility = View.GONE
        }
        // Type 2 profiles keep the pet section and hide the privacy heading above gender; every
        // other type hides the pet section, the microchip field and the privacy heading above
        // microchip.
        if (profileToEdit?.getType() == 2) {
            privacyHeadingAboveGender.visibility = View.GONE
            breedOrSpeciesInput.setText(profileToEdit?.getBreedOrSpecies())
            microchipInput.setText(profileToEdit?.getMicrochip())
        } else {
            privacyHeadingAboveMicrochip.visibility = View.GONE
            petSection.visibility = View.GONE
            microchipLayout.visibility = View.GONE
        }

        usernameLabel.setOnClickListener { v: View? -> editProfileName() }
        coOwnProfileButton.visibility = View.VISIBLE
        coOwnProfileButton.setOnClickListener { b: View? -> openCoOwners() }
        // Delete is offered only for non-master profiles that ApiHandler.isActiveProfileAccount
        // accepts; masters never get the button.
        if ((profileToEdit == null || !profileToEdit!!.getIsMaster()) && ApiHandler.isActiveProfileAccount(profileToEdit)) {
            deleteProfileButton.visibility = View.VISIBLE
            deleteProfileButton.setOnClickListener { button: View? -> showDeleteProfileDialog() }
        }
        return view
    }

    override fun onDetach() {
        super.onDetach()
        apiClientOwner = null
        fragmentContainer = null
    }

    /**
     * Forwards the result to FragmentPermissionHelper with this fragment as the listener, and only
     * while a context exists.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        context?.let {
            FragmentPermissionListener.FragmentPermissionHelper.handlePermissionResult(this, it, requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        // Load only once, as guarded by initialized. The form stays locked until either
        // Runnable-backed outcome runs enableInputs.
        if (!initialized) {
            initialized = true
            disableInputs()
            val appState = apiClientOwner?.getAppState()
            // Id 0 is sent when no profile was passed in.
            appState?.loadProfileWithCallback(profileToEdit?.getId() ?: 0, object : ProfileLoadTask.ProfileCallback {
                override fun onLoaded(profile: Profile?, account: Account?) {
                    withContext(context) {
                        populateFields(profile, account)
                        enableInputs()
                    }
                }
            }, Runnable {
                enableInputs()
            })
        }
    }

    /**
     * Maps a zero-based month index onto short_months_array; for example 0 gives the array's first
     * entry. -1 clears the field, and any other value outside 0 to 11 keeps the current text.
     */
    private fun setMonthText(month: Int) {
        // -1 clears the month
        if (month == -1) {
            monthInput.setText("")
            return
        }
        if (month < 0 || month > 11) {
            monthInput.setText(monthInput.text)
            return
        }

        val monthName: String = resources.getStringArray(R.array.short_months_array)[month]
        monthInput.setText(monthName)
    }

    /**
     * Opens the username dialog and, on a non-null result, updates the label. The profile in
     * ApiHandler's memory is then renamed and persisted, but only if it is found by id; otherwise
     * only the label changes.
     */
    private fun editProfileName() {
        fragmentContainer?.getHostActivity()?.let { activity ->
            LayoutHelper.showChangeUsernameDialog(activity, profileToEdit, object: ResultCallback<String> {
                override fun accept(result: String?) {
                    result?.let { newName ->
                        usernameLabel.text = newName
                        //Update the actual profile
                        val profileInMemory = ApiHandler.findProfileById(profileToEdit?.getId() ?: 0)
                        if (profileInMemory != null) {
                            profileInMemory.setProfileName(newName)
                            ApiHandler.persistProfiles(context)
                        }
                    }
                }
            })
        }
    }

    /**
     * Choice 0 asks for the camera and storage permissions under code 1, and choice 1 asks for the
     * storage permissions under code 3. These codes come back as request codes in
     * onPermissionGranted and onActivityResult.
     */
    private fun showPictureChooser() {
        var choices = arrayOf<CharSequence>(getString(R.string.action_from_camera), getString(R.string.action_from_gallery))
        LayoutHelper.showSingleChoiceDialog(getString(R.string.action_choose_prof_pic_mode), activity, choices, DialogInterface.OnClickListener { dialog, choice ->
            val activity = fragmentContainer?.getHostActivity() ?: return@OnClickListener

            when (choice) {
                0 -> requestPermissions(this, 1,
                        arrayOf(
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                )
                1 -> requestPermissions(this, 3,
                        arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                )
            }
        })
    }

    /**
     * Launches the camera for code 1 and the image picker for code 3, reusing the code as the
     * activity request code that onActivityResult checks.
     */
    override fun onPermissionGranted(requestCode: Int) {
        when (requestCode) {
            1 ->
                startActivityForResult(pictureUploader.createImageCaptureIntent(context), 1)
        }
        when (requestCode) {
            3 ->
                startActivityForResult(pictureUploader.createOpenImageIntent(), 3)
        }
    }
    /**
     * A denied permission starts nothing; the user can tap the picture to try again.
     */
    override fun onPermissionDenied(requestCode: Int) {

    }

    /**
     * Every host button saves, whatever its buttonId.
     */
    override fun onButtonClick(buttonId: Int, button: View) = saveProfile()

    /**
     * Overwrites the fields with freshly loaded data; a null profile or account leaves its fields
     * as they were. Only type 3 profiles keep the business section, and they hide gender; a null
     * profile also hides the business section.
     */
    @UiThread
    private fun populateFields(profile: Profile?, account: Account?) {
        if (profile != null) {
            nameInput.setText(profile.getFullName())
            usernameLabel.text = profile.getProfileName()
            breedOrSpeciesInput.setText(profile.getBreedOrSpecies())
            bioInput.setText(profile.getBio())
            genderInput.setText(profile.gender)
            microchipInput.setText(profile.getMicrochip())
            setDateOfBirth(profile.getDob())
        }

        // Populate account
        if (account != null) {
            countryInput.setText(account.country)
            stateInput.setText(account.getState())
            postcodeInput.setText(account.getPostcode())
            emailLabel.text = account.getEmail()
            phoneLabel.text = account.getPhone()
        }

        // Populate Business
        if (profile?.getType() == 3) {
            genderInputLayout.visibility = View.GONE
            populateBusiness(profile)
        } else {
            businessSection.visibility = View.GONE
        }
    }

    /**
     * Null, empty or unparseable dates leave the fields unchanged. Calendar.MONTH is zero-based,
     * so a parsed 15 March 2010 fills "2010", the entry at index 2 and "15". Locale.ENGLISH keeps
     * ASCII digits.
     */
    private fun setDateOfBirth(dob: String?) {
        if (dob == null || dob.isEmpty()) return
        val dateUtil = DateUtils
        val parsedDate = dateUtil.parseDate(dob)
        if (parsedDate != null) {
            val cal = Calendar.getInstance()
            cal.time = parsedDate
            val month = cal.get(Calendar.MONTH)
            if (month in Calendar.JANUARY..Calendar.DECEMBER) {
                // Keeps the manager's month in step with the displayed one, since saveProfile does
                // not read monthInput; this is skipped when no manager exists.
                dateTimeInputManager?.setMonth(month)
                yearInput.setText(String.format(Locale.ENGLISH, "%d", cal.get(Calendar.YEAR)))
                monthInput.setText(resources.getStringArray(R.array.short_months_array)[month])
                dayInput.setText(String.format(Locale.ENGLISH, "%d", cal.get(Calendar.DATE)))
            }
        }
    }

    /**
     * Expects a zero-based month from the date manager's callback, used directly as the index into
     * short_months_array.
     */
    private fun setDate(year: Int, month: Int, day: Int) {
        dayInput.setText(String.format(Locale.ENGLISH, "%d", day))
        monthInput.setText(
                resources.getStringArray(R.array.short_months_array)[month]
        )
        yearInput.setText(String.format(Locale.ENGLISH, "%d", year))
    }

    /**
     * A profile without a Business returns early, leaving business null, so saveProfile then
     * refuses to save it.
     */
    private fun populateBusiness(profile: Profile) {
        val bus = profile.getBusiness()
        if (bus == null) {
            return
        }
        business = bus
        // For example, the categories "Grooming" and "Walking" become "Grooming, Walking".
        val categoriesText: String = bus.getCategories().joinToString(", ")
        businessNameInput.setText(bus.getName())
        businessCategoriesLabel.text = categoriesText
        businessCountryLabel.text = bus.getCountry()
        businessStateLabel.text = bus.getState()
        businessPostcodeLabel.text = bus.getPostcode()
        businessSuburbLabel.text = bus.getSuburb()
        businessAddressLabel.text = bus.getAddress()
        businessPhoneInput.setText(bus.getPhone())
        businessEmailInput.setText(bus.getEmail())
        businessWebsiteInput.setText(bus.getWebsite())

        // Pending requests get their editable business inputs disabled, made non-focusable and
        // greyed out; otherwise the request blurb is hidden.
        if (bus.getIsRequest()) {
            val grey = ResourcesCompat.getColor(resources, R.color.PaleGray, null)
            for (input in arrayOf(
                    businessNameInput,
                    businessPhoneInput,
                    businessEmailInput,
                    businessWebsiteInput
            )) {
                input.isEnabled = false
                input.isFocusable = false
                input.setTextColor(grey)
            }
        } else {
            //Only business requests show the request blurb
            businessRequestBlurb.visibility = View.GONE
        }

        // Online-only businesses get an optional phone label and no address section; all others
        // hide the online-only blurb.
        if (bus.getIsOnlineOnly()) {
            businessPhoneLabel.setText(R.string.hint_update_phone_optional)
            businessAddressSection.visibility = View.GONE
        } else {
            onlineOnlyBlurb.visibility = View.GONE
        }

        //Postcode is optional for online-only businesses
        if (business == null || business!!.getIsOnlineOnly()) {
            // Switches the postcode label to its optional wording.
            postcodeLabel.text = getString(R.string.hint_update_postcode_optional)
        }
    }
}
