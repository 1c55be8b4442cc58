/*
 * Stand-in for com.vk.sdk.VKSdk (VK Android SDK 1.x), which the registry serves only for the old support library and
 * with VK's own host fixed in it. Own code: initialize(context) keeps the application context, through which the
 * requests of com.vk.sdk.api find the VK API address (the string resource vk_api_url) and the API version.
 */
package com.vk.sdk;

import android.content.Context;

public class VKSdk {
    private static Context context;

    private VKSdk() {
    }

    public static void initialize(Context applicationContext) {
        context = applicationContext.getApplicationContext();
    }

    /** The context given to initialize, or null before it. */
    public static Context getContext() {
        return context;
    }
}
