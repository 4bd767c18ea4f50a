package com.zalvazo.screens

import com.zalvazo.media.GifMedia
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.AggregateApi
import com.zalvazo.net.ApiClient
import com.zalvazo.net.ApiError
import com.zalvazo.net.Attachment
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatCard
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListsApi
import com.zalvazo.net.ThreadListsApi
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow

class ConversationViewModel(
    val household: Household,
    private val api: HouseholdsApi,
    private val chat: ChatApi,
    private val store: ActiveHouseholdStore,
    thread0: ChatThreadSummary,
) {
    private val _thread = MutableStateFlow(thread0)

    private val _mePersonId = MutableStateFlow<String?>(null)

    private val _sending = MutableStateFlow(false)

    private val _retryable = MutableStateFlow(false)

    private val _actionNotice = MutableStateFlow<String?>(null)

    private val _answerProblem = MutableStateFlow<String?>(null)

    suspend fun gifBytes(message: ChatMessage, attachment: Attachment): ByteArray? {
        // A locally held picture is used as-is when its bytes carry the GIF signature.
        localPictures[attachment.assetId]?.let {
            // The size check keeps the four-byte read in bounds.
            if (it.size >= 4 && String(it, 0, 4, Charsets.US_ASCII) == "GIF8") return it
        }
        // GIFs are limited to 10 MiB.
        require(attachment.mimeType == "image/gif" && attachment.byteSize <= 10_485_760L)
        val link = chat.attachmentUrl(household.id, _thread.value.id, message.id, attachment.id)
        // The link's own metadata is checked again; require throws if it is not a GIF or exceeds
        // the limit.
        require(link.mimeType == "image/gif" && link.byteSize <= 10_485_760L)
        return GifMedia.fetch(link.url)
    }

    private var messages: List<ChatMessage> = emptyList()

    private val localPictures = LinkedHashMap<String, ByteArray>()

    suspend fun refreshGeneration(): String? {
        val message = messages.lastOrNull() ?: return null
        // Only the viewer's own person-authored message at the end of the thread has a generation
        // to check or retry.
        if (message.authorPersonId != _mePersonId.value || message.author != "person") {
            _retryable.value = false
            return null
        }
        return try {
            val generation = chat.generation(household.id, _thread.value.id, message.id)
            // catchUp may add messages, so a retry is offered only if this message is still last
            // and nothing is being sent.
            catchUp()
            val latest = messages.lastOrNull()
            val canRetry = latest?.id == message.id && !_sending.value
            _retryable.value = canRetry && generation.retryable
            // The status is returned only while a retry is possible; otherwise the caller gets
            // null.
            generation.status.takeIf { canRetry }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            _retryable.value = false
            null
        }
    }

    suspend fun retryAnswer() {
        if (_retryable.value && !_sending.value) {
            _answerProblem.value = null
            collect(replacing = true)
        }
    }

    suspend fun edit(message: ChatMessage, body: String): String? {
        // The null check comes first so a message with no author id cannot match an unknown
        // viewer.
        if (_mePersonId.value == null || message.author != "person" || message.authorPersonId != _mePersonId.value) {
            return "Could not complete this action. Try again."
        }
        return try {
            // The current body goes along with the new one, and a 409 reply gets its own message
            // below.
            val edited = chat.editMessage(household.id, _thread.value.id, message.id, body, message.body)
            show(messages.map { if (it.id == edited.id) edited else it }, replacing = true)
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiError) {
            if (error.status == 409) "This message changed or is still being answered. Refresh and try again."
            else "Could not complete this action. Try again."
        } catch (_: Exception) {
            "Could not complete this action. Try again."
        }
    }

    val client: ApiClient get() = api.client

    suspend fun cardMap(
        message: ChatMessage,
        card: ChatCard,
        width: Int,
        height: Int,
        scale: Int,
    ): ByteArray =
        chat.cardMap(
            household.id,
            _thread.value.id,
            message.id,
            card.index,
            width,
            height,
            scale,
            "dark",
        )

    /**
     * Each access builds a new instance.
     */
    val threadListsApi: ThreadListsApi get() = ThreadListsApi(api.client)

    val listsApi: ListsApi get() = ListsApi(api.client)

    fun linkedListModel(): AggregateViewModel {
        val scope = HouseholdScope(
            object : ScopeStoring {
                // Scope is fixed to this household, and remember is a no-op, so nothing is
                // persisted.
                override fun scope(): Set<String> = setOf(household.id)

                override fun remember(householdIds: Set<String>) {}
            },
        )
        return AggregateViewModel(
            AggregateApi(api.client),
            store,
            scope,
            HouseholdDirectory(api, scope),
        )
    }

    suspend fun remove(message: ChatMessage) {
        try {
            chat.removeMessage(household.id, _thread.value.id, message.id)
            // After removal the whole list is fetched again rather than dropping the message
            // locally.
            val latest = chat.messages(household.id, _thread.value.id)
            show(latest, replacing = true)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            _actionNotice.value = "Could not complete this action. Try again."
        }
    }
}
