// Stand-in for the Firebase Cloud Messaging SDK's FirebaseInstanceId (push service): there is no
// push service here, so the device never gets a push token and push registration stays pending.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * @return the push token, null while the device has none
     */
    public String getToken() {
        return null;
    }
}
