package app.gps.track;

import android.location.GnssStatus;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

/**
 * Publishes every GNSS status update to TrackingState, replacing the whole satellite list rather
 * than editing the one readers may hold.
 */
public final class SatelliteStatusCallback extends GnssStatus.Callback {
    @Override
    public final void onSatelliteStatusChanged(GnssStatus status) {
        Intrinsics.checkNotNullParameter(status, "status");
        int count = status.getSatelliteCount();
        IntProgression indices;
        if (count <= Integer.MIN_VALUE) {
            indices = IntRange.Companion.getEMPTY();
        } else {
            indices = new IntRange(0, count - 1);
        }
        ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
        IntIterator indexIterator = indices.iterator();
        while (indexIterator.hasNext()) {
            int index = indexIterator.nextInt();
            // Every field comes from the same status and index, so each entry describes one
            // satellite.
            list.add(new SatelliteInfo(status.getSvid(index), status.getConstellationType(index), status.getAzimuthDegrees(index), status.getElevationDegrees(index), status.getCn0DbHz(index), status.usedInFix(index)));
        }
        TrackingState.satellites = list;
    }

    /**
     * When GNSS stops, the list is cleared so stale satellites are not reported.
     */
    @Override
    public final void onStopped() {
        TrackingState.satellites = CollectionsKt.emptyList();
    }
}
