package com.garsavex.network.api

import com.garsavex.account.UserData
import com.garsavex.activities.privacy.PrivacyConsent
import com.garsavex.activities.privacy.PrivacyConsentType
import com.garsavex.helpers.TwLog

import java.util.ArrayList
import java.util.Date

import org.apache.http.HttpResponse
import org.xml.sax.Attributes

/**
 * ```xml
 * <?xml version="1.0" encoding="utf-8"?>
 * <response username="demo" firstname="Jane" lastname="Doe" date_of_birth="0">
 *   ...
 * ```
 */
class GetUserDataResponse(
        request: APIRequest<out APIResponse>,
        httpResponse: HttpResponse?,
        exception: Exception?
) : XMLResponse(request, httpResponse, exception) {

    /**
     * Obtains a user ID retrieved from an API response.
     *
     * @return TripCloud ID is returned.
     */
    var userId: Long = 0L

    // We retrieve all fields into a UserData builder.
    private val builder = UserData.Builder()
    /**
     * Consents are collected here during parsing and handed to the builder only in endDocument.
     */
    private val consents = ArrayList<PrivacyConsent>()

    override fun newContentHandler(): SAXContentHandler {
        return object : SAXContentHandler() {

            override fun doStartElement(uri: String, localName: String, qName: String, atts: Attributes) {
                when (localName) {
                    "response" -> {
                        // date_of_birth is in seconds, with 0 as the fallback and the "not set"
                        // marker. For example, 86400 becomes Date(86400000).
                        val dateOfBirth: Long = parseLong(atts.getValue("date_of_birth"), 0L)
                        // userId is kept outside the builder, and it stays 0 when user_id is
                        // absent or unparsable.
                        userId = parseLong(atts.getValue("user_id"), 0L)
                        builder.setUsername(atts.getValue("username"))
                                .setEmail(atts.getValue("email"))
                                .setFirstName(atts.getValue("firstname"))
                                .setLastName(atts.getValue("lastname"))
                                // A date of birth of 0 means it is not set.
                                .setDateOfBirth(if (dateOfBirth != 0L) Date(dateOfBirth * 1000) else null)
                                .setProfilePictureUrl(atts.getValue("profile_pic"))
                                .setHasPassword(parseInt(atts.getValue("has_password"), 0) == 1)
                                .setPasswordHint(atts.getValue("password_hint"))
                    }
                    "consent" -> {
                        // The fallback is -1 when consent_type_id is missing or unparsable.
                        val consentTypeId = parseInt(atts.getValue("consent_type_id"), -1)

                        val consentType = PrivacyConsentType.fromId(consentTypeId)

                        if (consentType == PrivacyConsentType.UNKNOWN) {
                            // This might be serious and we probably use different consent types as API.
                            TwLog.w(GetUserDataResponse::class.java, "Skipping unknown consent type ID: $consentTypeId")
                        } else {
                            // A consent is granted only when granted is exactly 1. Any other
                            // value, including a missing one, counts as not granted.
                            consents.add(PrivacyConsent(consentType.id,parseInt(atts.getValue("granted"), 0) == 1))
                        }
                    }
                }
            }

            /**
             * Consents are set once after all consent elements have been read, so the builder gets
             * the full list in document order.
             */
            override fun endDocument() {
                // We add the consents received as last.
                builder.setPrivacyConsents(consents)
                super.endDocument()
            }
        }
    }

    /**
     * Returns the user data obtained.
     */
    fun getUserData(): UserData {
		// Call this only after parsing has finished. Before endDocument the builder has no
		// consents set.
		return builder.build()
	}
}
