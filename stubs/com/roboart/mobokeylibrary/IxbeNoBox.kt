// Stand-in for an IxbeNo box in range: the state that its answers come from, kept by address.
// A test sets its master key, or makes it silent, drop the link or ask to authenticate.
package com.roboart.mobokeylibrary

class IxbeNoBox {
    var masterKey = "1010"
    var silent = false
    var dropsLink = false
    var asksToAuthenticate = false
    var paired = false
    var power = false
    var engine = false
    internal var lastCommand: String? = null

    companion object {
        val inRange = HashMap<String, IxbeNoBox>()

        fun at(address: String) = inRange.getOrPut(address) { IxbeNoBox() }
    }
}
