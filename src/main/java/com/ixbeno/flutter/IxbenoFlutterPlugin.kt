/*
 * Bridges Flutter calls on the "ixbeno_flutter" method channel to a Bluetooth lock driven through
 * the mobokey library's MKDevice, and pushes link-state strings on the "ixbeno_flutter/connection"
 * event channel. A scan stores its hit in the companion's last ScanResult, and that device address
 * is the lockId every later command must match. Each command stores its MethodChannel.Result and a
 * PendingAction, connects if no authorized link exists, and is answered later from the connection
 * or operations listener when the device reports a code, or by a timeout posted on the main
 * handler. Master key authorization after connecting makes the link persistent, so later commands
 * for the same lockId skip connecting. Engine start and stop are step sequences tracked in
 * engineFlow and stopFlow, where each device response sends the next command.
 */
package com.ixbeno.flutter

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.roboart.mobokeylibrary.MKDevice
import com.roboart.mobokeylibrary.MKResponseListener.ConnectionResponseListener
import com.roboart.mobokeylibrary.MKResponseListener.OperationsResponseListener
import com.roboart.mobokeylibrary.ScanIxbeNo
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * One instance serves one Flutter engine. Scanning and every device command need an attached
 * Activity, because ScanIxbeNo and MKDevice are both built from it. Request state lives in plain
 * fields; listener callbacks and timeouts read and change that state inside posts to mainHandler.
 */
class IxbenoFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Assigned in onAttachedToEngine. onDetachedFromEngine reads it, so that method relies on
     * attach having run first.
     */
    private lateinit var channel: MethodChannel
    private var connectionEventChannel: EventChannel? = null
    /**
     * Null while no Dart listener is subscribed. Events emitted in that time are dropped, except
     * that onListen replays "Authorized" when a persistent link already exists.
     */
    private var connectionEventSink: EventChannel.EventSink? = null
    private var applicationContext: Context? = null

    private var activity: Activity? = null
    /**
     * Created on the first scan and reused by later scans. onDetachedFromEngine drops it, so the
     * next scan builds a new one.
     */
    private var scanIxbeNo: ScanIxbeNo? = null
    /**
     * Created once by ensureMkDeviceAndListeners and kept after disconnects, so later connects
     * reuse the same device object and listeners. hasPersistentConnection also requires this to be
     * non-null.
     */
    private var mkDevice: MKDevice? = null
    /**
     * Both listeners are held in fields so ensureMkDeviceAndListeners can pass them to initListner
     * after building them.
     */
    private var connectionListener: ConnectionResponseListener? = null
    private var operationsListener: OperationsResponseListener? = null

    // State of the request currently waiting for a device response
    private var pendingAction: PendingAction = PendingAction.NONE
    /**
     * Only one request is tracked at a time. Starting any device command runs clearPending, which
     * replaces the stored Result. Whichever comes first, a listener branch or a timeout, takes it
     * and sets it to null, so the second one finds nothing to answer.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Set only on the paths that must connect first. When authorization code 3 arrives it is
     * copied into persistentLockId. The persistent-link paths leave it null.
     */
    private var pendingLockId: String? = null
    /**
     * True only during a pair request. On connect it makes the code send MKPair, and on
     * authorization it makes the code answer the pair call with null.
     */
    private var pendingIsPair: Boolean = false
    /**
     * "engine" starts the engine. "acc", which is also the default when the phase argument is
     * missing, stops once the dashboard is on. Any other value runs car type, ACC and power on,
     * then answers false.
     */
    private var pendingIgnitionPhase: String = "acc"
    /**
     * Only "acc" is treated specially, and it turns off accessory power alone. Every other value,
     * including the default "full", runs the full stop sequence.
     */
    private var pendingStopPhase: String = "full"
    /**
     * Set together with persistentAuthorized when code 3 arrives, and cleared by
     * clearPersistentConnection. It names the lock the open link belongs to.
     */
    private var persistentLockId: String? = null
    private var persistentAuthorized: Boolean = false
    /**
     * The start step whose device confirmation is awaited. Operation codes 25, 12, 14 and 16
     * advance the flow only when this matches the step they confirm. It is not reset by
     * clearPending.
     */
    private var engineFlow: EngineFlow = EngineFlow.NONE
    /**
     * Set when power on is confirmed (code 14). It lets a later "engine" start skip straight to
     * the start pulses. It is cleared by ACC off and by clearPersistentConnection.
     */
    private var enginePowerReady: Boolean = false
    /**
     * Set when ACC on is confirmed in the "acc" phase. An "engine" start is refused while it is
     * false. It is cleared when ACC off is confirmed and by clearPersistentConnection.
     */
    private var accDashboardReady: Boolean = false
    /**
     * The stop step whose confirmation is awaited. Codes 16, 18, 15 and 13 advance it only from
     * the matching state.
     */
    private var stopFlow: StopFlow = StopFlow.NONE

    /**
     * Bound to the main looper. Replies, timeouts, the delayed auth start and the second start
     * pulse all run through it, so they run in posting order on one thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so the pending operation timeout can be removed by clearPending, by the connected
     * callback, or by any operation response other than a matched 8 or 9.
     */
    private var connectionTimeoutRunnable: Runnable? = null
    private var authTimeoutRunnable: Runnable? = null
    /**
     * Sent in every master key check after a connect. No other key is used anywhere in this code.
     */
    private val DEFAULT_MASTER_KEY = "1010"
    /**
     * The delay between the connected callback (code 1) and the master key check. The 15 000 ms
     * auth timeout only starts when this delay ends.
     */
    private val AUTH_START_DELAY_MS = 700L

    /**
     * In a start from scratch the states follow this order: SET_CAR_TYPE, then ACC, then POWER,
     * then START. An "engine" start begins at POWER, or at START when power is already ready.
     */
    private enum class EngineFlow { NONE, SET_CAR_TYPE, ACC, POWER, START }
    /**
     * A full stop goes STOP, then POWER_OFF, then ACC_OFF. An "acc" stop enters ACC_OFF directly.
     */
    private enum class StopFlow { NONE, STOP, POWER_OFF, ACC_OFF }

    /**
     * The tag's level is checked on every call, and all three helpers, including errors, are gated
     * on DEBUG. Raising the tag's level therefore turns every log line on at once.
     */
    private val logsEnabled: Boolean
        get() = Log.isLoggable("IXBENO_PLUGIN", Log.DEBUG)

    private fun logDebug(message: String) {
        if (logsEnabled) Log.d("IXBENO_PLUGIN", message)
    }

    private fun logWarning(message: String) {
        if (logsEnabled) Log.w("IXBENO_PLUGIN", message)
    }

    /**
     * Logs the throwable's stack only when one is passed. Otherwise only the message is logged.
     */
    private fun logError(message: String, throwable: Throwable? = null) {
        if (!logsEnabled) return
        if (throwable != null) {
            Log.e("IXBENO_PLUGIN", message, throwable)
        } else {
            Log.e("IXBENO_PLUGIN", message)
        }
    }

    /**
     * Registers the method handler and the connection event stream on the engine's messenger. Both
     * channel names must match the Dart side exactly.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ixbeno_flutter")
        channel.setMethodCallHandler(this)
        connectionEventChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "ixbeno_flutter/connection"
        )
        // The last subscriber wins: onListen overwrites the sink, and onCancel nulls it.
        connectionEventChannel?.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                connectionEventSink = events
                // Replays the authorized state to a subscriber that arrives after authorization,
                // since the original event was emitted before the sink existed.
                if (persistentAuthorized && mkDevice != null) {
                    emitConnectionEvent("Authorized")
                }
            }

            override fun onCancel(arguments: Any?) {
                connectionEventSink = null
            }
        })
        applicationContext = flutterPluginBinding.applicationContext
    }

    /**
     * Every command checks this reference before touching the device, and ScanIxbeNo and MKDevice
     * are constructed from it.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * Restores the reference after a configuration change. onDetachedFromActivityForConfigChanges
     * keeps the old one in the meantime.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Cancels both timeouts and forgets the Result, lockId and pair flag. It does not reset
     * pendingAction, engineFlow, stopFlow or the phases, so callers set pendingAction themselves.
     */
    private fun clearPending() {
        connectionTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        connectionTimeoutRunnable = null
        clearAuthTimeout()
        pendingResult = null
        pendingLockId = null
        pendingIsPair = false
    }

    /**
     * Forgets authorization and ignition readiness but keeps mkDevice. It sends nothing to the
     * device; "disconnect" calls MKDisconnect separately.
     */
    private fun clearPersistentConnection() {
        persistentLockId = null
        persistentAuthorized = false
        enginePowerReady = false
        accDashboardReady = false
    }

    /**
     * True only when authorization succeeded, the stored lock matches the lockId exactly, and the
     * device object exists. A different lockId therefore triggers a fresh connect attempt.
     */
    private fun hasPersistentConnection(lockId: String): Boolean {
        return persistentAuthorized && persistentLockId == lockId && mkDevice != null
    }

    /**
     * Posted to the main thread so the sink is always called there, whichever thread the listener
     * callback arrived on. The states sent are "Connecting", "Connected", "Authorized" and
     * "Disconnected".
     */
    private fun emitConnectionEvent(state: String) {
        mainHandler.post {
            connectionEventSink?.success(state)
        }
    }

    /**
     * Sends MKStart now and again 700 ms later. It sets engineFlow to START first, so the code-16
     * response answers the pending start with true. The second pulse's Runnable is not kept, so
     * nothing removes it once it is posted.
     */
    private fun sendEngineStartPulse() {
        engineFlow = EngineFlow.START
        mkDevice?.MKStart()
        mainHandler.postDelayed({
            logDebug("Engine flow: START second pulse")
            mkDevice?.MKStart()
        }, 700L)
    }

    /**
     * Device commands follow one pattern. They check lockId and the activity. If a persistent link
     * exists for that lockId they send the command at once; otherwise they connect to the last
     * scanned device when its address matches. The Result is answered later by a listener or a
     * timeout.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "scanLocks" -> {
                try {
                    logDebug("scanLocks() called from Flutter")
                    
                    // Check Bluetooth first
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    logDebug("scanLocks bluetoothEnabled=${adapter != null && adapter.isEnabled}")
                    if (adapter == null || !adapter.isEnabled) {
                        result.error("BLUETOOTH_DISABLED", "Bluetooth is disabled. Please enable Bluetooth in Settings.", null)
                        return
                    }
                    
                    // ScanIxbeNo is created with the Activity, never the ApplicationContext
                    if (activity == null) {
                        result.error("SCAN_ERROR", "Activity context not available. Cannot use applicationContext.", null)
                        return
                    }
                    
                    // The poll can only reach finish once per scan, but this flag guarantees the
                    // Result is answered at most once.
                    var completed = false
                    fun finish(success: String?) {
                        if (completed) return
                        completed = true
                        if (success != null) {
                            logDebug("scan result count=1")
                            result.success(success)
                        } else {
                            logWarning("scan result count=0")
                            result.success(null)
                        }
                    }
                    
                    // Reuse the existing ScanIxbeNo, creating it with the Activity context if needed
                    clearLastScanResult()
                    if (scanIxbeNo == null) {
                        scanIxbeNo = ScanIxbeNo(activity!!)
                    }
                    logDebug("scan started")
                    // The poll below only sees a hit once setLastScanResult stores a non-null
                    // ScanResult during this scan.
                    scanIxbeNo?.ScanMKDevice(10000, "IxbeNo")

                    // The deadline is measured from here. With a 250 ms poll interval, the 11 000
                    // ms limit allows about 44 checks before the call answers null.
                    val start = SystemClock.uptimeMillis()
                    val poll = object : Runnable {
                        override fun run() {
                            val captured = getLastScanResult()
                            if (captured != null) {
                                // The Bluetooth address is returned to Dart. Every device command
                                // later compares its lockId against this address.
                                finish(captured.device.address)
                                return
                            }

                            if (SystemClock.uptimeMillis() - start >= 11_000L) {
                                finish(null)
                                return
                            }

                            mainHandler.postDelayed(this, 250L)
                        }
                    }

                    mainHandler.postDelayed(poll, 250L)
                } catch (e: Exception) {
                    logError("scanLocks error", e)
                    result.error("SCAN_ERROR", e.message, null)
                }
            }
            "connectLock" -> {
                // Opens a link that stays authorized after the call returns. The call answers true
                // at authorization code 3, an error on timeout or disconnect, or true at once if a
                // matching link is already open.
                val lockId = call.argument<String>("lockId")
                if (lockId == null) {
                    result.error("INVALID_ARGUMENT", "lockId is required", null)
                    return
                }
                
                try {
                    logDebug("Persistent connect requested")
                    
                    if (activity == null) {
                        result.error("CONNECT_LOCK_ERROR", "Activity context not available", null)
                        return
                    }

                    if (hasPersistentConnection(lockId)) {
                        logDebug("Persistent connection already ready")
                        result.success(true)
                        return
                    }

                    // Connecting is possible only to the device from the most recent scan, and
                    // only when its address equals lockId.
                    val scanned = getLastScanResult()
                    if (scanned != null && scanned.device.address == lockId) {
                        clearPending()
                        // Drops any earlier authorization before connecting, so isConnected
                        // reports false until this link is authorized.
                        clearPersistentConnection()
                        pendingResult = result
                        pendingAction = PendingAction.CONNECT_LOCK
                        pendingLockId = lockId
                        ensureMkDeviceAndListeners()
                        emitConnectionEvent("Connecting")
                        // A false return is only logged. The 15 000 ms timeout started next then
                        // answers the call.
                        val connectResult = mkDevice?.ConnectWithMK(scanned.device, false, "IxbeNo") ?: false
                        if (!connectResult) {
                            logWarning("ConnectWithMK returned false for persistent connect")
                        }
                        startConnectionTimeout("CONNECT_LOCK_ERROR", "Connection timed out")
                    } else {
                        result.error("CONNECT_LOCK_ERROR", "Device not found. Please scan for locks first.", null)
                        return
                    }
                } catch (e: Exception) {
                    logError("Persistent connect error", e)
                    result.error("CONNECT_LOCK_ERROR", e.message, null)
                }
            }
            "isConnected" -> {
                val lockId = call.argument<String>("lockId")
                // Without a lockId, any authorized link counts. With one, the stored lock must
                // match it.
                val connected = if (lockId != null) hasPersistentConnection(lockId) else (persistentAuthorized && mkDevice != null)
                result.success(connected)
            }
            "disconnect" -> {
                try {
                    // Sends the disconnect and clears local state at once, without waiting for the
                    // device's disconnect callback. Any pending request is left as it is.
                    mkDevice?.MKDisconnect()
                    clearPersistentConnection()
                    emitConnectionEvent("Disconnected")
                    result.success(null)
                } catch (e: Exception) {
                    logError("disconnect error", e)
                    result.error("DISCONNECT_ERROR", e.message, null)
                }
            }
            "pair" -> {
                val lockId = call.argument<String>("lockId")
                if (lockId == null) {
                    result.error("INVALID_ARGUMENT", "lockId is required", null)
                    return
                }
                
                try {
                    logDebug("Pairing started")
                    
                    if (activity == null) {
                        logError("Pairing failed")
                        result.error("PAIR_ERROR", "Activity context not available", null)
                        return
                    }

                    // Pairing always connects fresh, even if a persistent link exists.
                    // pendingLockId stays null, so the authorization that follows sets
                    // persistentAuthorized without changing persistentLockId.
                    val scanned = getLastScanResult()
                    if (scanned != null && scanned.device.address == lockId) {
                        clearPending()
                        pendingResult = result
                        pendingIsPair = true
                        // NONE plus pendingIsPair marks a pair request. Code 3 then answers it
                        // with null.
                        pendingAction = PendingAction.NONE
                        ensureMkDeviceAndListeners()
                        val started = mkDevice?.ConnectWithMK(scanned.device, false, "IxbeNo") ?: false
                        // Unlike "connectLock", a false return fails the pair call at once.
                        if (!started) {
                            clearPending()
                            logError("Pairing failed")
                            result.error("PAIR_ERROR", "Failed to connect to device", null)
                            return
                        }
                        // The extra callback logs the pairing failure before the timeout answers
                        // PAIR_ERROR.
                        startConnectionTimeout("PAIR_ERROR", "Connection timed out") {
                            logError("Pairing failed")
                        }
                    } else {
                        logError("Pairing failed")
                        result.error("PAIR_ERROR", "Device not found. Please scan for locks first.", null)
                    }
                } catch (e: Exception) {
                    logError("Pairing failed", e)
                    result.error("PAIR_ERROR", e.message, null)
                }
            }
            "unlock" -> {
                val lockId = call.argument<String>("lockId")
                if (lockId == null) {
                    result.error("INVALID_ARGUMENT", "lockId is required", null)
                    return
                }
                
                try {
                    logDebug("Unlock requested")
                    
                    if (activity == null) {
                        result.error("UNLOCK_ERROR", "Activity context not available", null)
                        return
                    }

                    // On an open link the command goes out at once. The call is answered true by
                    // operation code 9, or by an error after 15 000 ms.
                    if (hasPersistentConnection(lockId)) {
                        logDebug("Executing unlock on persistent connection")
                        clearPending()
                        pendingResult = result
                        pendingAction = PendingAction.UNLOCK
                        mkDevice?.MKUnlock()
                        startConnectionTimeout("UNLOCK_ERROR", "Operation timed out")
                    } else {
                        val scanned = getLastScanResult()
                        // With no open link, the unlock is held in pendingAction and sent by the
                        // code-3 branch once authorization succeeds.
                        if (scanned != null && scanned.device.address == lockId) {
                            clearPending()
                            pendingResult = result
                            pendingAction = PendingAction.UNLOCK
                            pendingLockId = lockId
                            ensureMkDeviceAndListeners()
                            val connectResult = mkDevice?.ConnectWithMK(scanned.device, false, "IxbeNo") ?: false
                            if (!connectResult) {
                                logWarning("ConnectWithMK returned false for unlock")
                            }
                            startConnectionTimeout("UNLOCK_ERROR", "Connection timed out")
                        } else {
                            result.error("UNLOCK_ERROR", "Device not found. Please scan for locks first.", null)
                            return
                        }
                    }
                } catch (e: Exception) {
                    logError("Unlock error", e)
                    result.error("UNLOCK_ERROR", e.message, null)
                }
            }
            "lock" -> {
                val lockId = call.argument<String>("lockId")
                if (lockId == null) {
                    result.error("INVALID_ARGUMENT", "lockId is required", null)
                    return
                }
                
                try {
                    logDebug("Lock requested")
                    
                    if (activity == null) {
                        result.error("LOCK_ERROR", "Activity context not available", null)
                        return
                    }

                    // Mirrors "unlock", but is confirmed by operation code 8 instead of 9.
                    if (hasPersistentConnection(lockId)) {
                        logDebug("Executing lock on persistent connection")
                        clearPending()
                        pendingResult = result
                        pendingAction = PendingAction.LOCK
                        mkDevice?.MKLock()
                        startConnectionTimeout("LOCK_ERROR", "Operation timed out")
                    } else {
                        val scanned = getLastScanResult()
                        if (scanned != null && scanned.device.address == lockId) {
                            clearPending()
                            pendingResult = result
                            pendingAction = PendingAction.LOCK
                            pendingLockId = lockId
                            ensureMkDeviceAndListeners()
                            val connectResult = mkDevice?.ConnectWithMK(scanned.device, false, "IxbeNo") ?: false
                            if (!connectResult) {
                                logWarning("ConnectWithMK returned false for lock")
                            }
                            startConnectionTimeout("LOCK_ERROR", "Connection timed out")
                        } else {
                            result.error("LOCK_ERROR", "Device not found. Please scan for locks first.", null)
                            return
                        }
                    }
                } catch (e: Exception) {
                    logError("Lock error", e)
                    result.error("LOCK_ERROR", e.message, null)
                }
            }
            "startEngine" -> {
                val lockId = call.argument<String>("lockId")
                if (lockId == null) {
                    result.error("INVALID_ARGUMENT", "lockId is required", null)
                    return
                }
                // Optional. When it is missing, "acc" is used, so the call only turns the
                // dashboard on.
                val phase = call.argument<String>("phase")
                
                try {
                    if (activity == null) {
                        result.error("START_ENGINE_ERROR", "Activity context not available", null)
                        return
                    }

                    if (hasPersistentConnection(lockId)) {
                        logDebug("Executing start engine on persistent connection")
                        clearPending()
                        pendingIgnitionPhase = phase ?: "acc"
                        pendingAction = PendingAction.START_ENGINE
                        pendingResult = result
                        // dispatchStartEngine may answer at once (ACC already on, or "engine"
                        // requested before ACC). The timeout below then later finds pendingResult
                        // null and answers nothing.
                        dispatchStartEngine()
                        // 60 000 ms instead of the 15 000 ms default, since a start can need
                        // several device round trips.
                        startConnectionTimeout("START_ENGINE_ERROR", "Operation timed out", 60_000L)
                    } else {
                        val scanned = getLastScanResult()
                        if (scanned != null && scanned.device.address == lockId) {
                            clearPending()
                            pendingIgnitionPhase = phase ?: "acc"
                            pendingAction = PendingAction.START_ENGINE
                            pendingLockId = lockId
                            pendingResult = result
                            ensureMkDeviceAndListeners()
                            // The return value is not checked here. The 60000 ms timeout covers
                            // the connection; the engine flow gets its own once authorized.
                            mkDevice?.ConnectWithMK(scanned.device, false, "IxbeNo")
                            startConnectionTimeout("START_ENGINE_ERROR", "Operation timed out", 60_000L)
                        } else {
                            result.error("START_ENGINE_ERROR", "Device not found. Please scan for locks first.", null)
                            return
                        }
                    }
                } catch (e: Exception) {
                    logError("Start engine error", e)
                    result.error("START_ENGINE_ERROR", e.message, null)
                }
            }
            "stopEngine" -> {
                val lockId = call.argument<String>("lockId")
                if (lockId == null) {
                    result.error("INVALID_ARGUMENT", "lockId is required", null)
                    return
                }
                val phase = call.argument<String>("phase")
                
                try {
                    if (activity == null) {
                        result.error("STOP_ENGINE_ERROR", "Activity context not available", null)
                        return
                    }

                    if (hasPersistentConnection(lockId)) {
                        logDebug("Executing stop engine on persistent connection")
                        clearPending()
                        // Any value other than "acc" runs the full stop.
                        pendingStopPhase = phase ?: "full"
                        pendingAction = PendingAction.STOP_ENGINE
                        pendingResult = result
                        dispatchStopEngine()
                        startConnectionTimeout("STOP_ENGINE_ERROR", "Operation timed out")
                    } else {
                        val scanned = getLastScanResult()
                        if (scanned != null && scanned.device.address == lockId) {
                            clearPending()
                            pendingStopPhase = phase ?: "full"
                            pendingAction = PendingAction.STOP_ENGINE
                            pendingLockId = lockId
                            pendingResult = result
                            ensureMkDeviceAndListeners()
                            // Unlike lock and unlock, a false connect return fails the stop call
                            // at once.
                            val connectResult = mkDevice?.ConnectWithMK(scanned.device, false, "IxbeNo") ?: false
                            if (!connectResult) {
                                clearPending()
                                result.error("STOP_ENGINE_ERROR", "Failed to connect", null)
                                return
                            }
                            startConnectionTimeout("STOP_ENGINE_ERROR", "Connection timed out")
                        } else {
                            result.error("STOP_ENGINE_ERROR", "Device not found. Please scan first.", null)
                            return
                        }
                    }
                } catch (e: Exception) {
                    logError("Stop engine error", e)
                    result.error("STOP_ENGINE_ERROR", e.message, null)
                }
            }
            "isBluetoothEnabled" -> {
                try {
                    // Any exception while reading the adapter is reported as Bluetooth off, not as
                    // an error.
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    result.success(adapter != null && adapter.isEnabled)
                } catch (e: Exception) {
                    logError("isBluetoothEnabled error", e)
                    result.success(false)
                }
            }
            "enableBluetooth" -> {
                try {
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    if (adapter == null) {
                        result.success(false)
                    } else {
                        // Return current state; the adapter is not switched on here
                        result.success(adapter.isEnabled)
                    }
                } catch (e: Exception) {
                    logError("enableBluetooth error", e)
                    result.success(false)
                }
            }
            "openBluetoothSettings" -> {
                try {
                    val activityRef = activity
                    if (activityRef == null) {
                        result.success(false)
                    } else {
                        // Opens the system Bluetooth settings screen from the current activity and
                        // answers true once it is started. Dart cannot learn the user's choice
                        // from this.
                        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                        activityRef.startActivity(intent)
                        result.success(true)
                    }
                } catch (e: Exception) {
                    logError("openBluetoothSettings error", e)
                    result.success(false)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Builds the device and both listeners once. Later calls reuse them. Without an activity
     * nothing is built, mkDevice stays null, and the callers' ConnectWithMK calls fall back to
     * false.
     */
    private fun ensureMkDeviceAndListeners() {
        if (mkDevice == null && activity != null) {
            // MKDevice is created with the Activity context
            mkDevice = MKDevice(activity!!)
            // Connection codes handled here are 0 (link lost), 1 (link up) and 11; any other code
            // is ignored.
            connectionListener = object : ConnectionResponseListener {
                override fun ConnectionResponse(responseCode: Int, withDevice: String) {
                    logDebug("Connection response: $responseCode")
                    when (responseCode) {
                        // Emits the disconnect, then fails any pending request with
                        // CONNECTION_LOST and drops the persistent link, so the next command
                        // reconnects.
                        0 -> {
                            emitConnectionEvent("Disconnected")
                            mainHandler.post {
                                clearPersistentConnection()
                                val resultToComplete = pendingResult
                                clearPending()
                                pendingAction = PendingAction.NONE
                                resultToComplete?.error("CONNECTION_LOST", "Device disconnected before command could be sent", null)
                            }
                        }
                        1 -> {
                            emitConnectionEvent("Connected")
                            // Run on main thread
                            mainHandler.post {
                                // The connection timeout stops here. From now on the 15 000 ms
                                // auth timeout started after the delay is what bounds the wait.
                                connectionTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                                connectionTimeoutRunnable = null
                                try {
                                    logDebug("Connection ready")
                                    // For a pair request, MKPair is sent before the master key
                                    // check is scheduled.
                                    if (pendingIsPair) {
                                        mkDevice?.MKPair()
                                    }

                                    logDebug("Notifications ready; waiting before master key auth")
                                    // Example: connected at t=0, key check sent at 700 ms, and
                                    // AUTH_TIMEOUT fires at 15 700 ms unless an operation response
                                    // clears it first.
                                    mainHandler.postDelayed({
                                        logDebug("Authorizing master key")
                                        startAuthTimeout()
                                        mkDevice?.MKCheckMasterKeyForConnection(DEFAULT_MASTER_KEY)
                                    }, AUTH_START_DELAY_MS)
                                } catch (e: Exception) {
                                    logError("Authentication failed", e)
                                    val resultToComplete = pendingResult
                                    clearPending()
                                    resultToComplete?.error("AUTH_ERROR", e.message, null)
                                }
                            }
                        }
                        // Calls MKAuthenticate directly, without going through the main handler.
                        11 -> {
                            emitConnectionEvent("Connecting")
                            mkDevice?.MKAuthenticate()
                        }
                    }
                }
            }

            // Operation codes drive every outcome after connecting: 3 authorizes and runs the held
            // command, 8 and 9 confirm lock and unlock, 1 and 2 are plain success and failure, and
            // the rest advance the engine start and stop flows.
            operationsListener = object : OperationsResponseListener {
                override fun OperationsResponse(operationCode: Int) {
                    logDebug("Operation response: $operationCode")
                    // Codes 8 and 9 count as success only while LOCK or UNLOCK is pending. They
                    // are answered on the main thread, like the timeouts. clearPending also
                    // removes both timeouts.
                    if (operationCode == 8 && pendingAction == PendingAction.LOCK) {
                        logDebug("Handled LOCK success")
                        mainHandler.post {
                            val resultToComplete = pendingResult
                            clearPending()
                            pendingAction = PendingAction.NONE
                            resultToComplete?.success(true)
                        }
                        return
                    }
                    if (operationCode == 9 && pendingAction == PendingAction.UNLOCK) {
                        logDebug("Handled UNLOCK success")
                        mainHandler.post {
                            val resultToComplete = pendingResult
                            clearPending()
                            pendingAction = PendingAction.NONE
                            resultToComplete?.success(true)
                        }
                        return
                    }
                    // Any response other than a matched 8 or 9 cancels both timeouts, whatever is
                    // pending, before the code is examined.
                    connectionTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                    connectionTimeoutRunnable = null
                    clearAuthTimeout()
                    // Run on main thread
                    mainHandler.post {
                        when (operationCode) {
                            // Answers null but does not run clearPending, so pendingLockId and
                            // pendingIsPair keep their values.
                            1 -> {
                                // Operation success
                                logDebug("Operation success")
                                pendingAction = PendingAction.NONE
                                val resultToComplete = pendingResult
                                pendingResult = null
                                resultToComplete?.success(null)
                            }
                            2 -> {
                                // Operation failed
                                logError("Operation failed")
                                // A null pendingResult makes this a no-op apart from resetting
                                // pendingAction.
                                pendingResult?.error("OPERATION_FAILED", "Operation failed", null)
                                pendingResult = null
                                pendingAction = PendingAction.NONE
                            }
                            3 -> {
                                // Authorized (master key verified)
                                logDebug("Authorization success")
                                // Authorization opens the persistent link. A later command for
                                // persistentLockId then takes the immediate path.
                                persistentAuthorized = true
                                // Left unchanged when no lockId was pending, as in a pair request
                                // or a command on an open link.
                                pendingLockId?.let { persistentLockId = it }
                                emitConnectionEvent("Authorized")
                                // This runs after the master key is accepted. Any command that
                                // connected first is carried out here, with its operation
                                // timeout started as on the open link. CONNECT_LOCK answers true
                                // and returns early; every other branch falls through to reset
                                // pendingIsPair.
                                when (pendingAction) {
                                    PendingAction.UNLOCK -> {
                                        logDebug("Executing unlock after authorization")
                                        mkDevice?.MKUnlock()
                                        // This branch's timeout replaces the one the response just
                                        // cancelled, so the held command gets its own limit.
                                        startConnectionTimeout("UNLOCK_ERROR", "Operation timed out")
                                    }
                                    PendingAction.LOCK -> {
                                        logDebug("Executing lock after authorization")
                                        mkDevice?.MKLock()
                                        startConnectionTimeout("LOCK_ERROR", "Operation timed out")
                                    }
                                    PendingAction.START_ENGINE -> {
                                        dispatchStartEngine()
                                        startConnectionTimeout("START_ENGINE_ERROR", "Operation timed out", 60_000L)
                                    }
                                    PendingAction.STOP_ENGINE -> {
                                        dispatchStopEngine()
                                        startConnectionTimeout("STOP_ENGINE_ERROR", "Operation timed out")
                                    }
                                    PendingAction.CONNECT_LOCK -> {
                                        logDebug("Persistent lock connection ready")
                                        val resultToComplete = pendingResult
                                        clearPending()
                                        pendingAction = PendingAction.NONE
                                        resultToComplete?.success(true)
                                        return@post
                                    }
                                    // With no held command, only a pair request is answered here.
                                    // A code 3 arriving with nothing pending just marks the link
                                    // authorized.
                                    PendingAction.NONE -> {
                                        logDebug("No pending action")
                                        if (pendingIsPair) {
                                            logDebug("Pairing success")
                                            pendingResult?.success(null)
                                            pendingResult = null
                                        }
                                    }
                                }
                                // Cleared for every branch except CONNECT_LOCK, which already
                                // cleared it through clearPending.
                                pendingIsPair = false
                            }
                            12 -> {
                                // ACC ON done (ignition)
                                if (engineFlow == EngineFlow.ACC) {
                                    // Example with phase "acc": car type is pushed, code 25 sends
                                    // ACC on, and code 12 lands here. The call then answers false
                                    // and accDashboardReady becomes true.
                                    if (pendingIgnitionPhase == "acc") {
                                        logDebug("Engine flow: ACC READY (dashboard only)")
                                        accDashboardReady = true
                                        engineFlow = EngineFlow.NONE
                                        pendingAction = PendingAction.NONE
                                        pendingResult?.success(false)
                                        pendingResult = null
                                        return@post
                                    }
                                    // Any phase other than "acc" continues from ACC on into power
                                    // on, which is confirmed by code 14.
                                    logDebug("Engine flow: POWER ON")
                                    engineFlow = EngineFlow.POWER
                                    mkDevice?.MKPowerOn()
                                }
                            }
                            13 -> {
                                // ACC OFF done
                                if (stopFlow == StopFlow.ACC_OFF) {
                                    logDebug("Engine fully stopped")
                                    enginePowerReady = false
                                    accDashboardReady = false
                                    stopFlow = StopFlow.NONE
                                    pendingAction = PendingAction.NONE
                                    pendingResult?.success(null)
                                    pendingResult = null
                                }
                            }
                            14 -> {
                                // Power ON done
                                if (engineFlow == EngineFlow.POWER) {
                                    logDebug("Engine flow: POWER READY")
                                    enginePowerReady = true
                                    // Example with phase "engine" and power not ready: MKPowerOn,
                                    // then code 14, then two MKStart pulses 700 ms apart, then
                                    // code 16 answers true.
                                    if (pendingIgnitionPhase == "engine" && pendingAction == PendingAction.START_ENGINE) {
                                        logDebug("Engine flow: cranking after POWER ON")
                                        sendEngineStartPulse()
                                        return@post
                                    }
                                    // Reached for a phase that is neither "acc" nor "engine".
                                    // Power is left on and the call answers false.
                                    engineFlow = EngineFlow.NONE
                                    pendingAction = PendingAction.NONE
                                    pendingResult?.success(false)
                                    pendingResult = null
                                }
                            }
                            15 -> {
                                // Power OFF done
                                if (stopFlow == StopFlow.POWER_OFF) {
                                    logDebug("Stop flow: ACC OFF")
                                    stopFlow = StopFlow.ACC_OFF
                                    mkDevice?.MKAccOff()
                                }
                            }
                            16 -> {
                                // Engine start / stop response
                                if (engineFlow == EngineFlow.START) {
                                    logDebug("Engine started successfully")
                                    engineFlow = EngineFlow.NONE
                                    pendingAction = PendingAction.NONE
                                    pendingResult?.success(true)
                                    pendingResult = null
                                    return@post
                                }
                                // The first confirmation of a full stop sends MKStop a second time
                                // and moves to POWER_OFF, which waits for code 15.
                                if (stopFlow == StopFlow.STOP) {
                                    logDebug("Stop flow: POWER OFF")
                                    stopFlow = StopFlow.POWER_OFF
                                    mkDevice?.MKStop()
                                }
                            }
                            18 -> {
                                // Code 18 advances a full stop exactly as code 16 does when no
                                // start is awaited.
                                if (stopFlow == StopFlow.STOP) {
                                    logDebug("Stop flow: POWER OFF")
                                    stopFlow = StopFlow.POWER_OFF
                                    mkDevice?.MKStop()
                                }
                            }
                            25 -> {
                                // Car type set; continue with ACC ON
                                if (engineFlow == EngineFlow.SET_CAR_TYPE) {
                                    logDebug("Engine flow: ACC")
                                    engineFlow = EngineFlow.ACC
                                    mkDevice?.MKAccOn()
                                }
                            }
                            else -> {
                                logDebug("Unhandled operation code: $operationCode")
                                // Fails a pending command whose response was not expected. For
                                // example, code 8 while UNLOCK is pending lands here and answers
                                // AUTH_ERROR. Without a pending action or pair, the code is only
                                // logged.
                                if (pendingResult != null && (pendingAction != PendingAction.NONE || pendingIsPair)) {
                                    val resultToComplete = pendingResult
                                    clearPending()
                                    resultToComplete?.error("AUTH_ERROR", "Operation not authorized", null)
                                }
                            }
                        }
                    }
                }
            }

            // Registers both listeners on the new device. The third listener slot is passed null.
            mkDevice?.initListner(activity!!, connectionListener!!, null, operationsListener!!)
        }
    }

    /**
     * Replaces any earlier auth timeout. If neither a response nor clearPending removes it within
     * 15 000 ms, it fails the pending request with AUTH_TIMEOUT.
     */
    private fun startAuthTimeout() {
        clearAuthTimeout()
        authTimeoutRunnable = Runnable {
            logError("Auth timeout waiting for master key response")
            val resultToComplete = pendingResult
            clearPending()
            pendingAction = PendingAction.NONE
            resultToComplete?.error("AUTH_TIMEOUT", "Master key auth timed out. Device did not respond.", null)
        }
        authTimeoutRunnable?.let { mainHandler.postDelayed(it, 15_000L) }
    }

    /**
     * Chooses the first start command from the phase and readiness flags. Some cases answer the
     * call at once; the others set engineFlow so that the device's confirmation continues the
     * flow.
     */
    private fun dispatchStartEngine() {
        if (pendingIgnitionPhase == "engine") {
            // An "engine" start requires the dashboard to have been turned on by an earlier "acc"
            // start. Otherwise it fails with ACTION_FAIL.
            if (!accDashboardReady) {
                logWarning("Engine start requested before ACC/dashboard")
                val resultToComplete = pendingResult
                pendingAction = PendingAction.NONE
                pendingResult = null
                resultToComplete?.error("ACTION_FAIL", "Activez d'abord le tableau de bord (ACC).", null)
                return
            }
            // When power on was already confirmed by a previous start, the code skips to cranking.
            if (enginePowerReady) {
                logDebug("Engine flow: START from ready power state")
                sendEngineStartPulse()
                return
            }
            logDebug("Engine flow: POWER ON before start")
            engineFlow = EngineFlow.POWER
            mkDevice?.MKPowerOn()
            return
        }
        // An "acc" start (or any non-"engine" phase) with the dashboard already on answers false
        // without sending anything.
        if (accDashboardReady) {
            logDebug("ACC/dashboard already on")
            val resultToComplete = pendingResult
            pendingAction = PendingAction.NONE
            pendingResult = null
            resultToComplete?.success(false)
            return
        }
        logDebug("Engine flow: set car type push")
        // A start from scratch begins with the car type push, which is confirmed by code 25.
        engineFlow = EngineFlow.SET_CAR_TYPE
        mkDevice?.MKCarTypePush()
    }

    /**
     * Chooses the first stop command from the phase. "acc" only turns off accessory power;
     * anything else runs the full stop sequence.
     */
    private fun dispatchStopEngine() {
        // An "acc" stop with the dashboard already off answers null without sending anything.
        if (pendingStopPhase == "acc") {
            if (!accDashboardReady) {
                logDebug("ACC/dashboard already off")
                val resultToComplete = pendingResult
                pendingAction = PendingAction.NONE
                pendingResult = null
                resultToComplete?.success(null)
                return
            }
            logDebug("Stop flow: ACC OFF only")
            // Power readiness is dropped at once, before the device confirms ACC off with code 13.
            enginePowerReady = false
            stopFlow = StopFlow.ACC_OFF
            mkDevice?.MKAccOff()
            return
        }
        logDebug("Stop flow: STOP full")
        // A full stop is sent whatever the readiness flags say, including when the engine was
        // never started.
        stopFlow = StopFlow.STOP
        mkDevice?.MKStop()
    }

    /**
     * Removes the posted auth timeout, if any. clearPending calls this, so every path that clears
     * pending state also stops the auth wait.
     */
    private fun clearAuthTimeout() {
        authTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        authTimeoutRunnable = null
    }

    /**
     * A new runnable overwrites connectionTimeoutRunnable without removing the old one. Every
     * caller runs clearPending first, or runs after the operation response has removed it, so at
     * most one is ever posted. onTimeout runs before the pending result is cleared and answered.
     */
    private fun startConnectionTimeout(
        errorCode: String,
        message: String,
        timeoutMs: Long = 15_000L,
        onTimeout: (() -> Unit)? = null
    ) {
        // Captures errorCode and message, so when it fires it answers with the code of the command
        // that started it.
        connectionTimeoutRunnable = Runnable {
            logWarning("Connection timeout")
            onTimeout?.invoke()
            val resultToComplete = pendingResult
            clearPending()
            pendingAction = PendingAction.NONE
            resultToComplete?.error(errorCode, message, null)
        }
        connectionTimeoutRunnable?.let { runnable ->
            mainHandler.postDelayed(runnable, timeoutMs)
        }
    }

    /**
     * Unregisters the channels and forgets local state. It sends no disconnect and keeps mkDevice,
     * so a device link opened earlier is not closed here.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        connectionEventChannel?.setStreamHandler(null)
        this.connectionEventChannel = null
        this.connectionEventSink = null
        this.applicationContext = null
        // The next scan builds a fresh ScanIxbeNo from whatever activity is attached then.
        scanIxbeNo = null
        clearPersistentConnection()
        clearPending()
        pendingAction = PendingAction.NONE
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Activity is kept here; it is cleared in onDetachedFromActivity
    }

    /**
     * NONE is also the action used while pairing; pendingIsPair tells a pair request apart from an
     * idle state.
     */
    private enum class PendingAction {
        NONE,
        CONNECT_LOCK,
        UNLOCK,
        LOCK,
        START_ENGINE,
        STOP_ENGINE
    }

    /**
     * Lives on the class rather than an instance, so every plugin instance in the process shares
     * the one last scan hit. The field is volatile so a write from one thread is seen by the
     * main-thread poll.
     */
    companion object {
        // Static storage for the last ScanResult
        @Volatile
        private var lastScanResult: ScanResult? = null

        /**
         * The scan poll and every connect path read what this stores; a null value here means no
         * device has been found yet.
         */
        fun setLastScanResult(result: ScanResult?) {
            lastScanResult = result
        }

        /**
         * Read by the scan poll and by each command that needs to connect. The address of the
         * stored device is what lockId is compared against.
         */
        fun getLastScanResult(): ScanResult? {
            return lastScanResult
        }

        /**
         * Called at the start of each scan, so a stale hit can neither end the new scan early nor
         * be connected to.
         */
        fun clearLastScanResult() {
            lastScanResult = null
        }
    }
}
