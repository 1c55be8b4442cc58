package com.valnerix.android.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.valnerix.android.R;
import com.vk.sdk.VKSdk;

import org.solovyev.android.checkout.Billing;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * The application: starts the VK SDK and builds the clients of the app maker's server and of VK's
 * web and mobile sites, each on the base address kept in its string resource. It also keeps the
 * one Billing instance that the purchase screen checks out with.
 */
public class App extends Application {
    /**
     * Set only in onCreate, so get() and the static API getters return null until the application
     * is created.
     */
    private static App instance;
    private static FrogoApi frogoApi;
    private static PayApi payApi;
    private static LyricsApi lyricsApi;
    private static AudioApi audioApi;
    private static AudioApiMForParser audioApiMForParser;
    private Billing billing;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        VKSdk.initialize(this);

        // One HTTP client is shared by all the APIs. No converter is added: every call hands back
        // the raw body, which the callers read as a string.
        OkHttpClient client = new OkHttpClient();
        // Replies reach the callers on the main thread, as Retrofit does by itself on a phone.
        Handler main = new Handler(Looper.getMainLooper());
        // Each API gets its own base address from a string resource. The paths in the interfaces
        // are relative to that address.
        frogoApi = create(client, main, R.string.frogo_api_url, FrogoApi.class);
        payApi = create(client, main, R.string.pay_api_url, PayApi.class);
        lyricsApi = create(client, main, R.string.lyrics_api_url, LyricsApi.class);
        audioApi = create(client, main, R.string.audio_api_url, AudioApi.class);
        audioApiMForParser = create(client, main, R.string.audio_api_m_url, AudioApiMForParser.class);
    }

    /**
     * Retrofit's baseUrl throws IllegalArgumentException when the resource is not an http(s) URL
     * or its path does not end in "/".
     */
    private <T> T create(OkHttpClient client, Handler main, int baseUrlRes, Class<T> api) {
        return new Retrofit.Builder()
                .baseUrl(getString(baseUrlRes))
                .client(client)
                .callbackExecutor(main::post)
                .build()
                .create(api);
    }

    public static App get() {
        return instance;
    }

    /**
     * Made on first use. Purchases are verified against the public key resource, so one whose
     * signature does not match that key is not accepted.
     */
    public Billing getBilling() {
        if (billing == null) {
            // The key is read from resources on each getPublicKey call, not once when billing is
            // made.
            billing = new Billing(this, new Billing.DefaultConfiguration() {
                @Override
                public String getPublicKey() {
                    return getString(R.string.billing_public_key);
                }
            });
        }
        return billing;
    }

    public static FrogoApi getFrogoApi() {
        return frogoApi;
    }

    public static PayApi getPayApi() {
        return payApi;
    }

    public static LyricsApi getLyricsApi() {
        return lyricsApi;
    }

    public static AudioApi getAudioApi() {
        return audioApi;
    }

    public static AudioApiMForParser getAudioApiMForParser() {
        return audioApiMForParser;
    }
}
