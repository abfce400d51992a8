/*
 * Declares the HTTP endpoints that Retrofit turns into calls, each a POST relative to the client's
 * base URL. They cover email and phone sign-up and login, verification codes, logout, account
 * deletion, password reset, multipart feedback and image processing. Typed responses are parsed
 * into model classes by the Gson converter, while ResponseBody results hand the raw body to the
 * caller. Instances come from RetrofitClient.getApiService, whose interceptors add the bearer
 * token and client-info headers to each request.
 */
package com.pritelix.relens.data.api;

import com.pritelix.relens.data.model.LoginRequest;
import com.pritelix.relens.data.model.LoginResponse;
import com.pritelix.relens.data.model.PhoneLoginRequest;
import com.pritelix.relens.data.model.PhotoRequest;
import com.pritelix.relens.data.model.PhotoResponse;
import com.pritelix.relens.data.model.RegisterRequest;
import com.pritelix.relens.data.model.RegisterResponse;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiService {
    @POST("api/auth/email/register")
    Call<RegisterResponse> register(@Body RegisterRequest request);
    
    @POST("api/auth/email/login")
    Call<LoginResponse> login(@Body LoginRequest request);
    
    /**
     * The phone number travels as a query parameter, not in a JSON body.
     */
    @POST("api/auth/phone/verification/send")
    Call<ResponseBody> sendPhoneVerificationCode(@Query("phoneNumber") String phoneNumber);
    
    @POST("api/auth/phone/verification-login")
    Call<LoginResponse> phoneLogin(@Body PhoneLoginRequest request);

    @POST("api/auth/logout")
    Call<ResponseBody> logout(@Query("userId") String userId);

    @POST("api/auth/deleteUser")
    Call<ResponseBody> deleteUser(@Query("userId") String userId);

    /**
     * Both values go in the query string; type is sent unchanged as an integer.
     */
    @POST("api/auth/email/verification/send")
    Call<ResponseBody> sendVerificationCode(@Query("email") String email, @Query("type") int type);

    @POST("api/auth/email/reset-passwd")
    Call<ResponseBody> resetPassword(@Body RequestBody requestBody);

    /**
     * The text fields become parts named content and phone, while each image part in the list
     * carries its own name and headers.
     */
    @Multipart
    @POST("api/feedback")
    Call<Object> submitFeedback(
            @Part("content") RequestBody content,
            @Part("phone") RequestBody phone,
            @Part List<MultipartBody.Part> images
    );

    /**
     * action is sent in the query string alongside the JSON body built from PhotoRequest.
     */
    @POST("api/image/processing")
    Call<PhotoResponse> processPhoto(
            @Query("action") String action,
            @Body PhotoRequest request
    );
}
