package com.zalvazo.speech

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * User-initiated, on-device dictation for the composer mic. A listen starts on
 * an explicit [start] and stops when the user ends it.
 *
 * Contracts:
 * - On-device ONLY. The recognizer is created with createOnDeviceSpeechRecognizer
 *   (never the cloud createSpeechRecognizer) and the platform hints prefer
 *   offline models; where no installed on-device model is usable the feature is
 *   reported unavailable — there is no cloud fallback.
 * - Everything fails closed: SpeechRecognizer calls are wrapped so that a
 *   throwing call ends in an unavailable or stopped state instead of a crash.
 *
 * Lifecycle: one instance per composer session ([check] … [close]).
 */
class OnDeviceDictation(private val context: Context) {

    var available by mutableStateOf(false)
        private set

    var listening by mutableStateOf(false)
        private set

    /** Set when a listen ends on an error that is not a silence error. */
    var failed by mutableStateOf(false)
        private set

    /** Stop requested and the recognizer is finishing: further results only
     *  update the draft preview and can never re-dispatch listening. */
    var stopping by mutableStateOf(false)
        private set

    /** The probed intent is only usable once support callbacks agree that an
     *  installed on-device model can serve this locale. */
    private var intent: Intent? = null
    private var recognizer: SpeechRecognizer? = null
    // Every callback carries the generation it was started under; platform
    // callbacks can outlive the session (canceled latency, restart latency, late
    // support result), so stale ones must be a no-op.
    private var generation = 0
    private val handler = Handler(Looper.getMainLooper())

