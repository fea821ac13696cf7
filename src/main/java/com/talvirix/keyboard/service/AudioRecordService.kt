/*
 * Records microphone audio to a temporary AAC/MPEG-4 file with MediaRecorder, while a separate
 * AudioRecord reads raw 16-bit PCM on a background thread to report loudness. startRecording sets
 * up both recorders and the sampling thread. stopRecording ends the thread, stops the recorders,
 * and returns the file as a Base64 string with the elapsed time. cleanup joins the thread,
 * releases the recorders and deletes the temp file; it runs after every stop and every failed
 * start. The recording flag is volatile because the sampling loop polls it from its own thread.
 */
package com.talvirix.keyboard.service

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Environment
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import kotlin.math.sqrt

/**
 * 音频录制服务
 * 负责录音和真实波形数据获取
 */
class AudioRecordService(private val context: Context) {

    private var mediaRecorder: MediaRecorder? = null
    private var audioRecord: AudioRecord? = null
    @Volatile
    private var isRecording = false
    private var samplingThread: Thread? = null
    private var outputFile: File? = null

    // 波形采样相关
    private val callbackIntervalMs = 50

    private var amplitudeCallback: AudioAmplitudeCallback? = null
    /**
     * Time of the last amplitude report. The sampling loop reports only after more than
     * callbackIntervalMs has passed, so at most about 20 reports a second.
     */
    private var lastCallbackTime = 0L
    private var recordingStartTime = 0L

