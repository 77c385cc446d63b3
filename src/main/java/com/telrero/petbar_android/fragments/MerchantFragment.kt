/*
 * Shows nearby businesses on a map, both as markers and as a sliding list, and lets the user
 * filter them by category or by a text query. Map setup runs in a fixed order: the map callback
 * loads a style, the style callback asks for location permission, and the permission result starts
 * a location search. The location search feeds searchBusinessesAt, which feeds onPlacesLoaded,
 * which redraws the list, the markers and the camera. Results come from the shared
 * ApiHandler.businesses list, which is read only while it is locked. Flags such as
 * loadingInProgress, paused and stopped stop work from overlapping and keep it from running after
 * the fragment has stopped.
 */
package com.telrero.petbar_android.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.api.PlaceTask
import com.telrero.petbar_android.api.PlacesTask
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.BackPressHandler
import com.telrero.petbar_android.contracts.FragmentContainer
import com.telrero.petbar_android.permissions.FragmentPermissionListener
import com.telrero.petbar_android.pojos.Business
import com.telrero.petbar_android.util.CountryUtils
import com.telrero.petbar_android.util.GeoDistance
import com.telrero.petbar_android.util.LocationFinder
import com.telrero.petbar_android.util.logging.Logger
import com.telrero.petbar_android.view.CustomSlider
import java.util.Collections
import java.util.Comparator

/**
 * Fragment that owns the map, the search box, the category spinner and the slide-up drawer, and
 * drives business searches from location fixes, camera moves and user input.
 */
class MerchantFragment : Fragment(), FragmentActions, FragmentPermissionListener, OnMapReadyCallback, Style.OnStyleLoaded, BackPressHandler {
    private lateinit var mainLayout: ViewGroup
    private lateinit var sliderHandle: CustomSlider
    private lateinit var mapView: MapView

    private var mapboxMap: MapboxMap? = null
    private var locationComponent: LocationComponent? = null
    private var mapController: LocationFinder? = null

    /**
     * Camera centre from the latest camera move, used as the point for searchNearby; it stays null
     * until the camera first moves, so searchNearby does nothing before then.
     */
    private var cameraTarget: LatLng? = null
    /**
     * Centre of the most recent search, which zoomToBusinesses uses and which showBusinessDetails
     * falls back to when no user location is known.
     */
    private var searchLocation: LatLng? = null
    private var userLocation: LatLng? = null

    /**
     * Set while a places request is outstanding and cleared in onPlacesLoaded, so that only one
     * request runs at a time.
     */
    private var loadingInProgress: Boolean = false
    private var categoriesLoaded: Boolean = false
    /**
     * Starts true so that marker and list drawing, both of which check it, do nothing until
     * onResume.
     */
    private var paused: Boolean = true
    /**
     * Set in onStop so that results arriving late are dropped by onPlacesLoaded.
     */
    private var stopped: Boolean = false

    /**
     * Read from a feature flag in onStyleLoaded. When true, a button offers more results; when
     * false, moving the camera far enough starts a search on its own.
     */
    private var loadMoreEnabled: Boolean = false
    /**
     * Set once the country warning has been shown, so checkCountryAvailability shows it at most
     * once per fragment instance.
     */
    private var countryUnavailable: Boolean = false

    private lateinit var drawerContent: ScrollView
    private lateinit var greyCover: ImageView
    private lateinit var searchBox: LinearLayout
    private lateinit var searchInput: EditText
    private lateinit var closeSearchButton: ImageButton
    private lateinit var loadMoreButton: Button
    private lateinit var isLoadingMoreIndicator: ProgressBar
    private lateinit var categorySpinner: Spinner
    private lateinit var panToLocationButton: ImageButton
    private lateinit var closeTheSearchButton: ImageButton
    private lateinit var categoryUi: LinearLayout

    private var searchQuery: String = ""
    /**
     * The close button's visibility while the drawer is closed; the slider listener hides the
     * button on close and puts this value back on open.
     */
    private var closeButtonVisibility: Int = View.INVISIBLE

    private lateinit var spinnerAdapter: ArrayAdapter<CharSequence>
    /**
     * Backing list of the spinner adapter. Index 0 is always the "all categories" header, and
     * getSelectedCategory maps that index to no filter.
     */
    private val categoryStringList: ArrayList<CharSequence> = ArrayList()

    private var apiClient: ApiClientOwner? = null
    private var fragmentContainer: FragmentContainer? = null
    /**
     * Centres already searched; updateLoadMoreVisibility compares the camera against these to
     * decide whether a new search is needed.
     */
    private val searchedLocations: ArrayList<LatLng> = ArrayList()
    /**
     * Parallel to mapBusinesses: the marker at index i belongs to the business at index i, which
     * the marker click handler relies on.
     */
    private val markers: ArrayList<Marker> = ArrayList()
    private val mapBusinesses: ArrayList<Business> = ArrayList()

