package stubs.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * Stands in for the phone's app-specific external folder: as on a phone, getExternalFilesDir(type)
 * is <storage root>/Android/data/<package>/files[/type]. Robolectric's own shadow leaves out
 * "files", so the four parents that Helper climbs from it missed the storage root. Registered for
 * every test in src/test/resources/robolectric.properties; Host.setUp() gives the storage root.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ContextImplShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected File getExternalFilesDir(String type) {
        return super.getExternalFilesDir(type == null ? "files" : "files/" + type);
    }
}
