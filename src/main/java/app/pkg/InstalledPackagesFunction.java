/*
 * Turns the holder's PackageManager list of installed applications or packages, queried with a
 * Flags object, into a new ArrayList in the manager's order. Each element is a_2.G of an
 * ApplicationInfo or a_2.M of a PackageInfo.
 */
package app.pkg;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

/**
 * Lists installed applications (kind 0) or installed packages (any other kind). p1 must be the
 * matching Flags type.
 */
public final class InstalledPackagesFunction implements Function1 {

    /**
     * Only 0 selects applications; any other value expects PackageInfoFlags in p1.
     */
    public final int kind;
    public final PackageManagerHolder context;

    public InstalledPackagesFunction(PackageManagerHolder context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (kind) {
            case 0:
                PackageManager.ApplicationInfoFlags applicationInfoFlags = (PackageManager.ApplicationInfoFlags) p1;
                // A null p1 survives the cast and is rejected here; flags of the other kind fail
                // one line up with ClassCastException.
                Intrinsics.checkNotNullParameter(applicationInfoFlags, "flags");
                PackageManager packageManager = context.packageManager;
                // The manager is read at call time and must already be assigned, or the intrinsic
                // throws UninitializedPropertyAccessException.
                if (packageManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                    throw null;
                }
                Iterable<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(applicationInfoFlags);
                Intrinsics.checkNotNullExpressionValue(installedApplications, "getInstalledApplications(...)");
                // Presized to the result's size when it is a Collection, otherwise to 10.
                ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(installedApplications, 10));
                for (ApplicationInfo applicationInfo : installedApplications) {
                    // A null entry throws here and abandons the whole list instead of adding null.
                    Intrinsics.checkNotNull(applicationInfo);
                    list.add(io.sentry.config.a_2.G(applicationInfo));
                }
                return list;
            default:
                PackageManager.PackageInfoFlags flags = (PackageManager.PackageInfoFlags) p1;
                Intrinsics.checkNotNullParameter(flags, "flags");
                PackageManager packageManager2 = context.packageManager;
                if (packageManager2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                    throw null;
                }
                Iterable<PackageInfo> installedPackages = packageManager2.getInstalledPackages(flags);
                Intrinsics.checkNotNullExpressionValue(installedPackages, "getInstalledPackages(...)");
                // Same shape as the application branch, with a_2.M in place of a_2.G.
                ArrayList list2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(installedPackages, 10));
                for (PackageInfo packageInfo : installedPackages) {
                    Intrinsics.checkNotNull(packageInfo);
                    list2.add(io.sentry.config.a_2.M(packageInfo));
                }
                return list2;
        }
    }
}
