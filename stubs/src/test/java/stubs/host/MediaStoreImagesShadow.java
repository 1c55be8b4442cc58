package stubs.host;

import android.provider.MediaStore;

import org.robolectric.annotation.Implements;

/**
 * Stands in for the phone's MediaStore.Images.Media: Robolectric's own shadow makes getBitmap give a
 * blank 100x100 bitmap whatever the URI holds. This shadow implements nothing, so the framework's
 * own getBitmap runs, decoding what the ContentResolver opens (the MediaStore stand-in's album art),
 * as on a phone. Registered for every test in src/test/resources/robolectric.properties.
 */
@Implements(MediaStore.Images.Media.class)
public class MediaStoreImagesShadow {
}
