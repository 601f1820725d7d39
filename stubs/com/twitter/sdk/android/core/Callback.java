// Stand-in for Twitter Kit's Callback: turns a Retrofit outcome into success(Result) or failure(TwitterException).
package com.twitter.sdk.android.core;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public abstract class Callback<T> implements retrofit2.Callback<T> {

    @Override
    public final void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            success(new Result<>(response.body(), response));
            return;
        }
        String body = "";
        try {
            if (response.errorBody() != null) {
                body = response.errorBody().string();
            }
        } catch (IOException e) {
            // the status code alone describes the failure
        }
        // Real Twitter Kit hands failure a TwitterApiException carrying the parsed API error; here
        // it is a plain TwitterException built from the status code and body text.
        failure(new TwitterException("HTTP request failed, Status: " + response.code() + " " + body));
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t) {
        failure(new TwitterException("Request Failure", t));
    }

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
