package de.dalmefen.tp_gps

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.gps.channel.GpsMethodHandler
import app.gps.track.TickTask
import l0.Messenger
import l0.g_2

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
    @Volatile
    var eventSink: g_2.Sink? = null
    val handler = Handler(Looper.getMainLooper())
    private val tick = TickTask(this, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val messenger = Messenger.instance
        messenger.setMethodCallHandler(METHOD_CHANNEL, GpsMethodHandler(this))
        g_2(messenger, STATUS_CHANNEL).setStreamHandler(object : g_2.StreamHandler {
            override fun onListen(sink: g_2.Sink) {
                eventSink = sink
            }

            override fun onCancel() {
                eventSink = null
            }
        })
        handler.post(tick)
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }
}
