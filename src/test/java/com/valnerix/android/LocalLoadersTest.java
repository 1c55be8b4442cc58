/*
 * Runs the local MediaStore loaders over the sample songs that Host.setUp provides before each
 * test. It checks the five song orders chosen through the local_audio_sort preference, album and
 * artist grouping with their counts, and playlists. The playlist is created inside the test by
 * inserting rows through the content resolver into the MediaStore playlist and member URIs, so the
 * loaders are read back against exactly what was written.
 */
package com.valnerix.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.preference.PreferenceManager;

import com.valnerix.android.dataloader.AlbumAudioLoader;
import com.valnerix.android.dataloader.ArtistAudioLoader;
import com.valnerix.android.dataloader.LastAddedLoader;
import com.valnerix.android.dataloader.LocalAlbumLoader;
import com.valnerix.android.dataloader.LocalArtistLoader;
import com.valnerix.android.dataloader.LocalAudioLoader;
import com.valnerix.android.dataloader.LocalPlaylistLoader;
import com.valnerix.android.dataloader.PlaylistAudioLoader;
import com.valnerix.android.model.LocalAlbum;
import com.valnerix.android.model.LocalArtist;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.model.LocalPlaylist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The MediaStore loaders over the sample songs of stubs/data/music (Amber Road and Blue Hour share
 * the album Harbor Lights and the artist Cedar Lane; added 2019, 2016, 2020, 2017, 2018).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLoadersTest {
    /**
     * Set anew before each test from the Robolectric application.
     */
    private Context context;

    @Before
    public void setUp() {
        Host.setUp();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Reduces songs to titles in the loader's order, so a whole ordering is compared in one
     * assertion.
     */
    private static List<String> titles(List<LocalAudio> songs) {
        List<String> titles = new ArrayList<>();
        for (LocalAudio song : songs) titles.add(song.getTitle());
        return titles;
    }

    private List<String> allSongs(int sort) {
        // The sort is read from this preference, not passed in; apply updates memory at once, so
        // the cursor made on the next line already uses it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("local_audio_sort", sort).apply();
        return titles(LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(context, null, null)));
    }

    @Test
    public void songsInTheFiveSortOrders() {
        // Sort 0 is title order A to E and sort 1 its exact reverse.
        assertEquals(Arrays.asList("Amber Road", "Blue Hour", "Copper Sky", "Dusk Parade", "Ember Tide"), allSongs(0));
        assertEquals(Arrays.asList("Ember Tide", "Dusk Parade", "Copper Sky", "Blue Hour", "Amber Road"), allSongs(1));
        assertEquals(Arrays.asList("Copper Sky", "Ember Tide", "Amber Road", "Blue Hour", "Dusk Parade"), allSongs(2));
        assertEquals(Arrays.asList("Dusk Parade", "Amber Road", "Blue Hour", "Ember Tide", "Copper Sky"), allSongs(3));
        // Sort 4 follows the added years newest first: 2020, 2019, 2018, 2017, 2016.
        assertEquals(Arrays.asList("Copper Sky", "Amber Road", "Ember Tide", "Dusk Parade", "Blue Hour"), allSongs(4));
        // Each song knows its place in the list, and a missing cursor gives no songs.
        assertEquals(4, LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(context, null, null)).get(4).getLine());
        assertTrue(LocalAudioLoader.getSongsForCursor(null).isEmpty());
    }

    @Test
    public void albumAndArtistMembership() {
        // Harbor Lights is found by title, so the checks do not depend on album order.
        LocalAlbum harbor = null;
        for (LocalAlbum album : LocalAlbumLoader.getAllAlbums(context))
            if (album.getTitle().equals("Harbor Lights")) harbor = album;
        // Five songs give four albums, since two of them share Harbor Lights.
        assertEquals(4, LocalAlbumLoader.getAllAlbums(context).size());
        assertEquals(2, harbor.getAudioCount());
        assertEquals("Cedar Lane", harbor.getArtistName());
        assertEquals(Arrays.asList("Amber Road", "Blue Hour"), titles(AlbumAudioLoader.getSongsForAlbum(context, harbor.getId())));

        List<LocalArtist> artists = LocalArtistLoader.getAllArtists(context);
        // Index 2 is Cedar Lane because the four artists come back in name order, as the next
        // assertion checks.
        LocalArtist cedar = artists.get(2);
        assertEquals(Arrays.asList("Aria Moss", "Bram Oak", "Cedar Lane", "Echo Vale"),
                Arrays.asList(artists.get(0).getName(), artists.get(1).getName(), cedar.getName(), artists.get(3).getName()));
        assertEquals(2, cedar.getAudioCount());
        // Cedar Lane's two songs sit on one album, so the audio count is 2 and the album count 1.
        assertEquals(1, cedar.getAlbumCount());
        assertEquals(Arrays.asList("Amber Road", "Blue Hour"), titles(ArtistAudioLoader.getSongsForArtist(context, cedar.getId())));
    }

    @Test
    public void playlistMembershipAndLastAdded() {
        ContentResolver resolver = context.getContentResolver();
        List<LocalAudio> songs = LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(context, null, null));
        ContentValues playlist = new ContentValues();
        playlist.put(MediaStore.Audio.Playlists.NAME, "Road trip");
        // The insert returns the new playlist's URI, whose last path segment is its numeric id.
        Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        long id = Long.parseLong(uri.getLastPathSegment());
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        // Dusk Parade is added before Amber Road, and the playlist loader returns them in that
        // added order rather than by title.
        for (int i : new int[]{3, 0}) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs.get(i).getId());
            resolver.insert(members, member);
        }

        List<LocalAudio> inPlaylist = PlaylistAudioLoader.getSongsInPlaylist(context, id);
        assertEquals(Arrays.asList("Dusk Parade", "Amber Road"), titles(inPlaylist));
        assertEquals(id, inPlaylist.get(1).getPlaylistId());
        // A song loaded outside any playlist carries playlist id -1000, while a playlist's songs
        // carry its id.
        assertEquals(-1000, songs.get(0).getPlaylistId());

        // The list screen starts with "last added" (id -1); the add-to targets are the real playlists.
        List<LocalPlaylist> all = LocalPlaylistLoader.getPlaylists(context, true);
        // With true the list opens with the last-added entry, id -1, counting all five songs; with
        // false only the one real playlist is returned.
        assertEquals(-1, all.get(0).getId());
        assertEquals(5, all.get(0).getAudioCount());
        assertEquals(id, all.get(1).getId());
        assertEquals(2, all.get(1).getAudioCount());
        // A playlist's total duration is the sum of its member songs' durations.
        assertEquals(songs.get(3).getDuration() + songs.get(0).getDuration(), all.get(1).getTotalDuration());
        assertEquals(1, LocalPlaylistLoader.getPlaylists(context, false).size());
        // Last added lists songs newest first, the same order as sort 4.
        assertEquals(Arrays.asList("Copper Sky", "Amber Road", "Ember Tide", "Dusk Parade", "Blue Hour"),
                titles(LastAddedLoader.getLastAddedAudios(context)));
    }
}
