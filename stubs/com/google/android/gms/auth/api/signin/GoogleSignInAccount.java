// Stand-in for Google Play services' GoogleSignInAccount: the signed-in user's id, name and email.
// The sign-in result intent carries them as the string extras named by the EXTRA_ constants.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    /** Action of the intent Auth.GoogleSignInApi.getSignInIntent returns. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    /** String extras of the sign-in result intent. */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";

    private final String id;
    private final String displayName;
    private final String email;

    public GoogleSignInAccount(String id, String displayName, String email) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
