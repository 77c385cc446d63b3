/*
 * Adapts a Kotlin lambda to CategoryProfilesTask.CategoryProfilesCallback by passing each result
 * list to it unchanged.
 */
package com.telrero.petbar_android.view

import com.telrero.petbar_android.api.CategoryProfilesTask
import com.telrero.petbar_android.pojos.CategoryWithProfiles

internal class ListResultCallback(private val callback: (List<CategoryWithProfiles>) -> Unit): CategoryProfilesTask.CategoryProfilesCallback {

    override fun invoke(results: List<CategoryWithProfiles>) {
        callback.invoke(results)
    }

}
