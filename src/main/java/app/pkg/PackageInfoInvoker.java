/*
 * Performs one PackageManager lookup per call, the one that kind selects, and returns the found
 * info after passing it through an a_2 method: M for packages, R for services, Q for providers, F
 * for receivers and activities. Every branch follows the same order: cast both arguments,
 * null-check them, require an assigned manager, call the lookup, check its result, convert. A name
 * or component the manager cannot find raises NameNotFoundException, which leaves invoke
 * unchanged.
 */
package app.pkg;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function2;

/**
 * One Function2 serving several PackageManager lookups, chosen by kind. p1 and p2 must match that
 * lookup's types, or the cast throws ClassCastException. These Flags-object overloads exist only
 * from API level 33.
 */
public final class PackageInfoInvoker implements Function2 {

    /**
     * 0 and 2 get package info by name, 1 a service, 3 a provider, 4 a receiver, and any other
     * value an activity; p1 is a String for 0 and 2 and a ComponentName for the rest.
     */
    public final int kind;
    /**
     * A shared holder read inside invoke, so a manager assigned after construction is still used.
     */
    public final PackageManagerHolder context;

    public PackageInfoInvoker(PackageManagerHolder context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        try {
            switch (kind) {
                case 0:
                    // A null argument passes the cast and is rejected by the checkNotNullParameter
                    // calls below.
                    String packageName = (String) p1;
                    // Both casts run before the null checks, so a wrong-typed p2 throws
                    // ClassCastException even when p1 is null.
                    PackageManager.PackageInfoFlags flags = (PackageManager.PackageInfoFlags) p2;
                    Intrinsics.checkNotNullParameter(packageName, "packageName");
                    Intrinsics.checkNotNullParameter(flags, "flags");
                    PackageManager packageManager = context.packageManager;
                    // context.packageManager must be assigned before any invoke. If
                    // throwUninitializedPropertyAccessException ever returned, throw null would
                    // still end this case with a NullPointerException instead of calling into a
                    // null manager.
                    if (packageManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                        throw null;
                    }
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
                    // Stops a null from the platform call with a NullPointerException naming
                    // getPackageInfo before a_2.M receives it.
                    Intrinsics.checkNotNullExpressionValue(packageInfo, "getPackageInfo(...)");
                    return io.sentry.config.a_2.M(packageInfo);
                case 1:
                    ComponentName componentName = (ComponentName) p1;
                    PackageManager.ComponentInfoFlags componentInfoFlags = (PackageManager.ComponentInfoFlags) p2;
                    Intrinsics.checkNotNullParameter(componentName, "componentName");
                    Intrinsics.checkNotNullParameter(componentInfoFlags, "flags");
                    PackageManager packageManager2 = context.packageManager;
                    if (packageManager2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                        throw null;
                    }
                    // Uses the ComponentInfoFlags overload; an unknown component throws
                    // NameNotFoundException, which is caught at the bottom.
                    ServiceInfo serviceInfo = packageManager2.getServiceInfo(componentName, componentInfoFlags);
                    Intrinsics.checkNotNullExpressionValue(serviceInfo, "getServiceInfo(...)");
                    return io.sentry.config.a_2.R(serviceInfo);
                case 2:
                    // Same lookup and conversion as case 0, so kinds 0 and 2 run identical calls
                    // for the same arguments.
                    String packageName2 = (String) p1;
                    PackageManager.PackageInfoFlags flags2 = (PackageManager.PackageInfoFlags) p2;
                    Intrinsics.checkNotNullParameter(packageName2, "packageName");
                    Intrinsics.checkNotNullParameter(flags2, "flags");
                    PackageManager packageManager3 = context.packageManager;
                    if (packageManager3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                        throw null;
                    }
                    PackageInfo packageInfo2 = packageManager3.getPackageInfo(packageName2, flags2);
                    Intrinsics.checkNotNullExpressionValue(packageInfo2, "getPackageInfo(...)");
                    return io.sentry.config.a_2.M(packageInfo2);
                case 3:
                    ComponentName componentName2 = (ComponentName) p1;
                    PackageManager.ComponentInfoFlags componentInfoFlags2 = (PackageManager.ComponentInfoFlags) p2;
                    Intrinsics.checkNotNullParameter(componentName2, "componentName");
                    Intrinsics.checkNotNullParameter(componentInfoFlags2, "flags");
                    PackageManager packageManager4 = context.packageManager;
                    if (packageManager4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                        throw null;
                    }
                    // Provider lookup by component; the result goes through a_2.Q, the same method
                    // the other classes here use for ProviderInfo.
                    ProviderInfo providerInfo = packageManager4.getProviderInfo(componentName2, componentInfoFlags2);
                    Intrinsics.checkNotNullExpressionValue(providerInfo, "getProviderInfo(...)");
                    return io.sentry.config.a_2.Q(providerInfo);
                case 4:
                    ComponentName componentName3 = (ComponentName) p1;
                    PackageManager.ComponentInfoFlags componentInfoFlags3 = (PackageManager.ComponentInfoFlags) p2;
                    Intrinsics.checkNotNullParameter(componentName3, "componentName");
                    Intrinsics.checkNotNullParameter(componentInfoFlags3, "flags");
                    PackageManager packageManager5 = context.packageManager;
                    if (packageManager5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                        throw null;
                    }
                    // Receivers are returned as ActivityInfo and, like activities in the default
                    // case, go through a_2.F.
                    ActivityInfo receiverInfo = packageManager5.getReceiverInfo(componentName3, componentInfoFlags3);
                    Intrinsics.checkNotNullExpressionValue(receiverInfo, "getReceiverInfo(...)");
                    return io.sentry.config.a_2.F(receiverInfo);
                default:
                    ComponentName componentName4 = (ComponentName) p1;
                    PackageManager.ComponentInfoFlags componentInfoFlags4 = (PackageManager.ComponentInfoFlags) p2;
                    Intrinsics.checkNotNullParameter(componentName4, "componentName");
                    Intrinsics.checkNotNullParameter(componentInfoFlags4, "flags");
                    PackageManager packageManager6 = context.packageManager;
                    if (packageManager6 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                        throw null;
                    }
                    ActivityInfo activityInfo = packageManager6.getActivityInfo(componentName4, componentInfoFlags4);
                    Intrinsics.checkNotNullExpressionValue(activityInfo, "getActivityInfo(...)");
                    return io.sentry.config.a_2.F(activityInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Catches the lookup failure from whichever branch ran and lets the same exception
            // object out, so callers can catch NameNotFoundException by type although invoke
            // declares no checked exception.
            throw rethrow(e);
        }
    }

    // rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so no cast happens at run time and thrown leaves as
        // its own type; the RuntimeException return type lets callers write throw rethrow(e) to
        // end a branch.
        throw (T) thrown;
    }
}
