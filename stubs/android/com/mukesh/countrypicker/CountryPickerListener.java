/*
 * Stand-in for com.mukesh.countrypicker.CountryPickerListener of the country-picker library, which
 * is not served here: told the country the user picked in a CountryPicker.
 */
package com.mukesh.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
