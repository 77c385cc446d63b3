package com.telrero.petbar_android.pojos

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class RelationSet(var friendRelationship: Int, var followRelationship: Int) : Serializable
