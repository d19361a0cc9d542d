package app.gps.track;

import android.location.GnssStatus;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Publishes every GNSS status update to TrackingState, replacing the whole satellite list rather
 * than editing the one readers may hold.
 */
public final class SatelliteStatusCallback extends GnssStatus.Callback {
    @Override
    public final void onSatelliteStatusChanged(GnssStatus status) {
        Intrinsics.checkNotNullParameter(status, "status");
        int count = status.getSatelliteCount();
        G0.a_2 indices;
        if (count <= Integer.MIN_VALUE) {
            indices = G0.c_2.f;
        } else {
            indices = new G0.c_2(0, count - 1, 1);
        }
        ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
        G0.b_2 indexIterator = (G0.b_2) indices.iterator();
        while (indexIterator.e) {
            // Advance the range iterator by hand
            int index = indexIterator.f;
            if (index == indexIterator.d) {
                if (!indexIterator.e) {
                    throw new NoSuchElementException();
                }
                indexIterator.e = false;
            } else {
                indexIterator.f = indexIterator.c + index;
            }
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
