/*
 * Contract for reading JSON values from a JsonReader into a caller-supplied list, reporting a
 * boolean.
 */
package com.telrero.petbar_android;

import android.util.JsonReader;

import java.util.List;

@FunctionalInterface
public interface ListReader<T> {
    public boolean read(JsonReader reader, List<T> destination);
}
