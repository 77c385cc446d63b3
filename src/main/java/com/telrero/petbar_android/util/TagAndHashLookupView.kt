/*
 * Combines a text field with a popup suggestion list for @user and #hashtag tags. After attachApi,
 * a text watcher looks at the text before the cursor, finds the nearest '@' or '#' that is not yet
 * ended by a delimiter, and starts a search through ApiHandler with the partial tag. It cancels
 * any earlier search first. On success the shared suggestions list is shown through
 * SuggestionAdapter, whose single view type picks user or hashtag rows. Tapping a row calls
 * insertTag, which replaces the partial tag with the full name plus a zero-width space and sets a
 * flag so that the watcher skips that edit.
 */
package com.telrero.petbar_android.util

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.api.ReadListTask
import com.telrero.petbar_android.pojos.Hashtag
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.view.ProfileImageView

class TagAndHashLookupView : ConstraintLayout {
    //use UTF-8 zero-width space 0xE2 0x80 0x8B to terminate the @/# tag in the edit field

    constructor(context: Context) : super(context)
    /**
     * Delegates to the three-argument constructor, where the layout is inflated and the styled
     * attributes are applied.
     */
    constructor(context: Context,attribSet: AttributeSet): this(context,attribSet,0)


    /**
     * Any of these ends a tag. '@' and '#' are included so a new marker closes the previous tag,
     * and U+200B is the terminator that insertTag appends.
     */
    private val delimiters = charArrayOf(' ', '/', '@', '#', '\t', '\n', '\u200B')

    private lateinit var editTextField:EditText
    private lateinit var hoverListView: RecyclerView
    /**
     * Set by insertTag just before it replaces text; the watcher consumes it once and resets it.
     */
    private var ignoreTextChange = false

    /**
     * Backs the adapter by reference and holds Profile or Hashtag items. Each lookup clears it and
     * passes it to the search, and the success callback shows whatever it then contains.
     */
    private val suggestions = ArrayList<Any>()
    private var suggestionAdapter: SuggestionAdapter? = null
    private var api: ApiHandler? = null
    /**
     * The search currently in flight. A new keystroke or a dismissal cancels it, and both of its
     * callbacks null it.
     */
    private var lookupTask: ReadListTask? = null


    private inner class UserViewHolder(itemView: View) : SuggestionViewHolder(itemView) {
        private val profileImage: ProfileImageView = itemView.findViewById(R.id.prof_image)
        private val userName: TextView = itemView.findViewById(R.id.user_name)
        private val fullName: TextView = itemView.findViewById(R.id.full_name)

        override fun bind(item: Any) {
            // Nothing is bound until attachApi has set api. A tap completes the '@' tag nearest
            // before the cursor and hides the list.
            if ((item is Profile) && (api != null)) {
                userName.text = item.profileName
                fullName.text = item.fullName
                profileImage.loadProfileImage(item.profilePicture, item.type, false)

                itemView.setOnClickListener { insertTag(item.profileName, '@'); hoverListView.visibility = View.GONE }
            }
        }
    }

    private inner class HashtagViewHolder(itemView: View): SuggestionViewHolder(itemView) {
        private val hashtagName: TextView = itemView.findViewById(R.id.hashtag_name)
        private val postCount: TextView = itemView.findViewById(R.id.hashtag_post_count)

        override fun bind(item: Any) {
            if ((item is Hashtag) && (api != null)) {
                // The singular string is used only when postCount is exactly 1; all other counts,
                // 0 included, use the plural form.
                hashtagName.text = resources.getString(R.string.text_hash_x, item.hashtag)
                postCount.text =
                    if (item.postCount == 1) resources.getString(R.string.text_1_post)
                    else resources.getString(R.string.text_x_posts, item.postCount)

                itemView.setOnClickListener { insertTag(item.hashtag, '#'); hoverListView.visibility = View.GONE }
            }
        }
    }

