package com.telrero.petbar_android.api;

import android.util.JsonReader;

/**
 * A response parser written as parseResponse; ApiRequestTask's helpers call it through parse.
 */
public interface ApiResponseReader<T> extends ApiRequestTask.JsonResultParser<T> {
    T parseResponse(JsonReader reader);

    @Override
    default T parse(JsonReader reader) {
        return parseResponse(reader);
    }
}