    override fun getTitle(): String {
        return resources.getString(R.string.title_merchants)
    }

    override fun getAttributeIds(): IntArray? {
        return intArrayOf(R.drawable.searchwhite)
    }

    override fun getLayoutId(): Int {
        return 1
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    override fun isHeaderVisible(): Boolean {
        return true
    }

    /**
     * Requires the host activity to be both ApiClientOwner and FragmentContainer; if it is not,
     * creation fails with a RuntimeException naming the missing one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity
        if (activity is ApiClientOwner) {
            apiClient = activity

            if (activity is FragmentContainer) {
                fragmentContainer = activity.getHostActivity()
            } else {
                throw RuntimeException("$context must implement FragmentContainer")
            }
        } else {
            throw RuntimeException("$context must implement ApiClientOwner")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.activity_merchant, container, false)

        mapView = root.findViewById(R.id.map_merchant_map_merchant)
        categorySpinner = root.findViewById(R.id.spn_merchant_categories)
        panToLocationButton = root.findViewById(R.id.btn_pan_to_loc)
        closeSearchButton = root.findViewById(R.id.btnCloseSearchList)
        greyCover = root.findViewById(R.id.merch_grey_cover)
        searchBox = root.findViewById(R.id.merch_search_box)
        searchInput = root.findViewById(R.id.merch_search_input)
        drawerContent = root.findViewById(R.id.drawer_content)
        loadMoreButton = root.findViewById(R.id.load_more_button)
        isLoadingMoreIndicator = root.findViewById(R.id.loading_more_indicator)
        closeTheSearchButton = root.findViewById(R.id.merch_close_search_btn)
        categoryUi = root.findViewById(R.id.lyt_cats_and_pans)
        mainLayout = root.findViewById(R.id.lyt_merchant_activity)
        sliderHandle = root.findViewById(R.id.slide_handle)

        // The map stays hidden until onStyleLoaded fades it in; getMapAsync later calls onMapReady
        // on this fragment.
        mapView.visibility = View.INVISIBLE
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync(this)

        // Initialize other views, etc
        fragmentContainer?.getHostActivity()?.let { activity ->
            mapController = LocationFinder(activity)
            val scale = activity.resources.displayMetrics.density
            ApiHandler.clearBusinesses()
            spinnerAdapter = ArrayAdapter<CharSequence>(activity, R.layout.spinner_item, categoryStringList)
        }

        // The header is added only when the list is empty, so a recreated view does not add it a
        // second time.
        if (categoryStringList.isEmpty()) {
            categoryStringList.add(getString(R.string.merchant_categories_all))
        }
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        categorySpinner.setAdapter(spinnerAdapter)
        // Changing the category closes the drawer and, if results exist, redraws the list and
        // markers with the new filter and then adjusts the camera.
        categorySpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                this@MerchantFragment.setDrawerState(false, BackBehavior.HIDDEN)
                synchronized(ApiHandler.businesses) {
                    if (ApiHandler.businesses.size > 0) {
                        this@MerchantFragment.showBusinessList()
                        this@MerchantFragment.addBusinessMarkers()
                        this@MerchantFragment.zoomToBusinesses()
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        })

        // Closing the drawer remembers the close button's visibility and hides the button; opening
        // it puts that visibility back.
        sliderHandle.setParentView(mainLayout)
        sliderHandle.setOnOpenStateChangedListener { isOpen ->
            if (isOpen) {
                closeSearchButton.visibility = closeButtonVisibility
            } else {
                this@MerchantFragment.closeButtonVisibility = closeSearchButton.visibility
                closeSearchButton.visibility = View.INVISIBLE
            }
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView.onDestroy()
    }

    /**
     * Drops the activity references taken in onCreate; code that runs after this finds them null
     * and skips the calls that need them.
     */
    override fun onDetach() {
        super.onDetach()
        apiClient = null
        fragmentContainer = null
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * The style is loaded only while the fragment still has a context; onStyleLoaded continues the
     * setup.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {
        if (context != null) {
            this.mapboxMap = mapboxMap
            mapController?.attachToMap(mapboxMap)

            mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", this)
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
        mapView.onPause()
        mapController?.stopLocationUpdates()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (context != null) {
            FragmentPermissionListener.FragmentPermissionHelper.handlePermissionResult(this, context!!, requestCode, permissions, grantResults)
        }
    }

    /**
     * Search listeners are bound again on every resume. The drawer is hidden in a post so that it
     * runs after the views have been laid out.
     */
    override fun onResume() {
        super.onResume()
        paused = false
        mapView.onResume()
        setupSearchListeners()

        categorySpinner.post {
            hideDrawer()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        stopped = false
        mapView.onStart()
    }

    /**
     * Clears the shared results and drops the location component; activateLocation fetches a new
     * one the next time permission is granted.
     */
    override fun onStop() {
        super.onStop()
        ApiHandler.clearBusinesses()
        stopped = true
        mapView.onStop()
        locationComponent = null
    }

    /**
     * Finishes map setup once the style exists: bottom padding, camera and marker listeners, the
     * optional load-more button and the permission request, then fades the map in over 250 ms.
     */
    override fun onStyleLoaded(style: Style) {
        // Verify context is available
        val ctx = context ?: return

        val map = mapboxMap ?: return
        // A bottom padding of 43 dp converted to pixels; at a density of 2.0 this gives 86 px.
        val parameter = (43 * ctx.resources.displayMetrics.density).toInt()
        map.setPadding(0, 0, 0, parameter)

        // Every camera move recomputes whether to offer or start a search at the new centre.
        map.addOnCameraMoveListener(MapboxMap.OnCameraMoveListener { this@MerchantFragment.updateLoadMoreVisibility() })
        panToLocationButton.setOnClickListener(View.OnClickListener {
            // The button does nothing until a user location is known.
            val location: LatLng = this@MerchantFragment.userLocation ?: return@OnClickListener

            val cameraUpdate: CameraUpdate = CameraUpdateFactory.newLatLng(LatLng(location.latitude, location.longitude))
            map.animateCamera(cameraUpdate)
        })

        map.setOnMarkerClickListener(object : MapboxMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                // Finds the business for the tapped marker by its index in the parallel lists.
                // Returning false lets the map run its default marker-click behaviour as well.
                val i: Int = this@MerchantFragment.markers.indexOf(marker)
                val b: Business = this@MerchantFragment.mapBusinesses.get(i)

                this@MerchantFragment.showBusinessDetails(b)
                return false
            }
        })

        // A missing app state, flag store or flag counts as disabled.
        loadMoreEnabled = apiClient?.appState?.featureFlags?.isEnabled("use-load-more-places-button-t1545") ?: false
        if (loadMoreEnabled) {
            loadMoreButton.setOnClickListener(View.OnClickListener {
                this@MerchantFragment.searchNearby()
                loadMoreButton.visibility = View.GONE
            })
        }

        // The permission result arrives in onPermissionGranted or onPermissionDenied, and both of
        // them call activateLocation.
        requestPermissions(this, PERMISSIONS_MAP_CODE, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))

        // Display the map with a cute fade-in effect
        mapView.alpha = 0.0f
        mapView.visibility = View.VISIBLE
        mapView.animate().alpha(1.0f).setDuration(250L)
    }

    /**
     * Replaces all markers with one per business that matches the selected category. Drawing stops
     * early if the fragment pauses or the map is gone, so the map may end up with fewer markers
     * than the list has entries.
     */
    private fun addBusinessMarkers() {
        val category = getSelectedCategory()

        // Remove old markers
        for (marker in markers) {
            marker.remove()
        }
        markers.clear()
        mapBusinesses.clear()

        // Add new ones
        synchronized(ApiHandler.businesses) {
            for (value in ApiHandler.businesses) {
                if (paused || mapboxMap == null) break
                // A null category means "all", so no business is skipped.
                if (category != null && !value.categories.contains(category)) continue

                val marker: Marker? = mapboxMap?.addMarker(MarkerOptions()
                    .position(LatLng(value.latitude, value.longitude))
                    .title(value.name))

                // Safety check
                if (marker != null) {
                    // A business is recorded only when its marker was created, which keeps the two
                    // lists aligned by index.
                    markers.add(marker)
                    mapBusinesses.add(value)
                }
            }
        }
    }

    /**
     * Warns that location services are off. The static flag is set before the stored "stop asking"
     * preference is checked, so the prompt is considered shown even when that preference
     * suppresses it.
     */
    private fun showLocationPrompt() {
        // Ask at most once per app run
        if (locationPromptShown) {
            return
        }
        locationPromptShown = true

        if (apiClient?.appState?.sessionStore?.isLocationWarningDisabled() ?: false) {
            return
        }

        val api = apiClient ?: return
        val activity = fragmentContainer?.getHostActivity() ?: return

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.title_turn_on_loc_services)
        builder.setMessage(R.string.text_turn_on_loc_services)
        builder.setPositiveButton(R.string.btn_ok) { _, _ -> }
        // "Stop asking" stores a preference that suppresses this dialog on later app runs.
        builder.setNegativeButton(R.string.btn_stop_asking) { _, _ ->
            api.appState.sessionStore.setLocationWarningDisabled(true)
        }
        builder.create().show()
    }

