/*
 * Holds a list of categories, each with its profiles, read by Moshi from the JSON key categories.
 */
package com.telrero.petbar_android.pojos;

import com.squareup.moshi.Json;

import java.util.List;

public class CategorySet {
  @Json(name = "categories")
  private List<CategoryWithProfiles> categories;

  public CategorySet(List<CategoryWithProfiles> categories) {
    this.categories = categories;
  }

  public List<CategoryWithProfiles> getCategories() {
    return categories;
  }
}
