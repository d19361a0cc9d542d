/*
 * Checks TrafficUsage's per-day counters kept as JSON in the tpgps_usage preferences: adding up,
 * dropping old days, deltas read from TrafficStats through the shadow, and when the uploader's own
 * counts are filed.
 */
package app.gps.track

import de.dalmefen.tp_gps.TrackingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CountingTrafficStats::class])
class TrafficUsageTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Local-date key for the day n days back, formatted with Locale.US so its digits are always
     * ASCII.
     */
    private fun day(daysAgo: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
    }

    @Test
    fun countersAddPerDayAndDaysOlderThan70AreDropped() {
        // Seeds one day past the 70-day limit and one inside it, in the stored shape of day to
        // counters.
        app.getSharedPreferences("tpgps_usage", 0).edit()
            .putString("buckets", """{"${day(71)}":{"rx":1},"${day(69)}":{"rx":2}}""").commit()
        TrafficUsage.recordUsage(app, "rx" to 500L, "tx" to 20L)
        // Both calls add to today: rx 500 + 200 = 700, tx only 20.
        TrafficUsage.recordUsage(app, "rx" to 200L)

        val usage = TrafficUsage.loadUsage(app)
        assertEquals(700, usage.getJSONObject(day(0)).getLong("rx"))
        assertEquals(20, usage.getJSONObject(day(0)).getLong("tx"))
        assertFalse(usage.has(day(71)))
        assertTrue(usage.has(day(69)))
    }

    @Test
    fun trafficStatsDeltasCountFromTheBaseline() {
        TrafficUsage.trafficEnabled = true
        val usage = TrafficUsage.instance
        CountingTrafficStats.rx = 1000
        CountingTrafficStats.tx = 100
        // The first reading only sets the baseline, so nothing is filed for today yet.
        usage.updateTrafficUsage(app)
        assertFalse(TrafficUsage.loadUsage(app).has(day(0)))

        CountingTrafficStats.rx = 1500
        CountingTrafficStats.tx = 130
        // Deltas from the baseline: rx 1500 − 1000 = 500, tx 130 − 100 = 30.
        usage.updateTrafficUsage(app)
        // A counter below its baseline was reset and counts from zero.
        CountingTrafficStats.rx = 200
        usage.updateTrafficUsage(app)
        val today = TrafficUsage.loadUsage(app).getJSONObject(day(0))
        // rx is 500 + 200 counted from the reset; tx did not move from 130, so it stays 30.
        assertEquals(700, today.getLong("rx"))
        assertEquals(30, today.getLong("tx"))

        // The uploader's own counts are filed only while TrafficStats counts.
        val service = Robolectric.buildService(TrackingService::class.java).get()
        usage.recordTraffic(service, 5, 7)
        assertEquals(700, TrafficUsage.loadUsage(app).getJSONObject(day(0)).getLong("rx"))
        // -1 is TrafficStats' unsupported value; after this update recordTraffic files its 5 rx
        // bytes, so 700 becomes 705.
        CountingTrafficStats.rx = -1
        usage.updateTrafficUsage(app)
        usage.recordTraffic(service, 5, 7)
        assertEquals(705, TrafficUsage.loadUsage(app).getJSONObject(day(0)).getLong("rx"))
    }
}