    /**
     * Shows the unverified-business notice once; the stored flag is set only after the dialog has
     * been shown, and any failure is logged.
     */
    private fun showUnverifiedWarning() {
        val apiHandler = apiClient?.appState ?: return

        // Shown until the preference records it. A null sessionStore also counts as not warned.
        if (apiHandler.sessionStore?.isUnverifiedWarned() != true) {
            try {
                withContext(context) { ctx: Context ->
                    val builder = AlertDialog.Builder(apiHandler.activity)
                    builder.setTitle(ctx.getString(R.string.text_unverified_warning_header))
                    builder.setMessage(ctx.getString(R.string.text_unverified_warning_text))
                    builder.setCancelable(true)
                    builder.setPositiveButton(ctx.getString(R.string.text_ok)) { _, _ -> }
                    builder.create().show()

                    apiHandler.sessionStore.setUnverifiedWarned(true)
                }
            } catch (err: Exception) {
                Logger.logWithPriority(Log.ERROR, TAG, err.toString())
            }
        }
    }

    /**
     * Empties the drawer and closes it with the back button hidden.
     */
    private fun hideDrawer() {
        drawerContent.removeAllViews()
        this@MerchantFragment.setDrawerState(false, BackBehavior.HIDDEN)
    }

    /**
     * Hides the overlay and the search box and dismisses the soft keyboard.
     */
    private fun hideSearchBox() {
        greyCover.visibility = View.INVISIBLE
        searchBox.visibility = View.INVISIBLE
        (fragmentContainer?.getHostActivity()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(searchInput.windowToken, 0)
    }

    /**
     * Cancelling clears the query and searches again at the camera centre without a filter.
     * Tapping the grey cover only hides the box. Submitting from the keyboard clears the old
     * results and searches with the typed text.
     */
    private fun setupSearchListeners() {
        // Hook up buttons & such

        // Cancel search button
        closeTheSearchButton.setOnClickListener(View.OnClickListener {
            searchInput.setText("")
            this@MerchantFragment.hideSearchBox()
            this@MerchantFragment.searchQuery = ""
            searchNearby()
        })

        greyCover.setOnClickListener(View.OnClickListener { this@MerchantFragment.hideSearchBox() })
        searchInput.setOnEditorActionListener(TextView.OnEditorActionListener { _, i, keyEvent ->
            val imm = fragmentContainer?.getHostActivity()?.getSystemService(Context.INPUT_METHOD_SERVICE)

            (imm as InputMethodManager?)?.hideSoftInputFromWindow(searchBox.windowToken, 0)
            this@MerchantFragment.setDrawerState(false, BackBehavior.HIDDEN)
            this@MerchantFragment.searchQuery = searchInput.text.toString()

            // Old results are cleared first so that the list and markers show only the new search.
            ApiHandler.clearBusinesses()

            searchNearby()
            true
        })
    }

    /**
     * Returns the chosen category text, or null for the header at position 0 or any position
     * outside the list. For example, position 2 of ["All", "Cafes", "Vets"] returns "Vets".
     */
    private fun getSelectedCategory(): String? {
        val pos = categorySpinner.selectedItemPosition
        val count = categoryStringList.size

        if (pos > 0 && pos < count) {
            val sel = spinnerAdapter.getItem(pos)
            if (sel != null) {
                return sel.toString()
            }
        }

        // All categories
        return null
    }

    /**
     * Fallback when there is no location fix: asks for a place with a null argument and treats the
     * returned target as the user's location. It sets loadingInProgress, which onPlacesLoaded
     * clears.
     */
    private fun loadMoreBusinesses() {
        if (loadingInProgress) {
            return
        }

        loadingInProgress = true
        isLoadingMoreIndicator.visibility = View.VISIBLE
        apiClient?.appState?.loadPlace(null, PlaceTask.PlaceCallback { completed: Boolean, target: LatLng?, zoom: Int ->
            val builder = CameraPosition.Builder().target(target)

            // Apply zoom
            if (zoom >= 0) {
                builder.zoom(zoom.toDouble())
            }

            // Move camera
            mapboxMap?.cameraPosition = builder.build()
            // The load counts as successful only if it completed and returned a target.
            val success = completed && target != null
            this@MerchantFragment.onPlacesLoaded(success)

            // Use the returned position as the user location
            if (success) {
                this@MerchantFragment.userLocation = target!!
                locationComponent?.let { component ->
                    val location = Location("")
                    location.latitude = target.latitude
                    location.longitude = target.longitude

                    component.isLocationComponentEnabled = true
                    component.forceLocationUpdate(location)
                }

                // Recording the target stops camera moves within 70 km of it from starting another
                // search.
                searchedLocations.add(target)
                checkCountryAvailability()
            }
        })
    }

    private fun searchNearby() {
        searchBusinessesAt(searchQuery, cameraTarget)
    }

    /**
     * Offers or starts a search only when no search is running and the camera centre is at least
     * 70 km from every searched centre. For example, a centre 100 km from the only searched point
     * allows a search, while one 40 km away does not.
     */
    private fun updateLoadMoreVisibility() {
        var canLoadMore = false

        cameraTarget = mapboxMap?.cameraPosition?.target

        // Nothing has been searched yet, so no extra load is offered; the first search comes from
        // the location flow.
        if (!searchedLocations.isEmpty() && !loadingInProgress) {
            // Get area mid-point
            val location: LatLng? = mapboxMap?.cameraPosition?.target

            canLoadMore = true

            // Location information retrieved?
            if (location != null) {
                for (loadedLocation in searchedLocations) {
                    val distance = GeoDistance.haversineDistanceKm(location.latitude, location.longitude, loadedLocation.latitude, loadedLocation.longitude)
                    if (distance < 70) {
                        canLoadMore = false
                        break
                    }
                }
            }
        }

        // With the button feature on, only the button's visibility changes; with it off, the
        // search starts at once.
        if (loadMoreEnabled) {
            loadMoreButton.visibility = if (canLoadMore) View.VISIBLE else View.GONE
        } else if (canLoadMore) {
            searchNearby()
        }
    }

    /**
     * Fades the grey cover to 75% opacity over 250 ms and shows the search box over it.
     */
    private fun showSearchOverlay() {
        greyCover.alpha = 0f
        greyCover.visibility = View.VISIBLE
        greyCover.animate().alpha(0.75f).setDuration(250L)

        searchBox.visibility = View.VISIBLE
    }

    /**
     * Loads the categories once. The flag is set as soon as the request is issued, so later calls
     * return early even while the request is still in flight.
     */
    private fun loadCategories() {
        if (categoriesLoaded) {
            return
        }

        apiClient?.appState?.loadBusinessCategories(Runnable {
            // The header is taken out before sorting and put back at index 0, so it stays first.
            // For example, ["All", "vets", "Cafes"] becomes ["All", "Cafes", "vets"], since the
            // comparison ignores case.
            val header = categoryStringList.removeAt(0)
            for (value in ApiHandler.getCategories()) {
                categoryStringList.add(value.category)
            }

            Collections.sort(categoryStringList, Comparator { c1: CharSequence, c2: CharSequence -> c1.toString().compareTo(c2.toString(), ignoreCase = true) })
            categoryStringList.add(0, header)

            // Trigger update
            spinnerAdapter.notifyDataSetChanged()
        })
        categoriesLoaded = true
    }

    /**
     * Rebuilds the drawer with at most 10 businesses that match the category, or with a "no
     * businesses" message, and then opens or closes the drawer.
     */
    private fun showBusinessList() {
        if (paused) {
            return
        }

        val category = getSelectedCategory()
        var layout: LinearLayout? = null
        val activity = fragmentContainer?.getHostActivity()
        if (activity != null) {
            layout = LinearLayout(activity)
            layout.orientation = LinearLayout.VERTICAL
            layout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val inflater = layoutInflater

            // Add items to list
            synchronized(ApiHandler.businesses) {
                var count = 0
                for (business in ApiHandler.businesses) {
                    if (category == null || business.categories.contains(category)) {
                        ++count
                        // The eleventh match ends the loop, which caps the list at 10 items.
                        if (count > 10) {
                            break
                        }

                        val item = createBusinessItemView(business, inflater, layout)
                        // Tapping an item shows its details and pans the camera to that business.
                        item.setOnClickListener(View.OnClickListener {
                            showBusinessDetails(business)

                            val cameraUpdate: CameraUpdate = CameraUpdateFactory.newLatLng(LatLng(business.latitude, business.longitude))
                            mapboxMap?.animateCamera(cameraUpdate)
                        })

                        layout.addView(item)
                    }
                }
            }

            // Fill in no businesses text view
            if (layout.childCount == 0) {
                withContext(context) { ctx: Context ->
                    val warn = TextView(activity)
                    warn.setTextColor(ResourcesCompat.getColor(ctx.resources, R.color.Charcoal, null))
                    warn.setText(R.string.error_no_businesses_to_show)
                    warn.textSize = 18f
                    warn.typeface = ResourcesCompat.getFont(ctx, R.font.quicksand)
                    warn.gravity = Gravity.CENTER
                    layout!!.addView(warn)
                }
            }

            drawerContent.removeAllViews()
            drawerContent.addView(layout)
        }

        // The drawer opens when a query or a category filter is active, or when it is already
        // open; otherwise it closes.
        val slideOpen = searchQuery.isNotEmpty() || categorySpinner.selectedItemPosition > 0 || sliderHandle.isOpen()
        setDrawerState(slideOpen, BackBehavior.CLOSE_DRAWER)
    }

    /**
     * Any header button opens the search overlay, whatever the request code.
     */
    override fun onButtonClick(requestCode: Int, button: View) {
        showSearchOverlay()
    }

    /**
     * Returns true, meaning the press is consumed, only when it closes an open drawer.
     */
    override fun handleBackPress(): Boolean {
        if (sliderHandle.isOpen()) {
            sliderHandle.close()
            return true
        }

        return false
    }

    override fun onPermissionGranted(requestCode: Int) {
        if (requestCode == MerchantFragment.PERMISSIONS_MAP_CODE) {
            activateLocation(true)
        }
    }

    override fun onPermissionDenied(requestCode: Int) {
        if (requestCode == MerchantFragment.PERMISSIONS_MAP_CODE) {
            activateLocation(false)
        }
    }

    /**
     * An empty query is sent as null. The call does nothing while a request is running or when no
     * location is given.
     */
    private fun searchBusinessesAt(query: String?, location: LatLng?) {
        val q = if (query != null && query.isNotEmpty()) query else null
        // Only one request runs at a time. loadingInProgress is cleared in onPlacesLoaded.
        if (!loadingInProgress && location != null) {
            loadingInProgress = true
            searchLocation = location
            isLoadingMoreIndicator.visibility = View.VISIBLE
            apiClient?.appState?.loadPlaces(location.latitude, location.longitude, q, PlacesTask.PlacesCallback { completed: Boolean -> this@MerchantFragment.onPlacesLoaded(completed) })
            // The centre is recorded as searched as soon as the request is sent, not when it
            // completes.
            searchedLocations.add(location)
        }
    }

    /**
     * The loading flag is cleared before the stopped check, so a later search can still start
     * after a stop.
     */
    private fun onPlacesLoaded(completed: Boolean) {
        loadingInProgress = false
        // Activity finished?
        if (stopped) {
            return
        }

        // Unlock search
        greyCover.visibility = View.GONE

        isLoadingMoreIndicator.visibility = View.GONE
        // This is called on every load, but the warning itself shows only until its stored flag is
        // set.
        showUnverifiedWarning()
        // Categories, list, markers and camera are updated only after a completed load.
        if (completed) {
            loadCategories()
            showBusinessList()
            addBusinessMarkers()
            zoomToBusinesses()
        }
    }

    /**
     * A null position means no fix was found, so the code falls back to loadMoreBusinesses and the
     * location prompt. A fix becomes the user location, starts a country check and a search there,
     * and when forced also zooms the camera to level 15 on it.
     */
    private fun onLocationChanged(fixedPosition: Location?, forced: Boolean) {
        if (fixedPosition == null) {
            loadMoreBusinesses()
            showLocationPrompt()
            return
        }

        userLocation = LatLng(fixedPosition.latitude, fixedPosition.longitude)
        checkCountryAvailability()

        locationComponent?.let { component ->
            component.isLocationComponentEnabled = true
        }
        locationComponent?.forceLocationUpdate(fixedPosition)
        if (forced) {
            val cameraUpdate: CameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(fixedPosition.latitude, fixedPosition.longitude), 15.0)
            mapboxMap?.animateCamera(cameraUpdate)
        }

        searchBusinessesAt("", LatLng(fixedPosition.latitude, fixedPosition.longitude))
    }

