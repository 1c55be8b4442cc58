package com.valnerix.android.app;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The app maker's server: the app config read at start, the image ad, and the chart and new song
 * lists. Every body is read as a JSON string by the caller.
 */
public interface FrogoApi {
    /**
     * Paths are relative to frogo_api_url. No call takes parameters, so each one fetches the same
     * resource.
     */
    @GET("json")
    Call<ResponseBody> getJson();

    @GET("ads")
    Call<ResponseBody> getAliexpressData();

    @GET("chart")
    Call<ResponseBody> getChart();

    @GET("new")
    Call<ResponseBody> getNew();
}