    /** Probes on-device model availability and, when a usable installed
     *  language is found, prepares the listen intent. */
    fun check() {
        // Releases the recognizer of an earlier check before a new one is created.
        close()
        // The new generation makes any support result still pending from an earlier check a no-op.
        val run = ++generation
        val candidate = DictationCheck({ canCheck(context) }, {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        }).recognizer()
        if (candidate == null) {
            available = false
            return
        }
        recognizer = candidate
        guarded {
            val probed = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            }
            candidate.checkRecognitionSupport(probed, context.mainExecutor, object : RecognitionSupportCallback {
                override fun onSupportResult(result: RecognitionSupport) {
                    if (run != generation) return
                    val usableLanguage = guarded {
                        installedLanguage(result.installedOnDeviceLanguages, Locale.getDefault())
                    }
                    if (usableLanguage == null) {
                        available = false
                        return
                    }
                    // Replaces the locale tag with the installed tag that matched, so the listen
                    // asks for exactly that installed model.
                    intent = probed.putExtra(RecognizerIntent.EXTRA_LANGUAGE, usableLanguage)
                    available = true
                }
                override fun onError(error: Int) { if (run == generation) available = false }
            })
        } ?: run {
            available = false
            close()
        }
    }

    /** Begins one user-initiated listen. [text] receives each dictated
     *  hypothesis, already merged onto [base] (recognizer partial hypotheses are
     *  USUALLY growing prefixes, but on Android they may be revisions or
     *  corrections — so the base is captured once and rewritten per hypothesis,
     *  never appended repeatedly). No-op while already listening.
     *  Silence-class errors while not stopping restart after a short delay
     *  (continuous dictation, bounded by the explicit stop); other errors end
     *  the listen and raise [failed]. */
    fun start(base: String, text: (String) -> Unit) {
        if (listening) return
        val ready = recognizer ?: return
        // Without a successful check, recognizer or intent is missing and start does nothing.
        val spoken = intent ?: return
        val run = ++generation
        // One draft spans every restart of this listen, and each finish commits text onto the
        // base.
        val draft = DictationDraft(base)
        failed = false
        listening = true
        stopping = false
        ready.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(partialResults: Bundle?) {
                if (run == generation) text(draft.partial(words(partialResults)))
            }
            override fun onResults(results: Bundle?) {
                if (run != generation) return
                text(draft.finish(words(results)))
                // Each recognizer pass ends with onResults, so restarting keeps dictation
                // continuous until stop.
                restart(run, ready, spoken)
            }
            override fun onError(error: Int) {
                if (run != generation) return
                // Commit the pending partial before deciding whether to continue or stop.
                text(draft.finish(null))
                val silence = error == SpeechRecognizer.ERROR_NO_MATCH ||
                    error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                val retry = silenceRetryDelay(error, stopping)
                if (retry != null) {
                    // A short grace prevents an immediate restart loop.
                    restart(run, ready, spoken, retry)
                } else {
                    // Silence errors retry unless stopping, so a silence error reaching here means
                    // a stop was requested and failed stays false.
                    failed = !silence && !stopping
                    ended()
                }
            }
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        guarded { ready.startListening(spoken) } ?: run { failed = true; ended() }
    }

    /** Asks the recognizer to finish; the final hypothesis still arrives via
     *  onResults/onError. A watchdog cancels if it never does, guaranteeing
     *  the mic session winds down. */
    fun stop() {
        // A repeated stop is ignored, so the watchdog is not rescheduled.
        if (!listening || stopping) return
        stopping = true
        // Drops any pending restart, so a queued startListening cannot reopen the mic after a
        // stop.
        handler.removeCallbacksAndMessages(null)
        // The trailing Unit keeps the result non-null when recognizer is null, so only a throwing
        // stopListening falls back to a hard cancel.
        guarded { recognizer?.stopListening(); Unit } ?: return cancel()
        val run = generation
        // If neither onResults nor onError arrives within STOP_WATCHDOG_MS, cancel ends the
        // session. Any bump of generation in between turns this into a no-op.
        handler.postDelayed({ if (generation == run) cancel() }, STOP_WATCHDOG_MS)
    }

    /** Hard stop with no late results (leaving the screen, removing the mic). */
    fun cancel() {
        // The cancelled listen's late partials, results and errors no longer match its generation
        // and are ignored.
        generation++
        handler.removeCallbacksAndMessages(null)
        listening = false
        stopping = false
        guarded { recognizer?.cancel() }
    }

    /** Releases the recognizer. Idempotent and exception-safe. */
    fun close() {
        // Cancelling first makes pending callbacks stale before the recognizer is destroyed.
        cancel()
        guarded { recognizer?.destroy() }
        recognizer = null
        available = false
    }

    private fun ended() {
        handler.removeCallbacksAndMessages(null)
        // Same as cancel: callbacks from the listen that just ended are ignored from now on.
        generation++
        listening = false
        stopping = false
    }

    private fun restart(run: Int, ready: SpeechRecognizer, spoken: Intent, delayMs: Long = 0L) {
        if (run != generation) return
        // A final result that arrives while stopping ends the session instead of starting another
        // pass.
        if (stopping) return ended()
        handler.postDelayed({
            // Stop or cancel can happen during the delay, so both conditions are checked again
            // before listening resumes.
            if (run != generation || stopping) return@postDelayed
            // startListening can throw (e.g. service gone); end cleanly instead
            // of dying mid-session.
            guarded { ready.startListening(spoken) } ?: run {
                failed = true
                ended()
            }
        }, delayMs)
    }

    companion object {
        // A stop must promptly win the session back.
        private const val STOP_WATCHDOG_MS = 2_000L

        /**
         * Takes the top hypothesis. Null when the bundle or list is missing or the list is empty.
         */
        private fun words(bundle: Bundle?) =
            bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

        /** True when this device can run on-device recognition at all. */
        fun canCheck(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                SpeechRecognizer.isOnDeviceRecognitionAvailable(context)

        fun silenceRetryDelay(error: Int, stopping: Boolean): Long? =
            if (!stopping && (error == SpeechRecognizer.ERROR_NO_MATCH ||
                    error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) 1_000L else null

        fun append(base: String, spoken: String): String = DictationDraft.join(base, spoken)

        /** Picks an installed language matching the full [wanted] tag, else one
         *  with the same base language, else null. */
        fun installedLanguage(languages: List<String>, wanted: Locale) =
            languages.firstOrNull { it.equals(wanted.toLanguageTag(), true) }
                ?: languages.firstOrNull {
                    // Fallback on the base language: wanted "pt-BR" with only "pt-PT" installed
                    // picks "pt-PT".
                    java.util.Locale.forLanguageTag(it).language == wanted.language
                }
    }
}
