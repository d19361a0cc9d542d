// Stand-in for androidx.core and kotlin-stdlib helpers that the files call under a short name.
package a;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.Closeable;

public final class a_2 {
    /** Permission check, as ContextCompat.checkSelfPermission. */
    public static int d(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /** Closes after use, adding a failure of close to the given cause (kotlin's closeFinally). */
    public static void e(Closeable closeable, Throwable cause) {
        kotlin.io.CloseableKt.closeFinally(closeable, cause);
    }
}
