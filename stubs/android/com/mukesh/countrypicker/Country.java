/*
 * Stand-in for com.mukesh.countrypicker.Country of the country-picker library, which is not served
 * here. The countries are the ISO regions java.util.Locale knows, named in the default locale; the
 * dial codes come from libphonenumber. A flag is the app's drawable "flag_<iso code>" (the app's
 * res/values/flags.xml gives each country a placeholder colour), else one neutral system drawable.
 */
package com.mukesh.countrypicker;

import android.app.Application;
import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Country {

    /** Every country with a dial code, sorted by name. */
    public static final Country[] COUNTRIES = loadCountries();

    private final String code;
    private final String name;
    private final String dialCode;
    private int flag;

    private Country(String code, String name, String dialCode) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public int getFlag() {
        if (flag == 0) {
            flag = findFlag(code);
        }
        return flag;
    }

    /** The country with this ISO 3166 alpha-2 code, or null. */
    public static Country getCountryByISO(String countryIsoCode) {
        for (Country country : COUNTRIES) {
            if (country.code.equalsIgnoreCase(countryIsoCode)) {
                return country;
            }
        }
        return null;
    }

    /** The country of the locale, or null. */
    public static Country getCountryByLocale(Locale locale) {
        return getCountryByISO(locale.getCountry());
    }

    private static Country[] loadCountries() {
        PhoneNumberUtil phoneNumbers = PhoneNumberUtil.getInstance();
        Set<String> regions = phoneNumbers.getSupportedRegions();
        List<Country> countries = new ArrayList<>();
        for (String iso : Locale.getISOCountries()) {
            if (!regions.contains(iso)) continue;
            String name = new Locale("", iso).getDisplayCountry();
            countries.add(new Country(iso, name, "+" + phoneNumbers.getCountryCodeForRegion(iso)));
        }
        Collator collator = Collator.getInstance();
        countries.sort((a, b) -> collator.compare(a.name, b.name));
        return countries.toArray(new Country[0]);
    }

    private static int findFlag(String iso) {
        Context context = currentApplication();
        if (context != null) {
            int id = context.getResources().getIdentifier(
                    "flag_" + iso.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
            if (id != 0) return id;
        }
        return android.R.drawable.ic_menu_mapmode;
    }

    private static Context currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
