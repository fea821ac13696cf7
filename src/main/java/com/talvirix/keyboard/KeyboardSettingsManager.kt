/*
 * Stores the keyboard's user settings in one private SharedPreferences file and exposes each one
 * as a property. Each getter reads the value with a default, and each setter writes it back with
 * apply(). The numeric cloud settings are clamped to fixed ranges on both read and write.
 * Enum-like settings are stored as canonical strings; the getters parse them leniently and fall
 * back to a default for unknown text. The height level has a schema version stored beside it, and
 * reading an older value migrates it once and rewrites both keys.
 */
package com.talvirix.keyboard

import android.content.Context
import android.content.SharedPreferences
import com.talvirix.keyboard.ime.engine.CandidateEngineSettings
import com.talvirix.keyboard.ime.model.ChineseInputMode
import com.talvirix.keyboard.ime.model.KeyboardPresentationMode
import com.talvirix.keyboard.ime.model.UyghurLayoutType
import com.talvirix.keyboard.ime.ui.KeyboardHeightConfig
import kotlin.ranges.coerceIn

/**
 * Implements CandidateEngineSettings through the four cloud-word properties, so an engine holding
 * this object reads the same stored, clamped values that the setters write.
 */
class KeyboardSettingsManager private constructor(
    private val context: Context
) : CandidateEngineSettings {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Setters use apply(), which updates the in-memory value at once and writes to disk in the
     * background, so a getter called right after a set already sees the new value.
     */
    var candidateShowPinyin: Boolean
        get() = prefs.getBoolean(KEY_CANDIDATE_SHOW_PINYIN, true)
        set(value) = prefs.edit().putBoolean(KEY_CANDIDATE_SHOW_PINYIN, value).apply()

    var keySoundEnabled: Boolean
        get() = prefs.getBoolean(KEY_KEY_SOUND_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_KEY_SOUND_ENABLED, value).apply()

    var keyVibrationEnabled: Boolean
        get() = prefs.getBoolean(KEY_KEY_VIBRATION_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_KEY_VIBRATION_ENABLED, value).apply()

    override var cloudUserWordEnabled: Boolean
        get() = prefs.getBoolean(KEY_CLOUD_USER_WORD_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_CLOUD_USER_WORD_ENABLED, value).apply()

    /**
     * Clamped both when stored and when read, so a value written under this key by any other path
     * still reads within 5..50; e.g. setting 80 stores 50, and a stored 2 reads as 5.
     */
    override var cloudUserWordLimit: Int
        get() = prefs.getInt(KEY_CLOUD_USER_WORD_LIMIT, 15)
            .coerceIn(5, 50)
        set(value) = prefs.edit().putInt(
            KEY_CLOUD_USER_WORD_LIMIT,
            value.coerceIn(5, 50)
        ).apply()

    /**
     * Debounce delay in milliseconds, kept within 0..500 in the same two places; 0 is an allowed
     * value.
     */
    override var cloudUserWordDebounceMs: Long
        get() = prefs.getLong(KEY_CLOUD_USER_WORD_DEBOUNCE_MS, 200L)
            .coerceIn(0L, 500L)
        set(value) = prefs.edit().putLong(
            KEY_CLOUD_USER_WORD_DEBOUNCE_MS,
            value.coerceIn(0L, 500L)
        ).apply()

    /**
     * Timeout in milliseconds, kept within 0..10000; e.g. setting 12000 stores 10000.
     */
    override var cloudUserWordTimeoutMs: Long
        get() = prefs.getLong(KEY_CLOUD_USER_WORD_TIMEOUT_MS, 3000L)
            .coerceIn(0L, 10000L)
        set(value) = prefs.edit().putLong(
            KEY_CLOUD_USER_WORD_TIMEOUT_MS,
            value.coerceIn(0L, 10000L)
        ).apply()

    var handwritingModelEnabled: Boolean
        get() = prefs.getBoolean(KEY_HANDWRITING_MODEL_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_HANDWRITING_MODEL_ENABLED, value).apply()

    var darkModeEnabled: Boolean
        get() = prefs.getBoolean(KEY_DARK_MODE_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_DARK_MODE_ENABLED, value).apply()

    /**
     * The docked/floating mode the user picked from the tool panel; null until picked, which leaves
     * the choice to the orientation default (KeyboardState.applyOrientationDefault).
     */
    var presentationModePreference: KeyboardPresentationMode?
        get() = KeyboardPresentationMode.fromPersistedValue(prefs.getString(KEY_PRESENTATION_MODE, null))
        set(value) = prefs.edit().putString(KEY_PRESENTATION_MODE, value?.name).apply()

    /**
     * Stable name of the keyboard host ("xml" or "compose"); null until chosen, which means the
     * default host (ImeKeyboardHostMode.fromName).
     */
    var keyboardHostMode: String?
        get() = prefs.getString(KEY_KEYBOARD_HOST_MODE, null)
        set(value) = prefs.edit().putString(KEY_KEYBOARD_HOST_MODE, value).apply()

    var uyghurCandidateMatchingEnabled: Boolean
        get() = prefs.getBoolean(KEY_UYGHUR_CANDIDATE_MATCHING_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_UYGHUR_CANDIDATE_MATCHING_ENABLED, value).apply()

    /**
     * Accepts several spellings after trimming and lowercasing, so " Handwritten " reads as
     * HANDWRITING; anything unrecognised, including a missing or empty value, reads as PINYIN.
     */
    var chineseInputModePreference: ChineseInputMode
        get() = when (prefs.getString(KEY_CHINESE_INPUT_MODE, "pinyin")?.trim()?.lowercase()) {
            "handwriting", "handwritten", "hand_written" -> ChineseInputMode.HANDWRITING
            "pinyin", null, "" -> ChineseInputMode.PINYIN
            else -> ChineseInputMode.PINYIN
        }
        set(value) {
            // The setter writes only the canonical spellings, which match the first getter branch
            // for each mode.
            val modeString = when (value) {
                ChineseInputMode.PINYIN -> "pinyin"
                ChineseInputMode.HANDWRITING -> "handwriting"
            }
            prefs.edit().putString(KEY_CHINESE_INPUT_MODE, modeString).apply()
        }

    /**
     * Parsed like the Chinese mode: "32", "32key" and "Layout_32" all read as LAYOUT_32, and every
     * other string, including empty, falls back to LAYOUT_26.
     */
    var uyghurLayoutTypePreference: UyghurLayoutType
        get() = when (prefs.getString(KEY_UYGHUR_LAYOUT_TYPE, "layout26")?.trim()?.lowercase()) {
            "layout26", "layout_26", "26", "26key" -> UyghurLayoutType.LAYOUT_26
            "layout32", "layout_32", "32", "32key" -> UyghurLayoutType.LAYOUT_32
            null, "" -> UyghurLayoutType.LAYOUT_26
            else -> UyghurLayoutType.LAYOUT_26
        }
        set(value) {
            val layoutString = when (value) {
                UyghurLayoutType.LAYOUT_26 -> "layout26"
                UyghurLayoutType.LAYOUT_32 -> "layout32"
            }
            prefs.edit().putString(KEY_UYGHUR_LAYOUT_TYPE, layoutString).apply()
        }

    /**
     * The stored integer's meaning depends on the schema version kept under a second key, and 3 is
     * the current schema.
     */
    var keyboardHeightLevel: Int
        get() {
            // With no stored level, version 3 is recorded so that a level stored later is not
            // taken for a legacy one, and the default 0 is returned without storing a level.
            if (!prefs.contains(KEY_KEYBOARD_HEIGHT_LEVEL)) {
                prefs.edit().putInt(
                    KEY_KEYBOARD_HEIGHT_SCHEMA_VERSION,
                    3
                ).apply()
                return 0
            }

            val stored = prefs.getInt(KEY_KEYBOARD_HEIGHT_LEVEL, 0)
            // Without a stored schema version, infer the legacy schema from the stored value's range
            val schemaVersion = when {
                prefs.contains(KEY_KEYBOARD_HEIGHT_SCHEMA_VERSION) ->
                    prefs.getInt(KEY_KEYBOARD_HEIGHT_SCHEMA_VERSION, 3)
                // With no version stored, a value inside -2..3 is taken as schema 1; e.g. a stored
                // 2 is read as schema 1, while a stored 7 is read as schema 2.
                stored in -2..3 -> 1
                else -> 2
            }

            // An older schema is converted once and written back together with version 3, so the
            // next read takes the clamp path instead of migrating again.
            if (schemaVersion < 3) {
                val migrated = KeyboardHeightConfig.migrate(stored, schemaVersion)
                prefs.edit()
                    .putInt(KEY_KEYBOARD_HEIGHT_LEVEL, migrated)
                    .putInt(KEY_KEYBOARD_HEIGHT_SCHEMA_VERSION, 3)
                    .apply()
                return migrated
            }

            // Current-schema values are only clamped on read and are not rewritten.
            return KeyboardHeightConfig.clampLevel(stored)
        }
        set(value) {
            // Writing always stamps version 3 beside the clamped level, so a level set here is
            // never passed to migrate.
            prefs.edit()
                .putInt(KEY_KEYBOARD_HEIGHT_LEVEL, KeyboardHeightConfig.clampLevel(value))
                .putInt(
                    KEY_KEYBOARD_HEIGHT_SCHEMA_VERSION,
                    3
                )
                .apply()
        }

    /**
     * The listener fires for changes to any key in this preferences file. SharedPreferences does
     * not keep a strong reference to it, so the caller must hold it, and should unregister it when
     * done.
     */
    fun registerOnChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterOnChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        private const val PREFS_NAME = "keyboard_prefs"
        private const val KEY_CANDIDATE_SHOW_PINYIN = "candidate_show_pinyin"
        private const val KEY_KEY_SOUND_ENABLED = "key_sound_enabled"
        private const val KEY_KEY_VIBRATION_ENABLED = "key_vibration_enabled"
        private const val KEY_CLOUD_USER_WORD_ENABLED = "cloud_user_word_enabled"
        private const val KEY_CLOUD_USER_WORD_LIMIT = "cloud_user_word_limit"
        private const val KEY_CLOUD_USER_WORD_DEBOUNCE_MS = "cloud_user_word_debounce_ms"
        private const val KEY_CLOUD_USER_WORD_TIMEOUT_MS = "cloud_user_word_timeout_ms"
        private const val KEY_HANDWRITING_MODEL_ENABLED = "handwriting_model_enabled"
        private const val KEY_UYGHUR_CANDIDATE_MATCHING_ENABLED = "uyghur_candidate_matching_enabled"
        private const val KEY_DARK_MODE_ENABLED = "keyboard_dark_mode_enabled"
        private const val KEY_PRESENTATION_MODE = "keyboard_presentation_mode"
        private const val KEY_CHINESE_INPUT_MODE = "keyboard_chinese_input_mode"
        private const val KEY_UYGHUR_LAYOUT_TYPE = "keyboard_uyghur_layout_type"
        private const val KEY_KEYBOARD_HEIGHT_LEVEL = "keyboard_height_level"
        private const val KEY_KEYBOARD_HEIGHT_SCHEMA_VERSION = "keyboard_height_schema_version"
        private const val KEY_KEYBOARD_HOST_MODE = "keyboard_host_mode"

        /**
         * Volatile together with the re-check inside synchronized in getInstance ensures that at
         * most one instance is built and that other threads see it fully constructed.
         */
        @Volatile
        private var instance: KeyboardSettingsManager? = null

        /**
         * Only the first call's context matters; its application context is kept, and later calls
         * with any context return that same instance.
         */
        fun getInstance(context: Context): KeyboardSettingsManager {
            return instance ?: synchronized(this) {
                instance ?: KeyboardSettingsManager(
                    context.applicationContext
                ).also { instance = it }
            }
        }
    }
}
