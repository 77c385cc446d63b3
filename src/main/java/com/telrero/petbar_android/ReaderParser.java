/*
 * Stateless singleton parser that passes the reader to ApiHandler.JsonReaderTask.readJson and then
 * returns that same reader object as its parse result.
 */
package com.telrero.petbar_android;

import android.util.JsonReader;

import com.telrero.petbar_android.api.ApiRequestTask;

public final class ReaderParser implements ApiRequestTask.JsonResultParser {
    public static final ReaderParser instance = new ReaderParser();

    private ReaderParser() {}

    @Override
    public final Object parse(JsonReader reader) {
        ApiHandler.JsonReaderTask.readJson(reader);
        return reader;
    }
}
