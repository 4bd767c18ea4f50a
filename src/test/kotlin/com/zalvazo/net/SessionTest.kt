/*
 * Tests Session, ApiClient, HouseholdsApi and ChatApi against a Backend that start brings up
 * before each test and stop shuts down after it. Every test first registers Ann through the
 * distribution password, which leaves the session signed in, and then checks one behaviour: stored
 * tokens, one refresh and retry on expiry, sign-out when refresh is refused, error bodies,
 * snake_case field names and the streamed answer. The key store is installed before the token
 * store is built, and signOut runs before the backend stops.
 */
package com.zalvazo.net

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.stubs.AndroidKeyStoreStandIn
import com.zalvazo.stubs.Backend
import com.zalvazo.stubs.answerTo
import com.zalvazo.stubs.string
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The session, the client and the household calls against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class SessionTest {
    private val backend = Backend()
    /**
     * A random name per instance gives each test its own token store, so tokens from one test
     * never reach another.
     */
    private val storeName = "tokens-" + UUID.randomUUID()
    private lateinit var session: Session
    private lateinit var households: HouseholdsApi

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        backend.start()
        // The session's own client carries no session. The households client is given the session,
        // so its calls carry its tokens and refresh through it.
        session = Session(
            TokenStore(ApplicationProvider.getApplicationContext(), storeName),
            ApiClient("https://api.service.example"),
            DeviceInfo("android", "test"),
        )
        households = HouseholdsApi(ApiClient("https://api.service.example", session))
    }

    @After
    fun stop() {
        // Signs out while the backend is still up, before it is stopped.
        runBlocking { session.signOut() }
        backend.stop()
    }

    /** Makes the account (the distribution-password way in), which leaves it signed in. */
    private suspend fun register() =
        session.register("Ann", "ann@example.org", "a long secret", null, backend.distributionPassword, session.terms().versionIds)

    @Test
    fun signInStoresTheTokensAndListsTheHouseholds() = runBlocking {
        register()
        households.create("Home")
        session.signOut()
        // After signOut no credentials remain, so the signIn below is what stores the new tokens.
        assertFalse(session.hasCredentials())

        session.signIn("ann@example.org", "a long secret")

        val stored = requireNotNull(session.storedCredentials())
        // The backend resolves the stored access token to Ann's account, so the stored token is a
        // working one.
        assertEquals("ann@example.org", backend.authenticate(stored.access).email)
        // A second reader under the same store name finds the blob, so the tokens were persisted,
        // not just held in memory.
        assertNotNull(DataStoreTokenBlobStore(ApplicationProvider.getApplicationContext(), storeName).read())
        // The registered account already has "My Personal Space" first, and created households
        // follow.
        assertEquals(listOf("My Personal Space", "Home"), households.list().map { it.name })
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        register()
        households.create("Home")
        val before = session.accessToken()
        // One hour on the backend clock expires the access token. Clearing seen leaves only the
        // traffic of the next call to check.
        backend.advance(Duration.ofHours(1))
        backend.seen.clear()

        assertEquals(listOf("My Personal Space", "Home"), households.list().map { it.name })

        // Exactly one refresh, then one retry of the refused call.
        assertEquals(listOf("GET /households 401", "POST /auth/refresh 200", "GET /households 200"), backend.seen)
        assertNotEquals(before, session.accessToken())
    }

    @Test
    fun aRefusedRefreshSignsOut() = runBlocking {
        register()
        // Sixty days on, the refresh is refused too. The call then fails with 401 and the stored
        // credentials are dropped.
        backend.advance(Duration.ofDays(60))

        try {
            households.list()
            fail("expected a refusal")
        } catch (e: ApiError) {
            assertEquals(401, e.status)
        }
        assertFalse(session.hasCredentials())
    }

    @Test
    fun anErrorBodyBecomesApiErrorWithItsDetail() = runBlocking {
        register()
        try {
            households.join("NOSUCHCODE")
            fail("expected an ApiError")
        } catch (e: ApiError) {
            assertEquals(404, e.status)
            // The detail text is taken from the server's error body.
            assertEquals("that invitation code is not valid", e.detail)
        }
    }

    @Test
    fun namesGoOnTheWireInSnakeCase() = runBlocking {
        register()

        // The Kotlin names go out as given_name and address_line1, and the echoed reply is read
        // back into addressLine1.
        val echoed = households.setMyAccountDetails(PersonDetails(givenName = "Ann", addressLine1 = "1 Quay Road"))

        val sent = backend.accounts.values.single().details
        assertEquals("Ann", sent.string("given_name"))
        assertEquals("1 Quay Road", sent.string("address_line1"))
        assertEquals("1 Quay Road", echoed.addressLine1)
    }

    @Test
    fun theAnswerStreamIsReadIntoFrames() = runBlocking {
        register()
        val home = households.create("Home")
        // Posts the question into thread "t1" directly on the backend, so the stream has something
        // to answer.
        val question = backend.post(backend.households.getValue(home.id), "t1", "person", null, "What shall we cook on Saturday?")
        val events = mutableListOf<AnswerEvent>()
        val awakeDuring = mutableSetOf<Boolean>()

        ChatApi(ApiClient("https://api.service.example", session)).stream(home.id, "t1", messageId = question.string("id")) {
            events += it
            // Records Devices.awake at each event. A set of just true means it stayed on for the
            // whole stream, and it is off again once stream returns.
            awakeDuring += Devices.awake.value
        }

        // The answer is the last message the backend stored in "t1"; Finished must carry its id.
        val answer = backend.households.getValue(home.id).messages.getValue("t1").last()
        assertEquals(AnswerEvent.Notice("responding"), events.first())
        // The Token texts joined in order must equal the backend's full answer.
        assertEquals(answerTo("What shall we cook on Saturday?"), events.filterIsInstance<AnswerEvent.Token>().joinToString("") { it.text })
        assertEquals(AnswerEvent.Finished(answer.string("id"), 2), events.last())
        assertEquals(setOf(true), awakeDuring)
        assertFalse(Devices.awake.value)
    }
}
