/*
 * Sends the app's API requests through a certificate-pinned OkHttp client, one new background
 * thread per request, and hands results to an ApiCallback: the given listener, or else the
 * activity itself. The public get, post, put and delete methods go through enqueueAsync or
 * enqueueWithBody, which use pendingRequests to drop duplicates and then start a thread that runs
 * processRequest, sendWithBody or sendSilently. When processRequest hits a failure, handleResponse
 * picks a dialog and shows it on the UI thread. While that dialog is up, later failures wait in
 * queuedResponses until Retry sends them again or dismissal reports them. cancelAll marks pending
 * requests inactive, and the workers then drop their results.
 */
package api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Response;
import com.lanretro.joulebug.pbj.carebug.R;
import com.google.gson.Gson;

import app.analytics.DialogHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import app.account.AppManager;
import app.account.AppUtils;
import app.util.StringUtils;

public class WebClient {
    /**
     * Both enqueue methods keep these ids out of pendingRequests. handleResponse separately sends
     * request 583 straight to onError with no dialog.
     */
    private static final List<Integer> silentRequestIds = Collections.singletonList(583);
    // requests whose 400/401/409 responses go straight to the callback without a dialog
    private static final List<Integer> noDialogRequestIds = new ArrayList<Integer>() {{
        add(2000);
        add(92948);
        add(25091);
        add(5839);
        add(5000);
        add(383);
        add(3);
        add(5000);
        add(1213);
        add(670);
    }};
    /**
     * For an id in noDialogRequestIds, these statuses skip the dialog path in processRequest. Any
     * other status for those ids still goes through it.
     */
    private static final List<Integer> clientErrorCodes = new ArrayList<Integer>() {{
        add(400);
        add(401);
        add(409);
    }};
    /**
     * Maps each request id to the latest request sent with that id. Removals pass the request as
     * the value too, so a finished older request never evicts a newer one that has the same id.
     */
    private final ConcurrentHashMap<Integer, ApiRequest> pendingRequests = new ConcurrentHashMap<>(8);
    private OkHttpClient httpClient;
    /**
     * Set by logOut. It is closed when request 645 either succeeds in processRequest or fails in
     * handleResponse.
     */
    private ProgressDialog progressDialog;
    /**
     * handleResponse sets this when it starts a dialog, and each dialog button handler clears it.
     * While it is set, new failures are queued instead of shown.
     */
    private volatile boolean dialogShown = false;
    /**
     * Filled only while dialogShown is true, and emptied when that dialog is answered. Workers and
     * the UI thread use it and dialogShown only while holding this client's lock.
     */
    private LinkedList<PendingResponse> queuedResponses = new LinkedList<>();

    /**
     * Uses a 30-second connect timeout and a 30-second read timeout.
     */
    public WebClient() {
        this(30);
    }

