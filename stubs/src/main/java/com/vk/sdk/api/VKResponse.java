/*
 * Stand-in for com.vk.sdk.api.VKResponse (VK Android SDK 1.x). Own code: a successful reply; json is the whole JSON
 * object the API answered.
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public final JSONObject json;

    VKResponse(JSONObject json) {
        this.json = json;
    }
}
