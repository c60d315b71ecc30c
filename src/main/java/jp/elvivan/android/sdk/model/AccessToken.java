package jp.elvivan.android.sdk.model;

/**
 * A LINE access token with the user it was issued to. expire is the time (ms since the epoch)
 * when it stops being valid; refreshToken may be null.
 */
public final class AccessToken {

    public final String mid;

    public final String accessToken;

    public final long expire;

    public final String refreshToken;

    public AccessToken(String mid, String accessToken, long expire, String refreshToken) {
        this.mid = mid;
        this.accessToken = accessToken;
        this.expire = expire;
        this.refreshToken = refreshToken;
    }
}
