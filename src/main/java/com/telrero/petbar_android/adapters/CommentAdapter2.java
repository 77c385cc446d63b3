package com.telrero.petbar_android.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.feed.CommentViewHolder;
import com.telrero.petbar_android.pojos.Comment;

import java.util.List;

/**
 * Shows only the newest maxVisible comments. Adapter position i maps to list index (size - getItemCount()) +
 * i, e.g. with 5 comments and getItemCount() = 3, position 0 is index 2.
 */
public class CommentAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private AppContainerActivity activity;
    private List<Comment> comments;
    private int maxVisible = 3;
    /**
     * Set to 1 only around a removal notification, so getItemCount() already reports the smaller row count
     * during that call.
     */
    private int removalOffset = 0;

    public CommentAdapter2(AppContainerActivity activity, List<Comment> comments){
        this.activity = activity;
        this.comments = comments;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    public void replaceComment(Comment c){
        //find postion of existing comment and replace by index
        int count = 0;
        // Scans from the newest comment and checks at most maxVisible entries, matching on trimmed
        // text, so only visible comments can be replaced.
        for (int i=comments.size()-1; i>=0; i--){
            Comment existingComment = comments.get(i);
            if (existingComment.getComment().trim().equals(c.getComment().trim())){
                comments.set(i, c);
                //update the view
                int shown = comments.size() - getItemCount();
                // Converts a list index into an adapter position, e.g. 5 comments with 3 shown:
                // index 4 becomes position 2.
                this.notifyItemChanged(i-shown);
                break;
            }
            count++;
            if (count>= maxVisible) break;
        }
    }

    public void markCommentFailed(Comment c){
        //find last existing matching comment with id 0 and update to -1
        for (int i=comments.size()-1; i>=0; i--){
            Comment existingComment = comments.get(i);
            if (existingComment.getComment().trim().equals(c.getComment().trim()) &&
                    existingComment.getId() == 0){
                existingComment.setId(-1);
                //update the view
                int shown = comments.size() - getItemCount();
                if (i >= shown) this.notifyItemChanged(i-shown);
                break;
            }
        }
    }

    public void addComment(Comment c){
        comments.add(c);
        // Past the limit, row 0 is dropped while getItemCount() reports one fewer. The new comment then takes
        // the last row, e.g. adding a 4th comment removes row 0 and inserts row 2.
        if (comments.size() > maxVisible){
            //drop the oldest visible row while the count is reduced by one
            removalOffset = 1;
            notifyItemRemoved(0);
            removalOffset = 0;
        }

        notifyItemInserted(getItemCount()-1);
    }

    public String removeComment(Comment c){
        //find last existing matching comment with id -1 and remove it
        for (int i=comments.size()-1; i>=0; i--){
            Comment existingComment = comments.get(i);
            if (existingComment.getComment().trim().equals(c.getComment().trim()) &&
                    existingComment.getId() == -1){
                // Computed before the remove, so i - shown is the row's position in the old
                // layout.
                int shown = comments.size() - getItemCount();
                if (i < shown) return comments.remove(i).getComment();
                removalOffset = 1;
                Comment deleted = comments.remove(i);

                notifyItemRemoved(i-shown);
                removalOffset = 0;
                // If enough comments remain, an older one moves into view at the top. Returns the
                // removed text, or "" when nothing matched.
                if (comments.size()>= maxVisible){
                    notifyItemInserted(0);
                }
                return deleted.getComment();
            }
        }
        return "";
    }


    @Override
    public int getItemCount() {
        // Row count is min(size, maxVisible - removalOffset).
        int limit = maxVisible - removalOffset;
        return comments.size() < limit ? comments.size() : limit;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = ViewGroup.inflate(viewGroup.getContext(), R.layout.view_comment_for_post, null);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder d0, int i) {
        int adjustedIndex = (comments.size() - getItemCount()) + i;
        Comment item = comments.get(adjustedIndex);

        if (d0 instanceof CommentViewHolder){
            CommentViewHolder vh = (CommentViewHolder) d0;
            vh.bind(activity, item);
        }
    }
}
