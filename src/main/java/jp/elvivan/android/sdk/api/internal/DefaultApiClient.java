/*
 * Coalesces API calls so that matching requests share one future. Each call builds a key, and
 * under the client's lock either joins the pending RequestFuture stored for that key or creates
 * one and starts a RequestTask on a cached thread pool. The task may first consult the token
 * provider, then hands the request to the HTTP executor, and its finally block removes the key so
 * a later call starts fresh. Some request types map to a fixed key per type, so concurrent calls
 * of those types join one future, while other types get a counter suffix per call.
 */
package jp.elvivan.android.sdk.api.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import jp.elvivan.android.sdk.api.ApiClient;
import jp.elvivan.android.sdk.api.ApiRequestFuture;
import jp.elvivan.android.sdk.api.ApiRequestFutureListener;
import jp.elvivan.android.sdk.api.ApiType;
import jp.elvivan.android.sdk.api.FutureStatus;
import jp.elvivan.android.sdk.api.internal.http.HttpRequestExecutor;
import jp.elvivan.android.sdk.model.AccessToken;
import jp.elvivan.android.sdk.model.Otp;

public final class DefaultApiClient implements ApiClient {

    /**
     * Guarded by this object's lock; an entry lives from the call that creates it until its task
     * finishes.
     */
    private final Map<String, RequestFuture<?>> pendingRequests =
            new HashMap<String, RequestFuture<?>>();

    private final Executor executor = Executors.newCachedThreadPool();

    /**
     * Null disables the token check in both execute and RequestTask.
     */
    TokenProvider tokenProvider = null;

    final RequestExecutor requestExecutor = new HttpRequestExecutor();

    @Override
    public final ApiRequestFuture<AccessToken> getAccessToken(String pinCode, String verifier,
                                                            ApiRequestFutureListener<AccessToken> listener) {
        ApiRequest request = new ApiRequest(ApiType.GET_ACCESS_TOKEN);
        request.pinCode = pinCode;
        request.verifier = verifier;
        return execute(request, listener);
    }

    @Override
    public final ApiRequestFuture<Otp> getOtp(ApiRequestFutureListener<Otp> listener) {
        ApiRequest request = new ApiRequest(ApiType.GET_OTP);
        return execute(request, listener);
    }

    private <RO> ApiRequestFuture<RO> execute(ApiRequest request, ApiRequestFutureListener<RO> listener) {
        // For GET_ACCESS_TOKEN the key holds only the type, so a second call with a different pin
        // code while the first is pending gets the first call's future.
        final String key = RequestKeyBuilder.buildKey(request);
        RequestFuture<RO> future = null;
        boolean start;
        synchronized (this) {
            try {
                future = ((RequestFuture<RO>) pendingRequests.get(key));
            } catch (Exception e) {
                // a failed lookup starts a new request
            }
            // Recorded inside the lock so that only the thread that created the future launches a
            // task for it.
            start = (future == null);
            if (future == null) {
                future = new RequestFuture<RO>();
                // The refresh listener is attached only to a newly created future, not to joined
                // ones.
                if (null != tokenProvider && tokenProvider.isActive()) {
                    future.addListener(new TokenRefreshListener<RO>(request, tokenProvider));
                }
                pendingRequests.put(key, future);
            }
        }
        if (start) {
            // Submitted outside the lock, so other callers are not held up while the task is
            // handed to the pool.
            executor.execute(new RequestTask<RO>(key, request, future));
        }
        // The caller's listener goes on the shared future, so callers that joined a pending
        // request are notified too.
        if (null != listener) {
            future.addListener(listener);
        }
        return future;
    }

    final void removePending(final String key) {
        synchronized (this) {
            pendingRequests.remove(key);
        }
    }

    final class RequestTask<RO> implements Runnable {
        private final String key;
        private final ApiRequest request;
        private final RequestFuture<RO> future;

        RequestTask(final String key, final ApiRequest request, final RequestFuture<RO> future) {
            this.key = key;
            this.request = request;
            this.future = future;
        }

        @Override
        public final void run() {
            try {
                try {
                    // A local copy makes the active check and getResponse use the same provider
                    // even if the field is reassigned.
                    TokenProvider provider = tokenProvider;
                    TokenResponse response;
                    if (null != provider && provider.isActive()) {
                        response = provider.getResponse();
                    } else {
                        response = null;
                    }
                    // A token error finishes the request with that error and skips the HTTP call;
                    // the finally block still clears the key.
                    if (null != response && null != response.error) {
                        future.setException(response.error);
                        return;
                    }
                } catch (Throwable t) {
                    // fall through to the normal request
                }
                // Runs if the provider is null, inactive, returned no error, or threw.
                try {
                    requestExecutor.execute(request, future);
                } catch (Throwable t) {
                    future.setException(t);
                }
            } finally {
                // Runs on every path, including the early return, so a finished key never blocks a
                // later identical request.
                removePending(key);
            }
        }
    }

    public static final class RequestKeyBuilder {
        private static final AtomicInteger counter = new AtomicInteger(0);

        /**
         * Example: GET_FRIENDS with start 1 and display 20 gives "<ordinal>_1_20", GET_OTP gives
         * just the ordinal, and an unlisted type gives "<ordinal>_0", then "<ordinal>_1" on the
         * next call.
         */
        public static final String buildKey(final ApiRequest request) {
            if (null == request) {
                // A null key still works as a map key, since HashMap permits null.
                return null;
            }
            final ApiType type = request.type;
            StringBuilder builder = new StringBuilder();
            builder.append(type.ordinal());
            switch (type) {
                default:
                    builder.append("_").append(counter.getAndIncrement());
                    break;
                case GET_ACCESS_TOKEN:
                case GET_MY_PROFILE:
                case LOGOUT:
                case GET_OTP:
                case REFRESH_ACCESS_TOKEN:
                    break;
                case UPLOAD_PROFILE_IMAGE:
                    builder.append("_").append(request.profileImage);
                    break;
                case GET_FRIENDS:
                case GET_FAVORITE_FRIENDS:
                case GET_SAME_CHANNEL_FRIENDS:
                case GET_GROUPS:
                case GET_GROUP_MEMBERS:
                    builder.append("_").append(request.start).append("_").append(request.display);
                    break;
            }
            return builder.toString();
        }
    }

    /**
     * Attached by execute to each new future when an active token provider exists; it keeps the
     * request and provider it was built with.
     */
    static final class TokenRefreshListener<RO> implements ApiRequestFutureListener<RO> {
        private final ApiRequest request;
        private final TokenProvider tokenProvider;

        TokenRefreshListener(final ApiRequest request, final TokenProvider tokenProvider) {
            this.request = request;
            this.tokenProvider = tokenProvider;
        }

        @Override
        public final void onComplete(final ApiRequestFuture<RO> future) {

            FutureStatus status = FutureStatus.SUCCESS;
        }
    }
}
