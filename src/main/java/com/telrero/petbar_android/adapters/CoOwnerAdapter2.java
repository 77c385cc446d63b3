/*
 * Shows one pet profile's co-owners, its pending co-owner invitations and a searchable list of its
 * mutual followers in a single RecyclerView, each section led by a heading row and left out
 * entirely when its list is empty. removeInvitationsOrLoad fetches co-owners and invitations from
 * the server, then loads mutual followers and shows them through filter. Friend rows offer an Add
 * button that shows the invitation at once and then posts it. Swiping a co-owner or invitation row
 * removes it locally, offers Undo in a Snackbar, and posts the revocation only if the Snackbar is
 * dismissed without Undo. Every row position is worked out from the sizes of coOwners, invitations
 * and filteredProfiles, so list changes here are followed by notify calls computed from the sizes
 * before and after the change.
 */
package com.telrero.petbar_android.adapters;

import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.api.ApiRequestTask;
import com.telrero.petbar_android.fragments.ProfileDetailFragment;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.view.ProfileImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows come in three sections: co-owners, invitations and filtered friends, each a heading plus
 * one row per profile; with 2 co-owners, 1 invitation and 3 friends, positions 0, 3 and 5 are
 * headings and the count is 3 + 2 + 4 = 9.
 */
public class CoOwnerAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private AppContainerActivity activity;
    /**
     * The profile whose co-owners are listed; its login token goes into each request and its name
     * fills the friends heading.
     */
    private Profile profile;
    private ApiHandler profileManager;

    /**
     * Friends currently shown, rebuilt by filter from friends; it is public, so outside code that
     * changes it also has to notify the adapter.
     */
    public List<Profile> filteredProfiles = new ArrayList<>();
    private List<Profile> coOwners;
    private List<Profile> invitations;
    /**
     * Full mutual-follower list that filter reads from; it is never bound to rows directly.
     */
    private List<Profile> friends;

    public CoOwnerAdapter2(AppContainerActivity _activity, Profile _profile) {
        activity = _activity;
        profile = _profile;
        profileManager = new ApiHandler(_activity);
        coOwners = new ArrayList<>();
        invitations = new ArrayList<>();
        friends = new ArrayList<>();
    }

    /**
     * Runs the load task, whose success callback announces the loaded rows and then loads mutual
     * followers; onFriendLoaded runs before onSuccess, and an empty or null follower list counts
     * as failure.
     */
    public void removeInvitationsOrLoad(Runnable onSuccess, Runnable onFailure, final Runnable onFriendLoaded) {
        (new LoadCoOwnersTask(this.profileManager, this.profile, this.coOwners, this.invitations, () -> {
            // The task has just filled coOwners and invitations, so the whole current count is
            // announced as inserted starting at position 0.
            int oldItemCount = getItemCount();
            notifyItemRangeInserted(0, oldItemCount);
            if (profile != null) {
                profileManager.loadMutualFollowers(profile, profileList -> {
                    if (profileList != null && profileList.size() > 0) {
                        friends.addAll(profileList);
                        // An empty filter copies all friends into filteredProfiles and notifies
                        // the friends section.
                        filter("");
                        onFriendLoaded.run();
                        onSuccess.run();
                    } else {
                        onFailure.run();
                    }
                });
            }
        }, onFailure)).execute();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // View types come from getItemViewType: 1 is a heading row and 2 is a profile row; any
        // other value throws.
        switch (viewType) {
            case 1:
                return new HeadingViewHolder(inflater.inflate(R.layout.list_heading_cell, parent, false));
            case 2:
                return new ProfileViewHolder(inflater.inflate(R.layout.list_swipable_profile_with_button, parent, false));
        }
        throw new RuntimeException("Bad view type!");
    }

    /**
     * Matches by id rather than by object, so a separately parsed copy of the same profile still
     * counts as present.
     */
    private static boolean isNotInList(List<Profile> profileList, Profile profile) {
        for (Profile p : profileList) {
            if (p.getId() == profile.getId()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeadingViewHolder) {
            HeadingViewHolder hvh = (HeadingViewHolder)holder;
            // These are whole section row counts including the heading, 0 for an empty list; with
            // 2 co-owners numCoOwnerHeaders is 3.
            int numCoOwnerHeaders = coOwners.size() == 0 ? 0 : coOwners.size() + 1;
            int numInviteHeaders = invitations.size() == 0 ? 0 : invitations.size() + 1;
            if (position == 0 && numCoOwnerHeaders > 0) {
                hvh.setHeading(activity.getString(R.string.label_co_owners));
            } else if (position == numCoOwnerHeaders && numInviteHeaders > 0) {
                hvh.setHeading(activity.getString(R.string.label_invitations));
            } else {
                hvh.setHeading(activity.getString(R.string.label_friends_of, profile.getProfileName()));
            }
        }
        else if (holder instanceof ProfileViewHolder) {
            ProfileViewHolder pvh = (ProfileViewHolder)holder;
            int numCoOwnerHeaders = coOwners.size() == 0 ? 0 : coOwners.size() + 1;
            int numInviteHeaders = invitations.size() == 0 ? 0 : invitations.size() + 1;

            if (position < numCoOwnerHeaders) {
                // Minus 1 skips the co-owner heading, so position 1 binds coOwners[0].
                pvh.bind(coOwners.get(position - 1), SubType.SUBTYPE_CO_OWNER);
            } else if (position < numCoOwnerHeaders + numInviteHeaders) {
                // With 3 co-owner rows, position 4 gives 4 - 1 - 3 = 0, the first invitation.
                pvh.bind(invitations.get(position - 1 - numCoOwnerHeaders), SubType.SUBTYPE_INVITE);
            } else {
                pvh.bind(filteredProfiles.get(position - 1 - numCoOwnerHeaders - numInviteHeaders), SubType.SUBTYPE_FRIENDS);
            }
        }
    }

    public class ProfileViewHolder extends RecyclerView.ViewHolder {
        private ProfileImageView profileImage;
        private TextView userName;
        private Button actionButton;
        private View foreground;
        private TextView swipeText;
        private SubType subType = SubType.SUBTYPE_NOT_SET;

        ProfileViewHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.prof_image);
            userName = itemView.findViewById(R.id.user_name);
            actionButton = itemView.findViewById(R.id.btn_action);
            foreground = itemView.findViewById(R.id.foreground);
            swipeText = itemView.findViewById(R.id.swipe_text);
        }

        /**
         * Called on every (re)bind, so the click listeners are replaced each time and a recycled
         * row acts on the profile it now shows.
         */
        void bind(final Profile userProfile, SubType sub) {
            this.subType = sub;
            profileImage.loadThumbnail(userProfile.getProfilePicture(), userProfile.getType());
            userName.setText(userProfile.getProfileName());
            itemView.setOnClickListener((v) -> {
                Profile p = ApiHandler.getCurrentProfile();
                if (p != null) {
                    activity.showFragment(ProfileDetailFragment.FACTORY.newInstance(userProfile));
                }
            });
            // Add appears only for friends not yet co-owners or invited; once addInvitation
            // rebinds the row, the button is hidden.
            if (sub == SubType.SUBTYPE_FRIENDS && isNotInList(coOwners, userProfile) && isNotInList(invitations, userProfile)) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.btn_add);
                actionButton.setOnClickListener((v) -> {
                    // The invitation row is shown before the request runs, with owner type 0; the
                    // failure callback takes it out again.
                    addInvitation(userProfile);
                    new InviteCoOwnerTask(profileManager, profile, userProfile.getAccountId(), 0,
                            () -> {
                                removeInvitation(userProfile);
                            }).execute();
                });
            } else {
                if (sub == SubType.SUBTYPE_CO_OWNER || sub == SubType.SUBTYPE_INVITE) {
                    swipeText.setText(R.string.text_revoke);
                }
                // Clearing the listener keeps a recycled row from holding the Add handler of a
                // friend it showed earlier.
                actionButton.setVisibility(View.GONE);
                actionButton.setOnClickListener(null);
            }
        }

        /**
         * Returns the foreground only for co-owner and invitation rows and null for every other
         * row.
         */
        public View getForegroundView() {
            if (subType == SubType.SUBTYPE_CO_OWNER || subType == SubType.SUBTYPE_INVITE) {
                return foreground;
            } else {
                return null;
            }
        }
    }

    private class HeadingViewHolder extends RecyclerView.ViewHolder {
        private TextView headingText;

        HeadingViewHolder(View v) {
            super(v);
            headingText = v.findViewById(R.id.heading_text);
        }

        void setHeading(String heading) {
            headingText.setText(heading);
        }
    }

    //////////// --------- Data fetching -------------- ////////////
    private static class LoadCoOwnersTask extends ApiRequestTask<String, String, Boolean> {
        private Runnable onSuccess;
        private Runnable onFailure;
        private List<Profile> coOwners;
        private List<Profile> invitations;
        private Profile profile;
        /**
         * Parsing fills these private lists, and only onPostExecute copies them into the adapter's
         * lists, so a failed or partial parse leaves the shown lists untouched.
         */
        private List<Profile> fetchedCoOwners = new ArrayList<>();
        private List<Profile> fetchedInvitations = new ArrayList<>();

        /**
         * The lists passed in are the adapter's own list objects, which are refilled in place.
         */
        LoadCoOwnersTask(ApiHandler _profileManager, Profile _profile, List<Profile> _coOwners, List<Profile> _invitations, Runnable success, Runnable failure) {
            super(_profileManager);
            profile = _profile;
            coOwners = _coOwners;
            invitations = _invitations;
            onSuccess = success;
            onFailure = failure;
        }

        @Override
        protected final Boolean runRequest() {
            String end = "coowners/" + profile.getLoginToken();
            return getForResult(end, (reader) -> {
                try{
                    reader.beginObject();
                    while (reader.hasNext()) {
                        // The response object carries "coowners" and "invited" arrays of profiles;
                        // any other key is skipped.
                        switch (reader.nextName()) {
                            case "coowners": {
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    fetchedCoOwners.add(ApiHandler.parseProfile(reader));
                                }
                                reader.endArray();
                                break;
                            }
                            case "invited": {
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    fetchedInvitations.add(ApiHandler.parseProfile(reader));
                                }
                                reader.endArray();
                                break;
                            }
                            default: {
                                reader.skipValue();
                            }
                        }
                    }
                    reader.endObject();
                    return true;
                } catch (Exception e) {}
                return false;
            });
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A null result counts as failure.
            if (result != null && result) {
                // Clear and refill rather than reassign, because the adapter holds these same list
                // objects.
                coOwners.clear();
                invitations.clear();
                coOwners.addAll(fetchedCoOwners);
                invitations.addAll(fetchedInvitations);
                onSuccess.run();
            } else {
                onFailure.run();
            }
        }
    }

    /**
     * Posts accountId and ownerType as a form-encoded body to endpoint3 followed by the profile's
     * login token.
     */
    private static abstract class CoOwnerRequestTask extends ApiRequestTask<String, String, Boolean> {
        /**
         * Set by each subclass constructor after super returns; it is read only when the request
         * runs.
         */
        protected String endpoint3;
        private int ownerType;
        private int accountId;
        private Runnable onSuccess;
        private Runnable onFailure;
        private Profile profile;

        CoOwnerRequestTask(ApiHandler profileApiClient, Profile _profile, int _accountId, int _ownerType, Runnable success, Runnable failure) {
            super(profileApiClient);
            profile = _profile;
            accountId = _accountId;
            ownerType = _ownerType;
            onSuccess = success;
            onFailure = failure;
        }

        @Override
        protected final Boolean runRequest() {
            Uri.Builder builder = new Uri.Builder();
            // For account 42 and owner type 0 the body is accountId=42&ownerType=0.
            String end = builder.appendQueryParameter("accountId", Integer.toString(accountId)).
                    appendQueryParameter("ownerType", Integer.toString(ownerType)).build().getEncodedQuery();
            // The response body is not examined; the reader lambda just yields true.
            return postForResult(endpoint3 + profile.getLoginToken(), end, false, (inner) -> true);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (result != null && result) {
                // onSuccess may be null, as for invites and invitation revokes; onFailure is
                // called without a check, and each caller in this adapter passes one.
                if (onSuccess != null) {
                    onSuccess.run();
                }
            } else {
                onFailure.run();
            }
        }

    }

    /**
     * Always sends owner type 0 to the revoke endpoint.
     */
    private static class RevokeCoOwnerTask  extends CoOwnerRequestTask {

        RevokeCoOwnerTask(ApiHandler profileApiClient, Profile profile, int accountId, Runnable success, Runnable failure) {
            super(profileApiClient, profile, accountId, 0, success, failure);
            endpoint3 = "coown/revoke/";
        }

    }

    /**
     * Has no success callback, since the invitation row is already shown; only failure needs
     * handling.
     */
    private static class InviteCoOwnerTask  extends CoOwnerRequestTask {

        InviteCoOwnerTask(ApiHandler profileApiClient, Profile profile, int accountId, int ownerType, Runnable failure) {
            super(profileApiClient, profile, accountId, ownerType, null, failure);
            endpoint3 = "coown/invite/";
        }
    }

    ///////////////////// --------- Filtering and Modification -------------- ////////////////////

    public void filter(String s) {
        // Row count of the friends section before the change, heading included, or 0 if it was
        // empty.
        int oldItemCount = filteredProfiles.size() == 0 ? 0 : filteredProfiles.size() + 1;
        filteredProfiles.clear();
        // With filteredProfiles now empty, getItemCount is the friends section's first position.
        int itemCount = getItemCount();
        // With 3 co-owner rows, no invitations and 5 friends, rows 3 to 8 (6 rows) are removed.
        notifyItemRangeRemoved(itemCount, oldItemCount); // Clear

        // An empty string shows every friend; anything else keeps names that contain it, ignoring
        // case.
        if (s.equals("")) {
            filteredProfiles.addAll(friends);
        } else {
            s = s.toLowerCase();
            for (Profile profile: friends) {
                if (profile.getProfileName().toLowerCase().contains(s)) {
                    filteredProfiles.add(profile);
                }
            }
        }
        // Continuing the example, 2 matches insert 3 rows starting at position 3.
        int newItemCount = filteredProfiles.size() == 0 ? 0 : filteredProfiles.size() + 1;
        notifyItemRangeInserted(itemCount, newItemCount);
    }

    /**
     * One flag shared by all swipe Snackbars: each swipe sets it true, Undo sets it false, and
     * dismissal sends the revocation only if it is still true.
     */
    private boolean pendingRemoval = true;

    private void addInvitation(Profile profile) {
        int numCoOwnerItems = coOwners.size() == 0 ? 0 : coOwners.size() + 1;
        int numInviteItems = invitations.size() == 0 ? 0 : invitations.size() + 1;
        // Two rows are inserted when the invitation section did not exist yet (heading and row),
        // otherwise one.
        int headersAdded = invitations.size() == 0 ? 2 : 1;

        invitations.add(profile);
        // The new row goes at the end of the invitation section, which is also where a new section
        // starts.
        notifyItemRangeInserted(numCoOwnerItems + numInviteItems, headersAdded); // Add invite row, with header if new

        for (int i = 0; i < filteredProfiles.size(); ++i) {
            if (filteredProfiles.get(i).getId() == profile.getId()) {
                // With 3 co-owner rows, no invitations and the friend at i = 1: after inserting 2
                // rows the friends heading is at 5, so the friend row is 3 + 0 + 2 + 1 + 1 = 7 and
                // its Add button is rebound.
                notifyItemChanged(numCoOwnerItems + numInviteItems + headersAdded + i + 1);
                break;
            }
        }
    }

    private void addCoOwner(Profile profile) {
        int numCoOwnerItems = coOwners.size() == 0 ? 0 : coOwners.size() + 1;
        int numInviteItems = invitations.size() == 0 ? 0 : invitations.size() + 1;
        // Two rows are inserted when the co-owner section did not exist yet, otherwise one at its
        // end.
        int headersAdded = coOwners.size() == 0 ? 2 : 1;

        coOwners.add(profile);
        notifyItemRangeInserted(numCoOwnerItems, headersAdded); // Add co-owner row, with header if new

        for (int i = 0; i < friends.size(); ++i) {
            if (friends.get(i).getId() == profile.getId()) {
                // The changed row is computed from the profile's index in friends, not in
                // filteredProfiles.
                notifyItemChanged(numCoOwnerItems + headersAdded + numInviteItems + i + 1);
                break;
            }
        }
    }

    private void removeInvitation(Profile profile) {
        int numCoOwnerItems = coOwners.size() == 0 ? 0 : coOwners.size() + 1;
        int numInviteItems = invitations.size() == 0 ? 0 : invitations.size() + 1;
        int headersRemoved = 1;
        // Nothing to remove when there are no invitations.
        if (numInviteItems == 0) return;

        int index = -1;
        for (int i = 0; i < invitations.size(); ++i) {
            if (invitations.get(i).getId() == profile.getId()) {
                index = i;
                break;
            }
        }
        // A profile that is not in the invitations is ignored.
        if (index < 0) return;
        invitations.remove(index);

        if (invitations.size() == 0) {
            headersRemoved = 2;
        }
        // With 3 co-owner rows and 2 invitations, removing index 1 removes 1 row at 3 + 2 + 1 - 1
        // = 5; with a single invitation at index 0, both rows at 3 and 4 go.
        notifyItemRangeRemoved(numCoOwnerItems + 2 + index - headersRemoved, headersRemoved);

        for (int i = 0; i < filteredProfiles.size(); ++i) {
            if (filteredProfiles.get(i).getId() == profile.getId()) {
                // numInviteItems is the count before removal, so numCoOwnerItems + numInviteItems
                // - headersRemoved is the friends heading's new position and + i + 1 the friend's
                // row.
                notifyItemChanged(numCoOwnerItems + numInviteItems - headersRemoved + i + 1);
                break;
            }
        }
    }

    private void removeCoOwner(Profile profile) {
        int numCoOwnerItems = coOwners.size() == 0 ? 0 : coOwners.size() + 1;
        int numInviteItems = invitations.size() == 0 ? 0 : invitations.size() + 1;
        int headersRemoved = 1;
        // Nothing to remove when there are no co-owners.
        if (numCoOwnerItems == 0) return;

        int index = -1;
        for (int i = 0; i < coOwners.size(); ++i) {
            if (coOwners.get(i).getId() == profile.getId()) {
                index = i;
                break;
            }
        }
        if (index < 0) return;
        coOwners.remove(index);

        if (coOwners.size() == 0) {
            headersRemoved = 2;
        }
        // Removing index 1 of 3 co-owners removes position 2; removing the only co-owner removes
        // positions 0 and 1.
        notifyItemRangeRemoved(index + 2 - headersRemoved, headersRemoved);

        for (int i = 0; i < friends.size(); ++i) {
            if (friends.get(i).getId() == profile.getId()) {
                // Uses the profile's index in friends and the invitation count from before
                // removal.
                notifyItemChanged(numCoOwnerItems - headersRemoved + numInviteItems + i + 1);
                break;
            }
        }
    }

    public void onItemSwiped(RecyclerView.ViewHolder item) {
        if (item instanceof ProfileViewHolder) {
            // Read at swipe time, so the lists' current sizes decide which section the row is in.
            int position = item.getAdapterPosition();
            int numCoOwnerItems = coOwners.size() == 0 ? 0 : coOwners.size() + 1;
            int numInviteItems = invitations.size() == 0 ? 0 : invitations.size() + 1;
            // Position 0 is the co-owner heading, so co-owner rows start at 1.
            if (position > 0 && position <= numCoOwnerItems) {
                // Remove co-owner
                Profile profile = coOwners.get(position - 1);
                // The row goes at once; the server is told only when the Snackbar is dismissed.
                removeCoOwner(profile);
                pendingRemoval = true;

                String name = profile.getProfileName();
                Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.recycler_view),
                        activity.getString(R.string.text_revoked_co_ownership_by, name),Snackbar.LENGTH_LONG);
                snackbar.setAction(activity.getString(R.string.btn_undo), (v)-> {
                    pendingRemoval = false;
                    addCoOwner(profile);
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Pressing Undo also dismisses the Snackbar, but Undo has already set the
                        // flag false, so no request is sent.
                        if (pendingRemoval) {
                            new RevokeCoOwnerTask(profileManager, CoOwnerAdapter2.this.profile, profile.getAccountId(), () -> {
                                // Runs only when undo wasn't pressed
                                Profile master = ApiHandler.getMasterProfile();
                                // The revoked account is the master profile's account
                                if (master != null && profile.getAccountId() == master.getAccountId()
                                        && CoOwnerAdapter2.this.profile.getAccountId() != master.getAccountId()) {
                                    // The user revoked their own co-ownership: drop this pet from the local profiles
                                    ApiHandler.removeProfile(activity, CoOwnerAdapter2.this.profile);
                                }
                        }, () -> {
                                // If the revoke request fails, the co-owner row is put back.
                                addCoOwner(profile);
                            }).execute();
                        }
                    }
                    @Override
                    public void onShown(Snackbar snackbar) {}
                });
                snackbar.show();
            } else if (position > numCoOwnerItems && position <= numCoOwnerItems + numInviteItems) {
                // Remove invitation
                Profile profile = invitations.get(position - 1 - numCoOwnerItems);
                // As with co-owners, the row goes at once and the request waits for dismissal.
                removeInvitation(profile);
                pendingRemoval = true;

                String name = profile.getProfileName();
                Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.recycler_view),
                        activity.getString(R.string.text_revoked_invite_for, name),Snackbar.LENGTH_LONG);
                snackbar.setAction(activity.getString(R.string.btn_undo), (v)-> {
                    pendingRemoval = false;
                    addInvitation(profile);
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        if (pendingRemoval) {
                            // No success callback; on failure the invitation row is put back.
                            new RevokeCoOwnerTask(profileManager, CoOwnerAdapter2.this.profile, profile.getAccountId(), null, () -> {
                                addInvitation(profile);
                            }).execute();
                        }
                    }
                    @Override
                    public void onShown(Snackbar snackbar) {}
                });
                snackbar.show();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Each non-empty list adds its rows plus one heading; all empty gives 0.
        int numCoOwnerItems = coOwners.size() == 0 ? 0 : coOwners.size() + 1;
        int numInviteItems = invitations.size() == 0 ? 0 : invitations.size() + 1;
        int numFriendItems = filteredProfiles.size() == 0 ? 0 : filteredProfiles.size() + 1;
        return numCoOwnerItems + numInviteItems + numFriendItems;
    }

    @Override
    public int getItemViewType(int position) {
        // Headings sit at 0 and at the start of each later section; when a list is empty its
        // section has no rows, so the checked positions fall on the next section's heading.
        int numCoOwnerItems = coOwners.size() == 0 ? 0 : coOwners.size() + 1;
        int numInviteItems = invitations.size() == 0 ? 0 : invitations.size() + 1;
        // Check for header
        if (position == 0|| position == numCoOwnerItems || position == numCoOwnerItems + numInviteItems) return 1;
        // Every other position is a profile row.
        return 2;
    }

    /**
     * Records which section a bound row belongs to; NOT_SET holds until the first bind, and
     * getForegroundView reads it.
     */
    private enum SubType {
        SUBTYPE_NOT_SET,
        SUBTYPE_CO_OWNER,
        SUBTYPE_INVITE,
        SUBTYPE_FRIENDS
    }
}
