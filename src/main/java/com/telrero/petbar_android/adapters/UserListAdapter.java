/*
 * Shows profiles for one UserListFragment list type: pets get a pet row, follow-request and block
 * lists a swipeable row, and other lists a plain user row. Tapping a row opens the profile detail
 * unless the profile id is 0 or the list is the block list. Swiping removes the profile locally
 * and shows an undo snackbar. When the snackbar is dismissed without undo, the follow request is
 * declined or the user unblocked through ApiHandler, and a failed decline puts the row back.
 * Follow-request rows also get an accept button that accepts through the same API and drops the
 * profile from the list.
 */
package com.telrero.petbar_android.adapters;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.snackbar.Snackbar;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.SwipeTouchCallback;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.fragments.ProfileDetailFragment;
import com.telrero.petbar_android.fragments.UserListFragment;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.view.ProfileImageView;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeTouchCallback.SwipeListener {

    private AppContainerActivity activity;
    private ApiHandler presenter;
    /**
     * Fixed at construction; it decides the row layout, swipe support and which server action
     * follows a swipe.
     */
    private UserListFragment.ListType listType;
    /**
     * Owner of the list, passed along with follow-request responses.
     */
    private int ownerId;
    private boolean swipeEnabled;
    private RecyclerView recyclerView;

    private List<Object> items = new ArrayList<>();

    public UserListAdapter(AppContainerActivity activity, ApiHandler presenter,
            UserListFragment.ListType listType, RecyclerView recyclerView, int ownerId) {

        this.activity = activity;
        this.presenter = presenter;
        this.listType = listType;
        this.recyclerView = recyclerView;
        this.ownerId = ownerId;

        // Only follow-request and block lists are swipeable, and this flag also selects the swipe
        // layout in onCreateViewHolder.
        swipeEnabled = listType == UserListFragment.ListType.MY_FOLLOW_REQUESTS ||
                listType == UserListFragment.ListType.BLOCK_LIST;

        if (swipeEnabled){
            //set up extra swipe listener (swipe to the left)
            SwipeTouchCallback touchHelper = new SwipeTouchCallback(0, 4, this);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelper);
            // The callback was given this adapter as its listener, so swipes reach onSwiped.
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

    }

    @Override
    public int getItemCount() {
        // A null list reports 0 rows.
        return items!= null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The swipe layout is checked first, so a swipeable list never uses the pet or plain
        // layouts.
        if (swipeEnabled){
            View swipeView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.user_item_swipe, viewGroup, false);
            return new UserViewHolder(swipeView, true);
        }

        if (listType == UserListFragment.ListType.PET_LIST) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.pet_item, viewGroup, false);
            return new PetViewHolder(view);
        }
        View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.user_item, viewGroup, false);
        return new UserViewHolder(view, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        Object item = items.get(pos);
        // Only Profile items are bound; other objects leave the holder unchanged.
        if (item instanceof Profile) {
            Profile profile = (Profile) item;

            // populate item with Profile
            if (listType == UserListFragment.ListType.PET_LIST) {
                // The cast relies on onCreateViewHolder returning a PetViewHolder for PET_LIST.
                PetViewHolder vh = (PetViewHolder) holder;
                vh.username.setText(profile.getProfileName());
                vh.image.loadProfileImage(profile.getProfilePicture(),
                        profile.getType(), false);
                vh.itemView.setOnClickListener(v -> {
                    // Rows whose profile id is 0 don't open a detail page.
                    if (profile.getId() != 0) {
                        activity.showFragment(ProfileDetailFragment.FACTORY.newInstance(profile));
                    }
                });
                vh.breedOrSpecies.setText(profile.getBreedOrSpecies());
            } else {
                UserViewHolder vh = (UserViewHolder) holder;
                vh.username.setText(profile.getProfileName());
                vh.image.loadProfileImage(profile.getProfilePicture(),
                        profile.getType(), false);
                vh.itemView.setOnClickListener(v -> {
                    // Block-list rows never open the profile, whatever the id.
                    if (profile.getId() != 0 && listType !=UserListFragment.ListType.BLOCK_LIST) {
                        activity.showFragment(ProfileDetailFragment.FACTORY.newInstance(profile));
                    }
                });

                // Holders are recycled across rows, so any accept button from an earlier bind is
                // removed, and it is added back only for follow requests.
                vh.removeAcceptButton();
                if (listType == UserListFragment.ListType.MY_FOLLOW_REQUESTS) {
                    vh.showAcceptButton(profile);
                }
            }
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder d0, int i, int i1) {
        if (!(d0 instanceof UserViewHolder)) return;

        // Swipes are acted on only for follow requests, followers and the block list; any other
        // type returns here with the item still in the list.
        if (listType != UserListFragment.ListType.MY_FOLLOW_REQUESTS
                && listType != UserListFragment.ListType.MY_FOLLOWERS
                && listType != UserListFragment.ListType.BLOCK_LIST){
            return;
        }

        // get the removed item name to display it in snack bar
        Object item = items.get(d0.getAdapterPosition());
        if (!(item instanceof Profile)) return;
        final Profile profile = (Profile) item;

        // backup of removed item for undo purpose
        final int deletedIndex = d0.getAdapterPosition();

        // remove the item from recycler view
        removeItem(d0.getAdapterPosition());

        // Each type that gets this far has its own message, so resid is always set before use.
        int resid = 0;
        if (listType == UserListFragment.ListType.MY_FOLLOW_REQUESTS){
            resid = R.string.text_removed_request;
        } else if (listType == UserListFragment.ListType.MY_FOLLOWERS){
            resid = R.string.text_removed_follower;
        } else if (listType == UserListFragment.ListType.BLOCK_LIST){
            resid = R.string.text_removed_block;
        }

        // show snack bar with Undo option
        Snackbar snackbar = Snackbar.make(recyclerView,
                activity.getResources().getString(
                        resid,
                        profile.getProfileName()),
                0);
        // Undo puts the profile back at its old index; no server call has been made yet, because
        // the call happens only on dismiss.
        snackbar.setAction("UNDO", view -> {
            // undo is selected, restore the deleted profile
            restoreItem(profile, deletedIndex);
        });
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                //perform actual API request if user not have selected undo
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                    if (listType == UserListFragment.ListType.MY_FOLLOW_REQUESTS){
                        // Declines the request, and a null or false result restores the row at its
                        // old index.
                        presenter.respondToFollowRequest(ownerId, profile, false, (confirmed) -> {
                            if (confirmed == null || !confirmed){
                                // server request has failed, restore the item
                                restoreItem(profile, deletedIndex);
                            }
                        });
                    } else if (listType == UserListFragment.ListType.MY_FOLLOWERS){
                        // no request is sent for followers
                    } else if (listType == UserListFragment.ListType.BLOCK_LIST){
                        // The lambda given to unblockUser restores the profile at its old index;
                        // ApiHandler decides when it runs.
                        presenter.unblockUser(activity, profile, UserListAdapter.this,
                            () -> {
                                restoreItem(profile, deletedIndex);
                            });
                    }
                }
            }

            @Override
            public void onShown(Snackbar snackbar) {

            }
        });
        snackbar.show();

    }

    private void removeItem(int position) {
        // Removes by position with a matching notify so that the row animates out.
        items.remove(position);
        // notify the item removed by position
        // to perform recycler view delete animations
        // NOTE: don't call notifyDataSetChanged()
        notifyItemRemoved(position);
    }

    private void restoreItem(Object value, int position) {
        // Reinserting at the saved index assumes the list has not shifted since the removal; e.g.
        // a profile swiped from index 2 comes back at 2.
        items.add(position, value);
        // notify item added by position
        notifyItemInserted(position);
    }

    /**
     * Returns the live list, so callers change the rows directly and must notify the adapter.
     */
    public List<Object> getItems() {
        return items;
    }

    /**
     * Row used for PET_LIST, with image, name and breed or species.
     */
    public class PetViewHolder extends RecyclerView.ViewHolder {
        ProfileImageView image;
        TextView username;
        TextView breedOrSpecies;

        private PetViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.item_profile_image);
            username = v.findViewById(R.id.item_username);
            breedOrSpecies = v.findViewById(R.id.item_breed_or_species);
        }
    }

    /**
     * Row used for every other list type; foreground is the layout the accept button is added to.
     */
    public class UserViewHolder extends RecyclerView.ViewHolder {
        ProfileImageView image;
        TextView username;
        Button acceptButton;

        ViewGroup foreground;


        void showAcceptButton(Profile profile){
            // The button is built once per holder and stays until removeAcceptButton runs, so
            // repeated binds don't stack buttons.
            if (acceptButton == null){
                Resources r = activity.getResources();

                //create style
                int width = (int) r.getDimension(R.dimen.contentCellActionButtonWidth);
                int height = (int) r.getDimension(R.dimen.contentCellActionButtonHeight);

                // Wrapping the activity in the button style's theme gives the new Button that
                // style's attributes.
                ContextThemeWrapper acw = new ContextThemeWrapper(activity, R.style.contentCellActionButton);

                acceptButton= new Button(acw);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);

                acceptButton.setLayoutParams(lp);
                acceptButton.setTextColor(r.getColor(R.color.White));
                acceptButton.setBackground(r.getDrawable(R.drawable.btn_pink));
                acceptButton.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.quicksand_bold));
                acceptButton.setPadding(0, 0, 0, 0);
                acceptButton.setText(R.string.action_accept);


                // The click captures the profile from the bind that built the button; since every
                // bind first removes the button, each new button holds the profile it was built
                // for.
                acceptButton.setOnClickListener(v -> {
                    presenter.respondToFollowRequest(ownerId, profile, true, confirmed -> {
                        if (confirmed != null && confirmed) {
                            // Removes by object rather than by position and redraws the whole
                            // list, so the row's current position does not matter.
                            items.remove(profile);
                            UserListAdapter.this.notifyDataSetChanged();
                        }
                    });
                });
                foreground.addView(acceptButton);
            }

        }

        void removeAcceptButton(){
            if (acceptButton != null) {
                // Clearing the reference lets the next showAcceptButton build a button for the
                // newly bound profile.
                foreground.removeView(acceptButton);
                acceptButton = null;
            }
        }

        public View getForeground() {
            return foreground;
        }

        private UserViewHolder(View v, boolean showEdit) {
            super(v);

            // A plain row uses its root view as foreground, while the swipe layout has a separate
            // foreground child and a label naming the swipe action for the list type.
            if (!showEdit){
                foreground = (ViewGroup) v;
            } else {
                foreground = v.findViewById(R.id.user_item_swipe_foreground);
                TextView txtSwipe = v.findViewById(R.id.txt_swipe_label);

                if (listType == UserListFragment.ListType.MY_FOLLOW_REQUESTS){
                    txtSwipe.setText(R.string.text_ignore);
                }  else if (listType == UserListFragment.ListType.BLOCK_LIST){
                    txtSwipe.setText(R.string.text_unblock);
                }
            }

            image = v.findViewById(R.id.item_profile_image);
            username = v.findViewById(R.id.item_username);
        }
    }
}
