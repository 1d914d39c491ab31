/*
 * Declares the Retrofit calls used around sign-in: form and JSON logins, captcha retrieval, token
 * refresh and access tokens, server discovery, update checks, trial accounts and QR-code approval.
 * Form calls send url-encoded fields. The JSON calls take a RequestBody built by the caller and
 * force the Content-Type header to application/json.
 */
package com.bradarel.core.http.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LoginWebService {

    /**
     * Posts five form fields. loginCaptcha and loginCaptchaSms use the same URL and the same
     * fields, and each adds one header carrying the captcha or SMS code.
     */
    @FormUrlEncoded
    @POST("services/json/login/login3ForAndroid")
    Call<ResponseBody> login(@Field("serverId") long serverId,
                             @Field("userName") String userName,
                             @Field("password") String password,
                             @Field("deviceName") String deviceName,
                             @Field("deviceSerialNumber") String deviceSerialNumber);

    /**
     * The fixed Content-Type header is added to the request, while the content of the body is
     * entirely up to the caller that builds it.
     */
    @Headers("Content-Type: application/json")
    @POST("services2/login/loginInEncrypt")
    Call<ResponseBody> login(@Body RequestBody body);

    @FormUrlEncoded
    @POST("services/json/login/login3ForAndroid")
    Call<ResponseBody> loginCaptcha(@Field("serverId") long serverId,
                                    @Field("userName") String userName,
                                    @Field("password") String password,
                                    @Field("deviceName") String deviceName,
                                    @Field("deviceSerialNumber") String deviceSerialNumber,
                                    @Header("captcha") String captcha);

    @FormUrlEncoded
    @POST("services/json/login/login3ForAndroid")
    Call<ResponseBody> loginCaptchaSms(@Field("serverId") long serverId,
                                       @Field("userName") String userName,
                                       @Field("password") String password,
                                       @Field("deviceName") String deviceName,
                                       @Field("deviceSerialNumber") String deviceSerialNumber,
                                       @Header("captcha-sms") String sms);

    /**
     * A separate endpoint that sends a loginKey field where the password logins send password.
     */
    @FormUrlEncoded
    @POST("services/json/login/login3ByLoginKeyForAndroid")
    Call<ResponseBody> loginInKey(@Field("serverId") long serverId,
                                  @Field("userName") String userName,
                                  @Field("loginKey") String loginKey,
                                  @Field("deviceName") String deviceName,
                                  @Field("deviceSerialNumber") String deviceSerialNumber);

    @Headers("Content-Type: application/json")
    @POST("services2/login/loginInAuthorizedCode")
    Call<ResponseBody> loginInAuthorizedCode(@Body RequestBody body);

    @GET("services2/connection2/getAccessibleServerList")
    Call<ResponseBody> getAccessibleServerList();

    /**
     * Both values become path segments, e.g. clientType 2 and serverId 10 give
     * services2/setting/connection/getUserAccessToken/2/10.
     */
    @GET("services2/setting/connection/getUserAccessToken/{clientType}/{serverId}")
    Call<ResponseBody> getUserAccessToken(@Path("clientType") int clientType,
                                          @Path("serverId") long serverId);

    /**
     * This path and checkAndroidUpdateReset below differ only in the services/json versus
     * services/rest prefix. The version string is URL-encoded into the path segment.
     */
    @GET("services/json/login/checkAndroidUpdate/{version}")
    Call<ResponseBody> checkAndroidUpdate(@Path("version") String version);

    @GET("services/rest/login/checkAndroidUpdate/{version}")
    Call<ResponseBody> checkAndroidUpdateReset(@Path("version") String version);

    /**
     * The refresh token is sent as the form field refreshToken, not as a header.
     */
    @FormUrlEncoded
    @POST("services/json/login/refreshToken")
    Call<ResponseBody> refreshToken(@Field("refreshToken") String token);

    @GET("services2/setting/getServerSetting")
    Call<ResponseBody> getSetting();

    @GET("services2/password/getModifyPwdConfigInfo")
    Call<ResponseBody> getModifyPwdConfigInfo();

    @Headers("Content-Type: application/json")
    @POST("services2/dxgj/onlineTokenAuthenticate")
    Call<ResponseBody> getOnLineTokenAuthenticate(@Body RequestBody body);

    /**
     * This path has no services prefix. code is appended as a query parameter and is dropped from
     * the URL if null.
     */
    @GET("server/serverList2.action")
    Call<ResponseBody> search(@Query("code") String code);

    @GET("services2/system/getContactList")
    Call<ResponseBody> getContactList();

    @GET("services/json/login/createTrailUser/{client}")
    Call<ResponseBody> createTrailUser(@Path("client") int client);

    @GET("services2/login/getTrailUserVerifyCodeByPhone/{phone}/{client}")
    Call<ResponseBody> getTrailUserVerifyCodeByPhone(@Path("phone") String phone,
                                                     @Path("client") int client);

    /**
     * The serial number goes in a form body, unlike the trial-user calls around it, which put
     * their values in the path.
     */
    @FormUrlEncoded
    @POST("services/rest/login/cleanDeviceDone")
    Call<ResponseBody> cleanDeviceDone(@Field("deviceSerialNumber") String number);

    @GET("services2/login/getTrailUserByPhone/{phone}/{code}")
    Call<ResponseBody> getTrailUserByPhone(@Path("phone") String phone,
                                           @Path("code") String code);

    /**
     * With encoded = true, Retrofit inserts code verbatim, so a code containing '/' or other
     * reserved characters must be percent-encoded first or it will split the path. The approve and
     * reject calls below follow the same rule.
     */
    @GET("services2/qrCode/occupyQrCode/{code}")
    Call<ResponseBody> occupyQrCode(@Path(value = "code", encoded = true) String code);

    @GET("services2/qrCode/approveQrCode/{code}")
    Call<ResponseBody> approveQrCode(@Path(value = "code", encoded = true) String code);

    @GET("services2/qrCode/rejectQrCode/{code}")
    Call<ResponseBody> rejectQrCode(@Path(value = "code", encoded = true) String code);

    /**
     * width and height are path segments, e.g. 120 and 40 give services2/safety/getCaptcha/120/40.
     */
    @GET("services2/safety/getCaptcha/{width}/{height}")
    Call<ResponseBody> getCaptcha(@Path("width") int width, @Path("height") int height);

    @Headers("Content-Type: application/json")
    @POST("services2/safety/getLoginSmsCaptcha")
    Call<ResponseBody> getSmsCaptcha(@Body RequestBody body);
}
