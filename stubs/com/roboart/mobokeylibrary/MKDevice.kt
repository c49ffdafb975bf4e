// Stand-in for the MobokeyLibrary SDK's device link to an IxbeNo box (IxbeNoBox). The box answers each command
// later, on the main looper, as the BLE callbacks would arrive.
package com.roboart.mobokeylibrary

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.roboart.mobokeylibrary.MKResponseListener.ConnectionResponseListener
import com.roboart.mobokeylibrary.MKResponseListener.OperationsResponseListener

class MKDevice(context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var connectionListener: ConnectionResponseListener? = null
    private var operationsListener: OperationsResponseListener? = null
    private var address = ""
    private var box: IxbeNoBox? = null

    fun initListner(
        context: Context,
        connectionListener: ConnectionResponseListener,
        otherListener: Any?,
        operationsListener: OperationsResponseListener
    ) {
        this.connectionListener = connectionListener
        this.operationsListener = operationsListener
    }

    fun ConnectWithMK(device: BluetoothDevice, autoConnect: Boolean, name: String): Boolean {
        if (connectionListener == null || operationsListener == null) return false
        if (BluetoothAdapter.getDefaultAdapter()?.isEnabled != true) return false
        address = device.address
        val box = IxbeNoBox.at(address)
        this.box = box
        link(if (box.asksToAuthenticate) 11 else 1)
        return true
    }

    fun MKAuthenticate() = link(1)

    fun MKDisconnect() {
        link(0)
        box = null
    }

    fun MKCheckMasterKeyForConnection(key: String) = command("key") { if (key == masterKey) 3 else 2 }

    fun MKPair() = command("pair") { paired = true; null }

    fun MKUnlock() = command("unlock") { 9 }

    fun MKLock() = command("lock") { 8 }

    fun MKCarTypePush() = command("carType") { 25 }

    fun MKAccOn() = command("accOn") { 12 }

    fun MKPowerOn() = command("powerOn") { power = true; 14 }

    fun MKStart() = command("start") { if (power) { engine = true; 16 } else 2 }

    /** Stops the engine (16, or 18 when it was not running); an MKStop right after that one switches power off. */
    fun MKStop() = command("stop") { previous ->
        when {
            previous == "stop" -> { power = false; engine = false; 15 }
            engine -> { engine = false; 16 }
            else -> 18
        }
    }

    fun MKAccOff() = command("accOff") { power = false; engine = false; 13 }

    private fun link(code: Int) {
        val box = box ?: return
        if (box.silent) return
        handler.post { connectionListener?.ConnectionResponse(code, address) }
    }

    /** The box on the open link answers from its state; one that drops the link answers with a disconnect. */
    private fun command(name: String, answer: IxbeNoBox.(previous: String?) -> Int?) {
        val box = box ?: return
        if (box.silent) return
        handler.post {
            if (box.dropsLink) {
                this.box = null
                connectionListener?.ConnectionResponse(0, address)
                return@post
            }
            val previous = box.lastCommand
            box.lastCommand = name
            box.answer(previous)?.let { operationsListener?.OperationsResponse(it) }
        }
    }
}
