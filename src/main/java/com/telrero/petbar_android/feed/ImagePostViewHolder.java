/*
 * Feed cell for an image post. Each bind builds a new center-cropped ImageView that fills the
 * cell, loads the post's preview image into it with Glide, and hands it to setContent for framing.
 * Tapping the image opens the post's detail fragment.
 */
package com.telrero.petbar_android.feed;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.fragments.PostDetailFragment;
import com.telrero.petbar_android.pojos.Post;

public class ImagePostViewHolder extends AbstractPostViewHolder
{

  public ImagePostViewHolder(FrameLayout itemView, AppContainerActivity activity, int size)
  {
    super(itemView, activity, size);
  } //end of constructor ImagePostViewHolder

  @Override
  public void bind(final Post post)
  {
    ImageView postImage = new ImageView(activity);
    // The pale gray background shows until Glide has loaded the image, and stays if nothing loads.
    postImage.setBackgroundColor(
              activity.getResources().getColor(R.color.PaleGray));
    FrameLayout.LayoutParams params
              = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                             FrameLayout.LayoutParams.MATCH_PARENT);
    postImage.setLayoutParams(params);
    postImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

    Glide.with(activity)
              .load(post.getPreviewImageUrl())
              .into(postImage);

    // The listener sits on the image rather than on the item, so clearContent's reset of the item
    // listener does not affect it.
    postImage.setOnClickListener(
              view -> activity.showFragment(PostDetailFragment.Companion.newInstance(post, false)));
    setContent(postImage);
  } //end of method bind

} //end of class ImagePostViewHolder
