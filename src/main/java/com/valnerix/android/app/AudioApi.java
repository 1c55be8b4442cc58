package com.valnerix.android.app;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * VK's web audio endpoint. The session cookies go in the Cookie header (left out when null) and
 * the request's params as form fields.
 */
public interface AudioApi {
    /**
     * Each params entry becomes one form field. Retrofit throws on a null key or value in the map.
     */
    @FormUrlEncoded
    @POST("al_audio.php")
    Call<ResponseBody> alAudio(@Header("Cookie") String cookies, @FieldMap Map<String, String> params);
}
