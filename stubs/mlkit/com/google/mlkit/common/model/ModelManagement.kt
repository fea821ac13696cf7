/*
 * Stands in for ML Kit's model management (com.google.mlkit:common), which Maven Central does not
 * serve. Downloads are not fetched from Google: a "downloaded" model is one this process has been
 * asked to download and has not deleted since, which is the state the keyboard's handwriting panel
 * and settings read and change.
 */
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** A model known by a stable name (the digital-ink model uses its language tag). */
interface RemoteModel {
    val modelName: String
}

class DownloadConditions private constructor() {
    class Builder {
        fun build(): DownloadConditions = DownloadConditions()
    }
}

class RemoteModelManager private constructor() {
    private val downloaded = mutableSetOf<String>()

    fun isModelDownloaded(model: RemoteModel): Task<Boolean> =
        Tasks.forResult(synchronized(downloaded) { model.modelName in downloaded })

    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void?> {
        synchronized(downloaded) { downloaded += model.modelName }
        return Tasks.forResult(null)
    }

    fun deleteDownloadedModel(model: RemoteModel): Task<Void?> {
        synchronized(downloaded) { downloaded -= model.modelName }
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance(): RemoteModelManager = instance
    }
}
