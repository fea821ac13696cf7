/*
 * Decides whether rebinding a key view to a new spec should cancel its press. Only a pressed key
 * whose previous spec matches the new one on every interactive field keeps its press.
 */
package com.talvirix.keyboard.ime.ui.xml.model

object XmlKeyInteractionPolicy {
    fun shouldCancelOnBind(
        previous: XmlKeyRenderSpec?,
        next: XmlKeyRenderSpec,
        isPressed: Boolean,
    ): Boolean = !isPressed || previous == null || !previous.sameInteractiveKeyAs(next)

    /**
     * Only kind, action, sourceKey, label and output are compared, so a change in any other field
     * of the spec leaves the press alone.
     */
    private fun XmlKeyRenderSpec.sameInteractiveKeyAs(other: XmlKeyRenderSpec): Boolean =
        kind == other.kind &&
            action == other.action &&
            sourceKey == other.sourceKey &&
            label == other.label &&
            output == other.output
}
