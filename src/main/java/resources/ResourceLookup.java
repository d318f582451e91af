package resources;

import android.content.Context;

/** Finds the app's resources by type and name (the decoder's resources live in the app). */
public class ResourceLookup {
    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
