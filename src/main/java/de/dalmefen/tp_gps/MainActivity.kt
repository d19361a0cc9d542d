/*
 * Wires the native side at launch: onCreate registers GpsMethodHandler for calls on
 * METHOD_CHANNEL, keeps the sink of whoever listens on STATUS_CHANNEL in eventSink, and posts the
 * tick to the main looper; onDestroy takes the tick off the looper again.
 */
package de.dalmefen.tp_gps

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.gps.channel.GpsMethodHandler
import app.gps.track.TickTask
import messaging.EventChannel
import messaging.Messenger

/**
 * The activity Android launches. The UI would be the engine's; this side answers the method
 * channel and feeds the status stream.
 */
class MainActivity : Activity() {
    companion object {
        const val METHOD_CHANNEL = "de.dalmefen.tp_gps/gps"
        const val STATUS_CHANNEL = "de.dalmefen.tp_gps/status"
    }

    var previewing = false
    /**
     * Volatile because the listen and cancel callbacks set it while code on other threads may read
     * it; null means nobody listens.
     */
    @Volatile
    var eventSink: EventChannel.Sink? = null
    val handler = Handler(Looper.getMainLooper())
    private val tick = TickTask(this, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val messenger = Messenger.instance
        messenger.setMethodCallHandler(METHOD_CHANNEL, GpsMethodHandler(this))
        EventChannel(messenger, STATUS_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(sink: EventChannel.Sink) {
                eventSink = sink
            }

            override fun onCancel() {
                eventSink = null
            }
        })
        handler.post(tick)
    }

    override fun onDestroy() {
        // Removes the tick still posted on the main looper so it cannot run after the activity is
        // destroyed.
        handler.removeCallbacks(tick)
        super.onDestroy()
    }
}
