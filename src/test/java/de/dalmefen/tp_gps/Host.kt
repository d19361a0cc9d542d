/*
 * Sets up Robolectric's application with a launched MainActivity and lets a test speak as the Dart
 * side: method calls, status listening, simulated fixes, satellites and GPS switches. Robolectric
 * only records startService and stopService, so call creates and destroys the service itself and
 * keeps its one controller in service; flush, endService and stop rely on it.
 */
package de.dalmefen.tp_gps

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import app.gps.track.CookieStore
import app.gps.track.LocationRequester
import app.gps.track.TrackingState
import messaging.Messenger
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import results.MethodResult
import java.time.Duration

/**
 * Plays Android (Robolectric) and the Dart side around MainActivity and TrackingService, as the
 * example and the tests join them.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val locationManager = app.getSystemService(LocationManager::class.java)
    var service: ServiceController<TrackingService>? = null
    /**
     * Volatile because the status listener writes it on whichever thread streams while the test
     * thread reads it.
     */
    @Volatile
    var streamed: Any? = null
    val activity: MainActivity

    init {
        // The process's state outlives one Robolectric test, so each host starts from defaults.
        TrackingState.lastLocation = null
        TrackingState.satellites = emptyList()
        TrackingState.lastFixTime = 0
        TrackingState.gpsEnabled = true
        TrackingState.intervalSec = 3
        TrackingState.queueSize = 0
        TrackingState.lastError = null
        TrackingState.lastBatch = 0
        TrackingState.lastUploadAt = 0
        TrackingState.lastUploadOk = true
        LocationRequester.locationManager = null
        LocationRequester.requesters.clear()
        LocationRequester.pendingRequesters.clear()
        CookieStore.cookies.clear()
        CookieStore.cookiesLoaded = false
        // Fine location is granted by default; a test can deny it afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Built after the reset so onCreate registers the handlers against clean state; setup
        // takes the activity to resumed.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Sends one method call as the Dart side and returns its reply. */
    fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        // The reply arrives through the callback; one posted to the main looper is still caught
        // because followServiceRequests idles it before returning.
        var reply: Any? = null
        Messenger.instance.invokeMethod(MainActivity.METHOD_CHANNEL, method, arguments, object : MethodResult {
            override fun success(result: Any?) {
                reply = result
            }

            override fun error(code: String, message: String?, details: Any?) {
                // Errors come back as text so a test compares them like any other reply.
                reply = "error $code: $message"
            }

            override fun notImplemented() {
                reply = "not implemented"
            }
        })
        followServiceRequests()
        return reply
    }

    /** Starts or stops TrackingService as the activity asked Android to. */
    fun followServiceRequests() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            // The first start builds and creates the service; later starts reuse the same
            // controller, and each start request runs onStartCommand with start id 1.
            val controller = service ?: Robolectric.buildService(TrackingService::class.java, intent).create()
            service = controller
            controller.startCommand(0, 1)
        }
        // Stops are handled after starts, so a start and a stop in one call leave no service.
        while (shadow.nextStoppedService != null) endService()
        idle()
    }

    fun listen() = Messenger.instance.listen(MainActivity.STATUS_CHANNEL) {
        // Each event arrives as JSON array text; its first element is kept, so streamed holds the
        // latest event.
        streamed = JSONArray(it as String).get(0)
    }

    fun cancel() = Messenger.instance.cancel(MainActivity.STATUS_CHANNEL)

    /** A fix from the GPS provider: lat, lng, then accuracy, altitude, speed and bearing if given. */
    fun fix(vararg values: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = values[0]
            longitude = values[1]
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            // fix(52.5, 13.4, 5.0) sets accuracy 5 and leaves altitude, speed and bearing unset.
            values.getOrNull(2)?.let { accuracy = it.toFloat() }
            values.getOrNull(3)?.let { altitude = it }
            values.getOrNull(4)?.let { speed = it.toFloat() }
            values.getOrNull(5)?.let { bearing = it.toFloat() }
        }
        shadowOf(locationManager).simulateLocation(location)
        idle()
    }

    /** A GNSS status with that many satellites in view, the first ones used in the fix. */
    fun sats(inView: Int, used: Int) {
        val builder = GnssStatus.Builder()
        for (i in 0 until inView) {
            // Satellite i gets svid i + 1, cn0 30 + i, elevation 10·i and azimuth 20·i; sats(4, 2)
            // marks svids 1 and 2 as used.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f + i, 10f * i, 20f * i,
                true, true, i < used, false, 0f, false, 0f)
        }
        shadowOf(locationManager).simulateGnssStatus(builder.build())
        idle()
    }

    fun gps(on: Boolean) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        idle()
    }

    /** Lets real time pass while the main looper runs. */
    fun wait(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        // Real sleep and looper time advance together in 50 ms steps, so the I/O executor and a
        // server get real time while main-looper ticks also run; wait(1.0) is about 20 steps.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper's next second of ticks. */
    fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Waits until the service's I/O executor has run everything queued so far. */
    fun flush() {
        // Throws when no service is running.
        service!!.get().io.submit {}.get()
    }

    fun notificationText(): String? {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Reads posted notification 1001, which changes only when the service reposts it; null if
        // none is posted.
        return shadowOf(manager).getNotification(1001)?.extras?.getString(Notification.EXTRA_TEXT)
    }

    /** Destroys the service once its queued work is done. */
    private fun endService() {
        service?.let {
            // Flushing first lets queued inserts and uploads finish before onDestroy runs.
            flush()
            it.destroy()
        }
        service = null
    }

    fun stop() {
        endService()
        activity.finish()
        // Idles so work posted while finishing runs before the next test.
        idle()
    }

    companion object {
        /** JSON as the Dart side's values: objects become maps, arrays lists. */
        fun dartValue(json: Any?): Any? = when (json) {
            is JSONObject -> json.keys().asSequence().associateWith { dartValue(json.get(it)) }
            is JSONArray -> (0 until json.length()).map { dartValue(json.get(it)) }
            // JSON null becomes Kotlin null; for example {"a":[1,null]} becomes mapOf("a" to
            // listOf(1, null)).
            JSONObject.NULL -> null
            else -> json
        }
    }
}
