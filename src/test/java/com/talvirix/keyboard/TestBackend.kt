package com.talvirix.keyboard

import stubs.backend.StubBackend

/**
 * One stand-in backend for the whole run: ApiClient reads its base URL once, so every test class
 * talks to the same server, which lives until the test JVM ends.
 */
object TestBackend {
    val server: StubBackend by lazy {
        StubBackend().start().also { System.setProperty("katip.api.baseUrl", it.baseUrl) }
    }
}
