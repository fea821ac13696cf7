/*
 * Persists one agreement flag in a private preferences file; hasAgreed reads false until setAgreed
 * has stored a value, and writes go through apply, so they are asynchronous.
 */
package com.talvirix.keyboard.preference

import android.content.Context
import android.content.SharedPreferences

object AgreementPreference {
    private const val PREF_NAME = "agreement_prefs"
    private const val KEY_AGREED = "agreed"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun hasAgreed(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_AGREED, false)
    }

    fun setAgreed(context: Context, agreed: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_AGREED, agreed).apply()
    }
}
