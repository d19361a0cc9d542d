package app.gps.track;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
    public static volatile List<SatelliteInfo> satellites = s0.o_2.c;
    public static volatile long lastFixTime;
    public static volatile boolean gpsEnabled = true;
    public static volatile int intervalSec = 3;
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
        Object satelliteList = satellites;
        r0.b_2 trackingPair = new r0.b_2("tracking", Boolean.valueOf(tracking));
        r0.b_2 intervalPair = new r0.b_2("intervalSec", Integer.valueOf(intervalSec));
        r0.b_2 gpsPair = new r0.b_2("gpsEnabled", Boolean.valueOf(gpsEnabled));
        // satsInView counts every reported satellite, while satsUsed counts only those used in the
        // fix.
        r0.b_2 inViewPair = new r0.b_2("satsInView", Integer.valueOf(((List) satelliteList).size()));
        int used = 0;
        if (!((Collection) satelliteList).isEmpty()) {
            Iterator iterator = ((Iterable) satelliteList).iterator();
            while (iterator.hasNext()) {
                if (((SatelliteInfo) iterator.next()).usedInFix && ++used < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        r0.b_2 usedPair = new r0.b_2("satsUsed", Integer.valueOf(used));
        // Each satellite becomes a map with its floats widened to Double, in list order.
        ArrayList satelliteMaps = new ArrayList(s0.i_2.s((Iterable) satelliteList));
        Iterator satelliteIterator = ((Iterable) satelliteList).iterator();
        while (satelliteIterator.hasNext()) {
            SatelliteInfo satellite = (SatelliteInfo) satelliteIterator.next();
            satelliteMaps.add(s0.r_2.s(new r0.b_2[] {
                    new r0.b_2("svid", Integer.valueOf(satellite.svid)),
                    new r0.b_2("constellation", Integer.valueOf(satellite.constellation)),
                    new r0.b_2("azimuth", Double.valueOf(satellite.azimuth)),
                    new r0.b_2("elevation", Double.valueOf(satellite.elevation)),
                    new r0.b_2("cn0", Double.valueOf(satellite.cn0)),
                    new r0.b_2("used", Boolean.valueOf(satellite.usedInFix))
            }));
        }
        r0.b_2 satellitesPair = new r0.b_2("satellites", satelliteMaps);
        Map fix;
        if (location != null) {
            fix = s0.r_2.s(new r0.b_2[] {
                    new r0.b_2("lat", Double.valueOf(location.getLatitude())),
                    new r0.b_2("lng", Double.valueOf(location.getLongitude())),
                    new r0.b_2("acc", location.hasAccuracy() ? Double.valueOf(location.getAccuracy()) : null),
                    new r0.b_2("alt", location.hasAltitude() ? Double.valueOf(location.getAltitude()) : null),
                    new r0.b_2("spd", location.hasSpeed() ? Double.valueOf(location.getSpeed() * 3.6) : null),
                    new r0.b_2("hdg", location.hasBearing() ? Double.valueOf(location.getBearing()) : null),
                    new r0.b_2("t", Long.valueOf(location.getTime()))
            });
        } else {
            fix = null;
        }
        r0.b_2 fixPair = new r0.b_2("fix", fix);
        // This is null until the first fix arrives, then the milliseconds since receipt, e.g.
        // received at 10000 and read at 12500 gives 2500.
        Long fixAge = lastFixTime != 0L ? Long.valueOf(System.currentTimeMillis() - lastFixTime) : null;
        return s0.r_2.s(new r0.b_2[] {
                trackingPair,
                intervalPair,
                gpsPair,
                inViewPair,
                usedPair,
                satellitesPair,
                fixPair,
                new r0.b_2("fixAgeMs", fixAge),
                new r0.b_2("queue", Integer.valueOf(queueSize)),
                new r0.b_2("lastUploadAt", Long.valueOf(lastUploadAt)),
                new r0.b_2("lastUploadOk", Boolean.valueOf(lastUploadOk)),
                new r0.b_2("lastError", lastError),
                new r0.b_2("lastBatch", Integer.valueOf(lastBatch)),
                new r0.b_2("battery", Integer.valueOf(battery))
        });
    }
}