    // 音频参数
    private val sampleRate = 44100
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    /**
     * Used both to create the AudioRecord and as the size of each read, so one read covers at most
     * bufferSize / 2 samples.
     */
    private val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)

    // 录音时长限制
    private val MIN_RECORDING_DURATION_MS = 2000L // 最小录音时长 2 秒

    /**
     * The class itself never checks the recorded duration against this value.
     */
    fun getMinRecordingDuration(): Long = MIN_RECORDING_DURATION_MS

    /**
     * 开始录音（同时启动波形采样）
     */
    fun startRecording(callback: AudioAmplitudeCallback? = null): Boolean {
        return try {
            outputFile = createTempFile()
            amplitudeCallback = callback

            // 创建 MediaRecorder
            val mr = MediaRecorder().also { mediaRecorder = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(128000)
                setAudioSamplingRate(44100)
                setOutputFile(outputFile?.absolutePath)
            }

            mr.prepare()
            mr.start()

            // 启动 AudioRecord 用于波形采样
            val ar = AudioRecord(
                android.media.MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            )
            audioRecord = ar

            // If AudioRecord failed to initialize, cleanup releases the MediaRecorder that is
            // already running and deletes the temp file.
            if (ar.state != AudioRecord.STATE_INITIALIZED) {
                // 交给 cleanup() 释放已启动的 MediaRecorder
                mediaRecorder = mr
                cleanup()
                return false
            }

            ar.startRecording()

            // Must be set before the thread starts, or the loop condition is false at once and the
            // thread exits without sampling.
            isRecording = true
            recordingStartTime = System.currentTimeMillis()

            // 保存引用后再启动线程
            mediaRecorder = mr
            audioRecord = ar

            samplingThread = Thread {
                val buffer = ByteArray(bufferSize)
                while (isRecording) {
                    try {
                        val readResult = ar.read(buffer, 0, bufferSize)
                        if (readResult > 0) {
                            val currentTime = System.currentTimeMillis()
                            if (currentTime - lastCallbackTime > callbackIntervalMs) {
                                val amplitude = calculateAmplitude(buffer, readResult)
                                amplitudeCallback?.onAmplitudeChanged(amplitude)
                                lastCallbackTime = currentTime
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }.apply { start() }

            true
        } catch (e: Exception) {
            // Any setup failure, such as prepare or start throwing, releases whatever was created
            // and deletes the file.
            e.printStackTrace()
            cleanup()
            false
        }
    }

    /**
     * 计算 RMS 振幅并归一化到 0-100
     */
    private fun calculateAmplitude(buffer: ByteArray, length: Int): Int {
        if (length <= 0) return 0

        var sum = 0.0
        for (i in 0 until length step 2) {
            // 16 位单声道音频：每 2 个字节一个采样点
            val sample = ((buffer[i + 1].toInt() shl 8) or (buffer[i].toInt() and 0xFF))
            sum += (sample * sample).toDouble()
        }

        // length / 2 is the sample count. For example, an RMS of 16384 against the full scale of
        // 32768 gives 50, and results are capped at 100.
        val rms = sqrt(sum / (length / 2))
        val maxAmplitude = 32768.0 // 16 位最大值
        val normalized = (rms / maxAmplitude * 100).toInt()

        return normalized.coerceAtMost(100)
    }

    /**
     * 停止录音并获取 Base64 编码的音频数据和录音时长
     */
    fun stopRecording(): Pair<String?, Long> {
        return try {
            isRecording = false
            // Waits for the loop to exit before the AudioRecord it reads from is stopped and
            // released.
            samplingThread?.join()
            samplingThread = null

            // 在所有释放操作前快照时间戳
            val actualDuration = System.currentTimeMillis() - recordingStartTime

            // 先释放录音，再停止采样
            mediaRecorder?.apply {
                // stop and release are guarded separately, so a failing stop still lets release
                // run.
                try {
                    stop()
                } catch (e: Exception) {
                    Log.w("AudioRecordService", "MediaRecorder.stop failed: ${e.message}")
                }
                try {
                    release()
                } catch (e: Exception) {
                    Log.w("AudioRecordService", "MediaRecorder.release failed: ${e.message}")
                }
            }

            // 停止并释放 AudioRecord
            audioRecord?.apply {
                if (recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    stop()
                }
                release()
            }

            // The whole file is read into memory and its raw bytes are Base64-encoded with DEFAULT
            // flags, which insert line breaks.
            val base64Gzip = outputFile?.let { file ->
                if (file.exists()) {
                    val inputStream = FileInputStream(file)
                    val byteStream = ByteArrayOutputStream()
                    val buffer = ByteArray(1024)
                    var bytesRead: Int

                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        byteStream.write(buffer, 0, bytesRead)
                    }

                    inputStream.close()
                    byteStream.close()

                    val data = byteStream.toByteArray()

                    // 使用 Base64 编码
                    Base64.encodeToString(data, Base64.DEFAULT)
                } else {
                    null
                }
            }

            // Deletes the temp file and clears state, so the returned string is the only copy of
            // the recording.
            cleanup()
            Pair(base64Gzip, actualDuration)
        } catch (e: Exception) {
            e.printStackTrace()
            cleanup()
            // On any failure the caller gets a null string and zero duration.
            Pair(null, 0L)
        }
    }

    /**
     * 是否正在录音
     */
    fun isRecording(): Boolean = isRecording

    /**
     * 波形采样回调接口
     */
    interface AudioAmplitudeCallback {
        fun onAmplitudeChanged(amplitude: Int) // 0-100 的振幅值
    }

    /**
     * 创建临时音频文件
     */
    private fun createTempFile(): File {
        // If getExternalFilesDir returns null, File.createTempFile falls back to the default temp
        // directory.
        return File.createTempFile("recording_", ".m4a", context.getExternalFilesDir(Environment.DIRECTORY_MUSIC))
    }

    /**
     * 清理资源
     */
    private fun cleanup() {
        isRecording = false
        // Restores the interrupt flag if the join is interrupted, so the caller can still see it.
        try { samplingThread?.join() } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
        samplingThread = null
        amplitudeCallback = null
        recordingStartTime = 0

        mediaRecorder?.apply {
            try {
                release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        mediaRecorder = null

        audioRecord?.apply {
            // Only an initialized AudioRecord is stopped and released.
            if (state == AudioRecord.STATE_INITIALIZED) {
                if (recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    stop()
                }
                release()
            }
        }
        audioRecord = null

        outputFile?.apply {
            if (exists()) {
                delete()
            }
        }
        outputFile = null
    }

    /**
     * 释放资源
     */
    fun release() {
        // Frees the recorders and deletes any leftover file when the owner is done with the
        // service.
        cleanup()
    }
}
