/*
 * Declares the endpoints for signing in and related account setup: password and login-key sign-in,
 * token refresh, trial users, QR-code sign-in decisions, online authentication, server lookup and
 * update checks. Each returns an unexecuted Call with a raw ResponseBody, so parsing and error
 * handling stay with the caller. Form-posted methods send their fields as an
 * application/x-www-form-urlencoded body.
 */
package com.bradarel.webservice.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LoginService {

    @FormUrlEncoded
    @POST("services/rest/login/cleanDeviceDone")
    Call<ResponseBody> cleanDeviceDone(@Field("deviceSerialNumber") String deviceSerialNumber);

    @GET("services/rest/login/checkAndroidUpdate/{version}")
    Call<ResponseBody> checkAndroidUpdate(@Path("version") String version);

    @GET("services2/setting/getServerSetting")
    Call<ResponseBody> setting();

    @GET("services2/login/getTrailUserByPhone/{phone}/{code}")
    Call<ResponseBody> getTrailUserByPhone(@Path("phone") String phone, @Path("code") String code);

    @GET("services2/login/getTrailUserVerifyCodeByPhone/{phone}/{client}")
    Call<ResponseBody> getTrailUserVerifyCodeByPhone(@Path("phone") String phone, @Path("client") int userType);

    @GET("services2/dxgj/onlineAuthenticate/{account}/{clientType}")
    Call<ResponseBody> launchEntrustOnlineAuthenticate(
            @Path("account") String account,
            @Path("clientType") int clientType);

    /**
     * The fields are form-encoded and sent exactly as passed, so the password reaches the body in
     * whatever form the caller supplies.
     */
    @FormUrlEncoded
    @POST("services/json/login/login3ForAndroid")
    Call<ResponseBody> login(
            @Field("serverId") long serverId,
            @Field("userName") String userName,
            @Field("password") String password,
            @Field("deviceName") String deviceName,
            @Field("deviceSerialNumber") String deviceSerialNumber);

    /**
     * The fixed header sets the request's Content-Type to text/plain, overriding whatever media
     * type the given RequestBody carries.
     */
    @Headers({"Content-Type: text/plain"})
    @POST("services2/dxgj/getOnlineAuthenticateResult")
    Call<ResponseBody> loginByEntrustOnlineAuthenticate(@Body RequestBody xmlBody);

    @FormUrlEncoded
    @POST("services/json/login/login3ByLoginKeyForAndroid")
    Call<ResponseBody> loginByKey(
            @Field("serverId") long serverId,
            @Field("userName") String userName,
            @Field("loginKey") String key,
            @Field("deviceName") String deviceName,
            @Field("deviceSerialNumber") String deviceSerialNumber);

    /**
     * encoded = true inserts the code into the path without percent-encoding, so callers must pass
     * it already encoded; a raw slash or space would change the path itself.
     */
    @GET("services2/qrCode/occupyQrCode/{code}")
    Call<ResponseBody> occupyQrCode(@Path(value = "code", encoded = true) String code);

    @GET("services2/qrCode/approveQrCode/{code}")
    Call<ResponseBody> approveQrCode(@Path(value = "code", encoded = true) String code);

    @GET("services2/qrCode/rejectQrCode/{code}")
    Call<ResponseBody> rejectQrCode(@Path(value = "code", encoded = true) String code);

    @GET("services/json/login/createTrailUser/{client}")
    Call<ResponseBody> createTrailUser(@Path("client") int userType);

    @FormUrlEncoded
    @POST("services/json/login/refreshToken")
    Call<ResponseBody> refreshToken(@Field("refreshToken") String tokenStr);

    /**
     * Unlike the QR-code paths, this query value is percent-encoded by Retrofit, so the caller
     * passes the plain string.
     */
    @GET("server/serverList2.action")
    Call<ResponseBody> search(@Query("code") String xmlString);

}
