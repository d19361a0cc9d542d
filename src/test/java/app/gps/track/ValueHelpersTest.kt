/*
 * Pins down equality, hashing, printing and destructuring of small value types, and how map
 * entries and collection elements are turned into text.
 */
package app.gps.track

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ValueHelpersTest {
    @Test
    fun httpResponseComparesAndPrintsCodeAndBody() {
        val response = HttpResponse("ok", 200)
        assertEquals(HttpResponse("ok", 200), response)
        assertEquals(HttpResponse("ok", 200).hashCode(), response.hashCode())
        assertNotEquals(HttpResponse("ok", 201), response)
        assertNotEquals(HttpResponse("no", 200), response)
        assertEquals("Response(code=200, body=ok)", response.toString())
        // HttpResponse takes body then code, but destructures as code then body.
        val (code, body) = response
        assertEquals(200 to "ok", code to body)
    }

    @Test
    fun satelliteInfoComparesFloatsLikeFloatCompare() {
        val nan = SatelliteInfo(1, 1, Float.NaN, 10f, 30f, true)
        assertEquals(SatelliteInfo(1, 1, Float.NaN, 10f, 30f, true), nan)
        assertEquals(SatelliteInfo(1, 1, Float.NaN, 10f, 30f, true).hashCode(), nan.hashCode())
        // Float.compare tells 0f from -0f, so these differ even though 0f == -0f holds.
        assertNotEquals(SatelliteInfo(1, 1, 0f, 10f, 30f, true), SatelliteInfo(1, 1, -0f, 10f, 30f, true))
        assertNotEquals(SatelliteInfo(1, 1, 0f, 10f, 30f, false), SatelliteInfo(1, 1, 0f, 10f, 30f, true))
        assertEquals(
            "SatInfo(svid=1, constellation=1, azimuth=NaN, elevation=10.0, cn0=30.0, usedInFix=true)",
            nan.toString()
        )
    }

    @Test
    fun entriesAndCollectionElementsAreFormatted() {
        assertEquals("queue=4", EntryFormatter().invoke(mapOf("queue" to 4).entries.single()))
        // A collection holding itself, so formatting its element hits the self-reference case
        // instead of recursing.
        val collection = object : AbstractCollection<Any>() {
            override fun iterator() = mutableListOf<Any>(this).iterator()
            override val size get() = 1
        }
        val element = LocationHandler(1, collection)
        // The owning collection prints as a marker, other elements and null as their plain text.
        assertEquals("(this Collection)", element.invoke(collection))
        assertEquals("7", element.invoke(7))
        assertEquals("null", element.invoke(null))
    }
}
