/*
 * Google sign-in answer: success flag with a message or a login payload.
 */
package co.alrorio.rest.models.auth.google;

import co.alrorio.rest.models.ApiResponse;

public class AuthGoogleResponse extends ApiResponse<Data> {
}
