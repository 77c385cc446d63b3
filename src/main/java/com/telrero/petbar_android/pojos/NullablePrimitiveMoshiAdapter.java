/*
 * A Moshi FromJson method that turns a JSON integer or null into a primitive int, with null
 * becoming 0.
 */
package com.telrero.petbar_android.pojos;

import com.squareup.moshi.FromJson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NullablePrimitiveMoshiAdapter {
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Nullable {
    }

    @FromJson
    public int getInt(@Nullable Integer intOrNull) {
        return intOrNull != null ? intOrNull : 0;
    }
}
