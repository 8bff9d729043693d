/*
 * Declares the single device registration call. DeviceSync fills it with the device id, the cloud
 * messaging token, a key derived from the device id and the platform's build details.
 */
package co.alrorio.rest.services;

import co.alrorio.rest.models.device.register.DeviceRegisterResponse;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface DeviceService {

    @FormUrlEncoded
    @POST("/v1/device/android/")
    void register(@Field("device") String device,
                  @Field("cloud") String cloud,
                  @Field("hash") String hash,
                  @Field("version") Integer version,
                  @Field("manufacturer") String manufacturer,
                  @Field("model") String model,
                  @Field("product") String product,
                  Callback<DeviceRegisterResponse> cb);
}
