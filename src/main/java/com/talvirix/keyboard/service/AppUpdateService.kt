/*
 * Asks the server for update info and returns it only when its latest version is newer than the
 * running one and the user has not skipped it. A single skipped version string is kept in private
 * preferences; skipVersion writes it and automatic checks read it. Network and other errors come
 * back as Result.failure, but coroutine cancellation is rethrown.
 */
package com.talvirix.keyboard.service

import android.content.Context
import android.content.SharedPreferences
import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.network.model.AppUpdateInfo
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException

/**
 * App 更新检查服务
 */
class AppUpdateService(
    private val apiService: ApiService
) {
    private val context get() = KatipApplication.application
    /**
     * Opened lazily on first use, so the application context only needs to exist by the first skip
     * read or write.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE)
    }

    companion object {
        private const val KEY_SKIPPED_VERSION = "skipped_version"
    }

    /**
     * 检查新版本
     * @param force true=手动检查（忽略跳过记录），false=自动检查
     */
    suspend fun checkUpdate(force: Boolean = false): Result<AppUpdateInfo?> {
        return try {
            val response = apiService.checkAppUpdate(
                versionCode = 13,
                versionName = "1.0.13"
            )

            if (response.success && response.data != null) {
                val info = response.data

                val currentVersion = "1.0.13"
                val hasNewVersion = isNewerVersion(info.latestVersion, currentVersion)

                if (hasNewVersion) {
                    // A skipped newer version is still returned on a manual check or when the
                    // server sets forceUpdate; otherwise the result is null.
                    if (force || info.forceUpdate || !isVersionSkipped(info.latestVersion)) {
                        Result.success(info)
                    } else {
                        Result.success(null)
                    }
                } else {
                    Result.success(null)
                }
            } else {
                Result.success(null)
            }
        } catch (e: HttpException) {
            Result.failure(Exception("网络错误: ${e.code()}"))
        } catch (e: IOException) {
            Result.failure(Exception("网络连接失败，请检查网络"))
        } catch (e: CancellationException) {
            // Rethrown so the calling coroutine stops instead of treating cancellation as a failed
            // check.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Only one skipped version is stored, so each call replaces the previous one.
     */
    fun skipVersion(version: String) {
        prefs.edit().putString(KEY_SKIPPED_VERSION, version).apply()
    }

    private fun isVersionSkipped(version: String): Boolean {
        return prefs.getString(KEY_SKIPPED_VERSION, null) == version
    }

    private fun isNewerVersion(new: String, current: String): Boolean {
        val newParts = new.split(".").map { it.toIntOrNull() ?: 0 }
        val curParts = current.split(".").map { it.toIntOrNull() ?: 0 }

        for (i in 0 until maxOf(newParts.size, curParts.size)) {
            val n = newParts.getOrElse(i) { 0 }
            val c = curParts.getOrElse(i) { 0 }
            if (n > c) return true
            if (n < c) return false
        }
        return false
    }
}
