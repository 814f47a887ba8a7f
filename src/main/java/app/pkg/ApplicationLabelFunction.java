/*
 * Resolves an installed application's display label from a package name and ApplicationInfoFlags
 * through the holder's PackageManager, replies with it as a String on the Flutter result, and
 * returns Unit to its caller.
 */
package app.pkg;

import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

public final class ApplicationLabelFunction implements Function2 {

    public final MethodChannel.Result result;
    public final PackageManagerHolder context;

    public ApplicationLabelFunction(MethodChannel.Result result, PackageManagerHolder context) {
        this.result = result;
        this.context = context;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        try {
            String packageName = (String) p1;
            PackageManager.ApplicationInfoFlags flags = (PackageManager.ApplicationInfoFlags) p2;
            Intrinsics.checkNotNullParameter(packageName, "packageName");
            Intrinsics.checkNotNullParameter(flags, "flags");
            PackageManager packageManager = context.packageManager;
            // context.packageManager must be assigned before invoke; while it is null the Kotlin
            // intrinsic throws UninitializedPropertyAccessException, so the throw null is never
            // reached.
            if (packageManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("packageManager");
                throw null;
            }
            // An unknown package makes getApplicationInfo throw NameNotFoundException, which skips
            // result.success, so this call sends no reply.
            CharSequence applicationLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, flags));
            result.success(applicationLabel.toString());
            return Unit.INSTANCE;
        } catch (PackageManager.NameNotFoundException e) {
            throw rethrow(e);
        }
    }

    // rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
