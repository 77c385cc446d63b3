/*
 * Shows a caller-supplied list of comments, each row with the poster's name and picture, a
 * relative posting time and linkified text. The list object is the caller's own, and removeComment
 * and addComment change it in place and notify the matching position. lastChangeWasRemoval records
 * which of the two ran last.
 */
package com.telrero.petbar_android.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.fragments.ProfileDetailFragment;
import com.telrero.petbar_android.pojos.Comment;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.DateUtils;
import com.telrero.petbar_android.view.ProfileImageView;
import com.telrero.petbar_android.view.TaggableTextView;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private List<Comment> comments;
    private AppContainerActivity activity;
    /**
     * Starts true and is flipped by removeComment and addComment only.
     */
    private Boolean lastChangeWasRemoval = true;

    public CommentAdapter(List<Comment> comments, AppContainerActivity _activity) {
        this.comments = comments;
        activity = _activity;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if(this.comments != null){
            return this.comments.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Comment comment = comments.get(position);
        // A null comment is skipped, so that row keeps whatever it showed before.
        if(comment!=null){
            ((CommentViewHolder)holder).bind(activity.getResources(),comment);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.comment_item, parent,false);
        return new CommentViewHolder(view);
    }

    public Boolean getLastChangeWasRemoval(){
        return lastChangeWasRemoval;
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {

        private TextView usernameText;
        private ProfileImageView profileImage;
        private TaggableTextView contentText;
        private TextView dateText;

        /**
         * Public so code outside the holder can reach the row's foreground view.
         */
        public View foreground;

        public CommentViewHolder(View item) {
            super(item);
            this.usernameText = item.findViewById(R.id.item_username);
            this.profileImage = item.findViewById(R.id.item_profile_image);
            this.contentText = item.findViewById(R.id.comment_content);
            this.dateText = (TextView) itemView.findViewById(R.id.item_date_posted);
            item.findViewById(R.id.background);
            this.foreground = item.findViewById(R.id.foreground);
        }


        /**
         * When the comment has no poster, the name, picture and click handler are left as they
         * were.
         */
        void bind(Resources resources, Comment comment){
            Profile profile = comment.getPostedBy();
            if(profile != null){
                this.usernameText.setText(profile.getProfileName());
                this.profileImage.loadProfileImage(profile.getProfilePicture(), profile.getType(),false);
                this.profileImage.setOnClickListener(v -> activity.showFragment(ProfileDetailFragment.FACTORY.newInstance(profile)));
            }
            // Formats the posting time relative to now using the given resources.
            String timeAgo = DateUtils.INSTANCE.formatTimeAgo(resources,comment.getTimePosted(),"");
            dateText.setText(timeAgo);
            contentText.linkifyText(activity, comment.getComment());

        }
    }

    /**
     * Removes by index, shifting later comments up one position; lastChangeWasRemoval becomes
     * true.
     */
    public void removeComment(int position) {
        comments.remove(position);
        notifyItemRemoved(position);
        lastChangeWasRemoval = true;
    }

    /**
     * Inserts at the given index, from 0 up to the current size, shifting later comments down;
     * lastChangeWasRemoval becomes false.
     */
    public void addComment(Comment comment, int position) {
        comments.add(position, comment);
        notifyItemInserted(position);
        lastChangeWasRemoval = false;
    }

}
