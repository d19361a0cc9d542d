/*
 * Runs as a self-reposting one-second tick on the owner's handler. Kind 0 treats the context as
 * MainActivity and pushes a TrackingState snapshot to the active event sink. Any other kind treats
 * the context as TrackingService: it samples traffic counters, retries a pending upload, and
 * refreshes the battery level and notification.
 */
package app.gps.track

import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import de.dalmefen.tp_gps.MainActivity
import de.dalmefen.tp_gps.TrackingService

class TickTask(val context: ContextWrapper, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // The cast follows kind alone, so a kind that does not match the context throws
            // ClassCastException.
            0 -> {
                // MainActivity tick task
                val activity = context as MainActivity
                val eventSink = activity.eventSink
                if (eventSink != null) {
                    val snapshot = TrackingState.snapshot()
                    val requests = eventSink.requests
                    // forward the snapshot through the sink unless it has ended or was replaced
                    if (!eventSink.ended.get() && requests.activeSink.get() === eventSink) {
                        val channel = requests.channel
                        channel.messenger.send(channel.name, channel.codec.encodeSuccessEnvelope(snapshot))
                    }
                }
                // The tick reposts even without a sink, so it keeps polling until its callbacks
                // are removed.
                activity.handler.postDelayed(this, 1000)
            }
            else -> {
                // TrackingService tick task
                val service = context as TrackingService
                val now = System.currentTimeMillis()

                TrafficUsage.instance.updateTrafficUsage(service)

                // For example, with 3 queued points, a failed last upload and the last start 20 s
                // ago, an upload is scheduled. With the last start 10 s ago, none is.
                val shouldUpload = TrackingState.queueSize > 0 &&
                    !TrackingState.lastUploadOk &&
                    now - service.lastUploadStart >= 15_000
                if (shouldUpload) service.scheduleUpload()

                // lastUploadEnd is overwritten with now here, so this refresh runs at most once
                // per 5000 ms.
                if (now - service.lastUploadEnd >= 5000) {
                    service.lastUploadEnd = now
                    // A null battery level is stored as -1.
                    TrackingState.battery = service.getBatteryLevel() ?: -1
                    val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.notify(1001, service.buildNotification())
                }

                service.handler.postDelayed(this, 1000)
            }
        }
    }
}
