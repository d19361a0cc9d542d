/*
 * Drives GpsMethodHandler through Host as the Dart side, checking each method's reply and its
 * effects on the tpgps preferences, TrackingState, CookieStore, the service, the wake lock and
 * location updates. setUp builds a fresh Host, which resets the shared state, and tearDown stops
 * it so no service or activity carries over into the next test.
 */
package de.dalmefen.tp_gps

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import app.gps.channel.GpsMethodHandler
import app.gps.track.LocationRequester
import app.gps.track.TrackingState
import app.gps.track.TrafficUsage
import keyevent.HandledCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowPowerManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GpsMethodHandlerTest {
    private lateinit var host: Host
    /**
     * A getter so each read uses the current host's application, whose preferences the handler
     * writes.
     */
    private val prefs get() = host.app.getSharedPreferences("tpgps", 0)

    @Before
    fun setUp() {
        host = Host()
    }

    @After
    fun tearDown() {
        host.stop()
    }

    private fun start(arguments: Map<String, Any?>) = host.call("start", arguments)

    @Test
    fun startStoresSettingsAndCookiesAndStartsForegroundService() {
        // Host.call follows the service start the handler asks for, so the service exists once the
        // reply is back.
        val reply = start(mapOf(
            "baseUrl" to "http://127.0.0.1:1", "intervalSec" to 7, "appVersion" to "1.2",
            "cookies" to mapOf("session" to "abc")
        ))
        assertEquals(true, reply)
        assertEquals("http://127.0.0.1:1", prefs.getString("base_url", null))
        assertEquals("1.2", prefs.getString("app_version", null))
        assertEquals(mapOf("session" to "abc"), host.call("getCookies"))
        assertNotNull(shadowOf(host.service!!.get()).lastForegroundNotification)
        assertEquals(7, TrackingState.intervalSec)
        // wasEnabled is the flag that stop clears, separate from isRunning.
        assertEquals(true, host.call("isRunning"))
        assertEquals(true, host.call("wasEnabled"))

        // Arguments left out keep the stored values.
        start(mapOf("intervalSec" to 4))
        assertEquals("http://127.0.0.1:1", prefs.getString("base_url", null))
        assertEquals(4, TrackingState.intervalSec)
    }

    @Test
    fun stopClearsFlagAndStopsServiceGpsAndWakeLock() {
        start(mapOf("baseUrl" to "http://127.0.0.1:1"))
        // start holds a wake lock that stop has to release.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(true, host.call("stop"))
        // The handler's stop request made followServiceRequests destroy the service and drop its
        // controller.
        assertNull(host.service)
        assertFalse(TrackingService.running)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // LocationRequester.locationManager is null again, as Host sets it before each test.
        assertNull(LocationRequester.locationManager)
        assertEquals(false, host.call("isRunning"))
        assertEquals(false, host.call("wasEnabled"))
    }

    @Test
    fun setCookiesReplacesAllCookies() {
        // A second setCookies drops a and b instead of merging, and the preference holds the new
        // map as JSON.
        host.call("setCookies", mapOf("cookies" to mapOf("a" to "1", "b" to "2")))
        assertEquals(true, host.call("setCookies", mapOf("cookies" to mapOf("c" to "3"))))
        assertEquals(mapOf("c" to "3"), host.call("getCookies"))
        assertEquals("""{"c":"3"}""", prefs.getString("cookies", null))
    }

    @Test
    fun statusSnapshotIsStreamedWhileListened() {
        // Before start, status still answers, with no tracking and no fix.
        val status = host.call("status") as Map<*, *>
        assertEquals(false, status["tracking"])
        assertNull(status["fix"])

        host.listen()
        // One looper second runs the tick, which streams a status carrying the host's default
        // interval of 3.
        host.tick()
        val streamed = host.streamed as JSONObject
        assertEquals(3, streamed.getInt("intervalSec"))
        host.cancel()
        // Cleared so any later stream event would show; after cancel the tick sends none.
        host.streamed = null
        host.tick()
        assertNull(host.streamed)
    }

    @Test
    fun previewReportsSatellitesAndProvider() {
        assertEquals(true, host.call("startPreview"))
        // Four in view with the first two used; Host gives them svids 1 to 4.
        host.sats(4, 2)
        host.fix(52.5, 13.4, 5.0)
        val status = host.call("status") as Map<*, *>
        assertEquals(4, status["satsInView"])
        assertEquals(2, status["satsUsed"])
        assertEquals(listOf(1, 2, 3, 4), (status["satellites"] as List<*>).map { (it as Map<*, *>)["svid"] })
        assertEquals(5.0, (status["fix"] as Map<*, *>)["acc"])

        // Turning the provider off also empties the satellite list.
        host.gps(false)
        assertEquals(false, TrackingState.gpsEnabled)
        assertEquals(0, TrackingState.satellites.size)
        host.gps(true)
        assertEquals(true, TrackingState.gpsEnabled)

        assertEquals(true, host.call("stopPreview"))
        assertNull(LocationRequester.locationManager)
        // A second stopPreview with nothing running still answers true.
        assertEquals(true, host.call("stopPreview"))

        // Without fine location permission startPreview answers false instead of failing.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(false, host.call("startPreview"))
    }

    @Test
    fun setIntervalIsStoredAndClampedByTheService() {
        assertEquals(true, host.call("setInterval", mapOf("intervalSec" to 10)))
        assertEquals(10, prefs.getInt("interval_sec", 0))
        // With no service running, TrackingState.intervalSec is still the host's 3 after these
        // calls.
        host.call("setInterval", mapOf())
        assertEquals(3, TrackingState.intervalSec)

        // The service clamps the interval: start with 0 gives 1, and a stored 5000 applied by
        // another start command gives 3600.
        start(mapOf("intervalSec" to 0))
        assertEquals(1, TrackingState.intervalSec)
        host.call("setInterval", mapOf("intervalSec" to 5000))
        host.service!!.startCommand(0, 2)
        assertEquals(3600, TrackingState.intervalSec)
    }

    @Test
    fun deviceInfoKeepsIdAndNamesTheDevice() {
        ShadowBuild.setManufacturer("acme")
        ShadowBuild.setModel("X1")
        val info = host.call("deviceInfo") as Map<*, *>
        // id is 32 lowercase hex digits and stays the same on the next call.
        assertTrue((info["id"] as String).matches(Regex("[0-9a-f]{32}")))
        // The manufacturer is capitalised and put before the model, unless the model already
        // begins with that name, as Acme X1 does below.
        assertEquals("Acme X1", info["name"])
        ShadowBuild.setModel("Acme X1")
        assertEquals(mapOf("id" to info["id"], "name" to "Acme X1"), host.call("deviceInfo"))
    }

    @Test
    fun usageReportsCountersPerDay() {
        // tx was never recorded yet is reported as 0.
        TrafficUsage.recordUsage(host.app, "rx" to 5L, "pts" to 2L)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        assertEquals(mapOf(today to mapOf("rx" to 5L, "tx" to 0L, "pts" to 2L)), host.call("usage"))
    }

    @Test
    fun batteryOptimisationIsRequestedAndReported() {
        // The request opens the system settings screen for this package and answers true at once;
        // whether the app is exempt is read from PowerManager.
        assertEquals(true, host.call("requestIgnoreBatteryOptimizations"))
        val intent: Intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals(Uri.parse("package:de.dalmefen.tp_gps"), intent.data)

        assertEquals(false, host.call("isIgnoringBatteryOptimizations"))
        shadowOf(host.app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations("de.dalmefen.tp_gps", true)
        assertEquals(true, host.call("isIgnoringBatteryOptimizations"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Host turns notImplemented into this text.
        assertEquals("not implemented", host.call("vibrate"))
    }

    @Test
    fun keyEventReplyHandsOnHandledFlag() {
        // handled must be the boolean true; false, a null reply and a non-boolean value all give
        // false.
        val replies = listOf(
            JSONObject("""{"handled":true}""") to true,
            JSONObject("""{"handled":false}""") to false,
            null to false,
            JSONObject("""{"handled":"maybe"}""") to false
        )
        for ((reply, expected) in replies) {
            var handled: Boolean? = null
            GpsMethodHandler(GpsMethodHandler(HandledCallback { handled = it })).onKeyEventReply(reply)
            assertEquals(expected, handled)
        }
    }
}
