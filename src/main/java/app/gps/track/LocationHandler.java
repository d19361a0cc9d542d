package app.gps.track;

import android.location.Location;

import de.dalmefen.tp_gps.TrackingService;

import tasks.UploadTask;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Kind 0 samples a location for upload, and any other kind formats one element of the target's
 * string form.
 */
public final class LocationHandler implements Function1<Object, Object> {
    public final int kind;
    public final Object target;

    public LocationHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0:
                    TrackingService trackingService = (TrackingService) this.target;
                    Location location = (Location) obj;
                    Intrinsics.checkNotNullParameter(location, "it");
                    long currentTimeMillis = System.currentTimeMillis();
                    // Converts the interval to milliseconds, e.g. the default 3 s gives 3000.
                    long intervalMs = ((long) TrackingState.intervalSec) * 1000;
                    // The 400 ms slack accepts fixes that arrive a little early, e.g. with 3 s a
                    // fix 2600 ms after the last sample is taken.
                    if (currentTimeMillis - trackingService.lastSampleTime >= intervalMs - 400) {
                        // The stamp is set before the upload is queued, so the next interval
                        // counts from this sample even if the upload fails.
                        trackingService.lastSampleTime = currentTimeMillis;
                        JSONObject point = new JSONObject().put("t", location.getTime()).put("lat", location.getLatitude()).put("lng", location.getLongitude());
                        if (location.hasAccuracy()) {
                            point.put("acc", location.getAccuracy());
                        }
                        if (location.hasAltitude()) {
                            point.put("alt", location.getAltitude());
                        }
                        if (location.hasSpeed()) {
                            // Converts m/s to km/h, e.g. 10 m/s becomes 36.
                            point.put("spd", location.getSpeed() * 3.6);
                        }
                        if (location.hasBearing()) {
                            point.put("hdg", location.getBearing());
                        }
                        List<SatelliteInfo> satellites = TrackingState.satellites;
                        int used = 0;
                        if (!satellites.isEmpty()) {
                            Iterator<SatelliteInfo> iterator = satellites.iterator();
                            while (iterator.hasNext()) {
                                // Only satellites used in the fix are counted, and the check
                                // throws rather than letting the int wrap negative.
                                if (iterator.next().usedInFix && ++used < 0) {
                                    throw new ArithmeticException("Count overflow has happened.");
                                }
                            }
                        }
                        point.put("sat", used);
                        Number batteryLevel = trackingService.getBatteryLevel();
                        if (batteryLevel != null) {
                            point.put("bat", batteryLevel.intValue());
                        }
                        Executor executor = trackingService.io;
                        if (executor == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("io");
                            throw null;
                        }
                        // The point is handed to the I/O executor, so this callback does not wait
                        // on storage or network.
                        executor.execute(new UploadTask(1, trackingService, point));
                        // A further upload is scheduled only while the previous upload succeeded.
                        if (TrackingState.lastUploadOk) {
                            trackingService.scheduleUpload();
                        }
                    }
                    return Unit.INSTANCE;
                default:
                    // An element identical to the target prints as a marker, so a collection that
                    // contains itself does not recurse endlessly.
                    return obj == ((AbstractCollection) this.target) ? "(this Collection)" : String.valueOf(obj);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
