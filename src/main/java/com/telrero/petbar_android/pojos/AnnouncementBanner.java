/*
 * Holds a tappable announcement banner read from JSON through Moshi: an image URL, a width and
 * height, a numeric destination code and an optional post. navigate turns the destination code
 * into a screen change on the AppContainerActivity passed in. It does this by showing a fragment,
 * by starting another activity, or by showing a toast when the code cannot be acted on. The banner
 * also travels as a Parcelable, written and read field by field in one fixed order, and as a
 * Serializable when held by AnnouncementBannerPost.
 */
package com.telrero.petbar_android.pojos;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.activity.ChooseProfileCategoriesActivity;
import com.telrero.petbar_android.fragments.BlogListFragment;
import com.telrero.petbar_android.fragments.CoOwnersFragment;
import com.telrero.petbar_android.fragments.MerchantFragment;
import com.telrero.petbar_android.fragments.PostDetailFragment;
import com.telrero.petbar_android.fragments.UploadFragment;
import com.telrero.petbar_android.util.logging.Logger;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class AnnouncementBanner implements Serializable, Parcelable {
  private static final String TAG = AnnouncementBanner.class.getName();

  /**
   * Destination codes compared against the JSON "destination" value in navigate; any code outside
   * 0 to 5 falls to the default branch and only shows a toast.
   */
  private static final int DEST_PLACES_MERCHANTS = 0;
  private static final int DEST_RECOMMENDED_FRIENDS = 1;
  private static final int DEST_MAKE_A_POST = 2;
  private static final int DEST_CO_OWNER_INVITE = 3;
  private static final int DEST_BLOG_POSTS = 4;
  private static final int DEST_OPEN_POST_BY_ID = 5;

  @Json(name = "url")
  private String url;

  @Json(name = "destination")
  private int destination;

  @Json(name = "width")
  private int width;

  @Json(name = "height")
  private int height;

  @Json(name = "post")
  private Post post;

  public int getDestination() {
    return destination;
  }

  public int getHeight() {
    return height;
  }

  public String getUrl() {
    return url;
  }

  public int getWidth() {
    return width;
  }

  /**
   * Dispatches on destination. Code 1 starts ChooseProfileCategoriesActivity and then finishes the
   * container activity, so the user leaves the container rather than getting a fragment stacked on
   * it. Code 3 hands the profile from ApiHandler.getCurrentProfile to the co-owners screen.
   */
  public void navigate(AppContainerActivity appContainerActivity) {
    switch(destination) {
      case DEST_PLACES_MERCHANTS:
        appContainerActivity.showFragment(MerchantFragment.Companion.newInstance());
        break;
      case DEST_RECOMMENDED_FRIENDS:
        final Intent profileCategoriesIntent = new Intent(appContainerActivity, ChooseProfileCategoriesActivity.class);
        appContainerActivity.startActivity(profileCategoriesIntent);
        appContainerActivity.finish();
        break;
      case DEST_MAKE_A_POST:
        appContainerActivity.showFragment(UploadFragment.Companion.newInstance());
        break;
      case DEST_CO_OWNER_INVITE:
        final Profile currentProfile = ApiHandler.getCurrentProfile();
        appContainerActivity.showFragment(CoOwnersFragment.Companion.newInstance(currentProfile));
        break;
      case DEST_BLOG_POSTS:
        appContainerActivity.showFragment(BlogListFragment.Companion.newInstance());
        break;
      // Code 5 needs the embedded post; a banner whose JSON lacked "post" shows a toast and logs
      // an error instead of opening the detail screen.
      case DEST_OPEN_POST_BY_ID:
        if (post != null) {
          appContainerActivity.showFragment(PostDetailFragment.Companion.newInstance(post, false));
        } else {
          LayoutHelper.showToastById(R.string.toast_post_banner_has_no_post, appContainerActivity);
          Logger.logWithPriority(Log.ERROR, TAG, "Banner had post destination but no post");
        }
        break;
      default:
        LayoutHelper.showToastById(R.string.toast_unrecognised_banner_dest, appContainerActivity);
        break;
    }
  }

  /**
   * Matches a JSON object whose "banner" key holds the banner, for responses that nest it one
   * level down.
   */
  public static class Wrapper {
    @Json(name = "banner")
    public AnnouncementBanner banner;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(url);
    dest.writeValue(destination);
    dest.writeValue(width);
    dest.writeValue(height);
  }

  @SuppressWarnings({
      "unused"
  })
  public static final Creator<AnnouncementBanner> CREATOR = new Creator<AnnouncementBanner>() {
    @Override
    public AnnouncementBanner createFromParcel(Parcel in) {
      return new AnnouncementBanner(in);
    }

    @Override
    public AnnouncementBanner[] newArray(int size) {
      return new AnnouncementBanner[size];
    }
  };

  /**
   * Unboxes each Integer read back; these were written by writeValue from int fields, so none of
   * them is null here.
   */
  protected AnnouncementBanner(Parcel in) {
    url = (String) in.readValue((String.class.getClassLoader()));
    destination = (int) in.readValue((Integer.class.getClassLoader()));
    width = (int) in.readValue((Integer.class.getClassLoader()));
    height = (int) in.readValue((Integer.class.getClassLoader()));
  }

  /**
   * Leaves post null, so a banner built here with destination 5 takes the toast branch in
   * navigate.
   */
  public AnnouncementBanner(String url, int destination, int width, int height) {
    this.url = url;
    this.destination = destination;
    this.width = width;
    this.height = height;
  }
}
