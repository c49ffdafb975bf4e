/*
 * Drives each plugin method end to end: App plays Dart's calls and the outside world, and each
 * answer comes back as a string, so a null result reads "null" and a failure reads "error CODE:
 * message". scannedApp switches Bluetooth on, puts a box named IxbeNo at A and scans it, and
 * connectedApp goes on to connect and authorize it. boxA reaches the same IxbeNoBox that App.box
 * made, since boxes are kept by address and each App clears them on start.
 */
package com.jalvelor.otta

import android.bluetooth.BluetoothAdapter
import android.provider.Settings
import com.roboart.mobokeylibrary.IxbeNoBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val A = "AA:BB:CC:DD:EE:01"
/**
 * B only ever holds a box with another name or none, so a lockId of B is never found.
 */
const val B = "AA:BB:CC:DD:EE:02"
val lockA = "lockId" to A

/** The app with Bluetooth on and the box at A scanned. */
fun scannedApp() = App().apply {
    bluetooth(true)
    box("IxbeNo", A)
    assertEquals(A, call("scanLocks"))
}

fun connectedApp() = scannedApp().apply { assertEquals("true", call("connectLock", lockA)) }

fun boxA() = IxbeNoBox.at(A)

/** One test a job of shared/jobs.md, through the app as it starts from its manifest. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Test
    fun startRegistersThePluginAndClosingDetachesIt() {
        val app = scannedApp()
        assertEquals("true", app.call("isBluetoothEnabled"))
        // Destroying the activity detaches the plugin from the engine, so the same call is then
        // expected to find no handler on the channel.
        app.close()
        assertEquals("not implemented", app.call("isBluetoothEnabled"))
    }

    @Test
    fun scanLocksChecksBluetoothAndFindsTheIxbeNo() {
        val app = App()
        assertEquals("error BLUETOOTH_DISABLED: Bluetooth is disabled. Please enable Bluetooth in Settings.", app.call("scanLocks"))
        app.bluetooth(true)
        assertEquals("null", app.call("scanLocks"))
        // Only the advertised name decides: the box named Speaker is left out even though it was
        // added first.
        app.box("Speaker", B)
        app.box("IxbeNo", A)
        assertEquals(A, app.call("scanLocks"))
    }

    @Test
    fun connectLockAuthorizesWithEvents() {
        val app = scannedApp()
        app.listen()
        assertEquals("true", app.call("connectLock", lockA))
        // Only connectLock reports Connecting; unlock below connects the same way and reports just
        // Connected and Authorized.
        assertEquals(listOf("Connecting", "Connected", "Authorized"), app.events)
    }

    @Test
    fun isConnectedOnlyForTheAuthorizedLock() {
        val app = scannedApp()
        assertEquals("false", app.call("isConnected"))
        app.call("connectLock", lockA)
        assertEquals("true", app.call("isConnected"))
        assertEquals("true", app.call("isConnected", lockA))
        assertEquals("false", app.call("isConnected", "lockId" to B))
    }

    @Test
    fun disconnectEndsTheLink() {
        val app = connectedApp()
        app.listen()
        app.events.clear()
        assertEquals("null", app.call("disconnect"))
        assertEquals("Disconnected", app.events.first())
        assertEquals("false", app.call("isConnected"))
    }

    @Test
    fun pairSendsPairThenTheMasterKey() {
        val app = scannedApp()
        // The pair answer carries no result; the box's paired flag shows that the pair command
        // reached it.
        assertEquals("null", app.call("pair", lockA))
        assertTrue(boxA().paired)
    }

    @Test
    fun unlockConnectsFirst() {
        val app = scannedApp()
        app.listen()
        assertEquals("true", app.call("unlock", lockA))
        assertEquals(listOf("Connected", "Authorized"), app.events)
    }

    @Test
    fun lockConnectsFirst() {
        assertEquals("true", scannedApp().call("lock", lockA))
    }

    @Test
    fun startEngineTurnsAccOnThenStarts() {
        val app = connectedApp()
        // Without a phase only ACC goes on, which answers false; the engine phase then starts the
        // engine.
        assertEquals("false", app.call("startEngine", lockA))
        assertEquals("true", app.call("startEngine", lockA, "phase" to "engine"))
        assertTrue(boxA().engine)
    }

    @Test
    fun stopEngineRunsTheFullStop() {
        val app = connectedApp()
        app.call("startEngine", lockA)
        app.call("startEngine", lockA, "phase" to "engine")
        assertEquals("null", app.call("stopEngine", lockA))
        assertFalse(boxA().engine || boxA().power)
        // After the full stop ACC is off again, so the engine phase is refused until ACC is turned
        // on.
        assertEquals("error ACTION_FAIL: Activez d'abord le tableau de bord (ACC).", app.call("startEngine", lockA, "phase" to "engine"))
    }

    @Test
    fun isBluetoothEnabledTellsTheSwitch() {
        val app = App()
        assertEquals("false", app.call("isBluetoothEnabled"))
        app.bluetooth(true)
        assertEquals("true", app.call("isBluetoothEnabled"))
    }

    @Test
    fun enableBluetoothNeverSwitchesItOn() {
        val app = App()
        assertEquals("false", app.call("enableBluetooth"))
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled)
    }

    @Test
    fun openBluetoothSettingsOpensTheScreen() {
        val app = App()
        assertEquals("true", app.call("openBluetoothSettings"))
        // The settings screen is started from the activity, where Robolectric records it as the
        // next started activity.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
    }

    @Test
    fun aLateListenerGetsAuthorizedAndCancelStopsEvents() {
        val app = connectedApp()
        // A listener that comes after authorization is told Authorized at once; after cancel, the
        // Disconnected from the disconnect reaches no one.
        app.listen()
        app.cancel()
        app.call("disconnect")
        assertEquals(listOf("Authorized"), app.events)
    }

    @Test
    fun aRefusedMasterKeyFails() {
        val app = scannedApp()
        // Any key other than the one the plugin sends makes the box answer 2, which the plugin
        // reports as OPERATION_FAILED.
        boxA().masterKey = "2020"
        assertEquals("error OPERATION_FAILED: Operation failed", app.call("connectLock", lockA))
        assertEquals("false", app.call("isConnected"))
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        assertEquals("not implemented", App().call("unknownMethod"))
    }
}
