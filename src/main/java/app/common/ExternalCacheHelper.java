/*
 * Passes through the context's external cache directory, which may be null.
 */
package app.common;

import android.content.Context;

import java.io.File;

public class ExternalCacheHelper {

    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

}
