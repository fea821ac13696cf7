/*
 * Sealed choice of tool panel actions: a feature id, an app package, a mini program with optional
 * path, or a URL.
 */
package com.talvirix.keyboard.ime.layout

sealed class ToolPanelActionType {
    data class Feature(val featureId: String) : ToolPanelActionType()
    data class LaunchApp(val packageName: String) : ToolPanelActionType()
    data class LaunchMiniProgram(val userName: String, val path: String? = null) : ToolPanelActionType()
    data class OpenUrl(val url: String) : ToolPanelActionType()
}
