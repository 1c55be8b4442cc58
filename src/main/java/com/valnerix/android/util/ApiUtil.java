/*
 * Fetches music data from several web endpoints and the VK SDK, and returns results
 * asynchronously, mostly by posting Data events on the default EventBus. Each event carries a
 * method-specific key and the caller's tag. Cookie-based calls read the saved "vk_cookies"
 * preference, falling back to the WebView cookie store. They then build a form parameter map,
 * enqueue a Retrofit call and parse the HTML or JSON reply in its callback. In the list-fetching
 * methods, failures mostly become an event with an empty JSONArray, while some parse failures
 * instead call the caller's OnSuccessListener with false so it can retry. A static attempt counter
 * is shared by every instance and method; each tracked request increments it, and most outcomes
 * reset it to zero.
 */
package com.valnerix.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.valnerix.android.R;
import com.valnerix.android.app.App;
import com.valnerix.android.fragment.VKMyMusicFragment;
import com.valnerix.android.listener.LyricsListener;
import com.valnerix.android.listener.OnAudioUrlUpdateListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.VKAudio;
import com.google.android.gms.tasks.OnSuccessListener;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiUtil {
    /**
     * Log tag for the error messages written in getPlaylist, removeVKAudioFromMyMusic and
     * getAudioData.
     */
    private final String TAG = ApiUtil.class.getSimpleName();
    /**
     * Only getPlaylist reads this. With 3, the first and second failed parses ask the caller to
     * retry, and the third posts an empty list instead.
     */
    private final static int TRY_AGAIN_COUNT = 3;
    /**
     * Used for reading default preferences and for showing toasts with string resources; it is
     * whichever context this instance was built with.
     */
    private Context context;
    private static ApiUtil apiUtil;
    /**
     * Matched against exception messages in the cookie-based JSON methods. A body that org.json
     * reads as a plain string rather than an object fails with this text, and that case goes to
     * listener.onSuccess(false) instead of an empty-list event.
     */
    private static final String COOKIE_ERROR_MESSAGE = "java.lang.String cannot be converted to JSONObject";
    /**
     * Static, so it is shared by the singleton and by any instance made with the public
     * constructor; concurrent requests all move the same counter.
     */
    private static int attemptCount;


    /**
     * Public, so callers can bypass getInstance; such instances keep their own context but share
     * the static counter.
     */
    public ApiUtil(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates one shared instance; the context given on the first call is kept for all
     * later calls. The attempt counter runs on across calls, so a caller's retries count towards
     * the limit.
     */
    public static ApiUtil getInstance(Context context) {
        if (apiUtil == null) {
            apiUtil = new ApiUtil(context);
        }
        return apiUtil;
    }

    /**
     * Loads the user's playlists by scraping an HTML page and posts them as a JSONArray under
     * "getPlaylists". An empty or unparsable page on an early attempt is reported through
     * listener.onSuccess(false) instead.
     */
    public void getPlaylist(final String tag, OnSuccessListener listener) {
        // Counted before the request so that the callback's check against TRY_AGAIN_COUNT sees
        // this attempt; retries by the caller keep raising it until a reset.
        attemptCount++;
        // One-element arrays let the anonymous callback write these values, since captured locals
        // must be effectively final.
        final boolean[] flag = {false};
        String[] stringResponse = new String[1];

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The CookieManager value is only the fallback used when no "vk_cookies" preference has
        // been saved.
        String cookies = sharedPreferences.getString("vk_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        String userId = sharedPreferences.getString("user_id", "default");

        // The page path is "audio_playlists" joined directly to the stored user id, which is
        // "default" when none was saved.
        Call<ResponseBody> call = App.getAudioApiMForParser().playlist("audio_playlists" + userId, cookies);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String[] tags = new String[1];
                tags[0] = tag;

                try {
                    JSONObject jsonObject;
                    // A null body throws here and lands in the catch, which takes the retry path
                    // like any other parse failure.
                    stringResponse[0] = response.body().string();

                    Document document = Jsoup.parse(stringResponse[0]);
                    Element body = document.body();
                    // Each element with this class is one playlist cell, and its link, cover,
                    // title and author spans are read below.
                    Elements elements = body.getElementsByClass("audioPlaylistsPage__cell_link");

                    JSONArray jsonArray = new JSONArray();
                    for (Element item : elements) {
                        Elements divCovers = item.select("span.audioPlaylistsPage__cover");
                        Elements divTitles = item.select("span.audioPlaylistsPage__title");
                        Elements divSubTitles = item.select("span.audioPlaylistsPage__author");
                        // The href's query parts are split on "&"; the first part holds the owner
                        // and playlist ids, and an optional third part holds the access hash.
                        String[] split = item.select("a").first().attr("href").split("&");

                        // A link with more than three parts ends the whole loop, not just this
                        // item; playlists collected before it are still posted.
                        if (split.length > 3) break;
                        // For a first part "/audio_playlist123_45", the text after
                        // "audio_playlist" is "123_45", giving owner "123" and id "45". A part
                        // lacking either piece throws an index error, which the catch handles.
                        String ownerId = split[0].split("audio_playlist")[1].split("_")[0];
                        String id = split[0].split("audio_playlist")[1].split("_")[1];
                        String title = divTitles.text();
                        String subTitle = divSubTitles.text();
                        String accessHash = "";
                        // Only exactly three parts yield a hash; with fewer, an empty string is
                        // stored.
                        if (split.length == 3)
                            accessHash = split[2].replace("access_hash=", "");

                        String cover = "";
                        String coverContent = divCovers.attr("style");
                        if (coverContent.length() > 0) {
                            cover = coverContent.substring(coverContent.indexOf("https://"), coverContent.indexOf("')"));
                        }
                        jsonObject = new JSONObject();
                        jsonObject.put("id", id.trim());
                        jsonObject.put("owner_id", ownerId.trim());
                        jsonObject.put("title", title);
                        jsonObject.put("cover", cover);
                        jsonObject.put("artist", subTitle);
                        jsonObject.put("access_hash", accessHash.trim());
                        jsonArray.put(jsonObject);
                        // Set once at least one cell has been converted, so an empty page can be
                        // told apart below.
                        flag[0] = true;
                    }
                    // A page without playlist cells posts no event; the caller is told false and
                    // the counter restarts from zero.
                    if (!flag[0]) {
                        listener.onSuccess(false);
                        attemptCount = 0;
                        if (response.body() != null){
                            response.body().close();
                        }
                        return;
                    }

                    // The counter is reset only after a successful post, so the next call starts a
                    // fresh attempt sequence.
                    EventBus.getDefault().post(new Data(tags, "getPlaylists", jsonArray));
                    attemptCount = 0;
                } catch (Exception e) {
                    if (e.getMessage() != null)
                        Log.e(TAG, "error message: " + e.getMessage());
                    // Let the caller retry while attempts remain, otherwise report an empty result
                    if (attemptCount < TRY_AGAIN_COUNT) {
                        listener.onSuccess(false);
                        if (response.body() != null){
                            response.body().close();
                        }
                        return;
                    }
                    // Reached once the counter is at TRY_AGAIN_COUNT or above, so subscribers get
                    // an empty list rather than waiting forever.
                    EventBus.getDefault().post(new Data(tags, "getPlaylists", new JSONArray()));
                    attemptCount = 0;
                }
                // Closed here for the success and final-failure paths; the early-return paths
                // close it themselves.
                if (response.body() != null){
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure does not use the retry path and posts an empty list at once.
                EventBus.getDefault().post(new Data(new String[]{tag}, "getPlaylists", new JSONArray()));
                attemptCount = 0;
            }
        });
    }

    /**
     * Fetches chart songs and posts the "list" array of the JSON reply under "getChartSongs", or
     * an empty array on any failure.
     */
    public void getChartSongs(final String tag) {
        String[] stringResponse = new String[1];
        final String[] tags = new String[1];
        tags[0] = tag;

        Call<ResponseBody> call = App.getFrogoApi().getChart();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    stringResponse[0] = response.body().string();
                    // The reply must be a JSON object with a "list" array; anything else throws
                    // and posts an empty array.
                    JSONObject jsonResponse = new JSONObject(stringResponse[0]);
                    JSONArray jsonArrayResponse = jsonResponse.getJSONArray("list");

                    EventBus.getDefault().post(new Data(tags, "getChartSongs", jsonArrayResponse));
                } catch (Exception e) {
                    EventBus.getDefault().post(new Data(tags, "getChartSongs", new JSONArray()));
                }
                if (response.body() != null){
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                EventBus.getDefault().post(new Data(tags, "getChartSongs", new JSONArray()));
            }
        });
    }

    /**
     * Works like getChartSongs but uses the getNew endpoint and the "getNewSongs" key.
     */
    public void getNewSongs(final String tag) {
        final String[] tags = new String[1];
        tags[0] = tag;
        final String[] stringResponse = new String[1];

        Call<ResponseBody> call = App.getFrogoApi().getNew();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    stringResponse[0] = response.body().string();
                    JSONObject jsonResponse = new JSONObject(stringResponse[0]);
                    JSONArray jsonArrayResponse = jsonResponse.getJSONArray("list");

                    EventBus.getDefault().post(new Data(tags, "getNewSongs", jsonArrayResponse));
                } catch (Exception e) {
                    EventBus.getDefault().post(new Data(tags, "getNewSongs", new JSONArray()));
                }
                if (response.body() != null){
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                EventBus.getDefault().post(new Data(tags, "getNewSongs", new JSONArray()));
            }
        });
    }

    /**
     * Looks up lyrics by artist and title. The "lyrics" string goes to onSuccess, and a failed
     * request or a reply without that field goes to onError.
     */
    public void getAudioLyrics(String artist, String title, LyricsListener lyricsListener) {
        Call<ResponseBody> call = App.getLyricsApi().lyrics(artist, title);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject jsonResponse = null;
                try {
                    String responseBody = response.body().string();
                    jsonResponse = new JSONObject(responseBody);
                    String lyrics = jsonResponse.getString("lyrics");
                    // The listener may be null, in which case the result is dropped silently.
                    if (lyricsListener != null) {
                        lyricsListener.onSuccess(lyrics);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (lyricsListener != null) {
                        lyricsListener.onError();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (lyricsListener != null) {
                    lyricsListener.onError();
                }
            }
        });
    }

    /**
     * Loads a playlist's tracks through the cookie-authenticated audio endpoint and posts them
     * under "getPlaylistSongs". A reply that parses as a plain string goes to
     * listener.onSuccess(false).
     */
    public void getPlaylistSongs(final String userId, long ownerId,
                                 final long playlistId, String playlistHash,
                                 final String tag, OnSuccessListener listener) {
        attemptCount++;
        String[] stringResponse = new String[1];

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cookies = sharedPreferences.getString("vk_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));

        // Form fields for the request; owner and playlist ids are sent as decimal strings, and the
        // access hash comes from the playlist scraped by getPlaylist.
        Map<String, String> params = new HashMap<>();
        params.put("access_hash", playlistHash);
        params.put("act", "load_section");
        params.put("al", "1");
        params.put("claim", "1");
        params.put("from_id", userId);
        params.put("is_loading_all", "1");
        params.put("offset", "0");
        params.put("owner_id", ownerId + "");
        params.put("playlist_id", playlistId + "");
        params.put("type", "playlist");

        Call<ResponseBody> call = App.getAudioApi().alAudio(cookies, params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("API PLAYLIST ITEM ERROR", String.valueOf(t.getMessage()));
                final String[] tags = new String[1];
                tags[0] = tag;
                EventBus.getDefault().post(new Data(tags, "getPlaylistSongs", new JSONArray()));
                attemptCount = 0;
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                final String[] tags = new String[1];
                tags[0] = tag;

                try {
                    stringResponse[0] = response.body().string();
                    // Strips every "<!--" marker before parsing, so a body that begins with one
                    // can still be read as a JSON object.
                    stringResponse[0] = stringResponse[0].replace("<!--", "");
                    JSONObject jsonResponse = new JSONObject(stringResponse[0]);
                    JSONArray payload = jsonResponse.getJSONArray("payload");
                    // The tracks sit in payload[1][0].list. For example, payload [0,
                    // [{"list":[...]}]] yields that inner list; any other shape throws into the
                    // catch.
                    JSONObject data = payload.getJSONArray(1).getJSONObject(0);
                    EventBus.getDefault().post(new Data(tags, "getPlaylistSongs", data.getJSONArray("list")));
                    attemptCount = 0;
                } catch (Exception e) {
                    // Both branches reset the counter, so unlike getPlaylist this method never
                    // counts up across retries.
                    if (e.getMessage() != null && e.getMessage().contains(ApiUtil.COOKIE_ERROR_MESSAGE)) {
                        listener.onSuccess(false);
                        attemptCount = 0;
                    } else {
                        EventBus.getDefault().post(new Data(tags, "getPlaylistSongs", new JSONArray()));
                        attemptCount = 0;
                    }
                }
                if (response.body() != null){
                    response.body().close();
                }
            }
        });
    }

    /**
     * Sends the same request as getPlaylistSongs but with playlist_id "-1" and no access_hash, and
     * posts the result under "getUserSongs".
     */
    public void getUserSongs(final String userId, final String ownerId, final String tag, OnSuccessListener listener) {
        attemptCount++;
        String[] stringResponse = new String[1];

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cookies = sharedPreferences.getString("vk_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));

        Map<String, String> params = new HashMap<>();
        params.put("act", "load_section");
        params.put("al", "1");
        params.put("claim", "1");
        params.put("from_id", userId);
        params.put("is_loading_all", "1");
        params.put("offset", "0");
        params.put("owner_id", ownerId);
        params.put("playlist_id", "-1");
        params.put("type", "playlist");

        Call<ResponseBody> call = App.getAudioApi().alAudio(cookies, params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("API USER ITEM ERROR", String.valueOf(t.getMessage()));
                final String[] tags = new String[1];
                tags[0] = tag;
                EventBus.getDefault().post(new Data(tags, "getUserSongs", new JSONArray()));
                attemptCount = 0;
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                final String[] tags = new String[1];
                tags[0] = tag;
                try {
                    stringResponse[0] = response.body().string();
                    stringResponse[0] = stringResponse[0].replace("<!--", "");
                    JSONObject jsonResponse = new JSONObject(stringResponse[0]);
                    JSONArray payload = jsonResponse.getJSONArray("payload");
                    JSONObject data = payload.getJSONArray(1).getJSONObject(0);
                    EventBus.getDefault().post(new Data(tags, "getUserSongs", data.getJSONArray("list")));
                    attemptCount = 0;
                } catch (Exception e) {
                    if (e.getMessage() != null && e.getMessage().contains(ApiUtil.COOKIE_ERROR_MESSAGE)) {
                        listener.onSuccess(false);
                        attemptCount = 0;
                    } else {
                        EventBus.getDefault().post(new Data(tags, "getUserSongs", new JSONArray()));
                        attemptCount = 0;
                    }
                }
                if (response.body() != null){
                    response.body().close();
                }
            }
        });
    }

    /**
     * Requests section type "recoms" for the given owner and posts the list under the key
     * "getPopularSongs", not "getRecomSongs". Subscribers must listen for that key.
     */
    public void getRecomSongs(final String ownerId, final String tag, OnSuccessListener listener) {
        attemptCount++;
        String[] stringResponse = new String[1];

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cookies = sharedPreferences.getString("vk_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));

        Map<String, String> params = new HashMap<>();
        params.put("act", "load_section");
        params.put("al", "1");
        params.put("claim", "1");
        params.put("offset", "0");
        params.put("playlist_id", "0");
        params.put("owner_id", ownerId);
        params.put("track_type", "default");
        params.put("type", "recoms");

        Call<ResponseBody> call = App.getAudioApi().alAudio(cookies, params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("API RECOMS ERROR", String.valueOf(t.getMessage()));
                final String[] tags = new String[1];
                tags[0] = tag;
                EventBus.getDefault().post(new Data(tags, "getPopularSongs", new JSONArray()));
                attemptCount = 0;
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                final String[] tags = new String[1];
                tags[0] = tag;

                try {
                    stringResponse[0] = response.body().string();
                    stringResponse[0] = stringResponse[0].replace("<!--", "");
                    JSONObject jsonResponse = new JSONObject(stringResponse[0]);
                    JSONArray payload = jsonResponse.getJSONArray("payload");
                    // Same payload[1][0].list path as the playlist and user-song requests.
                    JSONObject data = payload.getJSONArray(1).getJSONObject(0);
                    EventBus.getDefault().post(new Data(tags, "getPopularSongs", data.getJSONArray("list")));
                    attemptCount = 0;
                } catch (Exception e) {
                    if (e.getMessage() != null && e.getMessage().contains(ApiUtil.COOKIE_ERROR_MESSAGE)) {
                        listener.onSuccess(false);
                        attemptCount = 0;
                    } else {
                        EventBus.getDefault().post(new Data(tags, "getPopularSongs", new JSONArray()));
                        attemptCount = 0;
                    }
                }
                if (response.body() != null){
                    response.body().close();
                }
            }
        });
    }

    /**
     * Asks the cookie-authenticated endpoint to delete a track from the owner's audio, using the
     * track's id and hash. Results are shown as toasts rather than events.
     */
    public void removeVKAudioFromMyMusic(final String ownerId, final VKAudio itemVKAudio) {
        String[] stringResponse = new String[1];

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cookies = sharedPreferences.getString("vk_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));

        Map<String, String> params = new HashMap<>();
        params.put("act", "delete_audio");
        params.put("aid", itemVKAudio.getId());
        params.put("al", "1");
        params.put("hash", itemVKAudio.getHash());
        params.put("oid", ownerId);
        params.put("restore", "1");

        Call<ResponseBody> call = App.getAudioApi().alAudio(cookies, params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call call, Throwable t) {
                Toast.makeText(context, context.getResources().getString(R.string.msj_something_went_wrong), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    stringResponse[0] = response.body().string();
                    stringResponse[0] = stringResponse[0].replace("<!--", "");
                    JSONObject jsonResponse = new JSONObject(stringResponse[0]);
                    JSONArray payload = jsonResponse.getJSONArray("payload");
                    // Only a first payload value of 0 counts as success; any other value shows no
                    // toast and posts nothing.
                    int result = payload.getInt(0);
                    if (result == 0) {
                        Toast.makeText(context, context.getResources().getString(R.string.msj_successful), Toast.LENGTH_SHORT).show();

                        String className = VKMyMusicFragment.class.getSimpleName();
                        // The array has two slots, but only the first is set to the fragment's
                        // class name; the second stays null.
                        final String[] tags = new String[2];
                        tags[0] = className;
                        // Posted sticky, so a VKMyMusicFragment subscriber that registers after
                        // this point still receives the "updateList" request.
                        EventBus.getDefault().postSticky(new Data(tags, "updateList"));
                    }

                } catch (Exception e) {
                    if (e.getMessage() != null)
                        Log.e(TAG, "Error: " + e.getMessage());
                    Toast.makeText(context, context.getResources().getString(R.string.msj_something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs an audio search for the query and posts the matches under "getSearch"; failures are
     * reported like in getPlaylistSongs.
     */
    public void search(final String ownerId, final String query, final String tag, OnSuccessListener listener) {
        attemptCount++;
        String[] stringResponse = new String[1];

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cookies = sharedPreferences.getString("vk_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));

        Map<String, String> params = new HashMap<>();
        params.put("act", "section");
        params.put("al", "1");
        params.put("is_layer", "1");
        params.put("owner_id", ownerId);
        params.put("q", query);
        params.put("section", "search");

        Call<ResponseBody> call = App.getAudioApi().alAudio(cookies, params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("API SEARCH ERROR", String.valueOf(t.getMessage()));
                final String[] tags = new String[1];
                tags[0] = tag;
                EventBus.getDefault().post(new Data(tags, "getSearch", new JSONArray()));
                attemptCount = 0;
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                final String[] tags = new String[1];
                tags[0] = tag;

                try {
                    stringResponse[0] = response.body().string();
                    stringResponse[0] = stringResponse[0].replace("<!--", "");
                    JSONObject jsonResponse = new JSONObject(stringResponse[0]);
                    JSONArray payload = jsonResponse.getJSONArray("payload");
                    // Search results sit deeper than section loads, at
                    // payload[1][1].playlist.list; a different shape throws into the catch.
                    JSONObject data = payload.getJSONArray(1).getJSONObject(1).getJSONObject("playlist");
                    EventBus.getDefault().post(new Data(tags, "getSearch", data.getJSONArray("list")));
                    attemptCount = 0;
                } catch (Exception e) {
                    if (e.getMessage() != null && e.getMessage().contains(ApiUtil.COOKIE_ERROR_MESSAGE)) {
                        listener.onSuccess(false);
                        attemptCount = 0;
                    } else {
                        EventBus.getDefault().post(new Data(tags, "getSearch", new JSONArray()));
                        attemptCount = 0;
                    }
                }
                if (response.body() != null){
                    response.body().close();
                }
            }
        });
    }

    /**
     * Fetches the friends list through the VK SDK, sorted by name with 200-pixel photos. It posts
     * the "items" array under "getFriends", or an empty array on error.
     */
    public void getFriends(String accessToken, String tag) {
        final String[] tags = new String[1];
        tags[0] = tag;
        VKRequest request = VKApi.friends().get(VKParameters.from(
                "access_token", accessToken,
                "fields", "photo_200",
                "order", "name"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONObject jsonObjectResponse = response.json.getJSONObject("response");
                    JSONArray jsonArrayResponse = jsonObjectResponse.getJSONArray("items");

                    EventBus.getDefault().post(new Data(tags, "getFriends", jsonArrayResponse));
                } catch (Exception e) {
                    EventBus.getDefault().post(new Data(tags, "getFriends", new JSONArray()));
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                EventBus.getDefault().post(new Data(tags, "getFriends", new JSONArray()));
            }
        });
    }

    /**
     * Adds another owner's track to the user's audio through the VK SDK and only reports the
     * outcome by toast. The error toast names the track by artist and title.
     */
    public void addVKAudioToMyMusic(String accessToken, String userId, VKAudio itemVKAudio) {
        VKRequest request = VKApi.audio().add(VKParameters.from(
                "access_token", accessToken,
                "user_id", userId,
                "owner_id", itemVKAudio.getOwnerId(),
                "audio_id", itemVKAudio.getId()));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Toast.makeText(context, context.getResources().getString(R.string.msj_successful), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Toast.makeText(context, context.getResources().getString(R.string.msj_vk_audio_no_access) + ": " +
                        itemVKAudio.getArtist() + " - " + itemVKAudio.getTitle(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resolves a track's playable URL by fetching it by "ownerId_id" through the VK SDK. The URL
     * is stored on the same VKAudio object that was passed in, and that object is handed to the
     * listener.
     */
    public void getAudioData(VKAudio itemVKAudio, String accessToken, OnAudioUrlUpdateListener listener) {
        final VKAudio currentVKAudio = itemVKAudio;

        Log.e(TAG, "getAudioData: " + currentVKAudio.getOwnerId() + "_" + currentVKAudio.getId());

        VKRequest request = VKApi.audio().getById(VKParameters.from(
                "audios", currentVKAudio.getOwnerId() + "_" + currentVKAudio.getId(),
                "access_token", accessToken));

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // The first element of the "response" array is used; an empty array or a
                    // missing "url" throws and goes to onFailed.
                    JSONObject jsonObject = response.json
                            .getJSONArray("response")
                            .getJSONObject(0);

                    // Mutates the caller's object, so any list holding this VKAudio sees the new
                    // URL too.
                    currentVKAudio.setUrl(jsonObject.getString("url"));
                    listener.onSuccess(currentVKAudio);
                } catch (Exception e) {
                    listener.onFailed();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                listener.onFailed();
                Log.e(TAG, "onError: " + error);
            }
        });
    }

    /**
     * Requests VK recommendations for the target track with shuffling off, and posts the "items"
     * array under "getSimilarTracks". On a parse error or request error, it posts an empty array.
     */
    public void getSimilarTracks(String targetAudio, String accessToken, String tag) {
        final String[] tags = new String[1];
        tags[0] = tag;
        VKRequest request = VKApi.audio().getRecommendations(VKParameters.from(
                "target_audio", targetAudio,
                "shuffle", 0,
                "access_token", accessToken));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONObject jsonObjectResponse = response.json.getJSONObject("response");
                    JSONArray jsonArrayResponse = jsonObjectResponse.getJSONArray("items");

                    EventBus.getDefault().post(new Data(tags, "getSimilarTracks", jsonArrayResponse));
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new Data(tags, "getSimilarTracks", new JSONArray()));
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                EventBus.getDefault().post(new Data(tags, "getSimilarTracks", new JSONArray()));
            }
        });
    }
}
