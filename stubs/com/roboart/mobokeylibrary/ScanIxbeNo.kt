// Stand-in for the MobokeyLibrary SDK's scanner: a real Bluetooth LE scan for the boxes whose advertised name
// starts with the given name, reported to the context that created it (a ScanResponseListner).
package com.roboart.mobokeylibrary

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.roboart.mobokeylibrary.MKResponseListener.ScanResponseListner

class ScanIxbeNo(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())

    fun ScanMKDevice(scanMs: Long, name: String) {
        val found = ArrayList<ScanResult>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val advertised = result.scanRecord?.deviceName ?: return
                if (advertised.startsWith(name) && found.none { it.device.address == result.device.address }) {
                    found.add(result)
                }
            }
        }
        val scanner = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner
        scanner?.startScan(callback)
        handler.postDelayed({
            scanner?.stopScan(callback)
            (context as? ScanResponseListner)?.ScanResponse(if (found.isEmpty()) 0 else 1, found)
        }, scanMs)
    }
}
