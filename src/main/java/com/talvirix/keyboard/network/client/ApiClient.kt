package com.talvirix.keyboard.network.client

import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.preference.AgreementPreference
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

/**
 * Network infrastructure:
 * - okhttp3 for HTTP client
 * - retrofit2 for REST API
 * - kotlinx.serialization for JSON parsing
 */
object ApiClient {

    private const val BASE_URL = "https://service.example/app/"

    /**
     * The JVM system property katip.api.baseUrl, read once, points the client at another server
     * (the stand-in backend on this machine in tests and runs); without it BASE_URL is used.
     */
    private val baseUrl: String = System.getProperty("katip.api.baseUrl") ?: BASE_URL

    /**
     * Unknown server fields are skipped instead of failing decoding, and a null or unknown enum
     * value for a non-null field with a default falls back to that default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * OkHttp client with auth interceptor and logging
     */
    private val okHttpClient: OkHttpClient = run {
        val builder = OkHttpClient.Builder()

        // Auth interceptor - adds Bearer token and device headers
        builder.addInterceptor { chain ->
            val request = chain.request()
            // The token is read on every request, so a changed token applies to the next call
            // without rebuilding the client.
            val app = KatipApplication.application
            val token = AuthManager.getToken(app)

            // Build headers
            val requestBuilder = request.newBuilder()
                .header("Authorization", "Bearer ${token ?: ""}")
                .header("X-Platform", "android")
                .header("X-App-Version", "1.0.13")

            // Privacy gate: only send device identifiers after explicit consent.
            val deviceInfo = DeviceIdentifier.getWhenPrivacyConsented(AgreementPreference.hasAgreed(app)) {
                DeviceIdentifier.get(app)
            }
            // Device headers are sent only when consent was given and an identifier was produced.
            if (deviceInfo != null) {
                requestBuilder.header("X-Device-Id", deviceInfo.id)
                    .header("X-Device-Id-Type", deviceInfo.type)
            }

            val modifiedRequest = requestBuilder.build()

            chain.proceed(modifiedRequest)
        }

        // Logging interceptor; sensitive headers are redacted and bodies are not logged
        val logging = HttpLoggingInterceptor()
        // HEADERS logs headers but not bodies. Added after the auth interceptor, so it sees the
        // added headers, with token and device id redacted.
        logging.level = HttpLoggingInterceptor.Level.HEADERS
        logging.redactHeader("Authorization")
        logging.redactHeader("X-Device-Id")
        builder.addInterceptor(logging)

        builder.connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Retrofit instance
     */
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    /**
     * Create API service interface
     */
    inline fun <reified T : Any> createService(): T {
        // The reified type lets callers write createService<Api>() without passing a Class.
        return retrofit.create(T::class.java)
    }
}
