package com.telrero.petbar_android.permissions;

import com.telrero.petbar_android.adapters.BaseContentAdapter;

/**
 * Any class that wishes to provide it's own content into a collections can implement this interface.
 */
public interface ContentProvider
{
  /**
   * Returns the adapter holding the items this class contributes.
   */
  public BaseContentAdapter getContent();
}
