package com.garsavex.activities.privacy

import java.io.Serializable

/**
 * A consent of one [type], granted or refused.
 */
class PrivacyConsent(typeId: Int, @JvmField val granted: Boolean) : Serializable {

    @JvmField
    val type: PrivacyConsentType = PrivacyConsentType.fromId(typeId)

    /** This consent with the given values instead. */
    fun copy(typeId: Int = type.id, granted: Boolean = this.granted) = PrivacyConsent(typeId, granted)

    override fun equals(other: Any?): Boolean =
            other is PrivacyConsent && other.type == type && other.granted == granted

    override fun hashCode(): Int = type.hashCode() * 31 + granted.hashCode()

    override fun toString(): String = "PrivacyConsent($type, $granted)"
}
