/*
 * Declares two form-encoded POST calls that Retrofit turns into HTTP requests: one reports a
 * device's group, id, status, battery level, app version and time hash and parses an AdResponse,
 * the other sends a group id and hash and parses UpdateInfo.
 */
package com.solravo.ad.api;

import com.solravo.ad.model.AdResponse;
import com.solravo.ad.model.UpdateInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AdApiService {

    /**
     * Form keys differ from parameter names, so batteryLevel is sent as batteryLife and hash as
     * time_hash.
     */
    @FormUrlEncoded
    @POST("/api/device_connect")
    Call<AdResponse> connectDevice(@Field("group_id") String groupId,
                                   @Field("deviceID") String deviceId,
                                   @Field("status") String status,
                                   @Field("batteryLife") String batteryLevel,
                                   @Field("app_version") String appVersion,
                                   @Field("time_hash") String hash);

    @FormUrlEncoded
    @POST("/api/get_apk")
    Call<UpdateInfo> checkForUpdate(@Field("group_id") String groupId,
                                    @Field("hash") String hash);
}
