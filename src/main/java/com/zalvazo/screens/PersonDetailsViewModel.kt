package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.ApiError
import com.zalvazo.net.Avatar
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.PersonDetails
import com.zalvazo.net.PersonDetails.Field
import com.zalvazo.net.PhotosApi
import com.zalvazo.net.declineMessage
import com.zalvazo.net.householdErrorMessage
import com.zalvazo.photos.BackupEngine
import com.zalvazo.photos.BackupOutcome
import com.zalvazo.photos.PictureUploading
import com.zalvazo.photos.PreparedPicture

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the place you see and set what the assistant knows about you.
 *
 * Loads the current details, edits them as a draft, and puts the whole
 * set back. Every field over its limit is named at once.
 */
class PersonDetailsViewModel(
    val scope: PersonDetailsScope,
    private val api: HouseholdsApi,
    private val store: ActiveHouseholdStore,
    private val uploader: PictureUploading = BackupEngine(PhotosApi(api.client)),
) {
    constructor(
        household: Household,
        api: HouseholdsApi,
        store: ActiveHouseholdStore,
    ) : this(PersonDetailsScope.InHousehold(household), api, store)

    /** The household this edits, or null in the account scope. */
    val household: Household?
        get() = (scope as? PersonDetailsScope.InHousehold)?.household

    /**
     * Every screen starts in Loading until load() settles it, so a view reading state before any
     * load shows Loading, not an empty form.
     */
    private val _state = MutableStateFlow<PersonDetailsState>(PersonDetailsState.Loading)
    val state: StateFlow<PersonDetailsState> = _state.asStateFlow()

    /** The edit being made. Typing into it touches nothing the server has seen. */
    private val _draft = MutableStateFlow(PersonDetails())
    val draft: StateFlow<PersonDetails> = _draft.asStateFlow()

    /** Every room the draft breaks, all of them, named field by field. */
    private val _failures = MutableStateFlow<List<String>>(emptyList())
    val failures: StateFlow<List<String>> = _failures.asStateFlow()

    /**
     * This account's own details, read alongside the household ones.
     * It exists so the screen can say what an empty field inherits. In
     * the account scope it stays empty.
     */
    private val _accountDetails = MutableStateFlow(PersonDetails())
    val accountDetails: StateFlow<PersonDetails> = _accountDetails.asStateFlow()

    /**
     * The account's value for this one field, or null.
     *
     * Reads the account details, not the draft. Null in the account
     * scope and for address items.
     */
    fun accountPlaceholder(field: Field): String? =
        accountPlaceholder(_accountDetails.value, field)

    /**
     * [field]'s value on [accountDetails], or null.
     */
    fun accountPlaceholder(accountDetails: PersonDetails, field: Field): String? =
        when {
            // The account scope has nothing above it to inherit from, so no field gets a
            // placeholder there.
            scope == PersonDetailsScope.Account -> null
            // Address parts are never filled from the account, even when the account has them.
            field in Field.addressParts -> null
            else -> PersonDetails.wireValue(accountDetails[field])
        }

    /**
     * Whether any name part has an account value to show.
     */
    val hasAccountName: Boolean
        get() = Field.nameParts.any { accountPlaceholder(it) != null }

    /**
     * Whether this edits the account-level details rather than one
     * household's.
     */
    val isAccountScoped: Boolean
        get() = scope == PersonDetailsScope.Account

    private val _displayName = MutableStateFlow<String?>(null)
    val displayName: StateFlow<String?> = _displayName.asStateFlow()

    /** Your avatar in this household, or null. */
    private val _avatar = MutableStateFlow<Avatar?>(null)
    val avatar: StateFlow<Avatar?> = _avatar.asStateFlow()

    private val _pictureState = MutableStateFlow<PictureState>(PictureState.Idle)
    val pictureState: StateFlow<PictureState> = _pictureState.asStateFlow()

    private val _pictureNote = MutableStateFlow<String?>(null)
    val pictureNote: StateFlow<String?> = _pictureNote.asStateFlow()

    /** Your own person id here, which the avatar route names. */
    private var personId: String? = null

    /** Load what the household already knows about you. */
    suspend fun load() {
        // Loading is set before the scope check so both the household and account paths start from
        // it.
        _state.value = PersonDetailsState.Loading
        val household = (scope as? PersonDetailsScope.InHousehold)?.household
        if (household == null) {
            loadAccount()
            return
        }
        _state.value =
            try {
                val me = api.me(household.id)
                // A null details block still clears the draft, so no edits from an earlier load
                // survive a reload.
                _draft.value = me.details ?: PersonDetails()
                _accountDetails.value = me.accountDetails ?: PersonDetails()
                _avatar.value = me.avatar
                _displayName.value = me.name
                // personId is set only by a household load that succeeds; the picture actions
                // return early while it is null.
                personId = me.personId
                // A missing details block still fills the account details, avatar and name; only
                // the form is marked Unavailable.
                if (me.details == null) PersonDetailsState.Unavailable else PersonDetailsState.Idle
            } catch (e: CancellationException) {
                // Cancellation propagates; it is not a load failure.
                throw e
            } catch (e: Exception) {
                PersonDetailsState.Error(householdErrorMessage(e, store.rememberedAssistantName()))
            }
    }

    /** Edit one field as typed. Nothing leaves the phone until submit. */
    fun typed(
        field: Field,
        value: String,
    ) {
        // The whole draft is replaced, so the draft flow emits on every keystroke.
        _draft.value = _draft.value.with(field, value)
        // An edit underway is not a failure to show.
        _failures.value = emptyList()
        // Anything once saved is no longer what is on screen.
        if (_state.value == PersonDetailsState.Saved || _state.value == PersonDetailsState.Unavailable) {
            // Only Saved and Unavailable go back to Idle on typing; an Error state stays until the
            // next load.
            _state.value = PersonDetailsState.Idle
        }
    }

    /**
     * What is wrong with one field, or null, WHILE it is being typed.
     */
    fun problemFor(field: Field): String? {
        // This checks the whole draft on each call and keeps only the first problem for this
        // field.
        return problems(_draft.value)
            .firstOrNull { it.field == field }
            ?.message
    }

    /** Save the whole set, or say which rooms are too long. */
    suspend fun submit() {
        // Checking happens before any network call, so a draft with one overlong field sends
        // nothing.
        val problems = problems(_draft.value)
        if (problems.isNotEmpty()) {
            // Each overlong field adds one message, so two fields sharing a limit give two
            // identical lines.
            _failures.value = problems.map { it.message }
            return
        }
        _failures.value = emptyList()
        // Submitting shows only while the call is in flight; the try expression below always
        // replaces it.
        _state.value = PersonDetailsState.Submitting
        _state.value =
            try {
                val saved =
                    when (val scope = scope) {
                        is PersonDetailsScope.InHousehold ->
                            api.setMyDetails(scope.household.id, _draft.value)

                        PersonDetailsScope.Account -> api.setMyAccountDetails(_draft.value)
                    }
                // The draft becomes what the server returned, so the screen shows the stored
                // values rather than the typed ones.
                _draft.value = saved
                PersonDetailsState.Saved
            } catch (e: CancellationException) {
                // Stop showing work we can no longer finish.
                _state.value = PersonDetailsState.Idle
                throw e
            } catch (e: ApiError) {
                // A server without this route can say nothing more useful
                // than the phone already knows, so name that plainly
                // instead of surfacing a status code.
                if (routeIsMissing(e)) {
                    // Failures stay empty here; the Unavailable state itself carries the meaning.
                    PersonDetailsState.Unavailable
                } else {
                    _failures.value = listOf(householdErrorMessage(e, store.rememberedAssistantName()))
                    // Idle keeps the draft as typed, so the same set can be submitted again.
                    PersonDetailsState.Idle
                }
            } catch (e: Exception) {
                _failures.value = listOf(householdErrorMessage(e, store.rememberedAssistantName()))
                PersonDetailsState.Idle
            }
    }

    /**
     * Read the account details into the draft.
     *
     * A server without the route leaves the section unavailable rather
     * than erroring at the top of the page.
     */
    private suspend fun loadAccount() {
        _state.value =
            try {
                // The account draft replaces whatever the draft held before, even when the server
                // returns empty details.
                _draft.value = api.myAccountDetails()
                // There is no account above the account, so nothing is
                // inherited here.
                _accountDetails.value = PersonDetails()
                PersonDetailsState.Idle
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                // No route is NOT an empty form: it is an honest answer.
                if (routeIsMissing(e)) {
                    PersonDetailsState.Unavailable
                } else {
                    PersonDetailsState.Error(
                        householdErrorMessage(e, store.rememberedAssistantName()),
                    )
                }
            } catch (e: Exception) {
                PersonDetailsState.Error(householdErrorMessage(e, store.rememberedAssistantName()))
            }
    }

    /** Pick a picture from anywhere and set it as yours. */
    suspend fun setPictureBytes(bytes: ByteArray) {
        if (household == null || personId == null) return
        _pictureNote.value = null
        // Uploading is set before decoding, so the screen shows work during prepare as well as the
        // upload.
        _pictureState.value = PictureState.Uploading
        val prepared =
            withContext(Dispatchers.Default) {
                // Decoding runs on Dispatchers.Default; a null result means the bytes could not be
                // read as a picture.
                com.zalvazo.photos.AvatarPicture
                    .prepare(bytes)
            }
        if (prepared == null) {
            _pictureState.value =
                PictureState.Failed("That is not a picture this phone can read.")
            return
        }
        setPicture(prepared)
    }

    /**
     * Upload a prepared face and name it yours.
     *
     * Goes through the same uploader photo backup uses; only the
     * resulting asset id reaches the avatar route.
     */
    suspend fun setPicture(picture: PreparedPicture) {
        // In the account scope, or before a load has set the person id, this returns without
        // touching any state.
        val household = this.household ?: return
        val person = personId ?: return
        _pictureNote.value = null
        _pictureState.value = PictureState.Uploading

        // Only a Stored outcome, or an AlreadyHeld one with an asset id, goes on to the avatar
        // route; every other case sets Failed and returns.
        val assetId =
            when (val outcome = uploader.upload(picture, household.id).outcome) {
                is BackupOutcome.Stored -> outcome.assetId

                is BackupOutcome.AlreadyHeld ->
                    // Already held, but without an asset id there is
                    // nothing to point the avatar at.
                    outcome.assetId
                        ?: run {
                            _pictureState.value =
                                PictureState.Failed("That picture did not go up, and nothing changed.")
                            return
                        }

                is BackupOutcome.Declined -> {
                    _pictureState.value =
                        PictureState.Failed(
                            declineMessage(outcome.reason, store.rememberedAssistantName()),
                        )
                    return
                }

                is BackupOutcome.Failed -> {
                    // The upload failed, so nothing changed.
                    _pictureState.value = PictureState.Failed(outcome.detail)
                    return
                }
            }

        try {
            // The avatar comes from the server's reply, not from the asset id sent.
            _avatar.value = api.setAvatar(household.id, person, assetId).avatar
            _pictureState.value = PictureState.Idle
            _pictureNote.value = "Your picture is saved."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _pictureState.value = PictureState.Failed(pictureFailure(e))
        }
    }

    /**
     * Only an ApiError can count as a missing route; any other exception gets the general
     * household message.
     */
    private fun pictureFailure(e: Exception): String =
        if (e is ApiError && routeIsMissing(e)) {
            "Pictures are not on this server yet. Your initial stands in, and nothing changed."
        } else {
            householdErrorMessage(e, store.rememberedAssistantName())
        }

    /** Take your face away. Your initial stands in again. */
    suspend fun removePicture() {
        val household = this.household ?: return
        val person = personId ?: return
        _pictureNote.value = null
        _pictureState.value = PictureState.Uploading
        try {
            // As with setting, the avatar shown is whatever the server returns after removal.
            _avatar.value = api.removeAvatar(household.id, person).avatar
            _pictureState.value = PictureState.Idle
            _pictureNote.value = "Your picture is removed. Your initial stands in."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _pictureState.value = PictureState.Failed(pictureFailure(e))
        }
    }

    companion object {
        /**
         * True when the server lacks the route: a 404 with the generic
         * "Not Found" detail, or a 405.
         */
        fun routeIsMissing(error: ApiError): Boolean =
            (error.status == 404 && error.detail == "Not Found") || error.status == 405

        /** Stands for the limit in [tooLongMessage]. */
        const val MAX_PLACEHOLDER = "{max}"

        /**
         * Splits a display name into first and last name.
         *
         * The last word is the last name and everything before it the
         * first name. A single word is a first name only.
         */
        fun nameParts(displayName: String?): NameParts {
            // Filtering blanks drops the empty first piece that leading whitespace leaves. For
            // example "  Ana  Maria Lopez " gives ["Ana", "Maria", "Lopez"].
            val words = WHITESPACE.split(displayName ?: "").filter { it.isNotBlank() }
            return when {
                // Null, empty and all-whitespace names give empty parts.
                words.isEmpty() -> NameParts()
                // With one word, such as "Ana", the last name stays at its default.
                words.size == 1 -> NameParts(firstName = words.first())
                else ->
                    NameParts(
                        firstName = words.dropLast(1).joinToString(" "),
                        lastName = words.last(),
                    )
            }
        }

        /** Every room the draft breaks, all of them. */
        fun problems(details: PersonDetails): List<PersonDetailsProblem> =
            details.overlongFields().map { field ->
                PersonDetailsProblem(field, tooLongMessage(field.maximum))
            }

        /**
         * The sentence shown for a field over its limit.
         */
        fun tooLongMessage(maximum: Int): String =
            "Too long. $MAX_PLACEHOLDER characters at most.".replace(
                MAX_PLACEHOLDER,
                maximum.toString(),
            )

        /** Runs of whitespace, including Unicode separators and NEL. */
        private val WHITESPACE = Regex("[\\s\\p{Z}\\u0085]+")
    }
}
