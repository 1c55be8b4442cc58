package com.valnerix.android.app;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

/**
 * VK's mobile site, whose HTML pages are parsed. The path is relative to the mobile base, e.g.
 * "audio_playlists12345".
 */
public interface AudioApiMForParser {
    /**
     * encoded = true sends path as given, slashes included, so the caller must escape anything
     * else.
     */
    @GET("{path}")
    Call<ResponseBody> playlist(@Path(value = "path", encoded = true) String path, @Header("Cookie") String cookies);
}
