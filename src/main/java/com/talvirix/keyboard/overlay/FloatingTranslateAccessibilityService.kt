/*
 * An accessibility service that keeps a draggable floating ball over other apps and translates the
 * on-screen text under the point where the ball is dropped. When the service connects, it widens
 * its service flags and builds an overlay controller. The controller is wired to drop,
 * position-save and quick-action callbacks. A preference listener then shows or hides the ball. A
 * drop searches the active window for text first, then other windows except its own package and
 * the system UI. Text that is found passes a login check, then a coroutine translation replaces a
 * loading popup with a result or an error.
 */
package com.talvirix.keyboard.overlay

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.extensions.isChineseText
import com.talvirix.keyboard.preference.OverlayTranslatePreference
import com.talvirix.keyboard.service.ServiceLocator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The service is its own lifecycle, view-model and saved-state owner, and it passes itself as four
 * of the controller's arguments.
 */
class FloatingTranslateAccessibilityService : AccessibilityService(), LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {

    companion object {
        private const val TAG = "FloatingTranslateA11y"
        private const val SYSTEM_UI_PACKAGE = "com.android.systemui"
    }

    /**
     * Moves to CREATED in onCreate, to STARTED on connection and to DESTROYED on teardown; it
     * never reaches RESUMED.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val vmStore = ViewModelStore()
    /**
     * Lazy, so the controller is created on first access; onCreate reaches it through
     * performRestore before super.onCreate.
     */
    private val savedStateRegistryController by lazy { SavedStateRegistryController.create(this) }
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; Main.immediate runs popup
     * updates without redispatch when already on the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var audioPlayer: OverlayAudioPlayer

    private lateinit var overlayController: OverlayWindowController

    /**
     * Holds the running translation so that a new drop can cancel it before it writes a stale
     * result into the popup.
     */
    private var translationJob: Job? = null

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override val viewModelStore: ViewModelStore
        get() = vmStore

    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateRegistryController.savedStateRegistry

    /**
     * Only these two keys trigger a visibility recheck; changes to any other key are ignored.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "overlay_translate_enabled",
            "overlay_translate_refresh" -> updateFloatingBallVisibility()
        }
    }

    override fun onCreate() {
        // 必须在 super.onCreate() 之前恢复 SavedStateRegistry
        savedStateRegistryController.performRestore(null)
        super.onCreate()
        // Stays CREATED until onServiceConnected moves it to STARTED.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    override fun attachBaseContext(base: Context) {
        val langManager = LanguageManager.getInstance(base)
        // Wraps the base context in the app's chosen language, so later getString and Toast text
        // use that language.
        val context = langManager.applyLanguage(base)
        super.attachBaseContext(context)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the language to resources, then redraws the ball only if the controller
        // exists, because a configuration change can arrive before onServiceConnected.
        LanguageManager.getInstance(this).applyLanguageToResources(this)
        if (::overlayController.isInitialized) {
            updateFloatingBallVisibility()
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        OverlayTranslatePreference.setServiceConnected(this, true)
        // Adds flags to a copy of serviceInfo and assigns it back, so unimportant views, view IDs
        // and the interactive windows list are reported; the window fallback in findTextAtPoint
        // relies on that list.
        serviceInfo?.apply {
            flags = flags or
                AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS or
                AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or
                AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
        }?.let { serviceInfo = it }
        // The player shares serviceScope, so its coroutines run on the same main dispatcher.
        audioPlayer = OverlayAudioPlayer(serviceScope)
        // The callbacks route a drop to handleBallDrop and a move to the saved position. Every
        // quick action first hides the popup; CLOSE_MENU does nothing beyond that.
        overlayController = OverlayWindowController(
            this,
            this,
            this,
            this,
            { x, y -> handleBallDrop(x, y) },
            { x, y -> OverlayTranslatePreference.saveBallPosition(this, x, y) },
            { action ->
                overlayController.hidePopup()
                when (action) {
                    FloatingBallQuickAction.OPEN_TRANSLATE -> openMainApp(openTranslate = true)
                    FloatingBallQuickAction.OPEN_KEYBOARD_SETTINGS -> openMainApp(openKeyboardSettings = true)
                    FloatingBallQuickAction.OPEN_MAIN_APP -> openMainApp()
                    FloatingBallQuickAction.CLOSE_MENU -> Unit
                }
            },
            audioPlayer
        )
        // Registered only after the controller exists, because the listener calls
        // updateFloatingBallVisibility, which dereferences it.
        OverlayTranslatePreference.registerOnChangeListener(this, preferenceListener)
        updateFloatingBallVisibility()
    }

    /**
     * Events are ignored; the service reads window content on demand when the ball is dropped.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        // Unregistered first so that no preference change reaches the controller after it is
        // released below.
        OverlayTranslatePreference.unregisterOnChangeListener(this, preferenceListener)
        OverlayTranslatePreference.setServiceConnected(this, false)
        translationJob?.cancel()
        if (::overlayController.isInitialized) {
            overlayController.release()
        }
        vmStore.clear()
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }

    /**
     * A disabled feature and a missing overlay permission both hide the popup and the ball.
     * Otherwise the ball shows at its saved position, or at the default when none is saved.
     */
    private fun updateFloatingBallVisibility() {
        if (!OverlayTranslatePreference.isEnabled(this)) {
            overlayController.hidePopup()
            overlayController.hideFloatingBall()
            return
        }
        if (!OverlayPermissionHelper.hasOverlayPermission(this)) {
            overlayController.hidePopup()
            overlayController.hideFloatingBall()
            return
        }
        val position = OverlayTranslatePreference.getBallPosition(this)
            ?: getDefaultBallPosition(this)
        overlayController.showFloatingBall(position.first, position.second)
    }

