// Stand-in for kotlin's Intrinsics, called under a short name.
package D0;

import kotlin.jvm.internal.Intrinsics;

public final class i_2 {
    /** Null-safe equals. */
    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /** Throws for a null parameter, naming it. */
    public static void e(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /** Throws UninitializedPropertyAccessException for the lateinit property of that name. */
    public static void g(String name) {
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }
}
