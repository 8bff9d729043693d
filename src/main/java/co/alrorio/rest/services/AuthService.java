/*
 * Declares the authentication endpoints for the Retrofit client. Each method returns void and
 * delivers its result asynchronously to its Callback.
 */
package co.alrorio.rest.services;

import co.alrorio.rest.models.auth.google.AuthGoogleResponse;
import co.alrorio.rest.models.auth.refresh.AuthRefreshResponse;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

public interface AuthService {

    /**
     * Sends the account identifier, name, email, device id and hash as form fields.
     */
    @FormUrlEncoded
    @POST("/v1/auth/google/")
    void google(@Field("identifier") String id,
                @Field("name") String name,
                @Field("email") String email,
                @Field("device") String device,
                @Field("hash") String hash,
                Callback<AuthGoogleResponse> cb);

    @GET("/v1/auth/refresh")
    void refresh(Callback<AuthRefreshResponse> cb);
}
