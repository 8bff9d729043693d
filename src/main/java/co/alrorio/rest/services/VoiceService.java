/*
 * Declares the voice endpoints used through the Retrofit client. New voices and shouts are
 * uploaded as multipart requests; expressions, harks and listens are sent as form posts; single
 * voices and lists are fetched with GET requests. Every method returns void and reports through
 * its Callback, so no call blocks the caller.
 */
package co.alrorio.rest.services;

import co.alrorio.rest.models.voice.create.VoiceCreateResponse;
import co.alrorio.rest.models.voice.details.VoiceDetailsResponse;
import co.alrorio.rest.models.voice.expression.VoiceExpressionResponse;
import co.alrorio.rest.models.voice.hark.VoiceHarkResponse;
import co.alrorio.rest.models.voice.list.VoicesListResponse;
import co.alrorio.rest.models.voice.listen.VoiceListenResponse;
import co.alrorio.rest.models.voice.shout.VoiceShoutResponse;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

public interface VoiceService {

    /**
     * Sends the audio file as the voice part, with its length, feeling id, coordinates, two
     * keywords and language each sent as a separate part.
     */
    @Multipart
    @POST("/v1/voice/create/")
    void create(@Part("voice") TypedFile file,
                @Part("length") int length,
                @Part("feeling") Integer feeling,
                @Part("latitude") String latitude,
                @Part("longitude") String longitude,
                @Part("keyword1") String keyword1,
                @Part("keyword2") String keyword2,
                @Part("language") String language,
                Callback<VoiceCreateResponse> cb);

    /**
     * The slug is substituted into the URL path, so the same slug string identifies a voice here
     * and in the expression, hark, listen and shout calls.
     */
    @GET("/v1/voice/details/{slug}")
    void details(@Path("slug") String slug, Callback<VoiceDetailsResponse> cb);

    @FormUrlEncoded
    @POST("/v1/voice/expression/")
    void expression(@Field("slug") String slug,
                    @Field("felt") Integer feeling,
                    @Field("latitude") String latitude,
                    @Field("longitude") String longitude,
                    Callback<VoiceExpressionResponse> cb);

    @GET("/v1/voice/featured")
    void featured(Callback<VoicesListResponse> cb);

    /**
     * Both type and search become path segments, so a search text is placed into the URL rather
     * than sent as a query parameter.
     */
    @GET("/v1/voice/filter/{type}/{search}")
    void filter(@Path("type") String type, @Path("search") String search, Callback<VoicesListResponse> cb);

    @FormUrlEncoded
    @POST("/v1/voice/hark/")
    void hark(@Field("device") String device,
              @Field("hash") String hash,
              @Field("slug") String slug,
              @Field("latitude") String latitude,
              @Field("longitude") String longitude,
              Callback<VoiceHarkResponse> cb);

    @GET("/v1/voice/latest")
    void latest(Callback<VoicesListResponse> cb);

    /**
     * Takes the same fields as hark. The background services pass empty strings for latitude and
     * longitude when no location is known.
     */
    @FormUrlEncoded
    @POST("/v1/voice/listen/")
    void listen(@Field("device") String device,
                @Field("hash") String hash,
                @Field("slug") String slug,
                @Field("latitude") String latitude,
                @Field("longitude") String longitude,
                Callback<VoiceListenResponse> cb);

    @Multipart
    @POST("/v1/voice/shout/")
    void shout(@Part("shout") TypedFile file,
               @Part("length") Integer length,
               @Part("slug") String slug,
               @Part("latitude") String latitude,
               @Part("longitude") String longitude,
               @Part("keyword") String keyword,
               Callback<VoiceShoutResponse> cb);
}