    public WebClient(int timeoutSeconds) {
        // The pin host is whatever follows "://" in the base URL. Pins apply to https only.
        final String hostname = ApiRequest.getBaseUrl().split("://")[1];
        // OkHttp accepts an https connection to this host only if a certificate in the served
        // chain matches one of these SHA-256 pins.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add(hostname, "sha256/qUhl23l9S9PusGLZ4jjVCDp/8f3dmux8nrC6fIJiVbk=",
                        "sha256/8Rw90Ej3Ttt8RRkrg+WYDS9n7IS03bk5bjP/UXPtaY8=",
                        "sha256/Ko8tivDrEjiY90yGasP6ZpBU4jwXvHqVvQI0GS3GNdA=",
                        "sha256/cMzxBK18CYwBUk4F3vruW3hVVJg6/sVlkRvuDVS6MEs=",
                        "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=",
                        "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=",
                        "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=",
                        "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=",
                        "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I=")
                .build();
        // Connect and read timeouts share one value. All other client settings stay at OkHttp's
        // defaults.
        httpClient = new OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Picks an error dialog from the status code and the message or body. Returns true only when
     * DialogHelper returned a dialog; on false, handleResponse reports the failure at once through
     * onDismiss. Matching is by substring, so a message that merely contains "503" or "404" picks
     * those dialogs. processRequest's exception path passes code 0, so there the choice rests on
     * the message text alone.
     */
    private static boolean showErrorDialog(final String message, final Activity activity, final int code,
                                        final DialogInterface.OnClickListener onRetry,
                                        final DialogInterface.OnClickListener onDismiss, final String body) {
        // Example: an HTTP 503, or a SocketTimeoutException whose message processRequest replaced
        // with the socket_timeout_exception string, both get the server-timeout dialog with Retry.
        if (message.contains("503") || message.contains(activity.getResources().getString(R.string.socket_timeout_exception)) || code == 503) {
            return null != DialogHelper.showConfirmDialog(activity,
                    activity.getResources().getString(R.string.server_communication_error),
                    activity.getResources().getString(R.string.server_timeout), "Retry", onRetry, onDismiss);
        } else if (message.contains("404") || message.contains(activity.getResources().getString(R.string.unknown_host_exception))
                || message.contains(activity.getResources().getString(R.string.unable_to_resolve_host)) || code == 404) {
            // A 404, or a message naming an unknown or unresolvable host, gets the
            // could-not-connect dialog with Retry.
            return null != DialogHelper.showConfirmDialog(activity,
                    activity.getResources().getString(R.string.could_not_connect),
                    activity.getResources().getString(R.string.we_could_not_phone_home), "Retry", onRetry, onDismiss);
        } else {
            // processRequest passes this placeholder body after an exception. Such failures
            // therefore skip JSON parsing and fall to the certificate and connect checks below.
            if (StringUtils.isNotEmpty(body) && !body.contains("Empty response (WebClient may have had problems reading server response).")) {
                try {
                    Gson gson = new Gson();
                    Response response = gson.fromJson(body, Response.class);
                    if (response != null) {
                        Response.Meta meta = response.meta;
                        if (meta != null) {
                            if (StringUtils.isNotEmpty(meta.message)) {
                                // This dialog has no Retry label and uses onDismiss for both
                                // handlers, so a message sent by the server can only be
                                // acknowledged.
                                return null != DialogHelper.showConfirmDialog(activity,
                                        activity.getResources().getString(R.string.server_communication_error),
                                        response.meta.message, null, onDismiss, onDismiss);
                            }
                        }
                    }
                } catch (Exception e) {
                    // After a parse failure, or a body with no meta.message, control reaches the
                    // final return false, and the caller reports the error without a dialog.
                    AppManager.logWithTag("WebClient", "Problem parsing error response from server ");
                    AppManager.recordException(e);
                }
            } else {
                // A message containing the ssl_certificate_exception text gets the update-required
                // dialog, which wires only onDismiss.
                if (message.contains(activity.getResources().getString(R.string.ssl_certificate_exception))) {
                    return null != DialogHelper.showConfirmDialog(activity,
                            activity.getResources().getString(R.string.app_update_required),
                            activity.getResources().getString(R.string.please_update_app), null, onDismiss, null);
                } else {
                    return null != DialogHelper.showConfirmDialog(activity,
                            activity.getResources().getString(R.string.could_not_connect),
                            activity.getResources().getString(R.string.we_could_not_phone_home), "Retry", onRetry, onDismiss);
                }
            }
        }
        return false;
    }

    /**
     * Posts the logout request through the shared request manager. Resets alertTitle so a later
     * server-error dialog can show, shows the logging-out progress dialog, and empties a
     * credential-cache preferences file.
     */
    private void logOut(Activity activity) {
        //post logout
        AppManager.getRequestManager().postAsyncWithListener(ApiEndpoints.logout(), activity, AppUtils.createLogoutCallback(null, activity));
        DialogHelper.alertTitle = "";
        progressDialog = DialogHelper.showProgressDialog(activity.getResources().getString(R.string.logging_out), activity);

        // The preferences are cleared whatever the outcome of the logout request. apply writes
        // them in the background.
        SharedPreferences prefs = activity.getSharedPreferences("com.microsoft.identity.client.account_credential_cache", Context.MODE_PRIVATE);
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
    }

