/*
 * Carries a tags array and an action string together with one kind of payload: a LocalAudio with
 * or without its list, a VKAudio with its list, or a JSONArray. Each constructor fills only its
 * own payload fields and leaves the rest null, so a reader should check the action or test for
 * null before using a getter. Arrays and lists are stored and returned as the same references, not
 * copies.
 */
package com.valnerix.android.model;

import java.util.List;

import org.json.JSONArray;

public class Data {
    private String[] tags;
    private String action;
    private LocalAudio localAudio;
    private List<LocalAudio> localAudioList;
    private VKAudio vkAudio;
    private List<VKAudio> vkAudioList;
    private JSONArray data;

    public Data(String[] tags, String action) {
        this.tags = tags;
        this.action = action;
    }

    public Data(String[] tags, String action, List<LocalAudio> localAudioList, LocalAudio localAudio) {
        this.tags = tags;
        this.action = action;
        this.localAudioList = localAudioList;
        this.localAudio = localAudio;
    }

    /**
     * This overload and the LocalAudio one have the same list erasure and are told apart by the
     * fourth argument's type, so passing null for both list and item needs a cast.
     */
    public Data(String[] tags, String action, List<VKAudio> vkAudioList, VKAudio vkAudio) {
        this.tags = tags;
        this.action = action;
        this.vkAudioList = vkAudioList;
        this.vkAudio = vkAudio;
    }

    public Data(String[] tags, String action, JSONArray data) {
        this.tags = tags;
        this.action = action;
        this.data = data;
    }

    public Data(String[] tags, String action, LocalAudio localAudio) {
        this.tags = tags;
        this.action = action;
        this.localAudio = localAudio;
    }

    public List<VKAudio> getVkAudioList() {
        return vkAudioList;
    }

    public void setVkAudioList(List<VKAudio> vkAudioList) {
        this.vkAudioList = vkAudioList;
    }

    public VKAudio getVkAudio() {
        return vkAudio;
    }

    public void setVkAudio(VKAudio vkAudio) {
        this.vkAudio = vkAudio;
    }

    public List<LocalAudio> getLocalAudioList() {
        return localAudioList;
    }

    public void setLocalAudioList(List<LocalAudio> localAudioList) {
        this.localAudioList = localAudioList;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * The tags field is exposed through the singular names getTag and setTag.
     */
    public String[] getTag() {
        return tags;
    }

    public void setTag(String[] tags) {
        this.tags = tags;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    public LocalAudio getLocalAudio() {
        return localAudio;
    }

    public void setLocalAudio(LocalAudio localAudio) {
        this.localAudio = localAudio;
    }
}
