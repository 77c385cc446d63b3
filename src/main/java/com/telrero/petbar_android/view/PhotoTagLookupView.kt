/*
 * Floating search box for tagging a profile on a photo. It sits in a FrameLayout parent, places
 * itself near a tapped point and lists profile suggestions fetched as the user types. showLookup
 * stores the ApiHandler, builds the list adapter once, positions the view, clears earlier results
 * and installs a single text watcher. Each edit cancels the pending search, clears the list and
 * starts a new fetch whose callback refills profileResults.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.adapters.TagUserAdapter
import com.telrero.petbar_android.api.TagSuggestionsTask
import com.telrero.petbar_android.pojos.Profile

class PhotoTagLookupView : ConstraintLayout {
    private var apiHandler: ApiHandler? = null
    /**
     * Holds the search in flight so the next edit can cancel it; set back to null when it succeeds
     * or fails.
     */
    private var searchTask: TagSuggestionsTask? = null

    private lateinit var containerLayout: LinearLayout
    private lateinit var hoverListView: RecyclerView
    private lateinit var editTextField: EditText
    private lateinit var progressBar: ProgressBar

    /**
     * Passed to the adapter when it is built; every change here is followed by an adapter notify
     * call.
     */
    private val profileResults = ArrayList<Profile>()

    private var profileAdapter: TagUserAdapter? = null

    /**
     * Kept so a later showLookup can remove the previous watcher first, leaving only one attached.
     */
    private var textWatcher: TextWatcher? = null

    var onProfileChosen: ((Profile) -> Unit)? = null

    val editTextView : EditText
        get() = editTextField

    var text : CharSequence
        get() = editTextField.text
        set(value) { editTextField.setText(value) }

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_photo_tag_lookup, this)

        containerLayout = findViewById(R.id.lyt_container)
        hoverListView = findViewById(R.id.list_tag_suggestions)
        editTextField = findViewById(R.id.lookup_text)
        progressBar = findViewById(R.id.progress_bar)

        val styles = context.theme.obtainStyledAttributes(attrs, R.styleable.PhotoTagLookupView, 0, 0)

        // Index 0 is the hint string and index 1 the text size; 0 from either leaves the field's
        // own value.
        val hintStringResource = styles.getResourceId(0, 0)
        val textSize = styles.getDimensionPixelSize(1, 0)
        styles.recycle()

        if (hintStringResource != 0) {
            editTextField.setHint(hintStringResource)
        }

        if (textSize != 0) {
            editTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        }
    }

    /**
     * Does nothing unless the parent is a FrameLayout, which it also makes visible. The view
     * anchors to the screen half containing x, and to the top or bottom according to
     * shouldAnchorAtTop.
     */
    fun positionLookup(x: Float, y: Float, shouldAnchorAtTop: Boolean) {
        val parent = parent
        if (parent is FrameLayout) {
            val screenWidth = resources.displayMetrics.widthPixels
            // The bottom margin is measured from this height, which excludes the status bar and
            // bottom toolbar.
            val screenHeight = resources.displayMetrics.heightPixels -
                    resources.getDimensionPixelSize(R.dimen.statusBarSize) -
                    resources.getDimensionPixelSize(R.dimen.bottomToolbarHeight)

            parent.visibility = View.VISIBLE

            val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val dotSize = resources.getDimensionPixelSize(R.dimen.tagDotSize)
            val margin = resources.getDimensionPixelSize(R.dimen.standardMargin)
            val lookupWidth = resources.getDimensionPixelSize(R.dimen.tagLookupWidth)

            var gravity = 0
            if (x < screenWidth / 2) {
                gravity = gravity or Gravity.START
                // Centres the lookup on x, shifted by the dot size, with the standard margin as a
                // floor: x 200, width 600 and dot 20 give 200-300-20 = -120, raised to the margin.
                layoutParams.leftMargin = (x.toInt() - lookupWidth / 2 - dotSize)
                layoutParams.rightMargin = 0
                if (layoutParams.leftMargin < margin) {
                    layoutParams.leftMargin = margin
                }
            } else {
                gravity = gravity or Gravity.END
                layoutParams.leftMargin = 0
                // Same rule, measured from the right screen edge.
                layoutParams.rightMargin = (screenWidth - x.toInt() - lookupWidth / 2 - dotSize)
                if (layoutParams.rightMargin < margin) {
                    layoutParams.rightMargin = margin
                }
            }

            if (shouldAnchorAtTop) {
                gravity = gravity or Gravity.TOP
                layoutParams.topMargin = y.toInt()
                layoutParams.bottomMargin = 0
            } else {
                gravity = gravity or Gravity.BOTTOM
                layoutParams.topMargin = 0
                layoutParams.bottomMargin = (screenHeight - y.toInt())
            }

            // Removing the field first lets it be re-added at either end, so it sits on the side
            // nearest the tapped point.
            containerLayout.removeView(editTextField)

            if (shouldAnchorAtTop) {
                // Text input before results
                containerLayout.addView(editTextField, 0)
            } else {
                // Text input after results
                containerLayout.addView(editTextField)
            }

            layoutParams.gravity = gravity

            this.layoutParams = layoutParams
        }
    }

    fun showLookup(
            apiHandler: ApiHandler,
            x: Float,
            y: Float,
            shouldAnchorAtTop: Boolean,
            onProfileChosen: (Profile) -> Unit) {
        this.apiHandler = apiHandler
        this.onProfileChosen = onProfileChosen

        // The adapter and layout manager are built only on the first call, so the layout manager
        // keeps the first ApiHandler's activity.
        if (profileAdapter == null) {
            profileAdapter = TagUserAdapter(apiHandler, this@PhotoTagLookupView, profileResults)
            hoverListView.layoutManager = LinearLayoutManager(apiHandler.activity)
            hoverListView.adapter = profileAdapter
        }

        positionLookup(x, y, shouldAnchorAtTop)

        // The count is read before clearing so the removal notice covers the rows that were shown.
        val profileCount = profileAdapter?.itemCount ?: 0
        profileResults.clear()
        profileAdapter?.notifyItemRangeRemoved(0, profileCount)
        // This runs while the previous watcher is still attached, so that watcher sees empty text,
        // cancels any pending search and hides the progress bar and list.
        editTextField.setText("")

        textWatcher?.let { editTextField.removeTextChangedListener(it) }
        val watcher = object: TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // Each edit, including one that empties the field, first cancels the search
                // started by the previous edit.
                searchTask?.cancel(false)

                val s = editable.toString().trim()
                if (s.isEmpty()) {
                    progressBar.visibility = View.GONE
                    hoverListView.visibility = View.GONE
                    return
                }

                progressBar.visibility = View.VISIBLE

                val removedCount = profileResults.size
                profileResults.clear()
                profileAdapter?.notifyItemRangeRemoved(0, removedCount)

                searchTask = this@PhotoTagLookupView.apiHandler?.fetchTagSuggestions(s, object : TagSuggestionsTask.SuggestionsCallback {
                    override fun onSuggestions(searchResults: List<Profile>) {
                        progressBar.visibility = View.GONE
                        // Results fill the cleared list and are announced as one range inserted at
                        // 0; an empty result hides the list.
                        profileResults.addAll(searchResults)
                        profileAdapter?.notifyItemRangeInserted(0, profileResults.size)
                        hoverListView.visibility = if (profileResults.isEmpty()) View.GONE else View.VISIBLE
                        searchTask = null
                    }
                }, Runnable {
                    // On failure the task is forgotten and the list stays empty, since it was
                    // cleared before the fetch.
                    progressBar.visibility = View.GONE
                    hoverListView.visibility = View.GONE
                    searchTask = null
                })
            }
        }
        textWatcher = watcher
        editTextField.addTextChangedListener(watcher)
    }
}
