package com.valnerix.android.app;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The lyrics service. Its only caller passes the artist first and the title second.
 */
public interface LyricsApi {
    /**
     * Retrofit URL-encodes both values and leaves a null one out of the query.
     */
    @GET("lyrics")
    Call<ResponseBody> lyrics(@Query("artist") String artist, @Query("title") String title);
}