    /**
     * processRequest calls this on its worker thread while holding this client's lock. Setting
     * dialogShown here therefore stops other workers from starting a second dialog. It parses a
     * Response envelope from the body, or else from the message, and passes meta error codes 10
     * and 7 to showServerError; every other failure goes to showErrorDialog.
     */
    private void handleResponse(final ApiRequest request, final String body, final String message, final int code,
                                final Activity activity, final ApiCallback listener, HttpMethod method, boolean retryable) {
        // Request 583 returns here before dialogShown is set, so it never blocks or queues other
        // failures.
        if (request.getId() == 583) {
            listener.onError(request.getId(), body, message);
            return;
        }
        // The request stops being pending before its dialog shows, so Retry can send it again.
        pendingRequests.remove(request.getId(), request);
        // When request 645 fails, the logging-out progress dialog is closed before the error
        // dialog appears.
        if (request.getId() == 645) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        dialogShown = true;
        final int id = request.getId();
        final Response r;
        // Example: a body like {"meta":{...}} is parsed. An HTML error page falls through to the
        // message check. If neither text starts with "{" and contains "meta", r is null and
        // showErrorDialog decides.
        if (StringUtils.isNotEmpty(body) && body.trim().startsWith("{") && body.contains("meta")) {
            r = AppUtils.parseJson(Response.class, body, true);
        } else if (StringUtils.isNotEmpty(message) && message.trim().startsWith("{") && message.contains("meta")) {
            r = AppUtils.parseJson(Response.class, message, true);
        } else {
            r = null;
        }
        // Both handlers capture everything needed to resend this exact request, or to report it,
        // long after this method returns.
        final DialogInterface.OnClickListener onRetry = (dialog, which) -> onRetryClicked(request, activity, method, retryable, listener, dialog, which);
        final DialogInterface.OnClickListener onDismiss = (dialog, which) -> onErrorDismissed(listener, id, body, message, activity, dialog, which);
        // Only meta.errorCode picks the logout path. The HTTP status is not checked here.
        if (r != null && r.meta != null && (r.meta.errorCode == 10 || r.meta.errorCode == 7)) {
            final DialogInterface.OnClickListener onOk = (dialog, which) -> onLogoutConfirmed(activity, dialog, which);
            final DialogInterface.OnClickListener onCancel = (dialog, which) -> onLogoutDeclined(activity, dialog, which);
            // This is called from a worker thread, so dialogs are posted to the UI thread. When no
            // dialog appears, the failure is reported at once as if one had been dismissed.
            activity.runOnUiThread(() -> { if (!showServerError(activity, r, onOk, onCancel)) onDismiss.onClick(null, 0); });
        } else {
            activity.runOnUiThread(() -> { if (!showErrorDialog(message, activity, code, onRetry, onDismiss, body)) onDismiss.onClick(null, 0); });
        }
    }

    /**
     * Builds one OkHttp call and runs it synchronously. POST and PUT use the request's body
     * builder when retryable, or else a RequestBody made from the raw body's media type and
     * content. For any other method the builder keeps OkHttp's default, a bodyless GET. The caller
     * owns the returned response and must close its body.
     */
    private okhttp3.Response executeRequest(HttpMethod method, boolean retryable, ApiRequest request) throws IOException {
        Request.Builder builder = new Request.Builder();
        if (method == HttpMethod.POST) {
            if (retryable) {
                builder.post(request.getBodyBuilder().build());
            } else {
                builder.post(RequestBody.create(request.getRawBody().getMediaType(), request.getRawBody().getContent()));
            }
        } else if (method == HttpMethod.PUT) {
            if (retryable) {
                builder.put(request.getBodyBuilder().build());
            } else {
                builder.put(RequestBody.create(request.getRawBody().getMediaType(), request.getRawBody().getContent()));
            }
        }
        Request okRequest = builder.url(request.getUrl())
                .addHeader("Accept-Language", AppUtils.getAcceptLanguage())
                .build();
        // Blocks the calling thread until headers arrive or a timeout fires. IOExceptions,
        // including pin mismatches, propagate to the caller.
        return this.httpClient.newCall(okRequest).execute();
    }

