/*
 * Tracks this app's network bytes per day. It keeps the totals as JSON in the "tpgps_usage"
 * preferences, shaped as {"yyyy-MM-dd": {"rx": n, "tx": n}}. updateTrafficUsage, run on every
 * service tick, takes the difference between the current UID counters and the last stored pair,
 * then adds it to today's bucket through recordUsage, which also prunes old days. If the counters
 * read negative, trafficEnabled turns false, and from then on recordTraffic accepts byte counts
 * measured elsewhere. A persistent device id and a display device name are also provided.
 */
package app.gps.track

import android.content.Context
import android.net.TrafficStats
import android.os.Build
import de.dalmefen.tp_gps.TrackingService
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

class TrafficUsage {
    companion object {
        val instance = TrafficUsage()

        /**
         * Volatile so a write from one thread is seen by recordTraffic on another, since the two
         * lock on different instances.
         */
        @Volatile
        var trafficEnabled: Boolean = true
        val sharedInstance = TrafficUsage()

        fun recordUsage(context: Context, vararg entries: Pair<String, Long>) {
            val usage = loadUsage(context)
            // The day key uses the device's default time zone, and Locale.US keeps the digits
            // ASCII.
            val dateKey = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

            val dateObj = usage.optJSONObject(dateKey) ?: JSONObject().also {
                usage.put(dateKey, it)
            }

            for ((key, value) in entries) {
                // optLong gives 0 for a missing key; for example, a stored rx of 1200 plus 300
                // becomes 1500.
                dateObj.put(key, dateObj.optLong(key) + value)
            }

            // drop day buckets older than 70 days
            val cal = Calendar.getInstance()
            cal.add(Calendar.DAY_OF_YEAR, -70)
            val cutoff = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)

            // Zero-padded yyyy-MM-dd strings sort like dates, so string comparison finds the older
            // days.
            val keysToRemove = usage.keys().asSequence().filter { it < cutoff }.toList()
            keysToRemove.forEach { usage.remove(it) }

            context.applicationContext.getSharedPreferences("tpgps_usage", Context.MODE_PRIVATE)
                .edit()
                .putString("buckets", usage.toString())
                .apply()
        }

        /**
         * For manufacturer "abc" and model "ABC 5" the result is "ABC 5"; for model "Q1" it is
         * "Abc Q1".
         */
        fun getDeviceName(): String {
            val manufacturer = Build.MANUFACTURER
            val capitalizedManufacturer = manufacturer.replaceFirstChar {
                it.uppercase(Locale.ROOT)
            }
            val model = Build.MODEL
            return if (model.startsWith(manufacturer, ignoreCase = true)) {
                model
            } else {
                "$capitalizedManufacturer $model"
            }
        }

        fun loadUsage(context: Context): JSONObject {
            // Unparseable stored JSON yields an empty object, and the next save then replaces the
            // stored buckets.
            return try {
                JSONObject(
                    context.applicationContext.getSharedPreferences("tpgps_usage", Context.MODE_PRIVATE)
                        .getString("buckets", "{}") ?: "{}"
                )
            } catch (e: Exception) {
                JSONObject()
            }
        }
    }

    @Synchronized
    fun recordTraffic(service: TrackingService, rx: Long, tx: Long) {
        if (!trafficEnabled) {
            recordUsage(service, "rx" to rx, "tx" to tx)
        }
    }

    @Synchronized
    fun getOrCreateDeviceId(ctx: Context): String {
        val prefs = ctx.applicationContext.getSharedPreferences("tpgps", Context.MODE_PRIVATE)
        val id = prefs.getString("device_id", null)
        if (id != null) {
            return id
        }
        // Removing the dashes leaves 32 hex characters.
        val newId = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString("device_id", newId).apply()
        return newId
    }

    @Synchronized
    fun updateTrafficUsage(ctx: Context) {
        val uid = android.os.Process.myUid()
        val rx = TrafficStats.getUidRxBytes(uid)
        val tx = TrafficStats.getUidTxBytes(uid)

        // A negative value means the platform does not report per-UID counters.
        if (rx < 0 || tx < 0) {
            trafficEnabled = false
            return
        }

        val store = ctx.applicationContext.getSharedPreferences("tpgps_usage", Context.MODE_PRIVATE)
        val lastRx = store.getLong("last_rx", -1L)
        val lastTx = store.getLong("last_tx", -1L)

        // On the first run there is no baseline yet, so only the current values are stored.
        if (lastRx >= 0 && lastTx >= 0) {
            // a counter below its stored value is counted from zero
            val deltaRx = if (rx >= lastRx) rx - lastRx else rx
            val deltaTx = if (tx >= lastTx) tx - lastTx else tx

            if (deltaRx > 0 || deltaTx > 0) {
                recordUsage(ctx, "rx" to deltaRx, "tx" to deltaTx)
            }
        }

        // The baseline is always advanced, even when nothing was recorded.
        store.edit()
            .putLong("last_rx", rx)
            .putLong("last_tx", tx)
            .apply()
    }
}