    /**
     * Builds one list row. A non-empty suburb is appended to the address, so "12 Main St" with
     * suburb "Newtown" shows "12 Main St, Newtown". Unverified businesses are shown in the pink
     * colour.
     */
    private fun createBusinessItemView(business: Business, inflater: LayoutInflater, parent: LinearLayout): View {
        val root = inflater.inflate(R.layout.business_search_item, parent, false)
        val tvHeader = root.findViewById<TextView>(R.id.business_icon_name)
        val tvAddr = root.findViewById<TextView>(R.id.business_icon_address)

        var addrTxt = business.address
        val suburb = business.suburb

        if (suburb != null && suburb.isNotEmpty()) {
            addrTxt = "$addrTxt, $suburb"
        }

        tvHeader.text = business.name
        tvAddr.text = addrTxt

        if (!business.verified) {
            withContext(context) { ctx: Context ->
                val color = ResourcesCompat.getColor(ctx.resources, R.color.PetPinkDefault, null)

                tvHeader.setTextColor(color)
                tvAddr.setTextColor(color)
            }
        }

        return root
    }

    /**
     * Replaces the drawer with the business's details, putting its row at index 0, and sets the
     * back button to return to the list.
     */
    private fun showBusinessDetails(business: Business) {
        drawerContent.removeAllViews()

        val layoutInflater = layoutInflater
        val root = layoutInflater.inflate(R.layout.business_details_slide_layout, drawerContent, false) as LinearLayout
        val tvDist = root.findViewById<TextView>(R.id.business_nav_distance_from_loc)
        // The distance stays NaN when neither the user location nor a search location is known.
        var distFromLoc = Double.NaN

        if (userLocation != null) {
            distFromLoc = business.getDistanceFromMe(userLocation!!.latitude, userLocation!!.longitude)
        } else if (searchLocation != null) {
            distFromLoc = business.getDistanceFromMe(searchLocation!!.latitude, searchLocation!!.longitude)
        }

        val btnGoogleMaps = root.findViewById<LinearLayout>(R.id.lyt_business_launch_google_maps)
        val imgNavType = root.findViewById<ImageView>(R.id.business_nav_google_maps_logo)
        try {
            val packageName = "com.google.android.apps.maps"
            val pm = fragmentContainer?.getHostActivity()?.getPackageManager()

            // Throws NameNotFoundException if package missing
            val info: Drawable? = pm?.getApplicationIcon(packageName)
            if (info != null) {
                imgNavType.setImageDrawable(info)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.logWithPriority(Log.ERROR, "MAPS_LOGO_NOT_FOUND", e.message)

            withContext(context) { ctx: Context -> imgNavType.setImageDrawable(ResourcesCompat.getDrawable(ctx.resources, R.drawable.orange_dot, null)) }
        }

        val finalDistFromLoc = distFromLoc
        withContext(context) { ctx: Context -> tvDist.text = ctx.getString(R.string.text_dist_km, finalDistFromLoc) }
        btnGoogleMaps.setOnClickListener(View.OnClickListener {
            // Builds a geo: URI at zoom 10 with an encoded query made of the name and address
            // parts. For example, latitude 1.5 and longitude 2.5 give "geo:1.5,2.5?z=10&q=...".
            var location = "geo:" + business.latitude + ","+ business.longitude + "?z=10"
            location += "&q=" + Uri.encode(business.name + ", " + business.address + ", " + business.suburb + ", " + business.state + ", " + business.country)

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(location))
            intent.setPackage("com.google.android.apps.maps")
            startActivity(intent)
        })

        root.addView(createBusinessItemView(business, layoutInflater, root), 0)
        drawerContent.addView(root)

        setDrawerState(true, BackBehavior.BACK_TO_LIST)
    }

