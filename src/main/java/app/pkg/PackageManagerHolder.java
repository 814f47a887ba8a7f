package app.pkg;

import android.content.pm.PackageManager;

/**
 * Holds the PackageManager that the app.pkg functions query; null until its owner assigns it.
 */
public class PackageManagerHolder {

    public PackageManager packageManager;
}
