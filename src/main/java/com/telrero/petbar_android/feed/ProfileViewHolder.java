/*
 * Row holder for a profile: it shows the profile's thumbnail and name, plus an action button whose
 * click listener is supplied by the caller on each bind. The button label and the swipe text are
 * fixed once in the constructor, so bind sets only the per-profile values.
 */
package com.telrero.petbar_android.feed;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.R;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.view.ProfileImageView;

public class ProfileViewHolder extends RecyclerView.ViewHolder
{

  private ProfileImageView profileImage;
  private TextView       nameText;
  private TextView       swipeText;
  private Button         actionButton;
  private View           foreground;

  public ProfileViewHolder(View itemView)
  {
    super(itemView);
    profileImage = itemView.findViewById(R.id.prof_image);
    nameText     = itemView.findViewById(R.id.user_name);
    actionButton = itemView.findViewById(R.id.btn_action);
    foreground   = itemView.findViewById(R.id.foreground);
    swipeText    = itemView.findViewById(R.id.swipe_text);

    // Both labels come from string resources and never change, because bind does not touch them.
    actionButton.setText(R.string.btn_accept);
    swipeText.setText(R.string.text_ignore);
  } //end of constructor

  public void bind(Profile profile, View.OnClickListener listener)
  {
    // The thumbnail loader receives the profile type as well as the picture.
    profileImage.loadThumbnail(profile.getProfilePicture(), profile.getType());
    nameText.setText(profile.getProfileName());
    // The button is made visible on every bind, whatever its visibility was on this reused holder
    // before.
    actionButton.setVisibility(View.VISIBLE);
    actionButton.setOnClickListener(listener);
  } //end of method bind

  /**
   * Returns the child view with id foreground, so that callers can act on it directly.
   */
  public View getForeground()
  {
    return foreground;
  }

} //end of class ProfileViewHolder