    /**
     * Returns false for a null or finishing activity, and also for a destroyed one where
     * isDestroyed is available.
     */
    private boolean isActivityAlive(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Activity.isDestroyed exists only from API 17, so older devices check isFinishing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isFinishing() || activity.isDestroyed() ? false : true;
        } else if (!activity.isFinishing()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used by every public async call except deleteAsync and getSilently. It records the owner
     * that isPending compares against, registers the request, and then starts a fresh thread
     * rather than using a pool.
     */
    private void enqueueAsync(final ApiRequest request, final Activity activity,
                              final HttpMethod method, final boolean retryable, final ApiCallback listener) {
        // Requests that are null, inactive, have no activity, or share an id with a request still
        // pending for the same listener are dropped without any callback.
        if (request == null || !request.isActive() || activity == null || isPending(request, activity, listener)) {
            return;
        }
        // The owner is the listener when one is given, or else the activity. processRequest then
        // casts the activity to ApiCallback, so an activity used without a listener must implement
        // it.
        request.setOwner(listener != null ? listener : activity);
        // Ids in silentRequestIds are never put in pendingRequests. Duplicates of them are not
        // rejected, and cancelAll cannot deactivate them.
        if (!silentRequestIds.contains(request.getId())) {
            pendingRequests.put(request.getId(), request);
        }
        new Thread(() -> processRequest(request, method, listener, activity, retryable)).start();
    }

    /**
     * Another screen or page asking with a pending id gets its own answer; the newer request is
     * the one tracked, and each finished request takes only itself off the pending list.
     */
    private boolean isPending(ApiRequest request, Activity activity, ApiCallback listener) {
        // Owners are compared by reference. Example: request 3 is pending for listener A. Another
        // request 3 from A is dropped, while one from listener B passes and replaces A's map
        // entry.
        ApiRequest pending = pendingRequests.get(request.getId());
        return pending != null && pending.getOwner() == (listener != null ? listener : activity);
    }

    /**
     * The path behind getSilently: no duplicate check, no pending entry, no owner and no dialogs.
     * sendSilently calls the listener directly, so it must not be null.
     */
    private void sendInBackground(final ApiRequest request, final ApiCallback listener) {
        new Thread(() -> sendSilently(request, listener)).start();
    }

    /**
     * Uses the same guards and registration as enqueueAsync, but the worker runs sendWithBody,
     * which never shows a dialog. With isDelete false the call is a bodyless GET.
     */
    private void enqueueWithBody(final ApiRequest request, final Activity activity,
                                 final boolean isDelete, final boolean retryable,
                                 final ApiCallback listener) {
        if (request == null || !request.isActive() || activity == null || isPending(request, activity, listener)) {
            return;
        }
        request.setOwner(listener != null ? listener : activity);
        if (!silentRequestIds.contains(request.getId())) {
            pendingRequests.put(request.getId(), request);
        }
        new Thread(() -> sendWithBody(request, isDelete, listener, activity, retryable)).start();
    }

    /**
     * Worker for enqueueAsync. A 200 body goes to onComplete, client errors for ids that skip
     * dialogs go to onError, and other failures enter the dialog logic under this client's lock.
     * Each path closes the response body and removes this exact request from pendingRequests.
     */
    private void processRequest(final ApiRequest request, final HttpMethod method, final ApiCallback listener,
                                final Activity activity, final boolean retryable) {
        // Background priority keeps these worker threads from competing with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        String message = "ID: " + request.getId() + "\t" + method;
        AppManager.logWithTag("WebClient", message + " URL: " + request.getUrl());
        okhttp3.Response response = null;
        ApiCallback listener_ = (null != listener) ? listener : (ApiCallback) activity;
        try {
            try {
                response = executeRequest(method, retryable, request);
                AppManager.logWithTag("WebClient", message + " StatusCode: " + response.code());
                // A request cancelled while in flight gets no callback at all.
                if (!request.isActive()) {
                    if (response != null && response.body() != null) {
                        try {
                            response.body().close();
                        } catch (Exception e) {
                            AppManager.recordException(e);
                        }
                    }
                    pendingRequests.remove(request.getId(), request);
                    return;
                }
                String responseBody;
                if (response.code() == 200) {
                    // The logging-out progress dialog closes when request 645 succeeds as well.
                    if (request.getId() == 645 && progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    responseBody = response.body().string();
                    listener_.onComplete(request.getId(), responseBody);
                } else if (!noDialogRequestIds.contains(request.getId()) || !clientErrorCodes.contains(response.code())) {
                    AppManager.logWithTag("WebClient", "Error with: " + message + " Error Code:" + response.code());
                    // Holding the lock makes the dialogShown check, and the set in handleResponse
                    // or the append to queuedResponses, one step with respect to other workers and
                    // the dialog button handlers.
                    synchronized (this) {
                        if (!activity.isFinishing() && !dialogShown && isActivityAlive(activity)) {
                            handleResponse(request, response.body().string(), response.message(),
                                    response.code(), activity, listener_, method, retryable);
                        } else if (request.isActive() && !activity.isFinishing() && dialogShown) {
                            queuedResponses.add(new PendingResponse(request, response.body().string(), response.message(), response.code(),
                                    activity, listener_, method, retryable));
                        } else {
                            // Any other case, such as a finishing activity, reports the error
                            // directly with no dialog.
                            listener_.onError(request.getId(), response.body().string(), response.message());
                        }
                    }
                } else {
                    responseBody = response.body().string();
                    listener_.onError(request.getId(), responseBody, response.message());
                }
                if (response != null && response.body() != null) {
                    try {
                        response.body().close();
                    } catch (Exception e) {
                        AppManager.recordException(e);
                    }
                }
                pendingRequests.remove(request.getId(), request);
            } catch (Exception e) {
                AppManager.logWithTag("WebClient", "Error with: " + message + " Error Code: EXCEPTION:" + (e != null ? e.getMessage() : " no exception message"));
                synchronized (this) {
                    // Unlike the status path, this branch checks isActive again. A cancelled
                    // request that threw therefore falls to onError below.
                    if (request.isActive() && !activity.isFinishing() && !dialogShown && isActivityAlive(activity)) {
                        // A read timeout reads "timeout" or the socket's "Read timed out", whichever
                        // fires first; both get the timeout dialog.
                        handleResponse(request, "Empty response (WebClient may have had problems reading server response).",
                                e instanceof SocketTimeoutException ? activity.getString(R.string.socket_timeout_exception)
                                        : e.getMessage() != null ? e.getMessage() : "", 0, activity, listener_, method, retryable);
                    } else if (request.isActive() && !activity.isFinishing() && dialogShown) {
                        // A queued exception keeps its raw message, not the timeout text, so on
                        // dismissal its listener sees e.getMessage().
                        queuedResponses.add(new PendingResponse(request,
                                "Empty response (WebClient may have had problems reading server response).",
                                e.getMessage() != null ? e.getMessage() : "",
                                0, activity, listener_, method, retryable));
                    } else {
                        listener_.onError(request.getId(), "Empty response (WebClient may have had problems reading server response).", e.getMessage());
                    }
                }
                if (response != null && response.body() != null) {
                    try {
                        response.body().close();
                    } catch (Exception e2) {
                        AppManager.recordException(e2);
                    }
                }
                pendingRequests.remove(request.getId(), request);
            }
        } catch (Throwable th) {
            if (response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (Exception e3) {
                    AppManager.recordException(e3);
                }
            }
            pendingRequests.remove(request.getId(), request);
            throw th;
        }
    }

    /**
     * Always sends a bodyless GET. While the request is active, a 200 goes to onComplete and any
     * other status to onError. An exception reaches onError whether or not the request is active.
     * Never touches pendingRequests or the dialogs.
     */
    private void sendSilently(final ApiRequest request, final ApiCallback listener) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        String message = "ID: " + request.getId() + "\t";
        AppManager.logWithTag("WebClient", message + " URL: " + request.getUrl());
        okhttp3.Response response = null;
        try {
            try {
                Request okRequest = new Request.Builder().url(request.getUrl())
                        .addHeader("Accept-Language", AppUtils.getAcceptLanguage())
                        .build();
                response = this.httpClient.newCall(okRequest).execute();
                AppManager.logWithTag("WebClient", message + " StatusCode: " + response.code());
                if (request.isActive()) {
                    if (response.code() == 200) {
                        listener.onComplete(request.getId(), response.body().string());
                    } else {
                        listener.onError(request.getId(), response.body().string(), response.message());
                    }
                }
                if (response != null && response.body() != null) {
                    try {
                        response.body().close();
                    } catch (Exception e) {
                        AppManager.recordException(e);
                    }
                }
            } catch (Exception e2) {
                AppManager.logWithTag("WebClient", "Error with: " + message + " Error Code: EXCEPTION");
                listener.onError(request.getId(), "Empty response (WebClient may have had problems reading server response).", e2.getMessage());
                if (response != null && response.body() != null) {
                    try {
                        response.body().close();
                    } catch (Exception e3) {
                        AppManager.recordException(e3);
                    }
                }
            }
        } catch (Throwable th) {
            if (response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (Exception e4) {
                    AppManager.recordException(e4);
                }
            }
            throw th;
        }
    }

    /**
     * Worker for enqueueWithBody. With isDelete true it sends DELETE, with the body built as in
     * executeRequest; with false it sends a plain GET. Results go only to the listener, never to a
     * dialog.
     */
    private void sendWithBody(final ApiRequest request, final boolean isDelete,
                              final ApiCallback listener, final Activity activity,
                              final boolean retryable) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        String message = "ID: " + request.getId() + "\t" + (isDelete ? "DELETE" : ", GET");
        AppManager.logWithTag("WebClient", message + " URL: " + request.getUrl());
        okhttp3.Response response = null;
        ApiCallback listener_ = (null != listener) ? listener : (ApiCallback) activity;
        try {
            try {
                Request.Builder builder  = new Request.Builder();
                if (isDelete) {
                    if (retryable) {
                        builder.delete(request.getBodyBuilder().build());
                    } else {
                        builder.delete(RequestBody.create(request.getRawBody().getMediaType(),
                                request.getRawBody().getContent()));
                    }
                }
                Request okRequest = builder.url(request.getUrl())
                        .addHeader("Accept-Language", AppUtils.getAcceptLanguage())
                        .build();
                response = this.httpClient.newCall(okRequest).execute();
                AppManager.logWithTag("WebClient", message + " StatusCode: " + response.code());
                // Any non-200 status, like a thrown exception, reaches the listener's onError.
                if (request.isActive()) {
                    String body = "";
                    if (response.code() == 200) {
                        ResponseBody rb = response.body();
                        // A 200 response with no body object triggers no callback.
                        if (null != rb) {
                            body = rb.string();
                            listener_.onComplete(request.getId(), body);
                        }
                    } else {
                        body = response.body() != null ? response.body().string() : "";
                        listener_.onError(request.getId(), body, response.message());
                    }
                }
                if (response != null && response.body() != null) {
                    try {
                        response.body().close();
                    } catch (Exception e) {
                        AppManager.recordException(e);
                    }
                }
                pendingRequests.remove(request.getId(), request);
            } catch (Exception e2) {
                e2.printStackTrace();
                // A cancelled request that throws gets no callback.
                if (request.isActive()) {
                    listener_.onError(request.getId(), "Empty response (WebClient may have had problems reading server response).", e2.getMessage());
                }
                if (response != null && response.body() != null) {
                    try {
                        response.body().close();
                    } catch (Exception e3) {
                        AppManager.recordException(e3);
                    }
                }
                pendingRequests.remove(request.getId(), request);
            }
        } catch (Throwable th) {
            if (response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (Exception e4) {
                    AppManager.recordException(e4);
                }
            }
            pendingRequests.remove(request.getId(), request);
            throw th;
        }
    }

