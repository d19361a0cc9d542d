/*
 * Turns one sampled point into a row of the points table, putting the integer fields as longs and
 * the rest as doubles, then runs a BackgroundTask for the service.
 */
package tasks

import android.content.ContentValues
import app.gps.track.BackgroundTask
import de.dalmefen.tp_gps.TrackingService
import org.json.JSONObject

/**
 * Stores one sampled point in the service's queue table; runs on the service's I/O executor.
 */
class UploadTask(val kind: Int, val service: TrackingService, val point: JSONObject) : Runnable {
    override fun run() {
        // The point's keys are the table's columns; absent keys stay NULL.
        val values = ContentValues()
        // t, sat and bat are read with getLong, so a fractional value there is cut to a whole
        // number.
        for (key in listOf("t", "sat", "bat")) {
            if (point.has(key)) values.put(key, point.getLong(key))
        }
        for (key in listOf("lat", "lng", "acc", "alt", "spd", "hdg")) {
            if (point.has(key)) values.put(key, point.getDouble(key))
        }
        service.queue.writableDatabase.insert("points", null, values)
        // The queue grew outside an upload, so its count is refreshed here.
        BackgroundTask(service, 0).run()
    }
}
