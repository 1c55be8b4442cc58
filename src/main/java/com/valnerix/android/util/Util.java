package com.valnerix.android.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdSize;
import com.valnerix.android.R;
import com.valnerix.android.adapter.LocalAudioAdapter;
import com.valnerix.android.fragment.LocalPlaylistSongsFragment;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.PlaylistDeleteListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.model.LocalPlaylist;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Local library work done through the MediaStore: song paths and art, playlists and their
 * members, deleting songs and editing their tags, plus the banner size.
 */
public class Util {
    private static Util util;
    private Context context;

    private Util(Context context) {
        this.context = context;
    }

    /**
     * One shared instance; the latest non-null context is kept, so MediaStore lookups never go
     * through a context that has gone away.
     */
    public static Util getInstance(Context context) {
        // A first call with a null context still builds the instance, which holds null until a
        // later call passes one.
        if (util == null) {
            util = new Util(context);
        } else if (context != null) {
            util.context = context;
        }
        return util;
    }

    /**
     * An adaptive banner as wide as the screen, in dp.
     */
    public static AdSize getAdSize(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Pixels divided by density give dp: 1080 px at density 2.625 is 411.4, cut to 411.
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    public static Uri getAlbumArtUri(long albumId) {
        // Art is keyed by album id: album 12 appends /12 to the albumart uri.
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * Maps tracks to their ids in list order.
     */
    public static long[] getLocalAudiosIds(List<LocalAudio> localAudios) {
        long[] ids = new long[localAudios.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = localAudios.get(i).getId();
        }
        return ids;
    }

    /**
     * The art of the song's album, or null when the song or its art is not found.
     */
    public static Bitmap getSongArtBitmap(Context context, long audioId) {
        try {
            // -1 means the song id had no row, and then no art is looked up.
            long albumId = -1;
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.ALBUM_ID}, MediaStore.Audio.Media._ID + " = ?",
                    new String[]{String.valueOf(audioId)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) albumId = cursor.getLong(0);
                cursor.close();
            }
            if (albumId == -1) return null;
            InputStream in = context.getContentResolver().openInputStream(getAlbumArtUri(albumId));
            if (in == null) return null;
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The song's content uri in the MediaStore, as a string for Uri.parse.
     */
    public String getLocalAudioPath(LocalAudio localAudio) {
        // Built from the id alone, without a query, so a uri comes back even for a song that is
        // gone.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, localAudio.getId()).toString();
    }

    /**
     * The song's file path on the device, or null when the MediaStore has no row for it.
     */
    public String getLocalAudioFullPath(LocalAudio localAudio) {
        return getFilePath(context, localAudio.getId());
    }

    private static String getFilePath(Context context, long audioId) {
        // Only the first matching row is read; with no row or a null cursor the path stays null.
        String path = null;
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media._ID + " = ?",
                new String[]{String.valueOf(audioId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }

    /**
     * Makes an empty playlist and returns its id, or -1 when it could not be made.
     */
    public static long createPlaylist(Context context, String name) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, name);
            Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            // parseId takes the new playlist's id from the last segment of the returned uri.
            return uri != null ? ContentUris.parseId(uri) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Appends the songs to the end of the playlist, in the given order, and tells how many were
     * added.
     */
    public void addToPlaylist(Context context, long[] ids, long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        try {
            // New members follow the highest play order already in the playlist.
            int base = 0;
            Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                    null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) base = cursor.getInt(0) + 1;
                cursor.close();
            }
            // An empty ids array inserts nothing and the toast reports 0.
            ContentValues[] values = new ContentValues[ids.length];
            for (int i = 0; i < ids.length; i++) {
                values[i] = new ContentValues();
                values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
                values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
            }
            int added = resolver.bulkInsert(uri, values);
            Toast.makeText(context, context.getString(R.string.msj_added_to_playlist, added), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, R.string.msj_something_went_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A dialog with a cancel button, in the current theme's colours.
     */
    private static MaterialDialog.Builder themedDialog(Context context, String title) {
        // The theme is read each time a dialog is built, so a theme switch shows on the next
        // dialog.
        boolean dark = Helper.getInstance(context).isThemeDark();
        return new MaterialDialog.Builder(context)
                .title(title)
                .titleColorRes(dark ? R.color.colorWhite : R.color.colorBlack)
                .contentColorRes(dark ? R.color.colorWhite : R.color.colorBlack)
                .positiveColorRes(dark ? R.color.colorLightBlue : R.color.colorBlue)
                .negativeText(context.getString(R.string.txt_cancel))
                .negativeColorRes(dark ? R.color.colorLightBlue : R.color.colorBlue)
                .backgroundColorRes(dark ? R.color.colorLightBlack : R.color.colorWhite)
                .onNegative((dialog, which) -> dialog.dismiss());
    }

    /**
     * Asks, then deletes the playlist and tells the listener.
     */
    public static void showDeleteLocalPlaylistDialog(Context context, LocalPlaylist localPlaylist, PlaylistDeleteListener listener) {
        themedDialog(context, localPlaylist.getName())
                .content(context.getString(R.string.msj_delete_playlist_question))
                .positiveText(context.getString(R.string.txt_delete))
                .onPositive((dialog, which) -> {
                    // Deletes the playlist row by id; the songs it listed stay in the library.
                    context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                            MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(localPlaylist.getId())});
                    // Called once delete returns, whatever number of rows it removed.
                    if (listener != null) listener.onDeletedPlaylistItem();
                })
                .show();
    }

    /**
     * Asks, then takes the song out of the playlist (the song itself stays) and has the open
     * playlist screen reload.
     */
    public static void showRemoveFromLocalPlaylistDialog(Context context, long audioId, long playlistId) {
        themedDialog(context, context.getString(R.string.txt_remove))
                .content(context.getString(R.string.msj_remove_from_playlist_question))
                .positiveText(context.getString(R.string.txt_remove))
                .onPositive((dialog, which) -> {
                    // Matches by audio id, so every entry of that song in the playlist goes, not
                    // just one.
                    context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                            MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?", new String[]{String.valueOf(audioId)});
                    // The tag is the fragment's simple class name; renaming the class changes it.
                    String[] tags = {LocalPlaylistSongsFragment.class.getSimpleName()};
                    EventBus.getDefault().post(new Data(tags, "updateList"));
                })
                .show();
    }

    /**
     * Asks, then deletes the songs' files and their MediaStore rows; the adapter, when there is
     * one, drops the row at position.
     */
    public void deleteLocalAudioDialog(Context context, LocalAudioAdapter adapter, String title, long[] ids, int position) {
        themedDialog(context, title)
                .content(context.getString(R.string.msj_delete_audio_question))
                .positiveText(context.getString(R.string.txt_delete))
                .onPositive((dialog, which) -> {
                    ContentResolver resolver = context.getContentResolver();
                    for (long id : ids) {
                        // The path is looked up before the row is deleted, since it cannot be
                        // found afterwards.
                        String path = getFilePath(context, id);
                        // With no path the file is left, but the MediaStore row is still removed.
                        if (path != null) new File(path).delete();
                        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + " = ?",
                                new String[]{String.valueOf(id)});
                    }
                    // One adapter row is removed, at position, however many ids were deleted.
                    if (adapter != null) adapter.removeItemPosition(position);
                    Toast.makeText(context, R.string.msj_successful, Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /**
     * Asks for the new title, then the new artist, and writes both into the file's ID3 tag and
     * the song's MediaStore row.
     */
    public void updateID3Tag(Context context, LocalAudio localAudio) {
        // false forbids empty input, so neither title nor artist can be saved blank; each field
        // opens filled with the current value.
        themedDialog(context, context.getString(R.string.txt_edit_title))
                .positiveText(context.getString(R.string.txt_ok))
                .input(context.getString(R.string.txt_edit_title), localAudio.getTitle(), false, (dialog, title) ->
                        themedDialog(context, context.getString(R.string.txt_edit_artist))
                                .positiveText(context.getString(R.string.txt_ok))
                                .input(context.getString(R.string.txt_edit_artist), localAudio.getArtist(), false, (dialog2, artist) ->
                                        writeTags(context, localAudio.getId(), title.toString(), artist.toString()))
                                .show())
                .show();
    }

    private static void writeTags(Context context, long audioId, String title, String artist) {
        try {
            // With no MediaStore row the path is null, new File throws, and the catch shows the
            // failure toast before anything is written.
            File file = new File(getFilePath(context, audioId));
            MusicMetadataSet srcSet = new MyID3().read(file);
            // A file MyID3 cannot read keeps its tag, but the MediaStore row is still updated.
            if (srcSet != null) {
                MusicMetadata meta = new MusicMetadata("name");
                meta.setSongTitle(title);
                meta.setArtist(artist);
                new MyID3().update(file, srcSet, meta);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, title);
            values.put(MediaStore.Audio.Media.ARTIST, artist);
            context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(audioId)});
            Toast.makeText(context, R.string.msj_successful, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, R.string.msj_something_went_wrong, Toast.LENGTH_SHORT).show();
        }
    }
}
