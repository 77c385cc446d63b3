/*
 * Joins the ids of categories or profiles into one comma-separated string: ids 3, 7 and 9 give
 * "3,7,9", and an empty list gives "".
 */
package com.telrero.petbar_android.util

import com.telrero.petbar_android.pojos.CategoryWithProfiles
import com.telrero.petbar_android.pojos.Profile

object IdJoiner {
    fun joinCategoryIds(categories: List<CategoryWithProfiles>): String {
        val builder = StringBuilder()
        for (category: CategoryWithProfiles in categories) {
            val id = category.id
            builder.append(id)
            // The separator is skipped for an element that equals the list's last element, so no
            // trailing comma is written.
            if (category != categories.last()) {
                builder.append(",")
            }
        }
        return builder.toString()
    }

    fun joinProfileIds(profiles: List<Profile>): String {
        val builder = StringBuilder()
        for (profile: Profile in profiles) {
            val id = profile.id
            builder.append(id)
            if (profile != profiles.last()) {
                builder.append(",")
            }
        }
        return builder.toString()
    }
}
