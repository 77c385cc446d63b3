/*
 * Builds a country list for pickers, once, with six popular countries at the top and the
 * device-locale country placed ahead of them. The lazy block reorders a copy of the library's full
 * list and matches entries by flag. getCurrentCountry supplies the locale country, or null when
 * the lookup throws.
 */
package com.telrero.petbar_android.util

import android.util.Log
import com.mukesh.countrypicker.Country
import java.util.Locale

object CountryUtils {

    /**
     * Being lazy, the order is fixed on first access, so a later change of locale does not reorder
     * it.
     */
    val countries: List<Country> by lazy {
        val currentCountry = getCurrentCountry()

        // POPULAR
        val popularList = mutableListOf(Country.getCountryByISO("US"),
        Country.getCountryByISO("CA"),
        Country.getCountryByISO("GB"),
        Country.getCountryByISO("IE"),
        Country.getCountryByISO("AU"),
        Country.getCountryByISO("NZ"))
        val sortedCountries = Country.COUNTRIES.toMutableList()
        // moving popular countries to the top
        for (popularCountry in popularList.reversed()) {
            for (rawCountry in sortedCountries) {
                if (rawCountry.flag == popularCountry.flag) {
                    sortedCountries.remove(rawCountry)
                    sortedCountries.add(0, rawCountry)
                    // Breaking right after the list changes keeps the loop's iterator from
                    // advancing over the modified list.
                    break
                }
            }
        }

        // With locale GB the list starts GB, US, CA, IE, AU, NZ; a non-popular locale country goes
        // before US; a null country leaves the order unchanged.
        currentCountry?.let { country1 ->
            val topCountry = sortedCountries.find { it.flag == country1.flag }
            topCountry?.let { country ->
                sortedCountries.remove(country)
                sortedCountries.add(0, country)
            }
        }

        sortedCountries
    }

    fun getCurrentCountry(): Country? {
        return try {
            Country.getCountryByLocale(Locale.getDefault())
        } catch (e: Exception) {
            Log.i("GET_COUNTRY", "Error getting country by Locale: ${e.message}")
            null
        }
    }
}
