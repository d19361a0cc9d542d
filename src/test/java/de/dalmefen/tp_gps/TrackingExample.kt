/*
 * Replays a text session against Host, line by line: method calls, simulated satellites, fixes and
 * GPS switches, waits that print the stream and notification, key event replies, and starting or
 * stopping the GPS API server as a separate Java process. run listens before the first step so
 * every streamed status is seen, and always stops host and server at the end.
 */
package de.dalmefen.tp_gps

import app.gps.channel.GpsMethodHandler
import keyevent.HandledCallback
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.concurrent.thread

/**
 * Runs a session file (-Dsession, one step a line) with Robolectric as the Android host and this
 * class as the Dart side. The default test run skips it; see the README's start.
 */
@RunWith(RobolectricTestRunner::class)
class TrackingExample {
    private var server: Process? = null

    @Test
    fun run() {
        val host = Host()
        host.listen()
        try {
            runSession(host)
        } finally {
            host.stop()
            server("stop")
        }
    }

    private fun runSession(host: Host) {
        File(System.getProperty("session", "src/test/java/de/dalmefen/tp_gps/session.txt")).forEachLine { line ->
            val step = line.trim()
            // Blank lines and lines starting with # are skipped; the first word picks the step and
            // the rest is its argument.
            if (step.isEmpty() || step.startsWith("#")) return@forEachLine
            println("> $step")
            val parts = step.split(Regex("\\s+"), limit = 2)
            val rest = parts.getOrElse(1) { "" }
            when (parts[0]) {
                "call" -> {
                    // call start {"intervalSec":5} calls start with the JSON turned into a
                    // Dart-style map; without JSON the arguments are null.
                    val call = rest.split(Regex("\\s+"), limit = 2)
                    @Suppress("UNCHECKED_CAST")
                    val arguments = call.getOrNull(1)?.let { Host.dartValue(JSONObject(it)) as Map<String, Any?> }
                    println("  reply: ${host.call(call[0], arguments)}")
                }
                "sats" -> rest.split(" ").let { host.sats(it[0].toInt(), it[1].toInt()) }
                "fix" -> host.fix(*rest.split(Regex("\\s+")).map { it.toDouble() }.toDoubleArray())
                "gps" -> host.gps(rest == "on")
                "wait" -> {
                    host.wait(rest.toDouble())
                    println("  stream: ${host.streamed}")
                    println("  notification: ${host.notificationText()}")
                }
                "key" -> GpsMethodHandler(GpsMethodHandler(HandledCallback { println("  handled: $it") }))
                    .onKeyEventReply(if (rest == "null") null else JSONObject(rest))
                "server" -> server(rest)
                else -> throw IllegalArgumentException("unknown step: $step")
            }
        }
    }

    /**
     * "stop" ends the GPS API stand-in (the one started here, else the one of -Dserver.pid);
     * "start PORT NAME=VALUE" starts it.
     */
    private fun server(step: String) {
        if (step == "stop") {
            // The process started here comes first, else the pid from -Dserver.pid; with neither,
            // nothing is stopped.
            val started = server?.toHandle()
                ?: System.getProperty("server.pid")?.let { ProcessHandle.of(it.toLong()).orElse(null) }
            started?.destroy()
            started?.onExit()?.get()
            server = null
        } else {
            val args = step.split(" ")
            // Any step other than stop starts a server; its first word is not checked, and PORT
            // and NAME=VALUE go to the server file as its two arguments.
            val started = ProcessBuilder("java", "stubs/gpsapi/GpsApiServer.java", args[1], args[2])
                .redirectErrorStream(true).start()
            // A daemon thread copies the server's output so it cannot stall on a full pipe or keep
            // the JVM alive.
            thread(isDaemon = true) { started.inputStream.bufferedReader().forEachLine { println(it) } }
            server = started
            // Three seconds for the server to start listening before the next step.
            Thread.sleep(3000)
        }
    }
}
