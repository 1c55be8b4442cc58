/*
 * Holds the shared VKAudio playlist and playback state in the same way LocalPlaylistHolder does
 * for local tracks. Edits go to initializedPlaylist and each one rebuilds playlist as a copy,
 * while itemPlaying, currentPlaying and lastPlaying track the active and previous track. It
 * differs in two ways: setStopped does not notify observers itself, and setItemPlaying notifies on
 * every call, including null. There is no setSortedByLinePlaylist, so lines are never renumbered
 * here.
 */
package com.valnerix.android.holder;

import com.valnerix.android.model.VKAudio;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class VKPlaylistHolder extends Observable {

    private final String TAG = VKPlaylistHolder.class.getSimpleName();

    private static VKPlaylistHolder vkPlaylistHolder;
    /**
     * Static list filled through addAds; it is created once, when the single instance is built.
     */
    private static List<UnifiedNativeAd> adsList;
    private List<VKAudio> initializedPlaylist;
    private List<VKAudio> playlist;
    private VKAudio itemPlaying;
    private VKAudio lastPlaying;
    /**
     * -1 means stopped; otherwise the line of the playing or paused track.
     */
    private int currentPlaying = -1;
    private int section;

    private VKPlaylistHolder(List<VKAudio> list) {
        initializedPlaylist = list;
        adsList = new ArrayList<>();
        makePlaylist();
    }

    public static VKPlaylistHolder getInstance() {
        if (vkPlaylistHolder == null) {
            vkPlaylistHolder = new VKPlaylistHolder(new ArrayList<VKAudio>());
        }
        return vkPlaylistHolder;
    }

    public void addAds(UnifiedNativeAd ad) {
        adsList.add(ad);
    }

    public List<UnifiedNativeAd> getAdsList() {
        return adsList;
    }

    private void makePlaylist() {
        if (initializedPlaylist == null)
            return;

        // Shallow copy rebuilt after every edit, so earlier results of getPlaylist do not change.
        playlist = new ArrayList<>(initializedPlaylist);
    }

    public synchronized static VKPlaylistHolder newInstance(List<VKAudio> list) {
        // An existing holder keeps its playing state, and only its playlist is replaced.
        if (vkPlaylistHolder == null)
            vkPlaylistHolder = new VKPlaylistHolder(list);
        else
            vkPlaylistHolder.setPlaylist(list);

        return vkPlaylistHolder;
    }

    public synchronized void addInPlaylist(List<VKAudio> list) {
        // initializedPlaylist is the list the caller passed in, so this also appends to that list.
        initializedPlaylist.addAll(list);
        makePlaylist();
    }

    public synchronized void removeFromPlaylist(int index) {
        initializedPlaylist.remove(index);
        makePlaylist();
    }

    public synchronized void removeItemFromPlaylist(VKAudio audio) {
        initializedPlaylist.remove(audio);
        makePlaylist();
    }

    public synchronized List<VKAudio> getPlaylist() {
        return playlist;
    }

    public synchronized void setPlaylist(List<VKAudio> list) {
        initializedPlaylist = list;
        makePlaylist();
    }

    public synchronized void setSection(int section) {
        this.section = section;
    }

    public synchronized int getSection() {
        return section;
    }

    public synchronized VKAudio getItemPlaying() {
        return itemPlaying;
    }

    public synchronized void setItemPlaying(VKAudio audio) {
        // Stopping the previous track is silent here; the single notification below covers both
        // the stop and the new track.
        if (currentPlaying != -1) setStopped();

        // Observers learn of a stop too.
        if (audio == null) {
            setChanged();
            notifyObservers(null);
            return;
        }

        itemPlaying = audio;
        // The track's line becomes currentPlaying without being checked against its index in
        // playlist.
        setCurrentPlaying(audio.getLine());

        // The first track is copied into lastPlaying; later tracks are stored as the same object
        // as itemPlaying.
        if (lastPlaying == null)
            lastPlaying = new VKAudio(audio);
        else
            setLastPlaying(audio);

        setChanged();
        notifyObservers(null);
    }

    public synchronized VKAudio getLastPlaying() {
        return lastPlaying;
    }

    private synchronized void setLastPlaying(VKAudio audio) {
        lastPlaying = audio;
    }

    public synchronized void setCurrentPlaying(int position) {
        currentPlaying = position;
    }

    public synchronized int getCurrentPlaying() {
        return currentPlaying;
    }

    private synchronized void setStopped() {
        // Keeps a copy of the stopped track so that getLastPlaying still returns it after
        // itemPlaying is cleared.
        if (itemPlaying != null)
            lastPlaying = new VKAudio(itemPlaying);
        currentPlaying = -1;
        itemPlaying = null;
    }

    /**
     * currentPlaying is left as it is, so the next setItemPlaying call still runs setStopped
     * first.
     */
    public synchronized void setPaused() {
        if (itemPlaying != null)
            lastPlaying = new VKAudio(itemPlaying);
        itemPlaying = null;


        setChanged();
        notifyObservers(null);
    }
}
