/*
 * After an address save, clears updatingDb, goes back through the activity, then rebuilds the
 * fragment's list.
 */
package com.garsavex.activities.placedetail.pin

class PinDetailFragmentBOnSaveAddressClickRefresh(
        private val owner: PinDetailFragmentB) {
    suspend fun execute() {
        owner.updatingDb = false
        owner.activity!!.onBackPressed()
        owner.refreshList()
    }
}
