package com.talvirix.keyboard.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.talvirix.keyboard.R
import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.preference.AgreementPreference

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SensitiveWordsService(
    private val apiService: ApiService,
    private val context: Context,
) {

    companion object {
        private const val TAG = "SensitiveWordsService"
        private const val PREFS_NAME = "sensitive_words"
        private const val KEY_WORDS = "words"

        fun shouldPrefetch(privacyConsentGranted: Boolean): Boolean = privacyConsentGranted
    }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val mutex = Mutex()

    // in-process store from SharedPreferences (fast path)
    @Volatile
    private var store: SensitiveWordsStore = SensitiveWordsStore(loadCachedWords())

    /**
     * Prefetch sensitive words from the server if the user has consented to privacy.
     * Does nothing when consent is not granted; failures are logged and swallowed.
     */
    suspend fun prefetch() {
        // No request is made without consent; the cached words loaded at construction still apply.
        if (!shouldPrefetch(AgreementPreference.hasAgreed(context))) return
        try {
            refresh()
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to prefetch sensitive words", t)
        }
    }

    /**
     * Validate text before sending it to AI translation. If the in-memory store is
     * empty, attempts a network refresh once. Throws SensitiveWordsException when
     * the text contains a sensitive word.
     */
    @Throws(SensitiveWordsException::class)
    suspend fun validateForTranslation(text: String) {
        if (text.isBlank()) return

        if (store.containsSensitiveWord(text)) {
            throw SensitiveWordsException(context.getString(R.string.toast_translation_failed))
        }

        // A clean result against a non-empty list is final; the network is only tried when no
        // words are loaded at all.
        if (store.words.isNotEmpty()) return

        // store empty — try refresh once, then re-check
        mutex.withLock {
            // Checked again under the lock because a concurrent caller may have filled the store
            // while this one waited.
            if (store.words.isEmpty()) {
                try {
                    refreshLocked()
                } catch (t: Throwable) {
                    Log.w(TAG, "Failed to refresh sensitive words before translation", t)
                }
            }
        }

        // If the refresh failed or returned nothing, the store is still empty and any text passes.
        if (store.containsSensitiveWord(text)) {
            throw SensitiveWordsException(context.getString(R.string.toast_translation_failed))
        }
    }

    /**
     * Fetch sensitive words from the server, decrypt, update the in-memory store,
     * and persist to SharedPreferences. Called under mutex by callers.
     */
    private suspend fun refreshLocked() {
        val response = apiService.getSensitiveWords()
        if (response.success && response.data != null) {
            val words = SensitiveWordsCrypto.decryptWords(response.data.payload)
            store = SensitiveWordsStore(words = words)
            // The in-memory list is swapped first; the saved set drops duplicates and order. A
            // response without success or data leaves both untouched.
            prefs.edit().putStringSet(KEY_WORDS, words.toSet()).apply()
        }
    }

    /**
     * Public convenience: acquire mutex and refresh.
     */
    suspend fun refresh() {
        mutex.withLock {
            refreshLocked()
        }
    }

    private fun loadCachedWords(): List<String> {
        // Entries are trimmed and blanks dropped; their order is not kept, since they come from a
        // set.
        val cached = prefs.getStringSet(KEY_WORDS, emptySet()) ?: emptySet()
        return cached
            .mapNotNull { word ->
                word.trim().takeIf { it.isNotEmpty() }
            }
    }
}
