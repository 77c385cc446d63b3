/*
 * Binds a blog list row: an image thumbnail, a title and an excerpt, both rendered from HTML. The
 * row opens the post's detail fragment when tapped. The excerpt's line limit is set only after
 * layout, from the height the row gives it.
 */
package com.telrero.petbar_android.feed;

import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.fragments.BlogDetailFragment;
import com.telrero.petbar_android.fragments.BlogListFragment;
import com.telrero.petbar_android.pojos.BlogPost;

public class BlogPostViewHolder extends RecyclerView.ViewHolder
{

  private ImageView previewImage;
  private TextView  titleView;
  private TextView  contentView;
  /**
   * A quarter of the screen width in pixels; for example, a 1080 pixel wide screen gives 270.
   */
  private int       thumbnailWidth;

  public BlogPostViewHolder(View itemView)
  {
    super(itemView);
    previewImage   = itemView.findViewById(R.id.img_preview);
    titleView      = itemView.findViewById(R.id.text_title);
    contentView    = itemView.findViewById(R.id.text_content);
    thumbnailWidth = itemView.getResources().getDisplayMetrics().widthPixels / 4;
  } //end of constructor BlogPostViewHolder

  public void bind(AppContainerActivity activity, BlogPost post, BlogListFragment.Section section)
  {
    // A null post returns before anything is set, so the row keeps whatever it showed before.
    if(post == null)
    {
      return;
    }
    // Turns each "&nbsp;" into a space, then collapses every run of whitespace into one space, so
    // "a&nbsp;&nbsp;b\n c" becomes "a b c".
    String postExcerpt = post.getExcerpt().replace("&nbsp;", " ").replaceAll("\\s+", " ");
    Log.d("HEY_LISTEN", postExcerpt);
    // The thumbnail width is appended as a w query parameter, for example "?w=270".
    Glide.with(itemView.getContext())
              .load(post.getImageUrl() + "?w=" + thumbnailWidth)
              .into(previewImage);
    // The two-argument fromHtml with a mode flag exists only from API level N onward, so older
    // devices use the one-argument form.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
    {
      titleView.setText(Html.fromHtml(post.getTitle()));
      contentView.setText(Html.fromHtml(postExcerpt));
    }
    else
    {
      titleView.setText(Html.fromHtml(post.getTitle(), Html.FROM_HTML_MODE_LEGACY));
      contentView.setText(Html.fromHtml(postExcerpt, Html.FROM_HTML_MODE_LEGACY));
    }
    // Rows in the BLOG_POSTS section allow two title lines, and every other section allows one.
    int titleLines = section == BlogListFragment.Section.BLOG_POSTS ? 2 : 1;
    titleView.setMaxLines(titleLines);
    // The posted runnable runs after layout, once contentView has a real height; for example, a
    // height of 300 and a line height of 48 give 300 / 48 = 6 lines.
    titleView.post(() -> {
      int height       = contentView.getHeight();
      int lineHeight   = contentView.getLineHeight();
      int contentLines = height / lineHeight;
      contentView.setMaxLines(contentLines);
    });
    itemView.setOnClickListener(view -> activity.showFragment(BlogDetailFragment.Factory.newInstance(post)));
  } //end of method bind

} //end of class BlogPostViewHolder
