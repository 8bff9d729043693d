// Stand-in for Google Play services' Auth: GOOGLE_SIGN_IN_API and GoogleSignInApi. Sign-in reads
// the account from the result intent's string extras (GoogleSignInAccount.EXTRA_ID, EXTRA_NAME,
// EXTRA_EMAIL); silent sign-in never finds an account.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API =
            new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {
        private SignInApi() {
        }

        /** Done at once with an unsuccessful result: no account is remembered. */
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            return new OptionalPendingResult<>(new GoogleSignInResult(null));
        }

        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(GoogleSignInAccount.ACTION_SIGN_IN);
        }

        /** Successful only when the intent carries a non-empty id and email. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return new GoogleSignInResult(null);
            }
            String id = data.getStringExtra(GoogleSignInAccount.EXTRA_ID);
            String name = data.getStringExtra(GoogleSignInAccount.EXTRA_NAME);
            String email = data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL);
            if (id == null || id.isEmpty() || email == null || email.isEmpty()) {
                return new GoogleSignInResult(null);
            }
            return new GoogleSignInResult(new GoogleSignInAccount(id, name, email));
        }
    }
}