    /**
     * dialogShown is cleared before re-enqueueing so a new failure can show its own dialog. The
     * earlier run's id left pendingRequests in handleResponse, so the duplicate check lets it
     * through.
     */
    private synchronized void onRetryClicked(ApiRequest request, Activity activity, HttpMethod method,
                                boolean retryable, ApiCallback listener, DialogInterface dialog, int which) {
        dialogShown = false;
        DialogHelper.alertTitle = "";
        dialog.dismiss();
        enqueueAsync(request, activity, method, retryable, listener);
        // Each queued failure goes back through enqueueAsync's checks, so one whose request was
        // cancelled meanwhile is dropped without a callback. The queue is then emptied.
        if (queuedResponses != null && !queuedResponses.isEmpty()) {
            for (PendingResponse r : queuedResponses) {
                enqueueAsync(r.getRequest(), r.getActivity(), r.method,
                        r.isRetryable(), r.getListener());
            }
            queuedResponses.clear();
        }
    }

    /**
     * Called by a dialog button, or directly with a null dialog when no dialog could be shown.
     * Queued failures are reported first, then the one this dialog was for. Finally a
     * privacy-policy dialog opens if AppManager holds a policy.
     */
    private synchronized void onErrorDismissed(ApiCallback listener, int id, String body, String message,
                                  Activity activity, DialogInterface dialog, int which) {
        dialogShown = false;
        // The null check covers the direct call from handleResponse. alertTitle is reset only when
        // a real dialog closes.
        if (dialog != null) {
            dialog.dismiss();
            DialogHelper.alertTitle = "";
        }
        if (queuedResponses != null && !queuedResponses.isEmpty()) {
            for (PendingResponse r : queuedResponses) {
                r.getListener().onError(r.getRequest().getId(), r.getBody(), r.getMessage());
            }
            queuedResponses.clear();
        }
        listener.onError(id, body, message);
        Response.PrivacyPolicy privacyPolicy = AppManager.privacyPolicy;
        if (privacyPolicy != null) {
            // The cast requires the activity to be a BaseActivity.
            DialogHelper.buildPrivacyPolicyDialog((BaseActivity) activity, privacyPolicy.policyMessage, privacyPolicy.policyURL).show();
        }
    }

