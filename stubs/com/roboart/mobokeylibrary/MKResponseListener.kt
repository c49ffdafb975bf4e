// Stand-in for the MobokeyLibrary SDK's listener interfaces, as the project overrides them.
package com.roboart.mobokeylibrary

import android.bluetooth.le.ScanResult

interface MKResponseListener {
    interface ScanResponseListner {
        fun ScanResponse(response: Int, scanResultList: MutableList<ScanResult>?)
    }

    interface ConnectionResponseListener {
        fun ConnectionResponse(responseCode: Int, withDevice: String)
    }

    interface OperationsResponseListener {
        fun OperationsResponse(operationCode: Int)
    }
}
