/*
 * RecyclerView adapter that shows blog posts in one row layout, inflating blog_item for each
 * holder and binding each post with the host activity and a section listener. The list is kept by
 * reference, so changes made to it elsewhere appear once the adapter is notified. The listener is
 * set after construction through setListener and passed on every bind, so rows bound before it is
 * set receive null.
 */
package com.telrero.petbar_android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.feed.BlogPostViewHolder;
import com.telrero.petbar_android.fragments.BlogListFragment;
import com.telrero.petbar_android.pojos.BlogPost;

import java.util.List;

public class BlogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private List<BlogPost> blogPosts;
  private BlogListFragment.Section listener;
  private AppContainerActivity activity;

  public BlogListAdapter(
    AppContainerActivity activity,
    List<BlogPost> blogList
  ) {

    this.activity = activity;
    blogPosts = blogList;
  }


  @Override
  public int getItemCount() {
    return blogPosts.size();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(
      R.layout.blog_item, parent, false);
    return new BlogPostViewHolder(view);
  }

  public BlogListFragment.Section getListener() {
    return listener;
  }

  public void setListener(BlogListFragment.Section listener) {
    this.listener = listener;
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

    // A position past the current list size returns without binding, leaving the holder's previous
    // content instead of throwing.
    if (position >= blogPosts.size()) return;

    final BlogPost post = blogPosts.get(position);
    ((BlogPostViewHolder)holder).bind(activity, post, listener);
  }

  @Override
  public int getItemViewType(int position) {
    // Every row reports type 0, so onCreateViewHolder never needs to look at viewType and always
    // builds a BlogPostViewHolder.
    return 0;
  }
}
