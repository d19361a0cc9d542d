/*
 * Runs TrackingService through Host against a real HTTP server on a loopback port: fixes go in,
 * batches come out as requests the server records, and the tests check bodies, cookies, queue,
 * TrafficUsage, error states and notification text. Status, body and Set-Cookie headers are fields
 * a test changes between uploads, host.flush waits for the I/O work before each check, and times
 * like lastSampleTime and lastUploadStart are moved back by hand to pass the service's waits.
 */
package de.dalmefen.tp_gps

import android.app.Notification
import android.app.NotificationManager
import android.os.BatteryManager
import app.gps.track.CookieStore
import app.gps.track.TrackingState
import app.gps.track.TrafficUsage
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    /** One request the GPS API got: its Cookie header and JSON body. */
    class Request(val cookie: String?, val body: JSONObject)

    /**
     * Filled on the server's threads, so adds are synchronized; tests read it after host.flush.
     */
    private val requests = mutableListOf<Request>()
    /**
     * Volatile because the server's threads read what the test sets.
     */
    @Volatile private var code = 200
    @Volatile private var reply = """{"ok":true}"""
    @Volatile private var setCookies = listOf<String>()
    /**
     * Port 0 lets the system pick a free port, read back as server.address.port; every path gets
     * this handler.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = JSONObject(String(exchange.requestBody.readBytes()))
            synchronized(requests) { requests.add(Request(exchange.requestHeaders.getFirst("Cookie"), body)) }
            setCookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
            val bytes = reply.toByteArray()
            // A length of -1 sends no body, which is how an empty reply is answered.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private lateinit var host: Host
    private val service get() = host.service!!.get()
    private val today get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Before
    fun setUp() {
        host = Host()
        // Battery at 80% so points carry bat 80.
        shadowOf(host.app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
    }

    @After
    fun tearDown() {
        host.stop()
        server.stop(0)
    }

    private fun startTracking(intervalSec: Int = 1, cookies: Map<String, String> = mapOf("session" to "abc")) {
        host.call("start", mapOf(
            "baseUrl" to "http://127.0.0.1:${server.address.port}",
            "intervalSec" to intervalSec,
            "appVersion" to "2.0",
            "cookies" to cookies
        ))
    }

    /**
     * Builds a notification from the current state, unlike host.notificationText, which reads the
     * one last posted.
     */
    private fun notificationText() = service.buildNotification().extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun fixAtIntervalIsStoredAndSentInOneBatch() {
        startTracking()
        // Speed 10 m/s is sent as spd 36.0, that is 10 × 3.6 km/h.
        host.fix(52.52, 13.405, 5.0, 34.0, 10.0, 90.0)
        host.flush()

        val request = requests.single()
        assertEquals("session=abc", request.cookie)
        val device = host.call("deviceInfo") as Map<*, *>
        assertEquals(device["id"], request.body.getString("device_id"))
        assertEquals(device["name"], request.body.getString("device_name"))
        assertEquals("2.0", request.body.getString("app_version"))
        val point = request.body.getJSONArray("points").getJSONObject(0)
        assertEquals(13.405, point.getDouble("lng"), 1e-9)
        assertEquals(36.0, point.getDouble("spd"), 1e-4)
        assertEquals(80, point.getInt("bat"))
        // A successful upload empties both the queue and its count.
        assertEquals(0, TrackingState.queueSize)
        assertEquals(0, service.queue.pointCount)
        // Robolectric has no TrafficStats, so the uploader's own byte counts are filed.
        val usage = TrafficUsage.loadUsage(host.app).getJSONObject(today)
        assertEquals(1, usage.getLong("pts"))
        // Both bodies are ASCII, so their lengths in chars equal the byte counts.
        assertEquals(reply.length.toLong(), usage.getLong("rx"))
        assertEquals(request.body.toString().length.toLong(), usage.getLong("tx"))
    }

    @Test
    fun fixInsideIntervalIsNotSampled() {
        startTracking(intervalSec = 3)
        host.fix(52.0, 13.0)
        host.flush()
        // A second later by the GPS clock, so the provider delivers it.
        host.tick()
        // Only a looper second after the first sample, this fix reaches TrackingState but is not
        // queued.
        host.fix(52.0, 13.1)
        assertEquals(13.1, TrackingState.lastLocation.longitude, 1e-9)
        // 2.7 s after the last sample is within the 400 ms slack of a 3 s interval.
        service.lastSampleTime -= 2_700
        host.tick()
        host.fix(52.0, 13.2)
        host.flush()

        val sent = requests.map { it.body.getJSONArray("points").getJSONObject(0).getDouble("lng") }
        // Each sampled point went out in its own request, and 13.1 in none.
        assertEquals(listOf(13.0, 13.2), sent)
    }

    @Test
    fun failedUploadsKeepPointsAndTellWhy() {
        code = 401
        startTracking()
        host.fix(52.0, 13.0)
        host.flush()
        // 401 maps to login, 404 with an empty body to api_missing, an error field of
        // schema_missing to schema, other statuses to server, and no connection at all to offline.
        assertEquals("login", TrackingState.lastError)
        assertEquals("Anmeldung abgelaufen – bitte App öffnen", notificationText())

        for ((status, body, error, text) in listOf(
            listOf(404, "", "api_missing", "GPS-Schnittstelle fehlt auf dem Server"),
            listOf(500, """{"error":"schema_missing"}""", "schema", "Datenbank-Tabelle fehlt"),
            listOf(502, "bad gateway", "server", "Server-Fehler")
        )) {
            code = status as Int
            reply = body as String
            // scheduleUpload retries the one kept point each round.
            service.scheduleUpload()
            host.flush()
            assertEquals(error, TrackingState.lastError)
            assertEquals("$text – 1 Punkte im Puffer", notificationText())
        }
        server.stop(0)
        service.scheduleUpload()
        host.flush()
        assertEquals("offline", TrackingState.lastError)
        assertEquals("Offline – 1 Punkte im Puffer", notificationText())
        // The point stays queued through every failure; the four requests are 401, 404, 500 and
        // 502, while the offline try reached no server.
        assertFalse(TrackingState.lastUploadOk)
        assertEquals(1, service.queue.pointCount)
        assertEquals(4, requests.size)
    }

    @Test
    fun retryAfterFailureSendsKeptPoints() {
        code = 503
        startTracking()
        host.fix(52.0, 13.0)
        host.flush()
        code = 200
        // While the last upload failed, a new point is queued and counted but not sent, and
        // within 15 s of the failed start a tick does not retry.
        service.lastSampleTime -= 1_000
        host.tick()
        host.fix(52.0, 13.1)
        host.flush()
        assertEquals(2, TrackingState.queueSize)
        assertEquals(1, requests.size)

        // Moving the failed start back 15 s lets the next tick retry, and the retry carries both
        // kept points in one batch.
        service.lastUploadStart -= 15_000
        host.tick()
        host.flush()
        assertEquals(2, requests.last().body.getJSONArray("points").length())
        assertTrue(TrackingState.lastUploadOk)
        assertEquals(0, TrackingState.queueSize)
    }

    @Test
    fun setCookieHeadersReplaceAndDeleteStoredCookies() {
        // A new value replaces session with its attributes dropped, deleted and Max-Age=0 remove
        // old and gone, and novalue without = changes nothing.
        setCookies = listOf("session=new; Path=/; HttpOnly", "old=deleted", "gone=1; Max-Age=0", "novalue")
        startTracking(cookies = mapOf("session" to "abc", "old" to "1", "gone" to "2", "keep" to "3"))
        host.fix(52.0, 13.0)
        host.flush()

        // The request carried the cookies from before the reply, in their stored order.
        assertEquals("session=abc; old=1; gone=2; keep=3", requests.single().cookie)
        // Read back from the stored preferences, not the process's map.
        CookieStore.cookies.clear()
        CookieStore.cookiesLoaded = false
        assertEquals(mapOf("session" to "new", "keep" to "3"), host.call("getCookies"))
    }

    @Test
    fun notificationTellsGpsAndUploadStateEveryFiveSeconds() {
        startTracking()
        val channel = host.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("tracking")
        assertFalse(channel.shouldVibrate() || channel.shouldShowLights())
        // Before any fix the posted text says it waits for a GPS signal.
        assertEquals("Alle 1 s · warte auf GPS-Signal …", host.notificationText())
        host.sats(5, 3)
        host.fix(52.0, 13.0)
        host.flush()
        val sent = Regex("Alle 1 s · 3 Satelliten · gesendet \\d\\d:\\d\\d:\\d\\d")
        // After the upload the text shows the interval, the 3 used satellites and the send time as
        // HH:mm:ss.
        assertTrue(notificationText()!!.matches(sent))
        // The tick refreshes the posted notification at most every 5 s.
        host.tick()
        assertEquals("Alle 1 s · warte auf GPS-Signal …", host.notificationText())
        service.lastUploadEnd -= 5_000
        // With the last upload end 5 s back, the next tick reposts the current text.
        host.tick()
        assertTrue(host.notificationText()!!.matches(sent))
        // By now TrackingState holds the battery level set in setUp.
        assertEquals(80, TrackingState.battery)

        host.gps(false)
        assertEquals("GPS ist ausgeschaltet", notificationText())
        // A login error takes precedence over the GPS-off text.
        TrackingState.lastError = "login"
        assertEquals("Anmeldung abgelaufen – bitte App öffnen", notificationText())
    }
}
