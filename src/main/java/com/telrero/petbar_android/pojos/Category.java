/*
 * Pairs a numeric id with a category name, filled by Gson through the annotated fields or rebuilt
 * from a Parcel.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class Category implements Serializable, Parcelable {
  @Expose
  @SerializedName("id")
  private int id;
  @Expose
  @SerializedName("category")
  private String category;

  public String getCategory() {
    return category;
  }

  public int getId() {
    return id;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes id then category; the Parcel constructor reads them in that same order and unboxes
    // the id, which is never null since it was written from an int.
    dest.writeValue(id);
    dest.writeValue(category);
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<Category> CREATOR = new Creator<Category>() {
    @Override
    public Category createFromParcel(Parcel in) {
      return new Category(in);
    }

    @Override
    public Category[] newArray(int size) {
      return new Category[size];
    }
  };

  protected Category(Parcel in) {
    id = (int) in.readValue((Integer.class.getClassLoader()));
    category = (String) in.readValue((String.class.getClassLoader()));
  }

  /**
   * Builds a category directly, without going through JSON.
   */
  public Category(int id, String theCategory) {
    this.id = id;
    this.category = theCategory;
  }
}
