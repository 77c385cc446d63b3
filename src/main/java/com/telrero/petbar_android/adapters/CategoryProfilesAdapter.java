/*
 * Shows the profiles of one category in a RecyclerView, one FollowProfileViewHolder per row, and
 * reads rows straight from the category's own profile list, which is the single backing store.
 * addProfiles appends a further page for the matching category, and removeFromList takes a profile
 * out but keeps it aside. Both report through the ProfileSetView listener whether more profiles
 * can be loaded. setFollowState pushes a follow status onto the row that is on screen for a
 * profile.
 */
package com.telrero.petbar_android.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.feed.FollowProfileViewHolder;
import com.telrero.petbar_android.feed.FollowStatus;
import com.telrero.petbar_android.pojos.CategoryWithProfiles;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.view.ProfileSetView;

import java.util.ArrayList;
import java.util.List;

public class CategoryProfilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private ApiHandler presenter;
    private ProfileSetView listener;
    private RecyclerView recyclerView;
    private CategoryWithProfiles category;
    /**
     * Profiles taken out by removeFromList, in removal order, so that getAllProfiles can still
     * return them after they leave the visible list.
     */
    private ArrayList<Profile> removedProfiles = new ArrayList<>();

    public CategoryProfilesAdapter(ApiHandler p, ProfileSetView listener, RecyclerView rv, CategoryWithProfiles c){
        this.presenter = p;
        this.listener = listener;
        this.recyclerView = rv;
        this.category = c;
    }

    @Override
    public int getItemViewType(int i) {
        // There is a single view type, so any created holder can be rebound to any row.
        return 0;
    }

    @Override
    public int getItemCount() {
        // The row count is the live size of the category's list, which addProfiles and
        // removeFromList change in place before they notify.
        return category.getProfiles().size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new FollowProfileViewHolder(presenter, this);
    }

    public List<Profile> getAllProfiles(){
        // Builds a fresh list with the visible profiles first and the removed ones after; e.g. 3
        // shown and 1 removed give 4 entries, with the removed one last.
        ArrayList<Profile> n = new ArrayList<>();
        n.addAll(category.getProfiles());
        n.addAll(removedProfiles);
        return n;
    }

    public void addProfiles(List<CategoryWithProfiles> categories){
        for (CategoryWithProfiles c: categories){
            // Only the first incoming category equal to this adapter's category is merged; all
            // others are ignored.
            if (c.getCategory().equals(category.getCategory())){
                // The old size is read before appending because it is the position of the first
                // new row; e.g. 5 existing plus 3 new notifies an insert at 5 for 3 rows.
                int oldSize = category.getProfiles().size();
                category.getProfiles().addAll(c.getProfiles());
                notifyItemRangeInserted(oldSize, c.getProfiles().size());
                // A remaining count of 0 means no further page exists, so the show-more control is
                // hidden.
                if (c.getRemainingCount() == 0){
                    this.listener.hideShowMore();
                }
                category.setRemainingCount(c.getRemainingCount());
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder d0, int i) {
        FollowProfileViewHolder vh = (FollowProfileViewHolder) d0;
        Profile item = category.getProfiles().get(i);
        vh.bind(item);
    }

    public void removeFromList(Profile profile){
        int pos = -1;
        for (int i=0; i<category.getProfiles().size(); i++){
            // Matching is by id, and the first match wins.
            if (category.getProfiles().get(i).getId() == profile.getId()){
                pos = i;
                break;
            }
        }
        if (pos >= 0){
            // The profile is kept before removal so that getAllProfiles still reports it.
            removedProfiles.add(profile);
            category.getProfiles().remove(pos);
            notifyItemRemoved(pos);
            // Once the last visible row goes, either another page is requested when the category
            // reports remaining profiles, or the show-more control gives way to the no-more state.
            if (category.getProfiles().size() == 0){
                if (category.getRemainingCount() > 0){
                    //load more
                    this.listener.loadMore();
                }   else {
                    this.listener.hideShowMore();
                    this.listener.showNoMore();
                }
            }
        }
    }

    /**
     * Finds the profile by id in the visible list the same way removeFromList does, then changes
     * the row's holder directly; nothing is notified to the adapter.
     */
    public void setFollowState(Profile profile, FollowStatus status){
        int pos = -1;
        for (int i=0; i<category.getProfiles().size(); i++){
            if (category.getProfiles().get(i).getId() == profile.getId()){
                pos = i;
                break;
            }
        }

        // Only a profile currently in the list with a laid-out row gets its follow state updated.
        if (pos >= 0){
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);
            if (holder != null){
                ((FollowProfileViewHolder) holder).setFollowState(status);
            }
        }
    }
}
