/*
 * Wraps an AnnouncementBanner as a Post so a banner can sit in a list of posts, marked by the type
 * string announcementBanner.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

public class AnnouncementBannerPost extends Post {
  private AnnouncementBanner banner;

  public AnnouncementBanner getBanner() {
    return banner;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeSerializable(banner);
  }

  public static final Parcelable.Creator<AnnouncementBannerPost> CREATOR = new Parcelable.Creator<AnnouncementBannerPost>() {
    @Override
    public AnnouncementBannerPost createFromParcel(Parcel in) {
      return new AnnouncementBannerPost(in);
    }

    @Override
    public AnnouncementBannerPost[] newArray(int size) {
      return new AnnouncementBannerPost[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  private AnnouncementBannerPost(Parcel in) {
    super(in);
    banner = (AnnouncementBanner) in.readSerializable();
  }

  public AnnouncementBannerPost(AnnouncementBanner banner) {
    this.banner = banner;
    type = "announcementBanner";
  }
}
