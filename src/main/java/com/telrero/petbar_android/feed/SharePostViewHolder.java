/*
 * Feed cell for a post that may be a share. It builds the same center-cropped, pale-gray image as
 * an image post, from this post's own preview URL. On a tap, a share opens the detail fragment of
 * the post it came from, while any other post opens itself.
 */
package com.telrero.petbar_android.feed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.fragments.PostDetailFragment;
import com.telrero.petbar_android.pojos.Post;

public class SharePostViewHolder extends AbstractPostViewHolder
{

  public SharePostViewHolder(FrameLayout itemView, AppContainerActivity activity, int size)
  {
    super(itemView, activity, size);
  } //end of constructor SharePostViewHolder

  @Override
  public void bind(final Post post)
  {
    ImageView postImage = new ImageView(activity);
    postImage.setBackgroundColor(
              activity.getResources().getColor(R.color.PaleGray));
    FrameLayout.LayoutParams params
              = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                             FrameLayout.LayoutParams.MATCH_PARENT);
    postImage.setLayoutParams(params);
    postImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

    // The preview shown is always this post's preview URL, even for a share.
    Glide.with(activity)
              .load(post.getPreviewImageUrl())
              .into(postImage);

    // Shared posts open the post they were shared from
    postImage.setOnClickListener((View view) -> {
      // The type is checked when the image is tapped, not when it is bound. A type of "share"
      // resolves to getOriginalPost, and any other type, such as "image", uses the post itself.
      Post actualPost = post.getType().equals("share") ? post.getOriginalPost() : post;
      activity.showFragment(PostDetailFragment.Companion.newInstance(actualPost, false));
    });
    setContent(postImage);
  } //end of method bind

} //end of class SharePostViewHolder
