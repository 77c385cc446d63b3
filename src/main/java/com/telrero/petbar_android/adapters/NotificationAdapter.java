/*
 * Shows a growing list of notifications, each with a header, content text, read state, sender
 * picture and an optional preview image. getItemViewType returns the position itself, so
 * onCreateViewHolder receives a position and asks the listing there to build its own inner
 * MainViewHolder; holders are reused only among rows with the same view type. Tapping a row runs
 * the listing's own action, and tapping the sender picture opens the sender's profile by username.
 * New pages are appended with addNotifications.
 */
package com.telrero.petbar_android.adapters;

import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.fragments.ProfileDetailFragment;
import com.telrero.petbar_android.pojos.NotificationListing;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private AppContainerActivity activity;
    private List<NotificationListing> notifications = new ArrayList<>();
    private int adapterId = 0;

    public NotificationAdapter(AppContainerActivity _activity ) {
        Log.d("THINGY", "Adapter created "+adapterId);
        activity = _activity;
    }

    private void performAction(int position) {
        // Delegates the whole tap action to the notification at that position.
        notifications.get(position).takeAction(activity);
    }

    private void openSenderProfile(int position) {
        String username = notifications.get(position).getFromProfileUsername();
        // Nothing opens when the sender username is null or empty.
        if (username != null && username.length() > 0) {
            activity.showFragment(ProfileDetailFragment.FACTORY.newInstance(username));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType equals the position, so this looks up the notification that row will show.
        return createViewHolder(parent, this.notifications.get(viewType));
    }

    private RecyclerView.ViewHolder createViewHolder(ViewGroup parent, final NotificationListing data) {
        ViewGroup view =  (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate( R.layout.notification_summary, parent, false);
        // Inner-class creation: the holder belongs to that listing instance and gets the activity
        // current at this moment.
        return data.new MainViewHolder(activity, view);
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final NotificationListing data = notifications.get(position);
        Resources resources = activity.getResources();

        try {
            final NotificationListing.MainViewHolder typedViewHolder = (NotificationListing.MainViewHolder) viewHolder;
                typedViewHolder.textHeader.setText(data.getHeaderText(resources));
                typedViewHolder.textContent.setText(data.getContentText(resources));
                typedViewHolder.showRead(data.getRead());

                // Holders can be rebound, so extras from an earlier bind are cleared before an
                // extra image is added.
                typedViewHolder.trimExtras();
                if (data.hasFromProfileImage()) {
                    typedViewHolder.userProfilePicture.loadProfileImage(data.getFromProfilePicture(), 1, false);
                    // The listener reads the adapter position at tap time rather than capturing
                    // position.
                    typedViewHolder.userProfilePicture.setOnClickListener((View v) -> openSenderProfile(typedViewHolder.getAdapterPosition()));
                } else {
                    // Clearing cancels any pending Glide load into the view so it cannot replace
                    // the stock logo set next.
                    Glide.with(activity).clear(typedViewHolder.userProfilePicture);
                    typedViewHolder.userProfilePicture.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.stock_petbar_logo, null));
                }
                View.OnClickListener listener = (View v) -> performAction(typedViewHolder.getAdapterPosition());
                typedViewHolder.itemView.setOnClickListener(listener);

                if (data.hasExtraImage()) {
                    String preview = data.getPreview();
                    // Falls back to the post's preview image URL when the listing has no preview
                    // of its own.
                    if (preview == null && data.getPost() != null && data.getPost().getPreviewImageUrl() != null) {
                        preview = data.getPost().getPreviewImageUrl();
                    }
                    if(preview != null) {
                        typedViewHolder.addExtraImage(activity, preview);
                    }
                }
        }
        catch (Exception e) {
            // Any binding error is logged and swallowed, so the row may stay partly bound.
            Logger.logWithPriority(Log.INFO, "INFO", "Error " + e.toString());
        }
    }

    /**
     * Returns the live list itself; changes made through it bypass the adapter's notify calls.
     */
    public List<NotificationListing> getNotifications() {
        return notifications;
    }

    public void addNotifications(List<NotificationListing> newItems){
        int currentCount = notifications.size();
        notifications.addAll(newItems);
        // New rows are announced starting at the old size, right after the existing ones.
        notifyItemRangeInserted(currentCount, newItems.size());
    }

    public int getLastId(){
        int lastNotificationId = 0;
        // The id of the last notification, or 0 when the list is empty.
        if(notifications.size() > 0){
            lastNotificationId = notifications.get(notifications.size()-1).getId();
        }
        return lastNotificationId;
    }

    /**
     * Later binds and taps use this activity; holders already created keep the one they were built
     * with.
     */
    public void setActivity(AppContainerActivity _activity) {
        activity = _activity;
    }

    @Override
    public int getItemCount() {return notifications.size();}

    public interface NotificationsCallback {
        void onResult(List<NotificationListing> data);
    }

}
