/*
 * Pairs friend and follow relationship codes; it is Serializable, Moshi-adapted and kept from
 * shrinking.
 */
package com.telrero.petbar_android.pojos

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass
import java.io.Serializable

@Keep
@JsonClass(generateAdapter = true)
data class RelationSet(var friendRelationship: Int, var followRelationship: Int) : Serializable
