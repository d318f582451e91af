// Stand-in for the device's content resolver (Robolectric's shadow), made to refuse as Android does:
// releasing a persisted URI grant that was never taken throws SecurityException, and the list of
// grants is a copy.
package com.alrolio.console;

import android.content.ContentResolver;
import android.content.UriPermission;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class DeviceContentResolver extends ShadowContentResolver {
    @Implementation
    @Override
    protected void releasePersistableUriPermission(Uri uri, int modeFlags) {
        boolean granted = false;
        for (UriPermission permission : getPersistedUriPermissions()) granted |= permission.getUri().equals(uri);
        if (!granted) throw new SecurityException("No persistable permission grants found for " + uri);
        super.releasePersistableUriPermission(uri, modeFlags);
    }

    @Implementation
    @Override
    protected List<UriPermission> getPersistedUriPermissions() {
        return new ArrayList<>(super.getPersistedUriPermissions());
    }
}
