package io.flutter.plugins

import com.ixbeno.flutter.IxbenoFlutterPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers the app's plugins with the engine. FlutterActivity looks this class up by name.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(IxbenoFlutterPlugin())
    }
}
