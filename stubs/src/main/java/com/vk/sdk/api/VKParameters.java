/*
 * Stand-in for com.vk.sdk.api.VKParameters (VK Android SDK 1.x). Own code: the parameters of an API request, built
 * from name, value, name, value, ...; each value is sent as its string form.
 */
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {

    public static VKParameters from(Object... args) {
        VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < args.length; i += 2) parameters.put(String.valueOf(args[i]), args[i + 1]);
        return parameters;
    }
}
