/*
 * Clears the updatingDb flag and rebuilds the list once a pin-type save ends.
 */
package com.garsavex.activities.placedetail.pin

class PinDetailFragmentBOnIconClickRefresh(
        private val owner: PinDetailFragmentB) {
    suspend fun execute() {
        owner.updatingDb = false
        owner.refreshList()
    }
}
