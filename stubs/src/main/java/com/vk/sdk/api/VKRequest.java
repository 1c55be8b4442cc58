/*
 * Stand-in for com.vk.sdk.api.VKRequest (VK Android SDK 1.x). Own code written from the app's calls: the request is
 * POSTed as a form to <VK API address>method/<name>, where the address is the app's string resource vk_api_url
 * (looked up by name through the context given to VKSdk.initialize). The form holds the parameters plus v (the API
 * version the app stored under VK_SDK_APP_VERSION_PLEASE_DONT_TOUCH, else 5.131), lang and https=1.
 * A JSON reply with "error" goes to onError, any other JSON object to onComplete, a transport or parse failure to
 * onError; the listener is called on the main thread.
 */
package com.vk.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.vk.sdk.VKSdk;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VKRequest {
    private static final String DEFAULT_VERSION = "5.131";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String methodName;
    private final VKParameters params;

    public VKRequest(String methodName, VKParameters params) {
        this.methodName = methodName;
        this.params = params != null ? params : new VKParameters();
    }

    public void executeWithListener(VKRequestListener listener) {
        Context context = VKSdk.getContext();
        String base = context.getString(context.getResources().getIdentifier("vk_api_url", "string",
                context.getPackageName()));
        // Unlike the VK SDK, which adds the signed-in user's access token to every request, no
        // token is added here. A call must pass ACCESS_TOKEN itself.
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            form.add(entry.getKey(), String.valueOf(entry.getValue()));
        }
        if (!params.containsKey("v")) {
            form.add("v", PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("VK_SDK_APP_VERSION_PLEASE_DONT_TOUCH", DEFAULT_VERSION));
        }
        form.add("lang", Locale.getDefault().getLanguage());
        form.add("https", "1");
        Request request = new Request.Builder().url(base + "method/" + methodName).post(form.build()).build();
        Handler main = new Handler(Looper.getMainLooper());
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onError(new VKError(VKError.HTTP_FAILED, String.valueOf(e))));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.has("error")) {
                        JSONObject error = json.optJSONObject("error");
                        // Unlike the VK SDK, where an API error arrives with errorCode
                        // VK_API_ERROR and the server's code in apiError, here errorCode is the
                        // server's error_code itself.
                        VKError vkError = error != null ? new VKError(error.optInt("error_code"), error.optString("error_msg"))
                                : new VKError(0, json.optString("error"));
                        main.post(() -> listener.onError(vkError));
                    } else {
                        main.post(() -> listener.onComplete(new VKResponse(json)));
                    }
                } catch (Exception e) {
                    main.post(() -> listener.onError(new VKError(VKError.HTTP_FAILED, String.valueOf(e))));
                } finally {
                    response.close();
                }
            }
        });
    }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
