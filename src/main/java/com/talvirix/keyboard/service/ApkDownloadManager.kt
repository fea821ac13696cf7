package com.talvirix.keyboard.service

import android.os.Environment
import com.talvirix.keyboard.KatipApplication
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * APK 下载：写到应用外部存储的 Download/ 目录（FileProvider 的 apk_download 路径），
 * 边下边算 MD5，和服务端给的 md5 不一致时删掉文件并报失败。
 */
class ApkDownloadManager {
    private val client = OkHttpClient()

    private val _downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val downloadState: StateFlow<DownloadState> = _downloadState.asStateFlow()

    /**
     * md5 为空时不校验。同一时间只应有一个下载在跑（更新弹窗只有一个）。
     */
    suspend fun download(url: String, version: String, md5: String) = withContext(Dispatchers.IO) {
        _downloadState.value = DownloadState.Downloading(0)
        val dir = KatipApplication.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: KatipApplication.application.filesDir
        val file = File(dir, "katip-$version.apk")
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw Exception("下载失败: ${response.code}")
                val body = response.body ?: throw Exception("下载失败")
                val total = body.contentLength()
                val digest = MessageDigest.getInstance("MD5")
                var read = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            read += n
                            if (total > 0) _downloadState.value = DownloadState.Downloading((read * 100 / total).toInt())
                        }
                    }
                }
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (md5.isNotBlank() && !actual.equals(md5.trim(), ignoreCase = true)) {
                    file.delete()
                    throw Exception("安装包校验失败")
                }
            }
            _downloadState.value = DownloadState.Completed(file)
        } catch (e: CancellationException) {
            file.delete()
            _downloadState.value = DownloadState.Idle
            throw e
        } catch (e: Exception) {
            _downloadState.value = DownloadState.Failed(e.message ?: "下载失败")
        }
    }

    fun reset() {
        _downloadState.value = DownloadState.Idle
    }
}