    /**
     * Ends the dialog and starts logOut. It does not call the request's listener or drain
     * queuedResponses.
     */
    private void onLogoutConfirmed(Activity activity, DialogInterface dialog, int which) {
        dialogShown = false;
        dialog.dismiss();
        logOut(activity);
    }

    /**
     * Takes the same steps as onLogoutConfirmed, so either button of the server-error dialog logs
     * out.
     */
    private void onLogoutDeclined(Activity activity, DialogInterface dialog, int which) {
        dialogShown = false;
        dialog.dismiss();
        logOut(activity);
    }

    /**
     * Returns true only when DialogHelper created a dialog. handleResponse has already checked
     * that r.meta is non-null before calling this.
     */
    private static boolean showServerError(Activity activity, Response r,
                                        DialogInterface.OnClickListener onOk,
                                        DialogInterface.OnClickListener onCancel) {
        // This skips a second server-error dialog while alertTitle still holds that title. Closing
        // an error dialog and logOut reset alertTitle to "" so the next one can show.
        if (!DialogHelper.alertTitle.equals(
                activity.getResources().getString(R.string.server_communication_error))) {
            return null != DialogHelper.showConfirmDialog(activity,
                    activity.getResources().getString(R.string.server_communication_error),
                    r.meta.message, "", onOk, onCancel);
        }
        return false;
    }

