/*
 * Robolectric shadow for TrafficStats: every uid gets the static rx and tx a test last set, and
 * those values stay between tests until reset.
 */
package app.gps.track;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** TrafficStats whose counters a test sets; -1 means unsupported. */
@Implements(TrafficStats.class)
public class CountingTrafficStats {
    public static long rx;
    public static long tx;

    @Implementation
    public static long getUidRxBytes(int uid) {
        return rx;
    }

    @Implementation
    public static long getUidTxBytes(int uid) {
        return tx;
    }
}
