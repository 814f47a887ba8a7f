/*
 * Lists the content providers the holder's PackageManager reports through queryContentProviders.
 * It passes packageName and intFlags as the process name and uid, along with the
 * ComponentInfoFlags given to invoke, and returns a new list of a_2.Q results.
 */
package app.pkg;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

public final class ProviderQueryFunction implements Function1 {

    public final PackageManagerHolder context;
    public final String packageName;
    public final Integer intFlags;

    public ProviderQueryFunction(
            PackageManagerHolder context,
            String packageName,
            Integer intFlags) {
        this.context = context;
        this.packageName = packageName;
        this.intFlags = intFlags;
    }

    @Override
    public final Object invoke(Object p1) {
        PackageManager.ComponentInfoFlags flags = (PackageManager.ComponentInfoFlags) p1;
        Intrinsics.checkNotNullParameter(flags, "flags");
        PackageManager packageManager = context.packageManager;
        if (packageManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("packageManager");
            throw null;
        }
        // intFlags is unboxed for the uid, so a null Integer throws NullPointerException; a null
        // result is returned as null rather than an empty list.
        Iterable query = packageManager.queryContentProviders(packageName, intFlags, flags);
        if (query == null)
            return null;
        ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(query, 10));
        for (Object e : query) {
            // A null entry throws instead of being added.
            Intrinsics.checkNotNull(e);
            list.add(io.sentry.config.a_2.Q((ProviderInfo) e));
        }
        return list;
    }
}
