/*
 * Runs one of three PackageManager queries fixed at construction by kind and argument, taking the
 * Flags object as invoke's only parameter. The queries are archive info for a file path, the
 * provider resolved for an authority, or the packages holding given permissions. Single results
 * pass through a_2.M or a_2.Q and come back as null when the manager returns null. The permissions
 * query returns a new list of a_2.M results.
 */
package app.pkg;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

/**
 * The argument field holds a different type per kind: a String archive path (0), a String
 * authority (1), or a String[] of permissions (any other). A mismatched value throws
 * ClassCastException when cast.
 */
public final class PackageArchiveFunction implements Function1 {

    /**
     * Fixed per instance together with argument; values other than 0 and 1, negatives included,
     * all run the permissions query.
     */
    public final int kind;
    public final PackageManagerHolder context;
    public final Serializable argument;

    public PackageArchiveFunction(PackageManagerHolder context, Serializable argument, int kind) {
        this.kind = kind;
        this.context = context;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (kind) {
            case 0:
                String archivePath = (String) argument;
                // Kind 0 and the default need PackageInfoFlags in p1, while kind 1 needs
                // ComponentInfoFlags.
                PackageManager.PackageInfoFlags packageInfoFlags = (PackageManager.PackageInfoFlags) p1;
                // Only the flags are null-checked; argument goes to the manager unchecked in every
                // branch.
                Intrinsics.checkNotNullParameter(packageInfoFlags, "flags");
                PackageManager packageManager = context.packageManager;
                if (packageManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                    throw null;
                }
                PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(archivePath, packageInfoFlags);
                // A null from the manager is returned as is rather than passed to a_2.M.
                return packageArchiveInfo != null ? io.sentry.config.a_2.M(packageArchiveInfo) : null;
            case 1:
                String authority = (String) argument;
                PackageManager.ComponentInfoFlags componentInfoFlags = (PackageManager.ComponentInfoFlags) p1;
                Intrinsics.checkNotNullParameter(componentInfoFlags, "flags");
                PackageManager packageManager2 = context.packageManager;
                if (packageManager2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                    throw null;
                }
                ProviderInfo resolveContentProvider = packageManager2.resolveContentProvider(authority, componentInfoFlags);
                // A null resolution is likewise returned as null, not converted.
                return resolveContentProvider != null ? io.sentry.config.a_2.Q(resolveContentProvider) : null;
            default:
                String[] permissions = (String[]) argument;
                PackageManager.PackageInfoFlags flags = (PackageManager.PackageInfoFlags) p1;
                Intrinsics.checkNotNullParameter(flags, "flags");
                PackageManager packageManager3 = context.packageManager;
                if (packageManager3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                    throw null;
                }
                Iterable<PackageInfo> packagesHoldingPermissions = packageManager3.getPackagesHoldingPermissions(permissions, flags);
                Intrinsics.checkNotNullExpressionValue(packagesHoldingPermissions, "getPackagesHoldingPermissions(...)");
                // Each PackageInfo becomes one a_2.M result in a fresh list sized from the result;
                // a null entry throws and drops the list.
                ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(packagesHoldingPermissions, 10));
                for (PackageInfo packageInfo : packagesHoldingPermissions) {
                    Intrinsics.checkNotNull(packageInfo);
                    list.add(io.sentry.config.a_2.M(packageInfo));
                }
                return list;
        }
    }
}
