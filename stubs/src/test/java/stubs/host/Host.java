package stubs.host;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.android.gms.ads.MobileAds;
import com.mpatric.mp3agic.Mp3File;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Servers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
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
        newProcess();
        mountStorage();
        copyMusic();
        registerMediaStore();
        registerAlbumArt();
        mediaScanner();
        grantStorage();
        installVKApp();
        describeMedia();
        Servers.start();
    }

    /** The VK app, whose presence the app's config checks (its "pluginIds"). */
    public static final String VK_APP = "com.vkontakte.android";

    /** The media provider of the current setUp(). */
    public static MediaStoreProvider mediaStore() {
        return mediaStore;
    }

    /**
     * The phone's external storage is there, as on a phone with a music library: one storage root
     * holds the public folders (Music, Download) and the app's own Android/data/<package>/files.
     */
    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Path root = RuntimeEnvironment.getTempDirectory().createIfNotExists("storage");
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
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
     * The phone's media scanner, which Robolectric lacks: a file named by an
     * ACTION_MEDIA_SCANNER_SCAN_FILE broadcast makes the MediaStore read the music folder again.
     */
    static void mediaScanner() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unlike a phone's scanner, which reads only the file the broadcast names, this
                // ignores the intent and reads the whole music folder again.
                mediaStore.scan();
            }
        }, filter);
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

    /** The user has granted the storage permissions the app asks for. */
    static void grantStorage() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The phone has the VK app installed. */
    static void installVKApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = VK_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = VK_APP;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Robolectric's MediaPlayer plays nothing: each source it is given gets the real length of its
     * MP3 (a MediaStore song, a file, or a file of the replacement servers' file host).
     */
    static void describeMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int length = lengthMs(ReflectionHelpers.getField(source, "dataSource"));
            return length < 0 ? null : new ShadowMediaPlayer.MediaInfo(length, 10);
        });
    }

    static int lengthMs(String source) {
        try {
            File file;
            if (source.startsWith("content://media/")) {
                try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(source),
                        new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
                    if (c == null || !c.moveToFirst()) return -1;
                    file = new File(c.getString(0));
                }
            } else if (source.startsWith("http")) {
                file = File.createTempFile("source", ".mp3");
                file.deleteOnExit();
                try (InputStream in = new URL(source).openStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                file = new File(source);
            }
            return (int) new Mp3File(file.getAbsolutePath()).getLengthInMilliseconds();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Robolectric gives each test a new application but keeps the classes loaded, so the app's
     * static state (singletons, the playing service, EventBus subscribers) is emptied here, as a
     * new process of the app would have it. App's own statics were just set by the new App.
     */
    static void newProcess() {
        try (Stream<Path> files = Files.walk(Paths.get("target/classes/com/valnerix/android"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = Paths.get("target/classes").relativize(file).toString();
                if (!name.endsWith(".class") || name.contains("/R$") || name.endsWith("/R.class")
                        || name.contains("/app/")) continue;
                Class<?> type = Class.forName(name.replace(".class", "").replace('/', '.'), false, Host.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.isSynthetic()) continue;
                    field.setAccessible(true);
                    Class<?> kind = field.getType();
                    field.set(null, kind == boolean.class ? (Object) false : kind == char.class ? (Object) '\0'
                            : kind.isPrimitive() ? (Object) (byte) 0 : null);
                }
            }
            ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
            // The ad SDK stand-in of a new process has no ad waiting and no rewarded video yet.
            ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(MobileAds.class, "PENDING")).clear();
            ReflectionHelpers.setStaticField(MobileAds.class, "rewardedVideoAd", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
