/*
 * Holds the shared local playlist and the playing track, and notifies Observable observers when
 * playback state changes. Edits go to initializedPlaylist through the add, remove and set methods,
 * and each edit rebuilds playlist as a fresh copy. A list returned earlier by getPlaylist
 * therefore does not see later edits. itemPlaying and currentPlaying mark the active track and its
 * line, while lastPlaying keeps a track after a stop or pause. Native ads are collected in a
 * separate static list.
 */
package com.valnerix.android.holder;

import com.valnerix.android.model.LocalAudio;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class LocalPlaylistHolder extends Observable {

    private final String TAG = LocalPlaylistHolder.class.getSimpleName();

    private static LocalPlaylistHolder localPlaylistHolder;
    /**
     * Static, but created in the constructor, which runs only once because both factory methods
     * reuse an existing holder.
     */
    private static List<UnifiedNativeAd> adsList;
    private List<LocalAudio> initializedPlaylist;
    private List<LocalAudio> playlist;
    private LocalAudio lastPlaying;
    private LocalAudio itemPlaying;
    /**
     * -1 means stopped; otherwise the line of the playing or paused track.
     */
    private int currentPlaying = -1;
    private int section;

    private LocalPlaylistHolder(List<LocalAudio> list) {
        initializedPlaylist = list;
        adsList = new ArrayList<>();
        makePlaylist();
    }

    public static LocalPlaylistHolder getInstance() {
        if (localPlaylistHolder == null) {
            localPlaylistHolder = new LocalPlaylistHolder(new ArrayList<LocalAudio>());
        }
        return localPlaylistHolder;
    }

    public void addAds(UnifiedNativeAd ad) {
        adsList.add(ad);
    }

    public List<UnifiedNativeAd> getAdsList() {
        return adsList;
    }

    private void makePlaylist() {
        // A null source leaves the previous playlist unchanged.
        if (initializedPlaylist == null)
            return;

        // initializedPlaylist holds the caller's own list, so adds and removes change that list as
        // well; playlist is a shallow copy rebuilt after each change.
        playlist = new ArrayList<>(initializedPlaylist);
    }

    public synchronized static LocalPlaylistHolder newInstance(List<LocalAudio> list) {
        // An existing holder keeps its playing state, and only its playlist is replaced.
        if (localPlaylistHolder == null)
            localPlaylistHolder = new LocalPlaylistHolder(list);
        else
            localPlaylistHolder.setPlaylist(list);

        return localPlaylistHolder;
    }

    public synchronized void addInPlaylist(List<LocalAudio> list) {
        initializedPlaylist.addAll(list);
        makePlaylist();
    }

    public synchronized void removeFromPlaylist(int index) {
        // Removes by position; removeItemFromPlaylist removes by equality instead.
        initializedPlaylist.remove(index);
        makePlaylist();
    }

    public synchronized void removeItemFromPlaylist(LocalAudio audio) {
        initializedPlaylist.remove(audio);
        makePlaylist();
    }

    public synchronized List<LocalAudio> getPlaylist() {
        return playlist;
    }

    public synchronized void setPlaylist(List<LocalAudio> list) {
        initializedPlaylist = list;
        makePlaylist();
    }

    public synchronized void setSortedByLinePlaylist(List<LocalAudio> list) {
        // Each item's line is rewritten to its new index, and currentPlaying follows the playing
        // track by id: if id 7 was playing and now sits at index 2, its line and currentPlaying
        // both become 2.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setLine(i);
            if ((itemPlaying != null) && (itemPlaying.getId() == list.get(i).getId()))
                currentPlaying = i;
        }

        initializedPlaylist = list;
        makePlaylist();
    }

    public synchronized void setSection(int section) {
        this.section = section;
    }

    public synchronized int getSection() {
        return section;
    }

    public synchronized LocalAudio getItemPlaying() {
        return itemPlaying;
    }

    public synchronized void setItemPlaying(LocalAudio audio) {
        // A track still marked as playing is stopped first, which copies it into lastPlaying and
        // notifies observers.
        if (currentPlaying != -1) setStopped();

        // A null audio only stops playback; observers hear of it only when currentPlaying was not
        // -1.
        if (audio == null) return;

        itemPlaying = audio;
        // currentPlaying is taken from the track's own line, so it matches a playlist index only
        // when lines match positions, as setSortedByLinePlaylist makes them.
        setCurrentPlaying(audio.getLine());

        // The first track is stored as a copy; later tracks are stored as the given object itself.
        if (lastPlaying == null)
            lastPlaying = new LocalAudio(audio);
        else
            setLastPlaying(audio);

        setChanged();
        notifyObservers(null);
    }

    public synchronized LocalAudio getLastPlaying() {
        return lastPlaying;
    }

    private synchronized void setLastPlaying(LocalAudio audio) {
        lastPlaying = audio;
    }

    public synchronized void setCurrentPlaying(int i) {
        currentPlaying = i;
    }

    public synchronized int getCurrentPlaying() {
        return currentPlaying;
    }

    private synchronized void setStopped() {
        if (itemPlaying != null)
            lastPlaying = new LocalAudio(itemPlaying);
        currentPlaying = -1;
        itemPlaying = null;

        setChanged();
        notifyObservers(null);
    }

    /**
     * Unlike setStopped, this keeps currentPlaying, so the paused track's line stays known while
     * itemPlaying is cleared.
     */
    public synchronized void setPaused() {
        if (itemPlaying != null)
            lastPlaying = new LocalAudio(itemPlaying);
        itemPlaying = null;


        setChanged();
        notifyObservers(null);
    }
}
