/*
 * Holds one ticket, with optional holder names and a validity period, and is serializable so it
 * can travel in bundles. Equality and hashing use only the code, so two tickets with the same code
 * but different names or dates compare equal.
 */
package com.garsavex.activities.tickets

import java.io.Serializable

data class Ticket(val code: String, val orderNumber: String, val productName: String,
                  val expiryDate: Long, val codeImagePath: String, val firstName: String = "", val lastName: String = "",
                  val startDate: Long = 0, val endDate: Long = 0) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        other as Ticket

        if (code != other.code) return false

        return true
    }

    override fun hashCode(): Int {
        return code.hashCode()
    }
}
