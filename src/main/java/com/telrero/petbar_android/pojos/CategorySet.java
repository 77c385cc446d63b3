package com.telrero.petbar_android.pojos;

import d.h.a.g_2;

import java.util.List;

/**
 * Holds the "categories" list of a JSON object.
 */
public class CategorySet {
  @g_2(name = "categories")
  private List<CategoryWithProfiles> categories;

  public CategorySet(List<CategoryWithProfiles> categories) {
    this.categories = categories;
  }

  public List<CategoryWithProfiles> getCategories() {
    return categories;
  }
}
