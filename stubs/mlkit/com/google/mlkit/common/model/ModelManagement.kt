/*
 * Stands in for ML Kit's model management (com.google.mlkit:common), which Maven Central does not
 * serve. Models are not fetched from Google: downloading a model copies its file from where Debian
 * installs it (for digital ink, the Zinnia models of the tegaki-zinnia-* packages) into a local
 * model folder, isModelDownloaded looks for that copy and deleteDownloadedModel removes it, so the
 * state outlives the process as ML Kit's does. The folder is the system property
 * `mlkit.models.dir`, else `mlkit-models` under java.io.tmpdir.
 */
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

/** A model known by a stable name, with the installed file a download copies. */
interface RemoteModel {
    val modelName: String
    val sourceFile: File
}

class DownloadConditions private constructor() {
    class Builder {
        fun build(): DownloadConditions = DownloadConditions()
    }
}

class RemoteModelManager private constructor() {

    fun isModelDownloaded(model: RemoteModel): Task<Boolean> = Tasks.forResult(localFile(model).isFile)

    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void?> =
        try {
            // Copied under another name first, so a broken-off copy never counts as downloaded.
            val part = File(localFile(model).path + ".part")
            model.sourceFile.copyTo(part, overwrite = true)
            check(part.renameTo(localFile(model))) { "cannot store ${model.modelName}" }
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    fun deleteDownloadedModel(model: RemoteModel): Task<Void?> {
        localFile(model).delete()
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance(): RemoteModelManager = instance

        /** Where a downloaded model lives; recognizers read their model from here. */
        fun localFile(model: RemoteModel): File {
            val dir = System.getProperty("mlkit.models.dir")
                ?: File(System.getProperty("java.io.tmpdir"), "mlkit-models").path
            return File(dir, model.modelName + ".model")
        }
    }
}