    /**
     * A retryable POST, so the body comes from the request's body builder, with the activity as
     * the callback.
     */
    public void postAsync(ApiRequest request, Activity activity) {
        enqueueAsync(request, activity, HttpMethod.POST, true, null);
    }

    public void postAsyncWithListener(ApiRequest request, Activity activity, ApiCallback listener) {
        enqueueAsync(request, activity, HttpMethod.POST, true, listener);
    }

    /**
     * Runs on the calling thread and blocks it. The response is not returned and IOExceptions are
     * discarded, so the caller learns nothing of the outcome.
     */
    public void postSync(ApiRequest request) {
        try {
            executeRequest(HttpMethod.POST, true, request);
        } catch (IOException e) {
        }
    }

    /**
     * A non-retryable POST, so it sends the request's raw body with its own media type instead of
     * the body builder.
     */
    public void postWithoutBody(ApiRequest request, Activity activity) {
        enqueueAsync(request, activity, HttpMethod.POST, false, null);
    }

    public void putAsync(ApiRequest request, Activity activity) {
        enqueueAsync(request, activity, HttpMethod.PUT, true, null);
    }

    /**
     * Marks each pending request inactive without removing it. The workers then drop the results
     * and remove the entries themselves. Iterating a ConcurrentHashMap key view while workers
     * remove entries does not throw.
     */
    public void cancelAll() {
        if (!pendingRequests.isEmpty()) {
            Set<Integer> keys = ((AbstractMap<Integer, ApiRequest>) pendingRequests).keySet();
            for (Integer id : keys) {
                ApiRequest request = pendingRequests.get(id);
                if (request != null) {
                    request.setActive(false);
                }
            }
            // Logs the ids still in the map at this moment, which may include ones removed during
            // the loop.
            AppManager.logWithTag("WebClient", "Canceled requests: " + new ArrayList<>(keys).toString());
        }
    }