    private fun handleBallDrop(x: Int, y: Int) {
        // The same checks as the visibility update, so a drop that arrives after either condition
        // changes does nothing.
        if (!OverlayTranslatePreference.isEnabled(this)) return
        if (!OverlayPermissionHelper.hasOverlayPermission(this)) return

        val isLoggedIn = AuthManager.isLoggedIn(applicationContext)
        val activePackage = rootInActiveWindow?.packageName?.toString().orEmpty()
        // A null windows list is logged as 0.
        val windowCount = windows?.size ?: 0
        logDebugMessage(
            "drop point=($x,$y), loggedIn=$isLoggedIn, activePackage=$activePackage, windows=$windowCount"
        )
        // Cancels any earlier translation before the ball shows loading, so only the latest drop
        // can fill the popup.
        translationJob?.cancel()
        overlayController.setBallLoading(true)

        val hitResult = findTextAtPoint(x, y)
        val sourceText = hitResult?.text?.trim().orEmpty()
        // With no text, loading is cleared and the method returns without a popup or a login
        // prompt.
        if (sourceText.isEmpty()) {
            val message = "no readable visible text at point=($x,$y), skip popup"
            logDebugMessage(message)
            val tag = "[$TAG] $message"
            println(tag)
            overlayController.setBallLoading(false)
            return
        }

        // Checked only after text is found, so empty drops never prompt a login; on failure the
        // helper has already cleared the loading state.
        if (!ensureLoggedInForFeature()) return

        overlayController.showOrUpdatePopup(
            x = x,
            y = y,
            state = OverlayPopupState.Loading(sourceText)
        )

        translationJob = serviceScope.launch {
            // Text the extension treats as Chinese goes from "zh" to "uy"; any other text, Latin
            // included, is sent as "uy" to "zh".
            val isSourceChinese = sourceText.isChineseText()
            val sourceLang = if (isSourceChinese) "zh" else "uy"
            val targetLang = if (sourceLang == "zh") "uy" else "zh"

            // The request runs on IO and returns a Result; onSuccess and onFailure then run back
            // on the launch context, the main thread.
            withContext(Dispatchers.IO) {
                ServiceLocator.translationService
                    .translationCreate(sourceLang, targetLang, sourceText)
            }
                .onSuccess { record ->
                    overlayController.showOrUpdatePopup(
                        x = x,
                        y = y,
                        state = OverlayPopupState.Result(
                            sourceText = sourceText,
                            translatedText = record.resultWord,
                            recordId = record.id
                        )
                    )
                    // Loading is cleared only after the popup shows its final state.
                    overlayController.setBallLoading(false)
                }
                .onFailure { error ->
                    overlayController.showOrUpdatePopup(
                        x = x,
                        y = y,
                        state = OverlayPopupState.Error(error.message ?: getString(R.string.overlay_popup_error))
                    )
                    overlayController.setBallLoading(false)
                }
        }
    }

    /**
     * Returns true when logged in. Otherwise it hides the popup, clears loading, shows a toast and
     * opens the app for login, then returns false.
     */
    private fun ensureLoggedInForFeature(): Boolean {
        if (AuthManager.isLoggedIn(applicationContext)) {
            return true
        }
        overlayController.hidePopup()
        overlayController.setBallLoading(false)
        Toast.makeText(
            this,
            getString(R.string.login_required_translate_voice),
            Toast.LENGTH_SHORT
        ).show()
        openMainApp(openForLogin = true)
        return false
    }

