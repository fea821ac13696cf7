/*
 * Turns a push-notification click into a routing flag on a MainActivity intent. The payload comes
 * from the JMessageExtra string or, failing that, the intent's data string. Each source is tried
 * as JSON, preferring a nested n_extras object, and then as a URI query. resolveTarget maps the
 * payload to one of three targets, and normalizeIntent adds the matching boolean extra to the
 * intent in place.
 */
package com.talvirix.keyboard.push

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.talvirix.keyboard.MainActivity
import org.json.JSONObject

object JPushClickRouter {
    const val ACTION_JPUSH_OPEN = "com.talvirix.keyboard.action.JPUSH_OPEN"

    private const val TAG = "JPushClickRouter"
    private const val KEY_JMESSAGE_EXTRA = "JMessageExtra"
    private const val KEY_NOTIFICATION_EXTRAS = "n_extras"

    private enum class Target {
        Translate,
        Account,
        KeyboardSettings
    }

    /**
     * Mutates the given intent; returns false and adds nothing when the intent is null or no
     * target resolves.
     */
    fun normalizeIntent(intent: Intent?): Boolean {
        if (intent == null) return false

        val payload = extractBusinessPayload(intent)
        val target = resolveTarget(payload) ?: return false

        when (target) {
            Target.Translate -> intent.putExtra("OPEN_TRANSLATE", true)
            Target.Account -> intent.putExtra("OPEN_FOR_LOGIN", true)
            Target.KeyboardSettings -> intent.putExtra("OPEN_KEYBOARD_SETTINGS", true)
        }
        return true
    }

    /**
     * CLEAR_TOP reuses an existing MainActivity in the task instead of stacking a new one; a blank
     * extra is not stored, leaving the intent without a routing flag.
     */
    fun buildOpenIntent(context: Context, messageExtra: String?): Intent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_JPUSH_OPEN
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            if (!messageExtra.isNullOrBlank()) {
                putExtra(KEY_JMESSAGE_EXTRA, messageExtra)
            }
        }
        normalizeIntent(intent)
        return intent
    }

    private fun extractBusinessPayload(intent: Intent): JSONObject? {
        return parsePayload(intent.getStringExtra(KEY_JMESSAGE_EXTRA))
            ?: parsePayload(intent.dataString)
    }

    private fun parsePayload(raw: String?): JSONObject? {
        if (raw.isNullOrBlank()) return null

        // If n_extras is absent or is not valid JSON, the root object itself becomes the payload.
        parseJson(raw)?.let { root ->
            return parseJson(root.optString(KEY_NOTIFICATION_EXTRAS)) ?: root
        }

        // Not JSON: read the routing keys from a URI query instead
        return runCatching {
            val uri = Uri.parse(raw)
            JSONObject().apply {
                uri.getQueryParameter("target")?.let { put("target", it) }
                uri.getQueryParameter("open_translate")?.let { put("open_translate", it) }
                uri.getQueryParameter("open_for_login")?.let { put("open_for_login", it) }
                uri.getQueryParameter("open_keyboard_settings")?.let { put("open_keyboard_settings", it) }
            }
        }.getOrNull()?.takeIf { it.length() > 0 }
    }

    private fun parseJson(raw: String?): JSONObject? {
        if (raw.isNullOrBlank()) return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    private fun resolveTarget(payload: JSONObject?): Target? {
        if (payload == null) return null

        // Explicit flags win over the target field and are checked in this order, so a payload
        // with both open_translate and open_for_login routes to Translate; each flag accepts a
        // JSON boolean or the string "true".
        if (payload.optBoolean("open_translate") || payload.optString("open_translate") == "true") {
            return Target.Translate
        }
        if (payload.optBoolean("open_for_login") || payload.optString("open_for_login") == "true") {
            return Target.Account
        }
        if (
            payload.optBoolean("open_keyboard_settings") ||
            payload.optString("open_keyboard_settings") == "true"
        ) {
            return Target.KeyboardSettings
        }

        // Matching ignores case and surrounding spaces, so " Login " resolves to Account; an
        // absent target reads as an empty string and gives null.
        return when (payload.optString("target").trim().lowercase()) {
            "translate" -> Target.Translate
            "account", "login" -> Target.Account
            "keyboard_settings", "settings" -> Target.KeyboardSettings
            else -> null
        }
    }
}
