/*
 * Base holder for square feed cells. The constructor sizes the item to size by size pixels and
 * builds a bronze frame ImageView. Each subclass builds a content view in bind and passes it to
 * setContent, which insets the content by tinyMargin and adds the frame above it. clearContent
 * empties the cell and clears the item's click listener, and it must run before the holder is
 * bound again, because the frame view can be attached to only one parent at a time.
 */
package com.telrero.petbar_android.feed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.pojos.Post;

public abstract class AbstractPostViewHolder extends RecyclerView.ViewHolder
{

  /**
   * The view most recently passed to setContent, or null once clearContent has run; clearContent
   * removes the item's children only when this is non-null.
   */
  private View content;
  /**
   * Created once in the constructor, so the null checks in setContent always pass; it fills the
   * whole cell and is reused for every bind.
   */
  private ImageView borderView;
  protected AppContainerActivity activity;

  AbstractPostViewHolder(ViewGroup itemView, AppContainerActivity activity,  int size)
  {
    super(itemView);
    this.activity = activity;

    FrameLayout.LayoutParams params;
    // Square cell: the same size is used for both width and height, for example 300 gives a 300 by
    // 300 pixel item.
    params = new FrameLayout.LayoutParams(size, size);

    borderView = new ImageView(activity);
    borderView.setLayoutParams(new FrameLayout.LayoutParams(
                                                FrameLayout.LayoutParams.MATCH_PARENT,
                                                FrameLayout.LayoutParams.MATCH_PARENT));
    Drawable border = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.frame_bronze, null);
    borderView.setBackground(border);

    itemView.setLayoutParams(params);
  } //end of constructor AbstractPostViewHolder

  public void clearContent()
  {
    if(content != null)
    {
      ((ViewGroup)itemView).removeAllViews();
      content = null;
    }
    itemView.setOnClickListener(null);
  } //end of method clearContent

  void setContent(View content)
  {
    this.content = content;
    if(content != null)
    {
      if (borderView != null)
      {
        // The inset leaves a tinyMargin strip on every side where the frame's background shows
        // around the content.
        int innerMargin = activity.getResources().getDimensionPixelSize(R.dimen.tinyMargin);
        FrameLayout.LayoutParams innerParams
                  = (FrameLayout.LayoutParams) content.getLayoutParams();
        innerParams.setMargins(innerMargin, innerMargin, innerMargin, innerMargin);
      }
      ((ViewGroup) itemView).addView(content);
    }
    // The frame is added after the content, so it is drawn on top of it.
    if(borderView != null)
    {
      ((ViewGroup) itemView).addView(borderView);
    }
  } //end of method setContent

  public abstract void bind(Post post);

} //end of class AbstractPostViewHolder
