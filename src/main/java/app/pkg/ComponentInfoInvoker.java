/*
 * Looks up a service, provider, receiver or activity by ComponentName and int flags through the
 * holder's PackageManager, with kind choosing the lookup, and returns what an a_2 method makes of
 * the found info. These are the int-flags overloads, unlike the Flags-object lookups in the other
 * classes of this package. A component the manager does not know raises NameNotFoundException,
 * which leaves invoke unwrapped.
 */
package app.pkg;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function2;

public final class ComponentInfoInvoker implements Function2 {

    /**
     * 0 service, 1 provider, 2 receiver; every other value, negatives included, takes the activity
     * branch.
     */
    public final int kind;
    public final PackageManagerHolder context;

    public ComponentInfoInvoker(PackageManagerHolder context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        try {
            switch (kind) {
                case 0:
                    ComponentName componentName = (ComponentName) p1;
                    // p2 is unboxed before the name check: a null p2 throws NullPointerException
                    // and a non-Integer throws ClassCastException, both before componentName is
                    // checked.
                    int intValue = ((Integer) p2).intValue();
                    Intrinsics.checkNotNullParameter(componentName, "componentName");
                    PackageManager packageManager = context.packageManager;
                    // The manager is read from the holder on each call, so it must be assigned
                    // before invoke; while it is still null the intrinsic throws
                    // UninitializedPropertyAccessException.
                    if (packageManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                        throw null;
                    }
                    ServiceInfo serviceInfo = packageManager.getServiceInfo(componentName, intValue);
                    // Stops a null from the platform call with an exception naming getServiceInfo
                    // before a_2 receives it.
                    Intrinsics.checkNotNullExpressionValue(serviceInfo, "getServiceInfo(...)");
                    return io.sentry.config.a_2.R(serviceInfo);
                case 1:
                    ComponentName componentName2 = (ComponentName) p1;
                    int intValue2 = ((Integer) p2).intValue();
                    Intrinsics.checkNotNullParameter(componentName2, "componentName");
                    PackageManager packageManager2 = context.packageManager;
                    if (packageManager2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                        throw null;
                    }
                    ProviderInfo providerInfo = packageManager2.getProviderInfo(componentName2, intValue2);
                    Intrinsics.checkNotNullExpressionValue(providerInfo, "getProviderInfo(...)");
                    return io.sentry.config.a_2.Q(providerInfo);
                case 2:
                    ComponentName componentName3 = (ComponentName) p1;
                    int intValue3 = ((Integer) p2).intValue();
                    Intrinsics.checkNotNullParameter(componentName3, "componentName");
                    PackageManager packageManager3 = context.packageManager;
                    if (packageManager3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                        throw null;
                    }
                    ActivityInfo receiverInfo = packageManager3.getReceiverInfo(componentName3, intValue3);
                    Intrinsics.checkNotNullExpressionValue(receiverInfo, "getReceiverInfo(...)");
                    // Receivers come back as ActivityInfo, so this case and the default both pass
                    // through a_2.F.
                    return io.sentry.config.a_2.F(receiverInfo);
                default:
                    ComponentName componentName4 = (ComponentName) p1;
                    int intValue4 = ((Integer) p2).intValue();
                    Intrinsics.checkNotNullParameter(componentName4, "componentName");
                    PackageManager packageManager4 = context.packageManager;
                    if (packageManager4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                        throw null;
                    }
                    ActivityInfo activityInfo = packageManager4.getActivityInfo(componentName4, intValue4);
                    Intrinsics.checkNotNullExpressionValue(activityInfo, "getActivityInfo(...)");
                    return io.sentry.config.a_2.F(activityInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException from any branch leaves here as the same exception object, not
            // wrapped.
            throw rethrow(e);
        }
    }

    // rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so thrown keeps its own type; the RuntimeException
        // return type lets a catch block end with throw rethrow(e).
        throw (T) thrown;
    }
}
