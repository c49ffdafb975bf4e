/*
 * Receives scan callbacks as the activity's scan listener and keeps the plugin's static last-scan
 * state current: the first result on success, cleared otherwise. Logging runs only in debuggable
 * builds.
 */
package com.jalvelor.otta

import android.bluetooth.le.ScanResult
import android.content.pm.ApplicationInfo
import android.util.Log
import com.ixbeno.flutter.IxbenoFlutterPlugin
import com.roboart.mobokeylibrary.MKResponseListener.ScanResponseListner
import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity(), ScanResponseListner {

    /**
     * True when the app's manifest flags include FLAG_DEBUGGABLE.
     */
    private fun isDebuggableBuild() =
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    override fun ScanResponse(response: Int, scanResultList: MutableList<ScanResult>?) {
        val deviceCount = scanResultList?.size ?: 0
        if (isDebuggableBuild()) {
            Log.d("MainActivity", "ScanResponse called: response=$response, deviceCount=$deviceCount")
        }

        // A response of 1 with an empty or null list still clears the stored result.
        if (response == 1 && deviceCount > 0) {
            if (isDebuggableBuild()) {
                Log.i("MainActivity", "Scan successful: Found $deviceCount IxbeNo device(s)")
            }
            // Only the list's first entry is kept.
            val latest = scanResultList?.firstOrNull()
            if (latest != null) {
                IxbenoFlutterPlugin.setLastScanResult(latest)
            }
        } else {
            if (isDebuggableBuild()) {
                Log.w("MainActivity", "Scan completed: No devices found (response=$response)")
            }
            IxbenoFlutterPlugin.clearLastScanResult()
        }
    }
}
