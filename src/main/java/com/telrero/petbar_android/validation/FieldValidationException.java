/*
 * Unchecked validation error whose message is the localized string for errorId; building it also
 * moves input focus to the given field.
 */
package com.telrero.petbar_android.validation;

import android.content.Context;
import android.widget.EditText;

public class FieldValidationException extends IllegalArgumentException
{

  public FieldValidationException(Context context, int errorId, EditText focusField)
  {
    super(context.getResources().getString(errorId));
    // Focus moves as soon as the exception is constructed, even if it is never thrown, and a null
    // field skips this step.
    if(focusField != null)
    {
      focusField.requestFocus();
    }
  } //end of constructor FieldValidationException
}