    private fun openMainApp(openKeyboardSettings: Boolean = false, openTranslate: Boolean = false, openForLogin: Boolean = false) {
        // Returns silently when the package has no launch intent.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses the
        // top instance if it is already showing.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // At most one extra is set, by priority: keyboard settings, then translate, then login.
        if (openKeyboardSettings) {
            launchIntent.putExtra("OPEN_KEYBOARD_SETTINGS", true)
        } else if (openTranslate) {
            launchIntent.putExtra("OPEN_TRANSLATE", true)
        } else if (openForLogin) {
            launchIntent.putExtra("OPEN_FOR_LOGIN", true)
        }
        startActivity(launchIntent)
    }

    /**
     * Returns the first hit, or null when the active window and every remaining window miss or the
     * windows list is null. Each root node obtained here is recycled before the method returns.
     */
    private fun findTextAtPoint(x: Int, y: Int): TextHitResult? {
        data class WindowProbe(
            val id: Int,
            val type: Int,
            val layer: Int,
            val packageName: String,
            val root: AccessibilityNodeInfo
        )

        val activeRoot = rootInActiveWindow
        val activePackage = activeRoot?.packageName?.toString().orEmpty()
        val activeWindowResult = TextNodeFinder.findTextAtPoint(activeRoot, x, y)
        logAccessibilityProbe(
            source = "activeWindow",
            packageName = activeRoot?.packageName,
            point = x to y,
            result = activeWindowResult,
            root = activeRoot
        )
        // Recycled only after logging, because the debug summary reads from this root.
        activeRoot?.recycle()
        if (activeWindowResult != null) {
            return activeWindowResult
        }

        val windowRoots = windows ?: return null
        val ownPackage = packageName
        // Roots from this app and the system UI are recycled and dropped. sortedBy is stable, so
        // windows of the active package move to the front and the others keep their order: with an
        // active package A and windows [B, A, C], the probe order is [A, B, C].
        val contentWindowRoots = windowRoots.mapNotNull { window ->
            val root = window.root ?: return@mapNotNull null
            val windowPackage = root.packageName?.toString().orEmpty()
            if (windowPackage == ownPackage || windowPackage == SYSTEM_UI_PACKAGE) {
                root.recycle()
                null
            } else {
                WindowProbe(window.id, window.type, window.layer, windowPackage, root)
            }
        }.sortedBy { probe ->
            if (activePackage.isNotEmpty() && probe.packageName == activePackage) 0 else 1
        }

        contentWindowRoots.forEachIndexed { index, probe ->
            val result = TextNodeFinder.findTextAtPoint(probe.root, x, y)
            logAccessibilityProbe(
                source = "window:${probe.id}/type:${probe.type}/layer:${probe.layer}",
                packageName = probe.packageName,
                point = x to y,
                result = result,
                root = probe.root
            )
            // Each probed root is recycled once it has been searched and logged; on a hit, the
            // roots not yet probed are recycled before returning.
            probe.root.recycle()
            if (result != null) {
                // 回收其余尚未探测的窗口根节点
                contentWindowRoots.asSequence()
                    .drop(index + 1)
                    .forEach { it.root.recycle() }
                return result
            }
        }
        return null
    }

    private fun logAccessibilityProbe(
        source: String,
        packageName: CharSequence?,
        point: Pair<Int, Int>,
        result: TextHitResult?,
        root: AccessibilityNodeInfo?
    ) {
        // The full dump is built only when DEBUG is loggable for this tag, although it is written
        // through logDebugMessage at INFO level.
        if (!Log.isLoggable(TAG, Log.DEBUG)) return
        val message = buildString {
            append("accessibility dump source=").append(source)
            append(", package=").append(packageName?.toString().orEmpty())
            append(", point=(").append(point.first).append(',').append(point.second).append(')')
            append(", hit=").append(formatHit(result))
            append('\n')
            append(TextNodeFinder.buildDebugSummary(root, point.first, point.second))
        }
        logDebugMessage(message)
    }

    /**
     * Splits multi-line messages so that each dump line becomes its own log entry.
     */
    private fun logDebugMessage(message: String) {
        message.lineSequence().forEach { line ->
            Log.i(TAG, line)
        }
    }

    private fun formatHit(result: TextHitResult?): String {
        if (result == null) return "none"
        return buildString {
            // Newlines are escaped so the hit stays on a single log line.
            append("text=").append(result.text.replace("\n", "\\n"))
            append(", bounds=[").append(result.bounds.left)
            append(',').append(result.bounds.top)
            append(',').append(result.bounds.right)
            append(',').append(result.bounds.bottom)
            append(']')
        }
    }

    private fun getDefaultBallPosition(context: Context): Pair<Int, Int> {
        val metrics = context.resources.displayMetrics
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels
        // Puts the ball at 85% of the width and 45% of the height; on a 1080x2400 display that is
        // (918, 1080).
        return (screenWidth * 0.85f).toInt() to (screenHeight * 0.45f).toInt()
    }
}
