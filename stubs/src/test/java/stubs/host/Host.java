package stubs.host;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;

import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * Stands in for the phone around the app under Robolectric: what a real device would have that
 * Robolectric lacks. setUp() is called by the start command and by every test, inside the
 * Robolectric environment (after the application exists); each step is one method below, so more
 * can be added there.
 */
public final class Host {
    /** The sample songs copied to the phone's music folder. */
    public static final File MUSIC_SAMPLES = new File("stubs/data/music");

    private static MediaStoreProvider mediaStore;

    private Host() {
    }

    public static void setUp() {
        mountStorage();
        copyMusic();
        registerMediaStore();
        registerAlbumArt();
    }

    /** The media provider of the current setUp(). */
    public static MediaStoreProvider mediaStore() {
        return mediaStore;
    }

    /** The phone's external storage is there, as on a phone with a music library. */
    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Copies the sample songs into the public Music folder. Each copy's time is January 1 of its
     * tag's year, so the songs were added on distinct, fixed dates.
     */
    static void copyMusic() {
        File dir = MediaStoreProvider.musicDir();
        dir.mkdirs();
        File[] files = MUSIC_SAMPLES.listFiles();
        if (files == null) throw new IllegalStateException("No sample music in " + MUSIC_SAMPLES.getAbsolutePath());
        for (File sample : files) {
            try {
                File copy = new File(dir, sample.getName());
                Files.copy(sample.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Mp3File mp3 = new Mp3File(sample.getAbsolutePath());
                if (mp3.hasId3v2Tag() && mp3.getId3v2Tag().getYear() != null)
                    copy.setLastModified(LocalDate.of(Integer.parseInt(mp3.getId3v2Tag().getYear()), 1, 1)
                            .atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
            } catch (IOException | com.mpatric.mp3agic.UnsupportedTagException
                    | com.mpatric.mp3agic.InvalidDataException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The MediaStore (authority "media") over the music folder. */
    static void registerMediaStore() {
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * Album covers as ContentResolver.openInputStream gives them (albumart/<album id>). The media
     * provider's own file descriptors cannot be closed on this JDK unless the tests' JVM opens
     * java.io (--add-opens java.base/java.io=ALL-UNNAMED), so the covers are served as streams.
     */
    static void registerAlbumArt() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (long albumId : mediaStore.albumIds()) {
            byte[] art = mediaStore.albumArt(albumId);
            if (art != null)
                Shadows.shadowOf(resolver).registerInputStreamSupplier(
                        Uri.parse("content://media/external/audio/albumart/" + albumId), () -> new ByteArrayInputStream(art));
        }
    }
}