    private abstract inner class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: Any)
    }

    private inner class SuggestionAdapter(private val items : List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        /**
         * A single type for the whole list: the success callback sets it before notifying, so all
         * rows use the same layout.
         */
        private var viewType = 1 //1==users, 2==hashtags
        override fun getItemViewType(position: Int) = viewType
        fun setViewType(viewType: Int) { this.viewType = viewType }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
                : RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Any type other than 1 gets the hashtag layout.
            if (viewType == 1) {
                val view = inflater.inflate(R.layout.tag_username_item, parent, false)
                return UserViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.hashtag_suggestion_item, parent, false)
                return HashtagViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The bind implementations ignore items of the wrong class, so a row stays unbound if
            // the type and the items disagree.
            if (holder is SuggestionViewHolder) holder.bind(items[position])
        }
    }

    constructor(context: Context, attribSet: AttributeSet, defStyleAttr: Int) : super(context, attribSet, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_tag_hash_lookup, this)
        hoverListView = findViewById(R.id.list_tag_hash_suggestions)
        editTextField = findViewById(R.id.edit_taggable_text)

        // Indexes follow the attribute order of R.styleable.TagAndHashLookupView. A 0
        // default means "keep the layout value".
        val attributes = context.theme.obtainStyledAttributes(attribSet, R.styleable.TagAndHashLookupView,0,0)
        // Editing modes are 0 for single line and 1 for multi-line; any other value keeps the
        // layout's input settings.
        val hintResId = attributes.getResourceId(0, 0)
        val textSize = attributes.getDimensionPixelSize(3, 0)
        val editMode = attributes.getInteger(1, 0)
        val additionalPadding = attributes.getDimensionPixelSize(2, 0)
        attributes.recycle()


        if (hintResId != 0) editTextField.setHint(hintResId)
        if (textSize != 0) editTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        if (editMode != 0) {
            if (editMode == 1) {
                //multi-line mode:
                editTextField.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_CLASS_TEXT
                editTextField.minLines = 5
                editTextField.gravity = Gravity.TOP
                editTextField.layoutParams.height = LayoutParams.WRAP_CONTENT
            }
        } else {
            //single line mode:
            editTextField.setSingleLine()
        }

        // The bottom padding becomes the top padding plus the styled additional padding; the other
        // three sides keep their values.
        val left = editTextField.paddingLeft
        val top = editTextField.paddingTop
        val right = editTextField.paddingRight
        val bot = editTextField.paddingTop + additionalPadding
        editTextField.setPadding(left,top,right,bot)
    }

    fun getEditTextView() = editTextField

    /**
     * Turns each two-character sequence backslash followed by n into a real newline before the
     * text is returned.
     */
    fun getTextForJson(): CharSequence = editTextField.text.toString().replace("\\n","\n")

    fun setHint(hint: String) { editTextField.hint = hint }

    fun setOnEditorActionListener(listener: TextView.OnEditorActionListener) { editTextField.setOnEditorActionListener(listener) }

    fun setText(text: CharSequence?) { editTextField.setText(text) }

    /**
     * Suggestions only work after this call, because the adapter, the layout manager and the text
     * watcher are all set up here.
     */
    fun attachApi(api: ApiHandler) {
        this.api = api
        suggestionAdapter = SuggestionAdapter(suggestions)
        hoverListView.layoutManager = LinearLayoutManager(api.activity)
        hoverListView.adapter = suggestionAdapter
        editTextField.addTextChangedListener(object: TextWatcher {

            override fun afterTextChanged(editable: Editable) {

                // Skips exactly one callback, the one caused by insertTag's replace, so completing
                // a tag does not start a new search.
                if (ignoreTextChange) {
                    ignoreTextChange = false
                    return
                }

                val text = editable.toString()
                // Empty text hides the list, then falls through; with the cursor at 0 the check
                // below returns.
                if (text.isEmpty()) {
                    hoverListView.visibility = View.GONE
                }

                //hashtags and usernames are valid until a space ' ' or delimiter symbol is reached.
                val cursorPos = editTextField.selectionStart
                // A non-empty selection means a replacement rather than typing, so no lookup is
                // made.
                if (cursorPos != editTextField.selectionEnd) {
                    //not just adding text - could be completing a tag or old tag substitution - bypass
                    hoverListView.visibility = View.GONE
                    return
                }

                // Only text before the cursor counts, so editing in the middle of a sentence looks
                // at the tag being typed there.
                val textDelimiters = text.substring(0, cursorPos)
                val userDelim = textDelimiters.lastIndexOf('@')
                val hashDelim = textDelimiters.lastIndexOf('#')
                // Because && binds tighter than ||, this returns when there is no marker at all or
                // when the cursor sits right after a marker; for example, "hi @" with the cursor
                // at 4 has userDelim 3 and no search starts.
                if (userDelim < 0 && hashDelim < 0 || cursorPos-1 == userDelim || cursorPos-1 == hashDelim) {
                    lookupTask?.cancel(true)
                    hoverListView.visibility = View.GONE
                    return
                }

                //get to last delimeter search to see which is closer to the cursor:
                val nextDelim = textDelimiters.lastIndexOfAny(delimiters)
                // Since '@' and '#' are delimiters too, nextDelim is never below the later marker.
                // It is only greater when another delimiter follows: in "hi @bob x" at index 9,
                // userDelim is 3 and the space at 7 ends the tag.
                if (nextDelim > userDelim && nextDelim > hashDelim) {
                    //the last delim is later than the last user/hash delim, this must be over, so
                    // lets clear the suggestions:
                    lookupTask?.cancel(true)
                    hoverListView.visibility = View.GONE
                    return
                }

                // The old search is cancelled and the list emptied with a removal notice before
                // the new search. This keeps stale results out of the adapter while it refills the
                // same list.
                lookupTask?.cancel(true)
                // The marker closer to the cursor decides the kind of lookup; they cannot be equal
                // here because at least one is non-negative.
                if (userDelim > hashDelim) {
                    val size = suggestions.size
                    suggestions.clear()
                    suggestionAdapter?.notifyItemRangeRemoved(0,size)
                    // The query is the text between the marker and the cursor; for example, "hi
                    // @bo" with the cursor at 6 searches for "bo".
                    lookupTask = this@TagAndHashLookupView.api?.searchTagSuggestions(suggestions, text.substring(userDelim + 1, cursorPos),
                            Runnable {
                                // The view type is set before the insertion notice so that new
                                // holders are created with the user layout.
                                suggestionAdapter?.setViewType(1)
                                suggestionAdapter?.notifyItemRangeInserted(0,suggestions.size)
                                hoverListView.visibility =
                                        if (suggestions.isNotEmpty()) View.VISIBLE
                                        else View.GONE
                                lookupTask = null
                            },
                            Runnable {
                                // On failure the list is hidden, leaving suggestions as it is.
                                hoverListView.visibility = View.GONE
                                lookupTask = null
                            })
                } else {
                    val size = suggestions.size
                    suggestions.clear()
                    suggestionAdapter?.notifyItemRangeRemoved(0,size)
                    // Same flow as the user branch, but it searches hashtags and shows rows with
                    // view type 2.
                    lookupTask = this@TagAndHashLookupView.api?.searchHashtags(suggestions,text.substring(hashDelim + 1, cursorPos),
                        Runnable {
                            suggestionAdapter?.setViewType(2)
                            suggestionAdapter?.notifyItemRangeInserted(0,suggestions.size)
                            hoverListView.visibility =
                                    if (suggestions.isNotEmpty()) View.VISIBLE
                                    else View.GONE
                            lookupTask = null
                        },
                        Runnable {
                            hoverListView.visibility = View.GONE
                            lookupTask = null
                        })
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int,
                                           count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int,
                                       count: Int, after: Int) {}
        })
    }

    private fun insertTag(tagString: String, prefix: Char) {
        val str = editTextField.text.toString()
        val cursorPos = editTextField.selectionStart
        val lastChar = str.substring(0,cursorPos).lastIndexOf(prefix)
        // If the prefix no longer appears before the cursor, for example because it was deleted
        // after the list was shown, nothing is changed.
        if (lastChar < 0) return
        val nextDelim = str.substring(lastChar + 1).indexOfAny(delimiters)
        val end =
            if (nextDelim < 0) str.length
            else nextDelim + lastChar + 1

        // Set before replace, because replace fires the watcher synchronously.
        ignoreTextChange = true
        // The appended U+200B is a delimiter, so further typing after the tag hits the check at
        // nextDelim and does not reopen suggestions.
        editTextField.text.replace(lastChar + 1, end, "$tagString\u200B")
    }
}
