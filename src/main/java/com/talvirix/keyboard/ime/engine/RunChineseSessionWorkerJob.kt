/*
 * Runs the Chinese session worker with the given provider and returns when it completes.
 */
package com.talvirix.keyboard.ime.engine

internal suspend fun CandidateEngine.runChineseSessionWorkerJob(provider: ChineseCandidateProvider) {
    runChineseSessionWorker(provider)
}
