/*
 * Stand-in for com.vk.sdk.api.VKApiConst (VK Android SDK 1.x). Own code: the parameter names the app uses.
 */
package com.vk.sdk.api;

public class VKApiConst {
    public static final String FIELDS = "fields";
    public static final String COUNT = "count";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String OWNER_ID = "owner_id";
}
