/*
 * extract takes its steps in order: a name stamped to the second, a cache file of that name, a
 * Transformer export into it, then publishing that same file under that same name.
 */
package com.alnevik.feature.audioextract

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Transformer
import com.alnevik.feature.convert.export
import com.alnevik.feature.convert.saveToMediaStore
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Exports the sound track of a video, video removed, with Media3 Transformer, then publishes it
 * as audio/mp4 in the shared Music collection.
 */
class AudioExtractor(private val context: Context) {

    data class ExtractResult(
        val displayName: String,
        val outputUri: Uri,
    )

    suspend fun extract(sourceUri: Uri): ExtractResult {
        /**
         * The stamp only goes down to the second, so two extractions started in the same second
         * get the same name and the same cache file.
         */
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        val displayName = "AlneVik_Audio_${timestamp}.m4a"
        /**
         * This cache file is the export's target and is then handed to saveToMediaStore.
         */
        val outputFile = File(context.cacheDir, displayName)

        val editedItem = EditedMediaItem.Builder(MediaItem.fromUri(sourceUri))
            .setRemoveVideo(true)
            .build()
        /**
         * A composition of one sequence holding one item.
         */
        val composition = Composition.Builder(EditedMediaItemSequence.Builder(editedItem).build()).build()
        Transformer.Builder(context).build().export(composition, outputFile)

        val savedUri = context.saveToMediaStore(
            displayName, outputFile, "audio/mp4",
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MUSIC
        )
        /**
         * outputUri is the Uri that saveToMediaStore returned, not the cache file.
         */
        return ExtractResult(displayName, savedUri)
    }
}