    /**
     * Opens the drawer partially or closes it, and sets the close button's icon, action and
     * remembered visibility. The visibility is applied now only if the drawer is open; otherwise
     * the slider listener applies it later.
     */
    private fun setDrawerState(slideOpen: Boolean, backBehavior: BackBehavior) {
        if (slideOpen) {
            if (!sliderHandle.isOpen()) {
                sliderHandle.openPartially()
            }
        } else {
            if (sliderHandle.isOpen()) {
                sliderHandle.close()
            }
        }

        withContext(context) { ctx ->
            val btnBack = closeSearchButton

            when (backBehavior) {
                BackBehavior.HIDDEN -> {
                    btnBack.setOnClickListener(null)
                    closeButtonVisibility = View.GONE
                }
                BackBehavior.BACK_TO_LIST -> {
                    btnBack.setImageResource(R.drawable.back_grey)
                    btnBack.setOnClickListener { showBusinessList() }
                    closeButtonVisibility = View.VISIBLE
                }
                BackBehavior.CLOSE_DRAWER -> {
                    btnBack.setImageResource(R.drawable.cancel_grey)
                    btnBack.setOnClickListener { setDrawerState(false, BackBehavior.HIDDEN) }
                    closeButtonVisibility = View.VISIBLE
                }
            }

            if (sliderHandle.isOpen()) btnBack.visibility = closeButtonVisibility
        }
    }

