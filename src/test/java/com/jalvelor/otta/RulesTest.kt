/*
 * Checks the branches under the jobs: scan results kept or cleared, commands that reuse an open
 * link or connect first, the engine phases, missing or unscanned lock ids, and boxes that fail,
 * drop the link or stay silent. Failures are steered through the IxbeNoBox flags, and timeouts are
 * reached on Robolectric's main looper clock. A call with waitMs = 0 returns null and stays
 * pending; App keeps one answer field for every pending call, so next or await picks up its answer
 * later.
 */
package com.jalvelor.otta

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.os.Looper
import com.ixbeno.flutter.IxbenoFlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun scanResponseKeepsTheFirstBoxAndClearsOtherwise() {
        val activity = App().activity as MainActivity
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val first = ScanResult(adapter.getRemoteDevice(A), null, 0, 0)
        val boxes = mutableListOf(first, ScanResult(adapter.getRemoteDevice(B), null, 0, 0))
        // Each pass first stores the first box with a good response, then checks that a 0 code, an
        // empty list or a null list clears it; a 0 code clears even with boxes in the list.
        for ((response, list) in listOf(0 to boxes, 1 to mutableListOf(), 1 to null)) {
            activity.ScanResponse(1, boxes)
            assertSame(first, IxbenoFlutterPlugin.getLastScanResult())
            activity.ScanResponse(response, list)
            assertNull(IxbenoFlutterPlugin.getLastScanResult())
        }
    }

    @Test
    fun commandsOnTheOpenLinkDoNotConnectAgain() {
        val app = connectedApp()
        app.listen()
        app.events.clear()
        // A silent box never answers, so a true here shows the plugin answers from the open link
        // without asking the box.
        boxA().silent = true
        assertEquals("true", app.call("connectLock", lockA))
        boxA().silent = false
        assertEquals("true", app.call("unlock", lockA))
        assertEquals("true", app.call("lock", lockA))
        assertEquals("false", app.call("startEngine", lockA))
        assertEquals("null", app.call("stopEngine", lockA, "phase" to "acc"))
        assertEquals(listOf<String>(), app.events)
    }

    @Test
    fun commandsConnectAndAuthorizeFirstWhenTheLinkIsNotOpen() {
        val app = scannedApp()
        app.listen()
        for ((method, answer) in listOf("lock" to "true", "startEngine" to "false", "stopEngine" to "null")) {
            // Disconnecting first closes the link for each command, and clearing after it keeps
            // the Disconnected event out of the count.
            app.call("disconnect")
            app.events.clear()
            assertEquals(answer, app.call(method, lockA))
            assertEquals(listOf("Connected", "Authorized"), app.events)
        }
    }

    @Test
    fun startEnginePhases() {
        val app = connectedApp()
        val engine = "phase" to "engine"
        assertEquals("error ACTION_FAIL: Activez d'abord le tableau de bord (ACC).", app.call("startEngine", lockA, engine))
        assertEquals("false", app.call("startEngine", lockA, "phase" to "acc"))
        boxA().silent = true
        // With ACC already on, the default phase is expected to answer false at once; a silent box
        // would otherwise time out as in aSilentBoxTimesOut.
        assertEquals("false", app.call("startEngine", lockA))
        boxA().silent = false
        assertEquals("true", app.call("startEngine", lockA, engine))
        // With power on as the plugin last set it, only the start pulses are sent; the box has lost power meanwhile.
        boxA().power = false
        assertEquals("error OPERATION_FAILED: Operation failed", app.call("startEngine", lockA, engine))
    }

    @Test
    fun stopEngineAccTurnsAccOffOnce() {
        val app = connectedApp()
        app.call("startEngine", lockA)
        assertEquals("null", app.call("stopEngine", lockA, "phase" to "acc"))
        boxA().silent = true
        // The second ACC stop answers null even from a silent box, so ACC off went to the box only
        // once.
        assertEquals("null", app.call("stopEngine", lockA, "phase" to "acc"))
    }

    @Test
    fun aMissingLockIdOrALockNotScannedFailsAndLeavesTheWaitingCallAlone() {
        val app = scannedApp()
        // waitMs 0 leaves this call pending; the calls below fail at once without answering it.
        assertNull(app.call("startEngine", lockA, waitMs = 0))
        assertEquals("error INVALID_ARGUMENT: lockId is required", app.call("unlock"))
        val lockB = "lockId" to B
        assertEquals("error CONNECT_LOCK_ERROR: Device not found. Please scan for locks first.", app.call("connectLock", lockB))
        assertEquals("error PAIR_ERROR: Device not found. Please scan for locks first.", app.call("pair", lockB))
        assertEquals("error UNLOCK_ERROR: Device not found. Please scan for locks first.", app.call("unlock", lockB))
        assertEquals("error LOCK_ERROR: Device not found. Please scan for locks first.", app.call("lock", lockB))
        assertEquals("error START_ENGINE_ERROR: Device not found. Please scan for locks first.", app.call("startEngine", lockB, "phase" to "engine"))
        assertEquals("error STOP_ENGINE_ERROR: Device not found. Please scan first.", app.call("stopEngine", lockB))
        // next picks up the pending startEngine answer, showing that the failed calls left it
        // alone.
        assertEquals("false", app.next())
    }

    @Test
    fun pairAndStopEngineFailWhenTheConnectDoesNotStart() {
        val app = scannedApp()
        // With Bluetooth off the link cannot start, so both calls report a connect failure, each
        // with its own message.
        app.bluetooth(false)
        assertEquals("error PAIR_ERROR: Failed to connect to device", app.call("pair", lockA))
        assertEquals("error STOP_ENGINE_ERROR: Failed to connect", app.call("stopEngine", lockA))
    }

    @Test
    fun aBoxThatDropsTheLinkMidCall() {
        val app = connectedApp()
        app.listen()
        app.events.clear()
        boxA().dropsLink = true
        // A box that drops the link answers the command with a disconnect, code 0, instead of its
        // result.
        assertEquals("error CONNECTION_LOST: Device disconnected before command could be sent", app.call("unlock", lockA))
        assertEquals(listOf("Disconnected"), app.events)
        assertEquals("false", app.call("isConnected"))
    }

    @Test
    fun aBoxThatAsksToAuthenticate() {
        val app = scannedApp()
        app.listen()
        boxA().asksToAuthenticate = true
        assertEquals("true", app.call("connectLock", lockA))
        // Code 11 from the box gives the second Connecting; Connected follows only after
        // MKAuthenticate, the other source of a link code 1 here.
        assertEquals(listOf("Connecting", "Connecting", "Connected", "Authorized"), app.events)
    }

    @Test
    fun aSilentBoxTimesOut() {
        val app = scannedApp()
        boxA().silent = true
        assertEquals("error CONNECT_LOCK_ERROR: Connection timed out", app.call("connectLock", lockA))
        boxA().silent = false
        // Only tasks due now run, so the box answers the link; silenced before the master key
        // check is answered, it leaves that check to time out.
        assertNull(app.call("connectLock", lockA, waitMs = 0))
        boxA().silent = true
        assertEquals("error AUTH_TIMEOUT: Master key auth timed out. Device did not respond.", app.await())
        boxA().silent = false
        app.call("connectLock", lockA)
        boxA().silent = true
        // No answer comes within 59 s, so the operation timeout lies beyond that; the next await
        // waits for it.
        assertNull(app.call("startEngine", lockA, waitMs = 59_000))
        assertEquals("error START_ENGINE_ERROR: Operation timed out", app.await())
        // The box answers the master key, then nothing: the lock sent after authorization times out.
        app.call("disconnect")
        boxA().silent = false
        assertNull(app.call("lock", lockA, waitMs = 0))
        val looper = shadowOf(Looper.getMainLooper())
        looper.runOneTask()
        looper.runOneTask()
        boxA().silent = true
        assertEquals("error LOCK_ERROR: Operation timed out", app.await())
    }

    @Test
    fun closingReleasesTheWaitingCall() {
        val app = scannedApp()
        boxA().silent = true
        assertNull(app.call("connectLock", lockA, waitMs = 0))
        app.close()
        // Once the activity is destroyed, the pending connect is expected to give no answer within
        // 20 s of the looper's clock.
        assertNull(app.await(20_000))
    }
}
