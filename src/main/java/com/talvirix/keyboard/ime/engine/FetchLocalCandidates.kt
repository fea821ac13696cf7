/*
 * Forwards input and candidateLimit to the provider and returns its list as is.
 */
package com.talvirix.keyboard.ime.engine

internal suspend fun fetchLocalCandidates(
    provider: CandidateProvider,
    input: String,
    candidateLimit: Int
): List<CandidateItem> = provider.getCandidates(input, candidateLimit)
