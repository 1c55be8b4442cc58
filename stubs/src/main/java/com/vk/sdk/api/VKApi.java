/*
 * Stand-in for com.vk.sdk.api.VKApi and the method groups it hands out (VK Android SDK 1.x). Own code written from
 * the app's calls: users().get, friends().get, audio().add, audio().getById and audio().getRecommendations, each a
 * VKRequest of the API method of that name.
 */
package com.vk.sdk.api;

public class VKApi {

    private VKApi() {
    }

    public static Users users() {
        return new Users();
    }

    public static Friends friends() {
        return new Friends();
    }

    public static Audio audio() {
        return new Audio();
    }

    public static class Users {
        public VKRequest get(VKParameters params) {
            return new VKRequest("users.get", params);
        }
    }

    public static class Friends {
        public VKRequest get(VKParameters params) {
            return new VKRequest("friends.get", params);
        }
    }

    public static class Audio {
        public VKRequest add(VKParameters params) {
            return new VKRequest("audio.add", params);
        }

        public VKRequest getById(VKParameters params) {
            return new VKRequest("audio.getById", params);
        }

        public VKRequest getRecommendations(VKParameters params) {
            return new VKRequest("audio.getRecommendations", params);
        }
    }
}
