/*
 * Checks the conversation's pure helpers with plain JUnit: spotting a mention of the assistant,
 * the polling backoff, the text for a refused retry, reading an attachment within a byte limit,
 * and splitting a message into code and text spans.
 */
package com.zalvazo.screens

import com.zalvazo.net.ApiError
import com.zalvazo.screens.ConversationViewModel.Companion.backoff
import com.zalvazo.screens.ConversationViewModel.Companion.mentions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream

class ConversationRulesTest {
    @Test fun theAssistantIsMentionedByHandleOrByNameAsTheFirstWord() {
        assertTrue(mentions("Bobby, what's for dinner?", "Bobby"))
        assertTrue(mentions("ask @bobby about it", "Bobby"))
        // A name followed by more letters is not a mention, and a blank name never matches.
        assertFalse(mentions("Bobbygate is cut", "Bobby"))
        assertFalse(mentions("anything at all", " "))
    }

    @Test fun pollingBacksOffByDoublingUpToTenSeconds() {
        // Step 0 waits nothing, then the wait starts at 500 ms and doubles each step: 500, 1000,
        // 2000, 4000, 8000; step 6 would be 16 000 and is capped at 10 000, as is every step
        // after.
        assertEquals(listOf(0L, 500L, 1000L, 2000L, 4000L, 8000L, 10_000L, 10_000L), (0..7).map(::backoff))
    }

    @Test fun aRefusedRetrySaysWhy() {
        assertEquals(
            "Wait for the current answer to finish, then try again.",
            ConversationViewModel.retryRefusal(ApiError(409, "answering")),
        )
        // Only a 409 carrying answering gets the wait message; any other 409 gets the generic one.
        assertEquals("Could not complete this action. Try again.", ConversationViewModel.retryRefusal(ApiError(409, "other")))
    }

    @Test fun aFileLargerThanItsProviderSaidIsReadUpToTheLimit() {
        // The provider claims 3 bytes, but the stream is read to its real length while that stays
        // within the heap limit of 100: 10 bytes come through whole, and 101 are refused.
        fun pick(size: Int) = AttachmentIntake.one("notes.pdf", "application/pdf", 3, { ByteArrayInputStream(ByteArray(size)) }, heap = 100) { it }
        assertEquals(10, (pick(10) as AttachmentIntake.Outcome.Ready).file.bytes.size)
        assertTrue(pick(101) is AttachmentIntake.Outcome.Refused)
    }

    @Test fun aMessageIsReadLineByLineWithItsCodeFences() {
        val spans = MessageMarkdown.parse("```\nlet x = 1\n```\nDone")
        // The fence lines give no text; the code line is joined to Done by a newline, and only the
        // code line is flagged as code.
        assertEquals("let x = 1\nDone", spans.joinToString("") { it.text })
        assertEquals("let x = 1", spans.filter { it.code }.joinToString("") { it.text })
    }
}
