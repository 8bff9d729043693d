// Stand-in for Google Play services' GoogleSignInOptions: which user details sign-in asks for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(false, false, false);

    private final boolean email;
    private final boolean profile;
    private final boolean id;

    private GoogleSignInOptions(boolean email, boolean profile, boolean id) {
        this.email = email;
        this.profile = profile;
        this.id = id;
    }

    public static final class Builder {
        private boolean email;
        private boolean profile;
        private boolean id;

        public Builder(GoogleSignInOptions options) {
            this.email = options.email;
            this.profile = options.profile;
            this.id = options.id;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public Builder requestId() {
            id = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, profile, id);
        }
    }
}
