package app.gps.track;

import android.location.Location;

import de.dalmefen.tp_gps.TrackingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Holds state shared across threads. Each field is volatile on its own, but related fields are not
 * updated together atomically.
 */
public abstract class TrackingState {
    public static volatile Location lastLocation;
    /**
     * Writers replace this list as a whole, so a reader holding a reference keeps seeing a
     * consistent list.
     */
    public static volatile List<SatelliteInfo> satellites = CollectionsKt.emptyList();
    public static volatile long lastFixTime;
    public static volatile boolean gpsEnabled = true;
    public static volatile int intervalSec = TrackingService.DEFAULT_INTERVAL_SEC;
    public static volatile boolean tracking;
    public static volatile int battery = -1;
    public static volatile int queueSize;
    public static volatile String lastError;
    public static volatile int lastBatch;
    public static volatile long lastUploadAt;
    public static volatile boolean lastUploadOk = true;

    public static Map snapshot() {
        // Each volatile is read once, so the counts, the satellite entries and the fix all come
        // from the same values.
        Location location = lastLocation;
        List<SatelliteInfo> satelliteList = satellites;
        Pair trackingPair = new Pair("tracking", Boolean.valueOf(tracking));
        Pair intervalPair = new Pair("intervalSec", Integer.valueOf(intervalSec));
        Pair gpsPair = new Pair("gpsEnabled", Boolean.valueOf(gpsEnabled));
        // satsInView counts every reported satellite, while satsUsed counts only those used in the
        // fix.
        Pair inViewPair = new Pair("satsInView", Integer.valueOf(satelliteList.size()));
        int used = 0;
        if (!satelliteList.isEmpty()) {
            Iterator<SatelliteInfo> iterator = satelliteList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().usedInFix && ++used < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        Pair usedPair = new Pair("satsUsed", Integer.valueOf(used));
        // Each satellite becomes a map with its floats widened to Double, in list order.
        ArrayList satelliteMaps = new ArrayList(CollectionsKt.collectionSizeOrDefault(satelliteList, 10));
        Iterator<SatelliteInfo> satelliteIterator = satelliteList.iterator();
        while (satelliteIterator.hasNext()) {
            SatelliteInfo satellite = satelliteIterator.next();
            satelliteMaps.add(MapsKt.mapOf(new Pair[] {
                    new Pair("svid", Integer.valueOf(satellite.svid)),
                    new Pair("constellation", Integer.valueOf(satellite.constellation)),
                    new Pair("azimuth", Double.valueOf(satellite.azimuth)),
                    new Pair("elevation", Double.valueOf(satellite.elevation)),
                    new Pair("cn0", Double.valueOf(satellite.cn0)),
                    new Pair("used", Boolean.valueOf(satellite.usedInFix))
            }));
        }
        Pair satellitesPair = new Pair("satellites", satelliteMaps);
        Map fix;
        if (location != null) {
            fix = MapsKt.mapOf(new Pair[] {
                    new Pair("lat", Double.valueOf(location.getLatitude())),
                    new Pair("lng", Double.valueOf(location.getLongitude())),
                    new Pair("acc", location.hasAccuracy() ? Double.valueOf(location.getAccuracy()) : null),
                    new Pair("alt", location.hasAltitude() ? Double.valueOf(location.getAltitude()) : null),
                    new Pair("spd", location.hasSpeed() ? Double.valueOf(location.getSpeed() * 3.6) : null),
                    new Pair("hdg", location.hasBearing() ? Double.valueOf(location.getBearing()) : null),
                    new Pair("t", Long.valueOf(location.getTime()))
            });
        } else {
            fix = null;
        }
        Pair fixPair = new Pair("fix", fix);
        // This is null until the first fix arrives, then the milliseconds since receipt, e.g.
        // received at 10000 and read at 12500 gives 2500.
        Long fixAge = lastFixTime != 0L ? Long.valueOf(System.currentTimeMillis() - lastFixTime) : null;
        return MapsKt.mapOf(new Pair[] {
                trackingPair,
                intervalPair,
                gpsPair,
                inViewPair,
                usedPair,
                satellitesPair,
                fixPair,
                new Pair("fixAgeMs", fixAge),
                new Pair("queue", Integer.valueOf(queueSize)),
                new Pair("lastUploadAt", Long.valueOf(lastUploadAt)),
                new Pair("lastUploadOk", Boolean.valueOf(lastUploadOk)),
                new Pair("lastError", lastError),
                new Pair("lastBatch", Integer.valueOf(lastBatch)),
                new Pair("battery", Integer.valueOf(battery))
        });
    }
}
