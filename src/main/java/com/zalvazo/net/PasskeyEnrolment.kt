package com.zalvazo.net

/**
 * The enrolment dance: fetch options, drive the platform sheet, post the
 * attestation.
 */
object PasskeyEnrolment {
    suspend fun add(
        api: PasskeysApi,
        authenticator: PasskeyAuthenticator,
        label: String,
    ): PasskeyRow {
        val options = api.options()
        val json = options.options.toString()
        val attestation = authenticator.register(json)
        // The challengeId from the same options call must go with the attestation. Any failure
        // propagates.
        return api.add(options.challengeId, attestation, label)
    }
}
