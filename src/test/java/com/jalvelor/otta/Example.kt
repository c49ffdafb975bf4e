package com.jalvelor.otta

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start: `mvn -q test -Dtest=Example -Dcalls=FILE` plays Dart and the world outside the phone, one line
 * of FILE at a time, and prints each answer and each connection event.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = App()
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"))
            var answer: String? = null
            when (words[0]) {
                "bluetooth" -> app.bluetooth(words[1] == "on")
                "box" -> app.box(words[1], words[2])
                "listen" -> app.listen()
                "cancel" -> app.cancel()
                "close" -> app.close()
                else -> {
                    val arguments = words.drop(1).map { it.substringBefore('=') to it.substringAfter('=') }
                    answer = "${words[0]} -> ${app.call(words[0], *arguments.toTypedArray())}"
                }
            }
            app.events.forEach { println("event: $it") }
            app.events.clear()
            answer?.let { println(it) }
        }
    }
}
