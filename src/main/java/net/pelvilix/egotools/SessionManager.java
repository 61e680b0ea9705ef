package net.pelvilix.egotools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Reads the signed-in user from its own preferences. Sign-in is not part of this app: whatever
 * signs the user in stores the name, email and password hash under these keys first.
 */
public class SessionManager {
    private static final String PREF_NAME = "session";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PWHASH = "pwhash";

    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // The stored user, each value null when it was never stored
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
        user.put(KEY_PWHASH, pref.getString(KEY_PWHASH, null));
        return user;
    }
}
