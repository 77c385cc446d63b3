/*
 * Groups profiles under one category, with remainingCount read from JSON alongside the listed
 * profiles. Moshi fills it from the annotated fields. The two nested response classes match bodies
 * that carry the list under categories or under categoryProfiles.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import com.squareup.moshi.Json;

import java.util.List;

public class CategoryWithProfiles implements Parcelable {
  public static final Parcelable.Creator<CategoryWithProfiles> CREATOR = new Parcelable.Creator<CategoryWithProfiles>() {
    @Override
    public CategoryWithProfiles createFromParcel(Parcel source) {
      return new CategoryWithProfiles(source);
    }

    @Override
    public CategoryWithProfiles[] newArray(int size) {
      return new CategoryWithProfiles[size];
    }
  };
  /**
   * Screen selection state; transient keeps Moshi from reading or writing it, and it is not
   * parcelled.
   */
  public transient boolean isSelected = false;
  @Json(name = "id")
  private int id;
  @Json(name = "category")
  private String category;
  @Json(name = "profiles")
  List<Profile> profiles;
  @Json(name = "remainingCount")
  private int remainingCount;

  public String getCategory() {
    return category;
  }

  public int getId() {
    return id;
  }

  public List<Profile> getProfiles() {
    return profiles;
  }

  public int getRemainingCount() {
    return remainingCount;
  }

  public void setRemainingCount(int remainingCount) {
    this.remainingCount = remainingCount;
  }

  /**
   * Leaves id and remainingCount at 0.
   */
  public CategoryWithProfiles(String theCategory, List<Profile> profiles) {
    this.category = theCategory;
    this.profiles = profiles;
  }

  private CategoryWithProfiles(Parcel in) {
    this.id = in.readInt();
    this.category = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes id then category, the order the private constructor reads them.
    dest.writeInt(this.id);
    dest.writeString(this.category);
  }

  public static class GetCategoriesResponse {
    public List<CategoryWithProfiles> categories;
  }

  public static class GetCategoryResponse {
    public List<CategoryWithProfiles> categoryProfiles;
  }
}
