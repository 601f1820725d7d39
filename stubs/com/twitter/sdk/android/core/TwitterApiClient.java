// Stand-in for Twitter Kit's TwitterApiClient: Retrofit services whose requests are answered in-process by the local Twitter API, never sent out.
package com.twitter.sdk.android.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.identity.OAuthActivity;
import com.twitter.sdk.android.core.services.AccountService;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

public class TwitterApiClient {

    /**
     * Followers of the local user (id to screen name); empty unless a test adds some.
     */
    public static final Map<Long, String> LOCAL_FOLLOWERS =
            Collections.synchronizedMap(new LinkedHashMap<Long, String>());

    private static final Gson GSON = new Gson();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final TwitterSession session;
    private final Retrofit retrofit;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
        // Every request is answered by the interceptor below and nothing reaches the network,
        // whereas the real client sends signed requests to the Twitter API.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(this::answerLocally)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .client(client)
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                            Annotation[] annotations, Retrofit retrofit) {
                        return body -> {
                            try {
                                return GSON.fromJson(body.charStream(), type);
                            } finally {
                                body.close();
                            }
                        };
                    }
                })
                .build();
    }

    public AccountService getAccountService() {
        return getService(AccountService.class);
    }

    protected <T> T getService(Class<T> cls) {
        return retrofit.create(cls);
    }

    /**
     * The local Twitter API: checks the session's token, then answers by path.
     */
    private okhttp3.Response answerLocally(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        // Only tokens issued by the local OAuthActivity are accepted; any other session gets 401
        // with error code 89.
        TwitterSession owner = session == null || session.getAuthToken() == null ? null
                : OAuthActivity.issuedSessions.get(session.getAuthToken().token);
        if (owner == null) {
            return respond(request, 401, error(89, "Invalid or expired token."));
        }
        switch (url.encodedPath()) {
            case "/1.1/account/verify_credentials.json":
                return respond(request, 200, user(owner.getUserId(), owner.getUserName()));
            case "/1.1/followers/list.json":
                JsonArray users = new JsonArray();
                String userId = url.queryParameter("user_id");
                // For any other user_id the list is empty, whereas the real API returns that
                // user's followers.
                if (userId == null || userId.equals(String.valueOf(owner.getUserId()))) {
                    synchronized (LOCAL_FOLLOWERS) {
                        for (Map.Entry<Long, String> follower : LOCAL_FOLLOWERS.entrySet()) {
                            users.add(user(follower.getKey(), follower.getValue()));
                        }
                    }
                }
                JsonObject page = new JsonObject();
                page.add("users", users);
                // next_cursor is always 0, so every follower comes back on one page, whereas the
                // real API pages large lists.
                page.addProperty("next_cursor", 0);
                return respond(request, 200, page);
            default:
                return respond(request, 404, error(34, "Sorry, that page does not exist."));
        }
    }

    private static JsonObject user(long id, String screenName) {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("id_str", String.valueOf(id));
        user.addProperty("screen_name", screenName);
        user.addProperty("name", screenName);
        return user;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return body;
    }

    private static okhttp3.Response respond(Request request, int code, JsonObject body) {
        return new okhttp3.Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message(code == 200 ? "OK" : "Error")
                .body(ResponseBody.create(JSON, body.toString()))
                .build();
    }
}
