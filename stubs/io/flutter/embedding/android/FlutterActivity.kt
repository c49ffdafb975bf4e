// Stand-in for the Flutter embedding's FlutterActivity (the engine can't be had here): it creates the engine,
// registers the app's plugins and hands them the activity, with the members that the project calls only.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        engine.plugins.attachToActivity(this)
    }

    /** As Flutter does, registers the plugins through the app's generated registrant. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, flutterEngine)
    }

    override fun onDestroy() {
        flutterEngine?.plugins?.apply {
            detachFromActivity()
            removeAll()
        }
        super.onDestroy()
    }
}
