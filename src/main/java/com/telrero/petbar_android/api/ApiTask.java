package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;

/**
 * Base of the tasks ApiHandler declares inside itself: an ApiRequestTask whose subclasses
 * implement runInBackground and send with fetch, post, delete or put. Each returns what the parser
 * makes of the response, or null on failure.
 */
public abstract class ApiTask<Params, Progress, Result> extends ApiRequestTask<Params, Progress, Result> {

    public interface ResponseParser<Result> extends JsonResultParser<Result> {
    }

    protected ApiTask(ApiHandler apiHandler) {
        super(apiHandler);
    }

    protected abstract Result runInBackground();

    @Override
    protected Result runRequest() {
        return runInBackground();
    }

    protected Result fetch(String path, ResponseParser<Result> parser) {
        return getForResult(path, parser);
    }

    protected Result post(String path, String parameters, boolean jsonBody, ResponseParser<Result> parser) {
        return postForResult(path, parameters, jsonBody, parser);
    }

    protected Result delete(String path, String parameters, boolean jsonBody, ResponseParser<Result> parser) {
        return deleteForResult(path, parameters, jsonBody, parser);
    }

    protected Result put(String path, String parameters, boolean jsonBody, ResponseParser<Result> parser) {
        return putForResult(path, parameters, jsonBody, parser);
    }
}
