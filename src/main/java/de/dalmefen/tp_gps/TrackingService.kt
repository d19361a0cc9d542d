/*
 * A foreground Android service that keeps location tracking alive, buffers each accepted fix as a
 * row in the local SQLite table "points", and sends the buffered rows to a server in batches.
 * Database writes for uploads, the upload loop and the database close all run on one single-thread
 * executor, so they happen in submission order. onCreate must finish its chain of steps
 * (notification channel, foreground start, location start, wake lock, state flags) before any
 * upload work is queued; any failure there stops the service early. Results and errors are
 * published through TrackingState, which buildNotification turns into the visible status text.
 */
package de.dalmefen.tp_gps

import compat.ChannelHelper

import net.Uploader

import app.gps.track.BackgroundTask
import app.gps.track.TrackDatabase
import app.gps.track.LocationHandler
import app.gps.track.TrackingState
import app.gps.track.LocationRequester
import app.gps.track.TrafficUsage
import app.gps.track.TickTask

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

class TrackingService : Service() {

    companion object {
        const val DEFAULT_INTERVAL_SEC = 3
        const val MIN_INTERVAL_SEC = 1
        const val MAX_INTERVAL_SEC = 3600
        /**
         * Upper bound on rows read and sent per request; a full batch of exactly this size makes
         * the upload loop read the table again.
         */
        private const val MAX_BATCH = 200
        /**
         * Volatile, so a write from the main thread in onCreate or onDestroy is visible to readers
         * on other threads.
         */
        @JvmField
        @Volatile
        var running = false
    }

    /**
     * Assigned in onCreate; any member that touches it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var queue: TrackDatabase
    /**
     * Single-threaded, so the uploads and the queue.close() queued in onDestroy run one after
     * another, never in parallel.
     */
    lateinit var io: ExecutorService
    private lateinit var uploader: Uploader
    val handler = Handler(Looper.getMainLooper())
    /**
     * Guard flag that scheduleUpload sets with compareAndSet, so at most one upload task is handed
     * to io while it is true.
     */
    @JvmField
    val uploading = AtomicBoolean(false)
    /**
     * Wall-clock time of the last fix that passed the interval check; 0 lets the first fix
     * through.
     */
    @JvmField
    var lastSampleTime = 0L
    /**
     * Set when an upload is scheduled; uploadRunnable measures the interval from this start time,
     * not from when the upload finished.
     */
    var lastUploadStart = 0L
    var lastUploadEnd = 0L
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Runs on the main looper; once TrackingState.tracking is false it returns before reposting
     * itself, so the one-second cycle ends there.
     */
    private val uploadRunnable: Runnable = Runnable {
        if (!TrackingState.tracking) return@Runnable

        val now = System.currentTimeMillis()
        val intervalMs = TrackingState.intervalSec * 1000L
        // Upload läuft im Intervall in einem Hintergrundthread, entkoppelt von GPS-Updates.
        if (!uploading.get() && now - lastUploadStart >= intervalMs) {
            // Example: with intervalSec 3 and the last start 2.4 s ago nothing happens; one second
            // later 3.4 s has passed and an upload is scheduled, unless one is still flagged as
            // running.
            scheduleUpload()
        }

        // Immer neu planen; Backlog löst nie bei jeder Sekunde einen neuen Upload aus.
        handler.postDelayed(this.uploadRunnable, 1000L)
    }

    private val tick = TickTask(this, 1)
    private val locationHandler = LocationHandler(0, this)

    /**
     * Drops fixes that arrive sooner than intervalSec after the last kept one, and ignores all
     * fixes while tracking is off.
     */
    private val locationListener = LocationHandler@{ loc: Location ->
        if (!TrackingState.tracking) return@LocationHandler
        val now = System.currentTimeMillis()
        // Example with intervalSec 3: fixes at 0 s, 1.5 s and 3.1 s keep the first and the third;
        // the second is only 1.5 s after the last kept fix.
        if (now - lastSampleTime >= TrackingState.intervalSec * 1000L) {
            lastSampleTime = now
            enqueue(loc)
        }
    }

    override fun onCreate() {
        super.onCreate()
        io = Executors.newSingleThreadExecutor()
        queue = TrackDatabase(this, "gps_queue.db", null, 1)
        uploader = Uploader(4, this)
        // The interval is read from preferences and clamped before any component that reads
        // TrackingState.intervalSec starts.
        TrackingState.intervalSec = storedIntervalSec()

        // Notification channels exist only from Android 8; the channel must be registered before
        // the foreground notification that uses it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelHelper.prepare()
            val channel = ChannelHelper.createChannel()
            ChannelHelper.setVibrationPattern(channel)
            ChannelHelper.enableLights(channel)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
        try {
            val notif = buildNotification()
            // From Android 10 the location foreground-service type is declared, so the service
            // keeps location access while it runs in the foreground.
            val type = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                else -> 0
            }
            // Any exception here, such as a missing location or foreground permission, is reported
            // as "permission" and the service stops before location, wake lock or uploads are
            // started.
            ServiceCompat.startForeground(this, 1001, notif, type)
        } catch (e: Exception) {
            TrackingState.lastError = "permission"
            stopSelf()
            return
        }