    /**
     * Enables the map's location layer when permission is granted, moves the attribution and logo
     * above the bottom UI, and then starts the location finder whether or not permission was
     * granted.
     */
    private fun activateLocation(hasLocationPermission: Boolean) {
        // Verify caller context is usable
        val ctx = context ?: return

        // Verify map data is available
        val map = mapboxMap ?: return
        val style = map.style ?: return

        // Activate the location component
        if (hasLocationPermission) {
            try {
                // Get an instance of the component
                locationComponent = map.locationComponent

                // Activate with the loaded style
                locationComponent?.activateLocationComponent(ctx, style)

                // Set the component's render mode
                locationComponent?.renderMode = RenderMode.NORMAL
            } catch (err: SecurityException) {
                Logger.logWithPriority(Log.ERROR, TAG, "Activating location without permission!\n$err")
            } catch (err: Exception) {
                Logger.logWithPriority(Log.ERROR, TAG, err.toString())
            }
        }

        // Keep the attribution clear of the category bar and the slider
        val params = categoryUi.layoutParams as ViewGroup.MarginLayoutParams
        val offsetWidth = categoryUi.paddingLeft
        var offsetHeight = categoryUi.height + params.bottomMargin * 2

        offsetHeight += sliderHandle.height
        val uiSettings = map.uiSettings
        uiSettings.setAttributionMargins(offsetWidth, uiSettings.attributionMarginTop, uiSettings.attributionMarginRight, offsetHeight)

        // Adjust logo margins
        uiSettings.setLogoMargins(offsetWidth, uiSettings.logoMarginTop, uiSettings.logoMarginRight, offsetHeight)

        // Start listening for finder events
        mapController?.findLocation(hasLocationPermission) { fixedPosition: Location?, forced: Boolean -> this@MerchantFragment.onLocationChanged(fixedPosition, forced) }
    }

