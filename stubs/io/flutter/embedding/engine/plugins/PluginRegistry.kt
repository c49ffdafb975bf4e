// Stand-in for the Flutter engine's plugin registry: it attaches the plugins to the engine and to the activity.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = ArrayList<FlutterPlugin>()

    /**
     * Unlike Flutter's registry, this adds a plugin already registered again instead of skipping
     * it.
     */
    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
    }

    internal fun attachToActivity(activity: Activity) {
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(ActivityPluginBinding(activity)) }
    }

    internal fun detachFromActivity() {
        plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
    }

    internal fun removeAll() {
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
