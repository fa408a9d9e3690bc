package com.weather.pangea.dal;

/**
 * Receives the outcome of an asynchronous fetch.
 *
 * @param <ResultT> the type of the result
 * @param <UserDataT> the type of the user data handed to the fetch
 */
public interface FetchCallback<ResultT, UserDataT> {

    /**
     * Called when the fetch fails, with the user data handed to the fetch.
     */
    void onError(Throwable throwable, UserDataT userData);

    void onCompletion(ResultT result, UserDataT userData);
}