    /**
     * Moves the camera only if at most 5 of the current markers are visible: it fits a box around
     * the search centre and the first 5 businesses in list order.
     */
    private fun zoomToBusinesses() {
        if (searchLocation == null || mapBusinesses.isEmpty()) {
            return
        }

        val map = mapboxMap ?: return
        val projection = map.projection ?: return
        val bounds = projection.visibleRegion ?: return
        // The near-left and far-right corners of the visible region give the latitude and
        // longitude limits of the view.
        var minLon = bounds.nearLeft.latitude
        var minLat = bounds.nearLeft.longitude
        var maxLon = bounds.farRight.latitude
        var maxLat = bounds.farRight.longitude

        // Check if current view would cover businesses
        var count = 0
        for (value in mapBusinesses) {
            // The counter grows only for businesses inside the view, so the check returns as soon
            // as a sixth visible one is found.
            if (value.latitude > minLon && value.latitude < maxLon && value.longitude > minLat && value.longitude < maxLat && ++count > 5) {
                return
            }
        }

        // Fit the first 5 businesses around the search location
        minLon = searchLocation!!.latitude
        minLat = searchLocation!!.longitude
        maxLon = searchLocation!!.latitude
        maxLat = searchLocation!!.longitude

        var businessCount = 5
        if (businessCount > mapBusinesses.size) {
            businessCount = mapBusinesses.size
        }

        for (i in 0 until businessCount) {
            val value: Business? = mapBusinesses[i]
            if (value!!.latitude < minLon) {
                minLon = value.latitude
            } else if (value.latitude > maxLon) {
                maxLon = value.latitude
            }

            if (value.longitude < minLat) {
                minLat = value.longitude
            } else if (value.longitude > maxLat) {
                maxLat = value.longitude
            }
        }

        withContext(context) { ctx: Context ->
            val bounds: LatLngBounds = LatLngBounds.from(maxLon, maxLat, minLon, minLat)
            val cameraUpdate: CameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, ctx.resources.getDimensionPixelSize(R.dimen.mapViewPaddingAroundNearestPlaces))
            mapboxMap?.animateCamera(cameraUpdate)
        }
    }

    /**
     * Reverse-geocodes the user location and warns when its country code matches no entry in
     * CountryUtils.countries. The geocoder call is synchronous, and any failure is logged and
     * ignored.
     */
    private fun checkCountryAvailability() {
        // Verify context is usable
        val ctx = context ?: return

        // Skip check if not required
        if (countryUnavailable) {
            return
        }

        // Only when the user location is known
        if (userLocation != null && Geocoder.isPresent()) {
            try {
                val geocoder = Geocoder(ctx)
                val matches = geocoder.getFromLocation(userLocation!!.latitude, userLocation!!.longitude, 1)

                // No data available
                if (matches == null || matches!!.isEmpty()) {
                    return
                }

                val country = matches!![0].countryCode
                var countryFound = false

                // Do we support this country?
                for (value in CountryUtils.countries) {
                    // Matches the country code against each entry's code ignoring case.
                    if (value!!.code.equals(country, ignoreCase = true)) {
                        countryFound = true
                    }
                }

                // Show error
                if (!countryFound) {
                    showCountryUnavailable()
                }
            } catch (err: Exception) {
                Logger.logWithPriority(Log.ERROR, TAG, err.toString())
            }
        }
    }

    /**
     * Marks the country as unavailable before showing the dialog, so checkCountryAvailability
     * skips any later checks.
     */
    private fun showCountryUnavailable() {
        // Verify context is usable
        val ctx = context ?: return

        countryUnavailable = true

        val builder = AlertDialog.Builder(ctx)
        builder.setMessage(R.string.warn_places_not_avail_in_country)
        builder.setPositiveButton(R.string.btn_ok) { _, _ -> }

        val dialog = builder.create()
        dialog.show()

    }

    companion object {
        private val TAG = MerchantFragment::class.java.name

        /**
         * Links the location permission request in onStyleLoaded to its result callbacks.
         */
        private const val PERMISSIONS_MAP_CODE = 255

        // Set by showLocationPrompt, and kept for the rest of the app run.
        private var locationPromptShown = false

        fun newInstance(): MerchantFragment {
            return MerchantFragment()
        }
    }
}
