// Stand-in for the Flutter embedding's ActivityPluginBinding: it holds the activity.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)