        // A false result stops the service the same way; the wake lock has not been taken yet, so
        // nothing has to be released here.
        if (!LocationRequester.startLocation(this, "service")) {
            TrackingState.lastError = "permission"
            stopSelf()
            return
        }

        // Partial WakeLock: GPS und Upload-Engine bleiben auch bei gesperrtem Display aktiv.
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tpgps:tracking").apply {
            // Not reference-counted, so the single release in onDestroy frees the lock however
            // often acquire would be called.
            setReferenceCounted(false)
            acquire()
        }
        // The state flags are set only after every fallible step has succeeded, so running and
        // tracking never show true for a service that stopped itself.
        LocationRequester.pendingRequesters.add(locationHandler)
        running = true
        TrackingState.tracking = true
        TrackingState.lastError = null
        // Queued first on io, so points left in the database are sent before the work queued on
        // the next line runs.
        io.execute { uploadPendingPoints() }
        io.execute(BackgroundTask(this, 0))
        handler.post(tick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command re-reads the stored interval, so a changed setting takes effect
        // without recreating the service; START_STICKY asks the system to restart the service if
        // it is killed.
        TrackingState.intervalSec = storedIntervalSec()
        return START_STICKY
    }

    /**
     * Flags are cleared first, so uploadRunnable and the location listener stop acting before the
     * location source and wake lock are released.
     */
    override fun onDestroy() {
        running = false
        TrackingState.tracking = false
        handler.removeCallbacks(tick)
        LocationRequester.pendingRequesters.remove(locationHandler)
        LocationRequester.stopLocation("service")
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        // Guards the case where onCreate did not get far enough to create the executor; shutdown
        // still lets already queued tasks finish.
        if (::io.isInitialized) {
            // The queue is closed on the I/O thread, after the work already queued there.
            io.execute { queue.close() }
            io.shutdown()
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Writes one row per accepted fix; optional columns stay NULL when the fix or device lacks the
     * value.
     */
    private fun enqueue(loc: Location) {
        val batteryLevel = getBatteryLevel()
        // A count of 0 becomes null, so "sat" is left NULL instead of being stored as 0.
        val satelliteCount = TrackingState.satellites.count { it.usedInFix }.takeIf { it > 0 }
        val values = ContentValues().apply {
            // The stored time is the moment of insertion, not the timestamp carried by the
            // Location.
            put("t", System.currentTimeMillis())
            put("lat", loc.latitude)
            put("lng", loc.longitude)
            if (loc.hasAccuracy()) put("acc", loc.accuracy.toDouble())
            if (loc.hasAltitude()) put("alt", loc.altitude)
            if (loc.hasSpeed()) put("spd", loc.speed.toDouble())
            if (loc.hasBearing()) put("hdg", loc.bearing.toDouble())
            satelliteCount?.let { put("sat", it) }
            batteryLevel?.let { put("bat", it) }
        }
        queue.writableDatabase.insert("points", null, values)
    }

    fun scheduleUpload() {
        // Only the caller that flips the flag from false to true queues work; a concurrent second
        // call returns without queuing anything.
        if (!uploading.compareAndSet(false, true)) return
        lastUploadStart = System.currentTimeMillis()
        io.execute(BackgroundTask(this, 1))
    }

    /**
     * Runs on the io thread; with no stored base_url it returns at once and the points stay
     * buffered.
     */
    fun uploadPendingPoints() {
        val prefs = applicationContext.getSharedPreferences("tpgps", Context.MODE_PRIVATE)
        val baseUrl = prefs.getString("base_url", null) ?: return
        val appVersion = prefs.getString("app_version", "") ?: ""

        while (true) {
            val batch = mutableListOf<Long>()
            val jsonPoints = mutableListOf<JSONObject>()
            // Ordered by id, so the last id in the batch is its largest and the delete below
            // removes exactly the rows that were read, plus none newer.
            queue.readableDatabase.rawQuery(
                "SELECT id, t, lat, lng, acc, alt, spd, hdg, sat, bat FROM points ORDER BY id LIMIT ?",
                arrayOf(MAX_BATCH.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    batch.add(id)
                    val point = JSONObject()
                        .put("t", c.getLong(1))
                        .put("lat", c.getDouble(2))
                        .put("lng", c.getDouble(3))
                    // Each pair maps a JSON key to its cursor column; NULL columns are left out of
                    // the point rather than sent as null.
                    for ((key, index) in listOf("acc" to 4, "alt" to 5, "spd" to 6, "hdg" to 7)) {
                        if (!c.isNull(index)) point.put(key, c.getDouble(index))
                    }
                    for ((key, index) in listOf("sat" to 8, "bat" to 9)) {
                        if (!c.isNull(index)) point.put(key, c.getInt(index))
                    }
                    jsonPoints.add(point)
                }
            }

            // An empty table ends the loop, which is also the exit after a full batch when nothing
            // else was left.
            if (batch.isEmpty()) {
                return
            }

            val body = JSONObject()
                .put("device_id", TrafficUsage.instance.getOrCreateDeviceId(this@TrackingService))
                .put("device_name", TrafficUsage.getDeviceName())
                .put("app_version", appVersion)
                .put("points", JSONArray(jsonPoints))
                .toString()
            // A thrown exception counts as "offline"; the rows are kept and sent by a later
            // upload.
            val (code, respBody) = try {
                uploader.postPoints(baseUrl, body, appVersion)
            } catch (e: Exception) {
                TrackingState.lastUploadOk = false
                TrackingState.lastError = "offline"
                return
            }
            when (code) {
                200 -> {
                    // Example: a batch with ids 5 to 204 deletes every row with id up to 204; rows
                    // inserted meanwhile get higher ids and survive.
                    queue.writableDatabase.delete(
                        "points",
                        "id <= ?",
                        arrayOf(batch.last().toString())
                    )
                    // Locks on TrafficUsage.instance, as its own methods and the usage reply do, so
                    // usage counts from this thread don't interleave with theirs.
                    synchronized(TrafficUsage.instance) {
                        TrafficUsage.recordUsage(this@TrackingService, "pts" to jsonPoints.size.toLong())
                    }
                    TrackingState.lastUploadAt = System.currentTimeMillis()
                    TrackingState.lastUploadOk = true
                    TrackingState.lastError = null
                    TrackingState.lastBatch = jsonPoints.size
                }
                // On 401, 404 or any other code the loop returns at once, so the rows stay in the
                // table for the next attempt.
                401 -> {
                    TrackingState.lastUploadOk = false
                    TrackingState.lastError = "login"
                    return
                }
                404 -> {
                    // Server erreichbar, aber die GPS-Schnittstelle fehlt dort.
                    TrackingState.lastUploadOk = false
                    TrackingState.lastError = "api_missing"
                    return
                }
                else -> {
                    TrackingState.lastUploadOk = false
                    // A non-success body containing "schema_missing" is reported as "schema"; any
                    // other code counts as a general server error.
                    TrackingState.lastError =
                        if (respBody.contains("schema_missing")) "schema" else "server"
                    return
                }
            }

            // Weniger als ein Batch bedeutet, dass der Rückstand abgearbeitet wurde.
            if (batch.size < MAX_BATCH) break
        }
    }

    fun getBatteryLevel(): Int? {
        val manager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val value = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Any reported value outside 0..100 becomes null, so no "bat" value is stored for that
        // point.
        return value.takeIf { it in 0..100 }
    }

    fun buildNotification(): Notification {
        val launch = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_IMMUTABLE is needed because Android 12 and later reject PendingIntents created
        // without a mutability flag.
        val pending = PendingIntent.getActivity(
            this,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Cases are tried in order: an expired login wins over GPS being off, and that wins over
        // upload errors, which are shown only while points are still buffered.
        val content = when {
            TrackingState.lastError == "login" ->
                "Anmeldung abgelaufen – bitte App öffnen"
            !TrackingState.gpsEnabled ->
                "GPS ist ausgeschaltet"
            // Compared with == false, so a null lastUploadOk, meaning no result yet, falls through
            // to the later cases.
            TrackingState.lastUploadOk == false && TrackingState.queueSize > 0 -> {
                val reason = when (TrackingState.lastError) {
                    "schema" -> "Datenbank-Tabelle fehlt"
                    "api_missing" -> "GPS-Schnittstelle fehlt auf dem Server"
                    "server" -> "Server-Fehler"
                    else -> "Offline"
                }
                "$reason – ${TrackingState.queueSize} Punkte im Puffer"
            }
            TrackingState.lastUploadAt > 0 -> {
                // Locale.GERMANY fixes the 24-hour time pattern regardless of the device language.
                val time = SimpleDateFormat("HH:mm:ss", Locale.GERMANY)
                    .format(Date(TrackingState.lastUploadAt))
                "Alle ${TrackingState.intervalSec} s · ${TrackingState.satellites.count { it.usedInFix }} Satelliten · gesendet $time"
            }
            else -> "Alle ${TrackingState.intervalSec} s · warte auf GPS-Signal …"
        }
        val builder = NotificationCompat.Builder(this, "tracking")
            .setContentTitle("TP GPS – Standort wird übertragen")
            .setContentText(content)
            .setSmallIcon(R.drawable.notif)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        builder.setContentIntent(pending)
        // From Android 12 foreground notifications can be deferred by the system; this requests
        // that it be shown at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return builder.build()
    }

    /**
     * Example: a stored 0 becomes 1 and a stored 5000 becomes 3600; a missing value yields 3.
     */
    private fun storedIntervalSec(): Int {
        val prefs = applicationContext.getSharedPreferences("tpgps", Context.MODE_PRIVATE)
        return prefs.getInt("interval_sec", DEFAULT_INTERVAL_SEC)
            .coerceIn(MIN_INTERVAL_SEC, MAX_INTERVAL_SEC)
    }
}
