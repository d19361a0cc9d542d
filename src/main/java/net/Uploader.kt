/*
 * Sends one JSON body to the points endpoint: it builds a Cookie header from CookieStore, posts
 * the body, then stores any Set-Cookie answers back into CookieStore and files the byte counts
 * with TrafficUsage before returning status and body.
 */
package net

import app.gps.track.CookieStore
import app.gps.track.EntryFormatter
import app.gps.track.HttpResponse
import app.gps.track.TrafficUsage
import de.dalmefen.tp_gps.TrackingService
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts point batches to the web app's GPS API with the stored login cookies.
 */
class Uploader(val kind: Int, val service: TrackingService) {
    companion object {
        const val POINTS_PATH = "/api/gps/points"
    }

    /**
     * Returns the status and body for every status, the error body included; an IOException is
     * passed on to the caller.
     */
    fun postPoints(baseUrl: String, body: String, appVersion: String): HttpResponse {
        // Loading and joining under the lock of CookieStore.instance makes them one step for other
        // code locking that object; entries come out as name=value, so session=abc and keep=3 give
        // session=abc; keep=3.
        val cookieHeader = synchronized(CookieStore.instance) {
            CookieStore.loadCookies(service)
            CookieStore.cookies.entries.joinToString("; ") { EntryFormatter().invoke(it).toString() }
        }
        val sent = body.toByteArray(Charsets.UTF_8)
        // trimEnd drops trailing slashes, so a base URL ending in / gets no doubled slash before
        // the path.
        val conn = URL(baseUrl.trimEnd('/') + POINTS_PATH).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-App-Version", appVersion)
            if (cookieHeader.isNotEmpty()) conn.setRequestProperty("Cookie", cookieHeader)
            conn.outputStream.use { it.write(sent) }
            val code = conn.responseCode
            // errorStream can be null; a missing stream gives an empty body instead of an
            // exception.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val received = stream?.use { it.readBytes() } ?: ByteArray(0)
            // Header names are matched ignoring case; the status line's null key never matches.
            val setCookies = conn.headerFields
                .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
                .values.flatten()
            if (setCookies.isNotEmpty()) {
                CookieStore.instance.updateCookies(service, ArrayList(setCookies))
            }
            // The counts are the bytes actually read and written; after an exception nothing is
            // recorded and the cookies stay as they were.
            TrafficUsage.instance.recordTraffic(service, received.size.toLong(), sent.size.toLong())
            return HttpResponse(String(received, Charsets.UTF_8), code)
        } finally {
            conn.disconnect()
        }
    }
}
