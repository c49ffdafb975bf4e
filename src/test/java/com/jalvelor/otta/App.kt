package com.jalvelor.otta

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.os.SystemClock
import com.ixbeno.flutter.IxbenoFlutterPlugin
import com.roboart.mobokeylibrary.IxbeNoBox
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app as it starts from its manifest, with the host's part around it: Dart's calls and listening, and the
 * world outside the phone (the Bluetooth switch, boxes in range). Shared by the example and the tests.
 */
class App {
    private val controller = run {
        IxbenoFlutterPlugin.clearLastScanResult()
        IxbeNoBox.inRange.clear()
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        Robolectric.buildActivity(activityClass, launch).setup()
    }
    val activity: Activity = controller.get()
    private val dart = (activity as FlutterActivity).flutterEngine!!.dartExecutor
    private val looper = shadowOf(Looper.getMainLooper())
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    val events = ArrayList<String>()
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) {
            events.add(event.toString())
        }
    }

    fun bluetooth(on: Boolean) = shadowOf(adapter).setEnabled(on)

    /** A box in range advertising [name]: a scan result that Robolectric's LE scanner delivers. */
    fun box(name: String, address: String): IxbeNoBox {
        val advertised = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        val record = ScanRecord.parseFromBytes(advertised)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice(address), record, -60, 0))
        return IxbeNoBox.at(address)
    }

    fun listen() {
        dart.listen("ixbeno_flutter/connection", sink)
        looper.idle()
    }

    fun cancel() = dart.cancel("ixbeno_flutter/connection")

    private var answer: String? = null

    /** Calls [method] on ixbeno_flutter and waits for its answer as [await] does. */
    fun call(method: String, vararg arguments: Pair<String, String>, waitMs: Long = 70_000): String? {
        answer = null
        dart.invokeMethod("ixbeno_flutter", method, mapOf(*arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = result.toString()
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = "error $errorCode: $errorMessage"
            }

            override fun notImplemented() {
                answer = "not implemented"
            }
        })
        return await(waitMs)
    }

    /**
     * Runs the main looper on Robolectric's clock until the last call is answered (up to [waitMs]), then once more
     * for what is due at that time. Null when no answer came.
     */
    fun await(waitMs: Long = 70_000): String? {
        val deadline = SystemClock.uptimeMillis() + waitMs
        looper.idle()
        while (answer == null && SystemClock.uptimeMillis() < deadline) looper.idleFor(Duration.ofMillis(10))
        looper.idle()
        return answer
    }

    /** Waits as [await] does for the next answer to an earlier call, after later calls have been answered. */
    fun next(waitMs: Long = 70_000): String? {
        answer = null
        return await(waitMs)
    }

    fun close() {
        controller.pause().stop().destroy()
        looper.idle()
    }
}
