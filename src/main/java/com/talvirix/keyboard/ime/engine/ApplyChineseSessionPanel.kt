package com.talvirix.keyboard.ime.engine

internal fun CandidateEngine.applyChineseSessionPanel(panel: ChineseSessionPanel) {
    // A panel built for an older raw input is ignored, so it cannot replace the current
    // composition.
    if (compositionState.rawInput != panel.rawInput) return
    compositionState.applyChineseSession(
        panel.rawInput,
        panel.displayText,
        panel.candidates,
        panel.isComposing
    )
    notifyCandidatesChanged()
    // User phrases, cloud user words and hot words join Rime's list as they join the Uyghur one.
    if (panel.isComposing) queryCandidates(panel.rawInput) { compositionState.candidates.toList() }
}
