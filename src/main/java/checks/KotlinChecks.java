package checks;

import kotlin.jvm.internal.Intrinsics;

/**
 * The Kotlin null checks that the app.pkg functions call, handed on to the standard library.
 */
public final class KotlinChecks {

    private KotlinChecks() {
    }

    public static void checkParameterNotNull(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void throwUninitialized(String name) {
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }
}