    /**
     * A retryable DELETE through sendWithBody, so its failures never show dialogs.
     */
    public void deleteAsync(ApiRequest request, Activity activity, ApiCallback listener) {
        enqueueWithBody(request, activity, true, true, listener);
    }

    public void getAsync(ApiRequest request, Activity activity) {
        enqueueAsync(request, activity, HttpMethod.GET, false, null);
    }

    public void getAsyncWithListener(ApiRequest request, Activity activity, ApiCallback listener) {
        enqueueAsync(request, activity, HttpMethod.GET, false, listener);
    }

    /**
     * Parameter order is listener first, unlike the other public methods.
     */
    public void getSilently(ApiCallback listener, ApiRequest request) {
        sendInBackground(request, listener);
    }

    /**
     * Blocks the caller. A non-200 body is returned just like a success body, and any exception,
     * including a null body, gives an empty string.
     */
    public String getSync(ApiRequest request) {
        try {
            return executeRequest(HttpMethod.GET, false, request).body().string();
        } catch (Exception e) {
            return "";
        }
    }

    private enum HttpMethod {
        POST, PUT, GET, DELETE
    }

    /**
     * A snapshot of one failure taken while another dialog was showing. It holds what
     * onRetryClicked needs to resend the request and what onErrorDismissed needs to report it.
     */
    private class PendingResponse {
        private ApiRequest request;
        private String body;
        private String message;
        private Activity activity;
        private ApiCallback listener;
        /**
         * onRetryClicked reads this field directly, since it has no getter.
         */
        private HttpMethod method;
        private boolean retryable;

        public PendingResponse(ApiRequest request, String body, String message, int code,
                               Activity activity, ApiCallback listener, HttpMethod method,
                               boolean retryable) {
            this.request = request;
            this.body = body;
            this.message = message;
            this.activity = activity;
            this.listener = listener;
            this.method = method;
            this.retryable = retryable;
        }

        public Activity getActivity() {
            return activity;
        }

        public String getMessage() {
            return message;
        }

        public ApiCallback getListener() {
            return listener;
        }

        public ApiRequest getRequest() {
            return request;
        }

        public String getBody() {
            return body;
        }

        public boolean isRetryable() {
            return retryable;
        }
    }
}
