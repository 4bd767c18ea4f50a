/*
 * Wraps the household REST endpoints in suspend methods that build a path from the ids they are
 * given, encode a JSON body where one is needed, send it through ApiClient, and decode the reply
 * with the client's shared json instance. Reads and deletes go out without a timeout argument,
 * while most writes that carry a body pass RequestTimeout.STANDARD. A SerializationException while
 * decoding becomes an ApiError that keeps the HTTP status but carries a fixed user-facing message.
 * Creations, joins and minted invites are reported to an optional Events sink only after their
 * replies decode, and setDefaultHousehold chains a read before its write. The companion maps wire
 * role strings to labels and to a settings-management check.
 */
package com.zalvazo.net

import com.zalvazo.telemetry.Events
import com.zalvazo.telemetry.Registered
import java.time.ZoneId
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer

/**
 * Client for the household endpoints: households, members, avatars, the
 * caller's details and preferences, invites, the assistant name, safe mode,
 * date of birth, storage and model connections, and groups.
 */
class HouseholdsApi(val client: ApiClient, private val events: Events? = null) {

    /**
     * Returns every household the server lists for the caller, decoded from a JSON array.
     */
    suspend fun list(): List<Household> {
        // Destructures the reply into its raw text and HTTP status; the status is kept only so a
        // decode failure can report it. Ids and paths here are passed verbatim, and this class
        // does no URL encoding of its own.
        val (body, status) = client.fetchBody("/households", Method.GET, null, true, null, emptyMap())
        return try {
            // The whole body must be a JSON array of households; an object or malformed text
            // throws SerializationException here.
            client.json.decodeFromString(ListSerializer(Household.serializer()), body)
        } catch (e: SerializationException) {
            // Only SerializationException is caught, so exceptions from fetchBody and other
            // exception types pass through unchanged. The original exception is not attached, and
            // the same conversion is repeated in every decoding method below.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Create a household, sending the device's timezone id along with the name. */
    suspend fun create(name: String): CreatedHousehold {
        // ZoneId.systemDefault().id is read at call time, so it is the device's region id such as
        // "Europe/Paris", or an offset form when the default zone is a fixed offset.
        val (body, status) = client.fetchBody(
            "/households", Method.POST,
            client.json.encodeToString(
                CreateHouseholdBody.serializer(),
                CreateHouseholdBody(name, ZoneId.systemDefault().id),
            ),
            true, null, emptyMap(),
            RequestTimeout.STANDARD,
        )
        // Decoding finishes before the event is recorded, so a reply that fails to decode throws
        // first and no HOUSEHOLD_CREATED event is sent.
        val created = try {
            client.json.decodeFromString(CreatedHousehold.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }

        // Recorded on success only.
        events?.record(Registered.HOUSEHOLD_CREATED)
        return created
    }

    /** Join with an invite code. */
    suspend fun join(code: String): JoinResult {
        // The code is sent exactly as given; unlike the email and assistant name below, it is not
        // trimmed here.
        val (body, status) = client.fetchBody(
            "/households/join", Method.POST,
            client.json.encodeToString(JoinBody.serializer(), JoinBody(code)),
            true, null, emptyMap(),
            RequestTimeout.STANDARD,
        )
        val joined = try {
            client.json.decodeFromString(JoinResult.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }

        // Recorded on success only: joining the household and accepting
        // the invite are two separate events.
        events?.record(Registered.HOUSEHOLD_JOINED)
        // Both events fire in this order after one successful join and neither fires on failure;
        // with a null events sink the safe calls skip recording entirely.
        events?.record(Registered.INVITE_ACCEPTED)
        return joined
    }

    suspend fun members(householdId: String): List<Member> {
        // Lists the members of one household; the same generic ApiError is raised if the reply is
        // not an array of members.
        val (body, status) = client.fetchBody(
            "/households/$householdId/members", Method.GET, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(ListSerializer(Member.serializer()), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** The caller's own identity in one household. */
    suspend fun me(householdId: String): CallerIdentity {
        // Scoped to one household, unlike myAccountDetails, which reads /me/details with no
        // household in the path.
        val (body, status) = client.fetchBody(
            "/households/$householdId/me", Method.GET, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(CallerIdentity.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Attach an uploaded avatar asset to a person. */
    suspend fun setAvatar(householdId: String, personId: String, assetId: String): AvatarResult {
        // Only the asset id travels in the PUT body, while person and household are named in the
        // path.
        val (body, status) = client.fetchBody(
            "/households/$householdId/persons/$personId/avatar", Method.PUT,
            client.json.encodeToString(SetAvatarBody.serializer(), SetAvatarBody(assetId)),
            true, null, emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(AvatarResult.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Remove a person's avatar. */
    suspend fun removeAvatar(householdId: String, personId: String): AvatarResult {
        // Same path as setAvatar but DELETE with no body; the reply is still decoded as
        // AvatarResult, so an empty reply fails with the generic ApiError.
        val (body, status) = client.fetchBody(
            "/households/$householdId/persons/$personId/avatar", Method.DELETE,
            null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(AvatarResult.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Save the caller's own person details in a household; [details] are
     * normalised before sending. Returns the server's echo.
     */
    suspend fun setMyDetails(householdId: String, details: PersonDetails): PersonDetails {
        // details.normalised() is applied only to the outgoing copy; the value returned is the
        // server's decoded echo, not the object passed in.
        val (body, status) = client.fetchBody(
            "/households/$householdId/me/details", Method.PUT,
            client.json.encodeToString(PersonDetails.serializer(), details.normalised()),
            true, null, emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(PersonDetails.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Read the account-level profile, not tied to any household. */
    suspend fun myAccountDetails(): PersonDetails {
        // Reads the account-level record that setMyAccountDetails writes; both use the /me/details
        // path.
        val (body, status) = client.fetchBody("/me/details", Method.GET, null, true, null, emptyMap())
        return try {
            client.json.decodeFromString(PersonDetails.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Save the account-level profile. Same body shape, no household scope. */
    suspend fun setMyAccountDetails(details: PersonDetails): PersonDetails {
        // Shares PersonDetails and its normalisation with setMyDetails; only the path differs and
        // no household id is involved.
        val (body, status) = client.fetchBody(
            "/me/details", Method.PUT,
            client.json.encodeToString(PersonDetails.serializer(), details.normalised()),
            true, null, emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(PersonDetails.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Read the caller's account preferences. */
    suspend fun myPreferences(): AccountPreferences {
        // setDefaultHousehold calls this first, so a failure here also stops that update before
        // any PUT is sent.
        val (body, status) = client.fetchBody("/me/preferences", Method.GET, null, true, null, emptyMap())
        return try {
            client.json.decodeFromString(AccountPreferences.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Set the caller's default household. The current preferences are read
     * first so the stored timezone is sent back unchanged. Returns the
     * server's echo.
     */
    suspend fun setDefaultHousehold(householdId: String): AccountPreferences {
        // Read-then-write: the PUT body carries both fields, so the timezone from this read is
        // copied in to leave it as it was. If this read throws, nothing is written.
        val current = myPreferences()
        // AccountPreferences is built positionally, with the read timezone first and the new
        // household id second.
        val (body, status) = client.fetchBody(
            "/me/preferences", Method.PUT,
            client.json.encodeToString(
                AccountPreferences.serializer(),
                AccountPreferences(current.timezone, householdId),
            ),
            true, null, emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(AccountPreferences.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Set or clear the onboarded flag on the caller's own membership.
     * Returns the server's echo.
     */
    suspend fun setOnboarded(householdId: String, onboarded: Boolean): Boolean {
        val (body, status) = client.fetchBody(
            "/households/$householdId/me/onboarded", Method.PUT,
            client.json.encodeToString(SetOnboardedBody.serializer(), SetOnboardedBody(onboarded)),
            true, null, emptyMap(),
            RequestTimeout.STANDARD,
        )
        // The reply is decoded as OnboardedState and only its onboarded flag is returned, so the
        // caller gets the server's value rather than the one it sent.
        return try {
            client.json.decodeFromString(OnboardedState.serializer(), body).onboarded
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    // ── Invites ──

    /** Mint an invite. */
    suspend fun invite(householdId: String): MintedInvite {
        // CreateInviteBody() is built from its default constructor values, so each minted invite
        // is requested with the same body.
        val (body, status) = client.fetchBody(
            "/households/$householdId/invites", Method.POST,
            client.json.encodeToString(CreateInviteBody.serializer(), CreateInviteBody()),
            true, null, emptyMap(),
            RequestTimeout.STANDARD,
        )
        // INVITE_SENT is recorded only after this decode succeeds; emailInvite below records no
        // event.
        val minted = try {
            client.json.decodeFromString(MintedInvite.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }

        // Recorded on success only.
        events?.record(Registered.INVITE_SENT)
        return minted
    }

    /** Invite by email; the address is trimmed before sending. */
    suspend fun emailInvite(householdId: String, email: String): EmailedInvite {
        // Whitespace is removed from both ends only; inner spaces and letter case are sent
        // unchanged.
        val (body, status) = client.fetchBody(
            "/households/$householdId/invites/email", Method.POST,
            client.json.encodeToString(
                EmailInviteBody.serializer(), EmailInviteBody(email.trim()),
            ),
            true, null, emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(EmailedInvite.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** List the household's invites. */
    suspend fun invites(householdId: String): List<Invite> {
        // Shares its path with the POST in invite; only the method differs, and the reply must be
        // an array.
        val (body, status) = client.fetchBody(
            "/households/$householdId/invites", Method.GET, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(ListSerializer(Invite.serializer()), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Revoke an invite. */
    suspend fun revokeInvite(inviteId: String, householdId: String): RevokedInvite {
        // Parameters take inviteId before householdId, the reverse of their order in the path, so
        // swapping them at a call site still compiles but targets a different URL.
        val (body, status) = client.fetchBody(
            "/households/$householdId/invites/$inviteId", Method.DELETE,
            null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(RevokedInvite.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    // ── The assistant's display name ──

    /** Read the household's assistant name. */
    suspend fun assistantName(householdId: String): String {
        val (body, status) = client.fetchBody(
            "/households/$householdId/assistant-name", Method.GET,
            null, true, null, emptyMap(),
        )
        return try {
            // The reply is an object; only its assistantName string is returned.
            client.json.decodeFromString(AssistantNameResult.serializer(), body).assistantName
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Set the household's assistant name; the name is trimmed before
     * sending. Returns the server's value.
     */
    suspend fun setAssistantName(householdId: String, name: String): String {
        // name.trim() turns "  Juno  " into "Juno"; an all-space name becomes an empty string and
        // is still sent.
        val (body, status) = client.fetchBody(
            "/households/$householdId/assistant-name", Method.PUT,
            client.json.encodeToString(
                SetAssistantNameBody.serializer(), SetAssistantNameBody(name.trim()),
            ),
            true, null, emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(AssistantNameResult.serializer(), body).assistantName
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    // ── Safe mode ──

    /** Turn safe mode on or off for a person. The response body is not read. */
    suspend fun setSafeMode(householdId: String, personId: String, safeMode: Boolean) {
        // The reply is ignored and no timeout argument is passed, so this method reports nothing
        // beyond what fetchBody itself throws.
        client.fetchBody(
            "/households/$householdId/persons/$personId/safe-mode", Method.PUT,
            client.json.encodeToString(
                SetSafeModeBody.serializer(), SetSafeModeBody(safeMode),
            ),
            true, null, emptyMap(),
        )
    }

    // ── Date of birth ──

    /** Set a person's date of birth. */
    suspend fun setDateOfBirth(householdId: String, personId: String, dateOfBirth: String?): DateOfBirthResult {
        // A null dateOfBirth is put into SetDateOfBirthBody unchanged; the string is not parsed or
        // checked here.
        val (body, status) = client.fetchBody(
            "/households/$householdId/persons/$personId/date-of-birth", Method.PUT,
            client.json.encodeToString(
                SetDateOfBirthBody.serializer(), SetDateOfBirthBody(dateOfBirth),
            ),
            true, null, emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(DateOfBirthResult.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    // ── Storage connection ──

    /** Read the storage connection status. */
    suspend fun storage(householdId: String): StorageSettings {
        // Reads the current storage status; configureStorage and disconnectStorage use the same
        // path and decode the same StorageSettings type.
        val (body, status) = client.fetchBody(
            "/households/$householdId/storage", Method.GET, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(StorageSettings.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Connect storage with [configuration]. Returns the resulting status. */
    suspend fun configureStorage(
        householdId: String,
        configuration: StorageConfiguration,
    ): StorageSettings {
        // The configuration is serialized as given, with no trimming or normalising, unlike the
        // details and name setters.
        val (body, status) = client.fetchBody(
            "/households/$householdId/storage", Method.PUT,
            client.json.encodeToString(StorageConfiguration.serializer(), configuration),
            true, null, emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(StorageSettings.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Disconnect storage. Returns the resulting status. */
    suspend fun disconnectStorage(householdId: String): StorageSettings {
        // DELETE with no body, yet a StorageSettings reply is still required, so the caller
        // receives the status after disconnecting.
        val (body, status) = client.fetchBody(
            "/households/$householdId/storage", Method.DELETE, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(StorageSettings.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    // ── Model connection ──

    /** Read the model connection status. */
    suspend fun model(householdId: String): ModelSettings {
        // Reads the current model status from the /model path, parallel to storage.
        val (body, status) = client.fetchBody(
            "/households/$householdId/model", Method.GET, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(ModelSettings.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Connect the household's model with [configuration]. Returns the resulting status. */
    suspend fun configureModel(
        householdId: String,
        configuration: ModelConfiguration,
    ): ModelSettings {
        // Mirrors configureStorage on the /model path, sending ModelConfiguration and returning
        // ModelSettings.
        val (body, status) = client.fetchBody(
            "/households/$householdId/model", Method.PUT,
            client.json.encodeToString(ModelConfiguration.serializer(), configuration),
            true, null, emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(ModelSettings.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Disconnect the model. Returns the resulting status. */
    suspend fun disconnectModel(householdId: String): ModelSettings {
        // Like disconnectStorage, the DELETE must still return a decodable ModelSettings reply.
        val (body, status) = client.fetchBody(
            "/households/$householdId/model", Method.DELETE, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(ModelSettings.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Leave [householdId]. */
    suspend fun leave(householdId: String) {
        // Uses the account-scoped /me/households path rather than /households; the reply is
        // discarded and this call passes fewer arguments than the others.
        client.fetchBody("/me/households/$householdId", Method.DELETE, null, true, null)
    }

    // ── Groups ──

    /** The household's groups. */
    suspend fun groups(householdId: String): List<HouseholdGroup> {
        // Returns the household's groups, decoded from a JSON array of HouseholdGroup.
        val (body, status) = client.fetchBody(
            "/households/$householdId/groups", Method.GET, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(ListSerializer(HouseholdGroup.serializer()), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Add a person to a group. */
    suspend fun addToGroup(householdId: String, groupId: String, personId: String) {
        // The person id travels in the POST body here, while removeFromGroup puts it in the path;
        // the reply is discarded.
        client.fetchBody(
            "/households/$householdId/groups/$groupId/members", Method.POST,
            client.json.encodeToString(
                GroupMemberBody.serializer(), GroupMemberBody(personId),
            ),
            true, null, emptyMap(),
        )
    }

    /** Remove a person from a group; this call expects no response body. */
    suspend fun removeFromGroup(householdId: String, groupId: String, personId: String) {
        // requestNoContent is used instead of fetchBody, so no body is decoded and no timeout
        // argument is given.
        client.requestNoContent(
            "/households/$householdId/groups/$groupId/members/$personId",
            Method.DELETE,
            true,
        )
    }

    /** Close the household. */
    suspend fun close(householdId: String): ClosedHousehold {
        // POST with no body; the /close path segment selects the action, and the reply decodes as
        // ClosedHousehold.
        val (body, status) = client.fetchBody(
            "/households/$householdId/close", Method.POST, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(ClosedHousehold.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Role and capability strings compared against wire values, plus two pure helpers; nothing in
     * the companion calls the server.
     */
    companion object {
        const val INVITE_CAPABILITY = "people.invite"
        const val MANAGER_ROLE = "adult"
        const val MANAGE_CAPABILITY = "groups.manage"
        /**
         * managesHouseholdSettings accepts only OWNER_ROLE and MANAGER_ROLE, so "manager" and
         * "creator", which roleLabel shows as Manager and Creator, return false there. roleLabel
         * returns an unknown role as it is, so "teen" stays "teen", and both helpers match
         * case-sensitively, so "Adult" is not a manager.
         */
        const val OWNER_ROLE = "owner"

        /** Wire role → the member-facing label. */
        fun roleLabel(role: String): String = when (role) {
            "adult", "manager" -> "Manager"
            "member" -> "Member"
            "viewer" -> "Viewer"
            "guest" -> "Guest"
            "owner", "creator" -> "Creator"
            else -> role
        }

        /** Owners and adults manage household settings. */
        fun managesHouseholdSettings(role: String): Boolean =
            role == OWNER_ROLE || role == MANAGER_ROLE
    }
}
