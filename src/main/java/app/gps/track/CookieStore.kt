/*
 * Keeps one process-wide cookie map from name to value and stores it as a JSON object under
 * "cookies" in the "tpgps" preferences. updateCookies loads the stored cookies once, applies each
 * Set-Cookie header string, and saves only when the map changed. replaceCookies swaps in a whole
 * new set and saves it. The map and the loaded flag live in the companion, so all instances share
 * them, while @Synchronized locks only on the instance it is called on.
 */
package app.gps.track

import android.content.Context
import de.dalmefen.tp_gps.TrackingService
import org.json.JSONObject

class CookieStore {
    @Synchronized
    fun replaceCookies(ctx: Context, newCookies: Map<String, String>) {
        cookies.clear()
        cookies.putAll(newCookies)
        // Setting the flag here stops a later loadCookies from merging stored cookies back over
        // this replaced set.
        cookiesLoaded = true
        saveCookies(ctx)
    }

    @Synchronized
    fun updateCookies(service: TrackingService, setCookies: ArrayList<String>) {
        loadCookies(service)
        var changed = false
        setCookies.forEach { header ->
            val attrs = header.split(";").map { it.trim() }
            val first = attrs.firstOrNull() ?: return@forEach
            val sep = first.indexOf('=')
            // A header with no '=' or with '=' at index 0 (empty name) is skipped.
            if (sep <= 0) return@forEach
            val name = first.substring(0, sep).trim()
            val value = first.substring(sep + 1).trim()
            // For example, "sid=; Path=/", "sid=deleted" and "sid=abc; Max-Age=0" all remove sid.
            val deleted = value.isEmpty() || value == "deleted" || attrs.any { it.equals("Max-Age=0", ignoreCase = true) }
            if (deleted) {
                // Once changed is true it stays true; otherwise it becomes true only if the
                // removal found an entry.
                if (cookies.remove(name) != null || changed) changed = true
            } else if (cookies[name] != value) {
                cookies[name] = value
                changed = true
            }
        }
        if (changed) saveCookies(service)
    }

    companion object {
        val instance = CookieStore()
        val cookies = LinkedHashMap<String, String>()
        var cookiesLoaded = false

        fun loadCookies(context: Context) {
            // The flag is set before reading, so a stored value that fails to parse is not
            // retried.
            if (cookiesLoaded) return
            cookiesLoaded = true
            val prefs = context.applicationContext.getSharedPreferences("tpgps", Context.MODE_PRIVATE)
            prefs.getString("cookies", null)?.let { stored ->
                try {
                    val obj = JSONObject(stored)
                    // Stored values overwrite entries already in the map that have the same name.
                    for (key in obj.keys()) cookies[key] = obj.getString(key)
                } catch (_: Exception) {}
            }
        }

        fun saveCookies(ctx: Context) {
            val prefs = ctx.applicationContext.getSharedPreferences("tpgps", Context.MODE_PRIVATE)

            prefs.edit().putString("cookies", JSONObject(cookies).toString()).apply()
        }
    }
}
