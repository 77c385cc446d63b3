/*
 * Lists pending co-ownership requests for one owner profile and lets the user accept one with a
 * row button or revoke one with an undoable removal. Both actions drop the row at once and call
 * respondToCoowner on the shared ApiHandler. If that request fails, the profile goes back at the
 * end of the list. A revoke is sent only when its Snackbar closes without Undo, which the
 * commitPending flag tracks. syncProfiles hands the list to loadInvitations and then announces its
 * contents as inserted.
 */
package com.telrero.petbar_android.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.feed.ProfileViewHolder;
import com.telrero.petbar_android.pojos.Profile;

import java.util.ArrayList;
import java.util.List;

public class CoOwnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<Profile> profiles = new ArrayList<>();
    private Activity activity;
    /**
     * Shared by every revoke Snackbar: a later revoke sets it back to true, and Undo on any of
     * them sets it false for all that are still open.
     */
    private boolean commitPending = true;
    private Profile owner;
    private ApiHandler profileManager;

    public CoOwnerAdapter(Activity activity, Profile parent) {
        this.activity = activity;
        this.owner = parent;
        this.profileManager = new ApiHandler(activity);
    }

    /**
     * Finds the row by id rather than by reference, and does nothing if the profile is no longer
     * listed.
     */
    private void removeProfile(Profile profile) {
        int index = -1;
        for (int i = 0; i < profiles.size(); ++i) {
            if (profiles.get(i).getId() == profile.getId()) {
                index = i;
                break;
            }
        }
        if (index < 0) return;
        profiles.remove(index);
        notifyItemRemoved(index);

    }

    public void onItemRevoked(RecyclerView.ViewHolder viewHolder) {
        int index = viewHolder.getAdapterPosition();
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) for a holder that is no longer
        // bound, and this check ignores that case.
        if (index < 0 || index >= profiles.size()) return;
        Profile removed = profiles.get(index);
        removeProfile(removed);
        commitPending = true;
        Snackbar snackbar = Snackbar.make((RecyclerView) activity.findViewById(R.id.recycler_view), activity.getString(R.string.text_revoked_co_ownership_by, removed.getProfileName()), Snackbar.LENGTH_LONG);
        snackbar.setAction(activity.getString(R.string.btn_undo), view -> {
            commitPending = false;
            restoreProfile(removed);
        });
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // onDismissed also fires after Undo is pressed, so this flag is what keeps an
                // undone revoke from being sent. The request passes false as the response, and a
                // failure restores the row.
                if (commitPending) {
                    profileManager.respondToCoowner(owner, removed, false, (s) -> { },
                            () -> restoreProfile(removed));
                }
            }

            @Override
            public void onShown(Snackbar snackbar) {
                // Unused event
            }
        });
        snackbar.show();
    }

    private void restoreProfile(Profile profile) {
        // Appends instead of reinserting at the old index, so a restored row moves to the bottom
        // of the list.
        profiles.add(profile);
        notifyItemInserted(profiles.size()-1);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View profileItem = inflater.inflate(R.layout.list_swipable_profile_with_button, parent, false);
        return new ProfileViewHolder(profileItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProfileViewHolder holder2 = (ProfileViewHolder)holder;
        Profile item = profiles.get(position);
        holder2.bind(item, view -> {
            removeProfile(item);
            // Accepting passes true as the response. On success the returned profile is added
            // through ApiHandler.addProfile; on failure the row comes back.
            this.profileManager.respondToCoowner(owner, item, true, (p) -> ApiHandler.addProfile(activity, p),
                    () -> restoreProfile(item));
        });
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    public void syncProfiles(Runnable onCompletion) {
        profileManager.loadInvitations(profiles, owner, () -> {
            // Announces every current entry as inserted from position 0, which matches the view
            // only when the list was empty before loading. onCompletion runs on both success and
            // failure.
            if (profiles.size() > 0) notifyItemRangeInserted(0, profiles.size());
            onCompletion.run();
        }, onCompletion);
    }
}
