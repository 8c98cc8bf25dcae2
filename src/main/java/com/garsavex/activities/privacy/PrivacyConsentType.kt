package com.garsavex.activities.privacy

/**
 * The kinds of consent the user can give. [id] is the number stored on the device and sent to the
 * server; [userSpecific] consents belong to the account rather than to the device.
 */
enum class PrivacyConsentType(@JvmField val id: Int, @JvmField val userSpecific: Boolean) {
    UNKNOWN(-1, false),
    NEWSLETTER(1, true),
    LOCATION(2, false),
    NOTIFICATIONS(3, false),
    FIREBASE_ANALYTICS(4, false),
    FIREBASE_CRASHLYTICS(5, false),
    FIREBASE_REMOTE_CONFIG(6, false),
    GOOGLE_ANALYTICS(7, false),
    ADJUST(8, false);

    companion object {
        /** The type with the id, or [UNKNOWN]. */
        @JvmStatic
        fun fromId(id: Int): PrivacyConsentType = values().firstOrNull { it.id == id } ?: UNKNOWN

        /** The type with the (enum constant) name, or [UNKNOWN]. */
        @JvmStatic
        fun fromName(name: String?): PrivacyConsentType = values().firstOrNull { it.name == name } ?: UNKNOWN
    }
}
