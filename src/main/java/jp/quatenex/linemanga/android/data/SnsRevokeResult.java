/*
 * A revoke response carries no payload, so its validity rests only on the inherited response
 * status check.
 */
package jp.quatenex.linemanga.android.data;

public class SnsRevokeResult extends AuthResult {
    public boolean isValid() {
        return isValidResponseStatus();
    }
}
