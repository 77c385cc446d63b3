/*
 * Shows search results under a query box, switching between a loading bar, a result list and an
 * empty-results message. attach() must run first: it finds the child views and creates the adapter
 * that search() and clear() depend on. search() shows the loading bar, and the adapter starts a
 * SearchTask that parses the server's JSON off the main thread into hashtags, posts and profiles.
 * In onPostExecute the task appends them to the adapter's shared results list and calls
 * stopLoading(), which shows either the list or the empty text. The searching flag keeps one
 * search running at a time until stopLoading() or clear() resets it.
 */
package com.telrero.petbar_android;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.adapters.PostAdapter;
import com.telrero.petbar_android.fragments.HashtagSummaryFragment;
import com.telrero.petbar_android.fragments.PostDetailFragment;
import com.telrero.petbar_android.fragments.ProfileDetailFragment;
import com.telrero.petbar_android.pojos.Hashtag;
import com.telrero.petbar_android.pojos.Post;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.DateUtils;
import com.telrero.petbar_android.util.logging.Logger;
import com.telrero.petbar_android.view.ProfileImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearcherView extends LinearLayout {

    /**
     * Set by startLoading() and reset by stopLoading() or clear(); while true, search() and
     * startLoading() return at once.
     */
    private boolean searching = false;
    /**
     * Supplies the layout inflater, resources, strings and fragment navigation for the result
     * rows; set in attach().
     */
    private AppContainerActivity activity;

    private RecyclerView recyclerView;
    /**
     * Created in attach(); it stays null before that, so search() or clear() called earlier throws
     * NullPointerException.
     */
    private SearchResultsAdapter adapter;
    private ProgressBar loadingBar;
    private TextView emptyText;

    public SearcherView(Context context) {
        super(context);
    }

    public SearcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearcherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void search(String query) {
        if (searching) {
            // just block this one
            return;
        }
        // This sets the searching flag. stopLoading() clears it, called from the task's
        // onPostExecute, and clear() clears it too.
        startLoading();
        adapter.fetch(query);
    }

    /**
     * clearResults() cancels the running task, and a cancelled AsyncTask skips onPostExecute, so
     * stopLoading() never runs; the flag is therefore reset here directly.
     */
    public void clear() {
        adapter.clearResults();
        searching = false;
        setVisibility(GONE);
        loadingBar.setVisibility(GONE);
        recyclerView.setVisibility(GONE);
        emptyText.setVisibility(GONE);
    }

    /**
     * The guard keeps a second call from restarting the fade while a search is already showing the
     * loading bar.
     */
    private void startLoading() {
        if (searching) {
            return;
        }
        searching = true;
        setVisibility(VISIBLE);
        recyclerView.setVisibility(GONE);
        emptyText.setVisibility(GONE);
        loadingBar.setVisibility(VISIBLE);
        // Restores full opacity before starting the fade, because an earlier search's animation
        // may have left the bar at alpha 0.
        loadingBar.setAlpha(1f);
        loadingBar.animate().alpha(0f).setDuration(10000);
    }

    /**
     * Does nothing unless a search is in progress, so it has no effect after clear(). The
     * empty-or-list choice reads adapter.getItemCount(), so the results must already be added when
     * this runs.
     */
    private void stopLoading() {
        if (searching) {
            loadingBar.clearAnimation();
            loadingBar.setVisibility(GONE);
            setVisibility(VISIBLE);
            searching = false;
            if (adapter.getItemCount() == 0) {
                emptyText.setVisibility(VISIBLE);
                recyclerView.setVisibility(GONE);
            } else {
                emptyText.setVisibility(GONE);
                recyclerView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * findViewById searches this layout's children, so they must already be inflated. Each call
     * replaces the adapter and drops the previous results list.
     */
    public void attach(AppContainerActivity act, PostAdapter postAdapter) {
        activity = act;
        recyclerView = findViewById(R.id.search_recycler_view);
        loadingBar = findViewById(R.id.search_loading_image);
        emptyText = findViewById(R.id.error_no_search_results);
        adapter = new SearchResultsAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    private class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Backing list for the rows, also handed to each SearchTask as its destination. Only the
         * task constructor, onPostExecute and clearResults change it; doInBackground never does.
         */
        private List<Object> results = new ArrayList<>();
        private SearchTask task;

        SearchResultsAdapter() {
        }

        /**
         * Keeps the latest task in the field so that clearResults() can cancel it.
         */
        void fetch(String query) {
            task = new SearchTask(query, results);
            task.execute();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // The view types come from getItemViewType: 1 is a post and 2 a profile; any other
            // value, in practice 3, gets the hashtag layout.
            if (viewType == 1) {
                // post
                view = activity.getLayoutInflater().inflate(R.layout.search_result_item_post, parent, false);
            } else if (viewType == 2) {
                // profile
                view = activity.getLayoutInflater().inflate(R.layout.search_result_item_profile, parent, false);
            } else {
                // hashtag
                view = activity.getLayoutInflater().inflate(R.layout.search_result_item_hashtag, parent, false);
            }
            return new ResultViewHolder(view, viewType);
        }

        void clearResults() {
            if (task != null) {
                // cancel(true) may interrupt the background thread; onPostExecute is then skipped,
                // so the cancelled task adds nothing to the list.
                task.cancel(true);
            }
            results.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ResultViewHolder vh = (ResultViewHolder) holder;
            vh.bind(results.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Any item that is neither a Post nor a Profile maps to 3, the hashtag row type.
            if (results.get(position) instanceof Post) {
                return 1;
            } else if (results.get(position) instanceof Profile) {
                return 2;
            }
            return 3;
        }

        private class SearchTask extends AsyncTask<String, String, Boolean> {

            private String query;
            /**
             * Parsed items are collected in these task-private lists during the background work.
             * They are only merged into the adapter's list in onPostExecute.
             */
            private List<Object> matches = new ArrayList<>();
            private List<Object> hashtags = new ArrayList<>();
            private List<Object> destination;

            SearchTask(String q, List<Object> resultsList) {
                query = q;
                destination = resultsList;
                // Runs on the thread that calls fetch(). The old results are cleared and the
                // adapter is notified before the background work starts.
                resultsList.clear();
                SearchResultsAdapter.this.notifyDataSetChanged();
            }

            @Override
            protected Boolean doInBackground(String... voids) {
                // read json from server and parse it
                JsonReader reader = ApiHandler.openSearchConnection(query);
                // Without a connection reader the task returns false before the try block, so the
                // finally block has no reader to close.
                if (reader == null) {
                    return false;
                }

                try {
                    reader.beginObject();
                    // The response must be an object whose first property is "searchResults"; any
                    // other first name ends the parse with false.
                    if (!reader.nextName().equals("searchResults")) {
                        return false;
                    }
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String propName = reader.nextName();
                            switch (propName) {
                                case "post":
                                    Post post = ApiHandler.parsePost(reader);
                                    // Posts of type "share" are dropped, so a response with only
                                    // shared posts can still end in the empty-results message.
                                    if (!post.getType().equals("share")) {
                                        matches.add(post);
                                    }
                                    break;
                                case "user":
                                    Profile profile = ApiHandler.parseProfileFull(reader, true);
                                    matches.add(profile);
                                    break;
                                case "hashtag":
                                    Hashtag hashtag = ApiHandler.parseHashtag(reader);
                                    hashtags.add(hashtag);
                                    break;
                                default:
                                    // Unknown property names are skipped whole so the reader stays
                                    // aligned at the next property.
                                    reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                    reader.endObject();
                    return true;
                } catch (Exception e) {
                    Logger.logWithPriority(Log.INFO, "FETCH_ERROR", e.getMessage());
                    return false;
                } finally {
                    // Closes the connection reader on every path, including the early return when
                    // the first name is wrong; a failure while closing is ignored.
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // hashtags come first; posts and profiles follow them
                destination.addAll(hashtags);
                destination.addAll(matches);
                // Must follow the two addAll calls, because stopLoading() picks the empty text
                // when the adapter still reports zero items.
                stopLoading();
                // The constructor emptied the destination, so the whole list counts as newly
                // inserted from position 0. For example, 2 hashtags and 5 matches give the range
                // (0, 7).
                SearchResultsAdapter.this.notifyItemRangeInserted(0, destination.size());
            }
        }

        private class ResultViewHolder extends RecyclerView.ViewHolder {

            private View itemView;
            private int viewType;

            private ProfileImageView preview;
            private TextView text;
            private TextView timestamp;
            private TextView user;
            private TextView views;

            /**
             * Only the views of the given row type are looked up; the fields the other types use
             * stay null.
             */
            ResultViewHolder(View itemView, int viewType) {
                super(itemView);
                this.itemView = itemView;
                this.viewType = viewType;
                if (viewType == 1) {
                    // post result
                    preview = itemView.findViewById(R.id.search_post_preview);
                    text = itemView.findViewById(R.id.search_post_text);
                    user = itemView.findViewById(R.id.search_post_user);
                    views = itemView.findViewById(R.id.search_post_views);
                    timestamp = itemView.findViewById(R.id.search_post_timestamp);
                } else if (viewType == 2) {
                    // profile
                    preview = itemView.findViewById(R.id.search_profile_preview);
                    text = itemView.findViewById(R.id.search_profile_text);
                } else {
                    // hashtag
                    text = itemView.findViewById(R.id.search_hashtag_hashtag);
                    views = itemView.findViewById(R.id.search_hashtag_post_count);
                }
            }

            void bind(Object data) {
                // set values, onclick
                if (data instanceof Post && viewType == 1) {
                    Post post = (Post) data;
                    if (post.getPreviewImageUrl() != null) {
                        Glide.with(activity).load(post.getPreviewImageUrl()).into(preview);
                    }
                    String description = LayoutHelper.ellipsize(post.getDescription(), 40);
                    text.setText(description);
                    user.setText(post.getPostedBy().getProfileName());
                    int viewCount = post.getViews();
                    // Counts are truncated, not rounded: 999 gives "999 views", 12345 gives 12 and
                    // 345/100 = 3, so "12.3K views", and 1999 gives "1.9K views".
                    if (viewCount < 1000) {
                        views.setText(String.format(Locale.ENGLISH, "%d views", viewCount));
                    } else if (viewCount < 100000) {
                        views.setText(String.format(Locale.ENGLISH, "%d.%dK views", viewCount / 1000, (viewCount % 1000) / 100));
                    } else if (viewCount < 1000000) {
                        // From 100000 to 999999 only whole thousands are shown: 250000 gives "250K
                        // views".
                        views.setText(String.format(Locale.ENGLISH, "%dK views", viewCount / 1000));
                    } else if (viewCount < 100000000) {
                        // 3456789 gives 3 and 456789/100000 = 4, so "3.4M views"; from 100000000
                        // up only whole millions are shown, as "150M views".
                        views.setText(String.format(Locale.ENGLISH, "%d.%dM views", viewCount / 1000000, (viewCount % 1000000) / 100000));
                    } else {
                        views.setText(String.format(Locale.ENGLISH, "%dM views", viewCount / 1000000));
                    }
                    Resources res = activity.getResources();
                    // The relative time is built by DateUtils from the post time, with the
                    // localized "posted" prefix passed in from resources.
                    String timeAgo = DateUtils.INSTANCE.formatTimeAgo(res, post.getTimePosted(), res.getString(R.string.time_posted_prefix));
                    timestamp.setText(timeAgo);

                    itemView.setOnClickListener(v -> activity.showFragment(PostDetailFragment.Companion.newInstance(post, false)));
                } else if (data instanceof Profile && viewType == 2) {
                    Profile profile = (Profile) data;

                    preview.loadProfileImage(profile.getProfilePicture(), profile.getType(), false);
                    text.setText(profile.getProfileName());

                    itemView.setOnClickListener(view -> {
                        // A profile whose id is 0 opens nothing when tapped.
                        if (profile.getId() != 0) {
                            activity.showFragment(ProfileDetailFragment.FACTORY.newInstance(profile));
                        }
                    });
                } else if (data instanceof Hashtag && viewType == 3) {
                    Hashtag hashtag = (Hashtag) data;
                    text.setText(activity.getString(R.string.text_hash_x, hashtag.getHashtag()));
                    // A count of exactly 1 uses the singular string; any other count, including 0,
                    // is formatted into the plural string.
                    views.setText(
                            hashtag.getPostCount() == 1
                                    ? activity.getString(R.string.text_1_post)
                                    : activity.getString(R.string.text_x_posts, hashtag.getPostCount())
                    );

                    itemView.setOnClickListener(v -> {
                        // Hashtag detail only opens while ApiHandler reports a current profile;
                        // otherwise the tap is ignored.
                        if (ApiHandler.getCurrentProfile() != null) {
                            activity.showFragment(HashtagSummaryFragment.FACTORY.newInstance(hashtag.getHashtag()));
                        }
                    });
                }
            }
        }

    }
}
