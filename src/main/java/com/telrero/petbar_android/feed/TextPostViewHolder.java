/*
 * Feed cell for a text-only post. Each bind builds a new TextView that fills the cell, with
 * centered charcoal text in the Quicksand medium font on a white background. The text is shortened
 * from the post's description, and the view is handed to setContent for framing. Tapping it opens
 * the post's detail fragment.
 */
package com.telrero.petbar_android.feed;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.fragments.PostDetailFragment;
import com.telrero.petbar_android.pojos.Post;

public class TextPostViewHolder extends AbstractPostViewHolder
{

  public TextPostViewHolder(FrameLayout itemView, AppContainerActivity activity, int size)
  {
    super(itemView, activity, size);
  } //end of constructor TextPostViewHolder

  @Override
  public void bind(final Post post)
  {
    TextView postTextView = new TextView(activity);
    FrameLayout.LayoutParams params
              = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                             FrameLayout.LayoutParams.MATCH_PARENT);
    postTextView.setLayoutParams(params);
    postTextView.setGravity(Gravity.CENTER);
    // The cell shows the result of LayoutHelper.ellipsize with a limit of 40, not the full
    // description.
    String text = LayoutHelper.ellipsize(post.getDescription(), 40);
    postTextView.setText(text);
    postTextView.setTextColor(activity.getResources().getColor(R.color.Charcoal));
    // The font is loaded from resources on every bind rather than cached in the holder.
    Typeface mediumTypeface = ResourcesCompat.getFont(activity, R.font.quicksand_medium);
    postTextView.setTypeface(mediumTypeface);
    int backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.White, null);
    postTextView.setBackgroundColor(backgroundColor);

    // The tap goes to the same detail fragment as image posts, with false as the second argument.
    postTextView.setOnClickListener(
              view -> activity.showFragment(PostDetailFragment.Companion.newInstance(post, false)));
    setContent(postTextView);
  } //end of method bind

} //end of class TextPostViewHolder
