/*
 * Handles channel method calls by name to control background GPS tracking from the host UI, and
 * unpacks key event replies into a handled flag. Settings persist in the "tpgps" shared
 * preferences under tracking_enabled, base_url, interval_sec and app_version. Cookies go through
 * the CookieStore singleton, and live values are read from TrackingState, TrackingService and
 * TrafficUsage. "start" saves settings and cookies before launching TrackingService. "stop" clears
 * tracking_enabled, so "wasEnabled" reports the last start or stop request. Most branches answer
 * through result.success, and unknown names get notImplemented.
 */
package app.gps.channel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import app.gps.track.CookieStore
import app.gps.track.LocationRequester
import app.gps.track.TrackingState
import app.gps.track.TrafficUsage
import de.dalmefen.tp_gps.MainActivity
import de.dalmefen.tp_gps.TrackingService
import keyevent.HandledCallback
import messaging.CallHandler
import messaging.ReplyHandler
import org.json.JSONException
import org.json.JSONObject
import results.MethodResult

class GpsMethodHandler(val target: Any) : CallHandler, ReplyHandler {
    companion object {
        private const val TAG = "KeyEventChannel"
    }

    override fun onMethodCall(call: ChannelCall, result: MethodResult) {
        // The cast throws ClassCastException when target is not a MainActivity, so this handler
        // only works when built around the activity.
        val activity = target as MainActivity
        when (call.method) {
            "start" -> {
                val prefs = activity.applicationContext.getSharedPreferences("tpgps", Context.MODE_PRIVATE)
                // Only arguments that are present overwrite stored values; a missing baseUrl,
                // intervalSec or appVersion keeps the earlier setting.
                prefs.edit().apply {
                    putBoolean("tracking_enabled", true)
                    (call.argument<String>("baseUrl"))?.let { putString("base_url", it) }
                    (call.argument<Int>("intervalSec"))?.let { putInt("interval_sec", it) }
                    (call.argument<String>("appVersion"))?.let { putString("app_version", it) }
                    apply()
                }
                (call.argument<Map<String, String>>("cookies"))?.let {
                    CookieStore.instance.replaceCookies(activity, it)
                }
                try {
                    val intent = Intent(activity, TrackingService::class.java)
                    // From API 26 a service started while the app may be in the background must
                    // use startForegroundService, and the service must then promptly call
                    // startForeground.
                    if (Build.VERSION.SDK_INT >= 26) {
                        activity.startForegroundService(intent)
                    } else {
                        activity.startService(intent)
                    }
                    result.success(true)
                } catch (e: Exception) {
                    // Failures while starting the service are returned as an error with code
                    // "START" instead of being thrown across the channel.
                    result.error("START", e.message, null)
                }
            }
            "stop" -> {
                activity.applicationContext.getSharedPreferences("tpgps", Context.MODE_PRIVATE)
                    .edit().putBoolean("tracking_enabled", false).apply()
                activity.stopService(Intent(activity, TrackingService::class.java))
                result.success(true)
            }
            "setCookies" -> {
                (call.argument<Map<String, String>>("cookies"))?.let {
                    CookieStore.instance.replaceCookies(activity, it)
                }
                result.success(true)
            }
            "getCookies" -> {
                // Copy under the store's lock so the reply is a stable snapshot
                val cookies = synchronized(CookieStore.instance) {
                    CookieStore.loadCookies(activity)
                    LinkedHashMap(CookieStore.cookies)
                }
                result.success(cookies)
            }
            "status" -> result.success(TrackingState.snapshot())
            "startPreview" -> {
                // Stores whether startLocation reported success, and stopPreview reads this flag
                // later.
                activity.previewing = LocationRequester.startLocation(activity, "preview")
                result.success(activity.previewing)
            }
            "stopPreview" -> {
                // If no preview is running, stopLocation is skipped and the call still replies
                // true, so repeated stops are harmless.
                if (activity.previewing) {
                    LocationRequester.stopLocation("preview")
                    activity.previewing = false
                }
                result.success(true)
            }
            "setInterval" -> {
                // When intervalSec is absent, TrackingService.DEFAULT_INTERVAL_SEC is saved
                // instead of leaving the old value.
                val sec = call.argument<Int>("intervalSec") ?: TrackingService.DEFAULT_INTERVAL_SEC
                activity.applicationContext.getSharedPreferences("tpgps", Context.MODE_PRIVATE)
                    .edit().putInt("interval_sec", sec).apply()
                // The interval is also written to TrackingState, not only to preferences.
                TrackingState.intervalSec = sec
                result.success(true)
            }
            "deviceInfo" -> {
                result.success(mapOf(
                    "id" to TrafficUsage.instance.getOrCreateDeviceId(activity),
                    "name" to TrafficUsage.getDeviceName()
                ))
            }
            "usage" -> {
                val traffic = TrafficUsage.instance
                // Counters are refreshed before the lock is taken, so the snapshot below includes
                // the latest traffic.
                traffic.updateTrafficUsage(activity)
                // Per-key counters: received bytes, sent bytes and points
                val usage = synchronized(traffic) {
                    val stats = TrafficUsage.loadUsage(activity)
                    val map = LinkedHashMap<String, Map<String, Long>>()
                    // optLong yields 0 for a missing rx, tx or pts field, but getJSONObject throws
                    // JSONException if a key's value is not an object.
                    for (key in stats.keys()) {
                        val entry = stats.getJSONObject(key)
                        map[key] = mapOf(
                            "rx" to entry.optLong("rx"),
                            "tx" to entry.optLong("tx"),
                            "pts" to entry.optLong("pts")
                        )
                    }
                    map
                }
                result.success(usage)
            }
            "requestIgnoreBatteryOptimizations" -> {
                try {
                    // The reply true only means a settings screen was opened, not that the user
                    // granted the exemption.
                    activity.startActivity(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(Uri.parse("package:${activity.packageName}"))
                    )
                } catch (e: Exception) {
                    // Used when the per-package request cannot be launched; this opens the general
                    // battery optimization list instead.
                    activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
                result.success(true)
            }
            "isIgnoringBatteryOptimizations" -> {
                val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                result.success(pm.isIgnoringBatteryOptimizations(activity.packageName))
            }
            "isRunning" -> result.success(TrackingService.running)
            "wasEnabled" -> {
                val prefs = activity.applicationContext.getSharedPreferences("tpgps", Context.MODE_PRIVATE)
                result.success(prefs.getBoolean("tracking_enabled", false))
            }
            else -> result.notImplemented()
        }
    }

    override fun onKeyEventReply(reply: Any?) {
        // The target here is another handler that wraps the key event callback
        val wrapper = target as GpsMethodHandler
        // A null reply counts as not handled.
        val isHandled = if (reply == null) {
            false
        } else {
            try {
                (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                // A reply without a boolean "handled" field is logged and treated as not handled,
                // so the callback is always called.
                Log.e(TAG, "Unable to unpack JSON message: $e")
                false
            }
        }
        (wrapper.target as HandledCallback).onHandled(isHandled)
    }
}
