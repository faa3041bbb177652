package com.alnevik.feature.convert

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.TransformationRequest
import androidx.media3.transformer.Transformer
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Exports a source video to a ConvertFormat with Media3 Transformer, then publishes it in the
 * shared Movies collection.
 */
class VideoConverter(private val context: Context) {

    data class ConvertRequest(
        val sourceUri: Uri,
        val targetFormat: ConvertFormat,
    )

    data class ConvertResult(
        val displayName: String,
        val outputUri: Uri,
    )

    suspend fun convert(
        request: ConvertRequest,
        onProgress: (Float) -> Unit,
    ): ConvertResult {
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        val displayName = "AlneVik_Convert_${timestamp}.${request.targetFormat.extension}"
        val outputFile = File(context.cacheDir, displayName)

        val transformationRequest = TransformationRequest.Builder()
            .setVideoMimeType(request.targetFormat.mimeType)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .build()

        val transformer = Transformer.Builder(context)
            .setTransformationRequest(transformationRequest)
            .build()

        val mediaItem = MediaItem.Builder().setUri(request.sourceUri).build()
        val editedItem = EditedMediaItem.Builder(mediaItem).build()
        val composition = Composition.Builder(
            EditedMediaItemSequence.Builder(editedItem).build()
        ).build()

        return suspendCancellableCoroutine { cont ->
            transformer.addListener(object : Transformer.Listener {
                override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                    // A cancelled coroutine returns here, skipping the MediaStore copy and leaving
                    // the cache file in place.
                    if (!cont.isActive) return
                    try {
                        // The MIME type is derived from the extension, so WEBM gives "video/webm".
                        val savedUri = saveToMediaStore(displayName, outputFile, "video/${request.targetFormat.extension}")
                        cont.resume(ConvertResult(displayName, savedUri))
                    } catch (e: Exception) {
                        // MediaStore failures reach the caller through the continuation rather
                        // than escaping the listener callback.
                        cont.resumeWithException(e)
                    }
                }

                override fun onError(composition: Composition, exportResult: ExportResult, exception: ExportException) {
                    // Resuming an inactive continuation again would throw, so late errors after
                    // cancellation are dropped.
                    if (cont.isActive) cont.resumeWithException(exception)
                }
            })
            // The listener is attached before start so that no completion or error callback is
            // missed.
            transformer.start(composition, outputFile.absolutePath)
        }
    }

    // Copies the exported cache file into the shared Movies collection and removes the cache copy.
    private fun saveToMediaStore(displayName: String, file: File, mimeType: String): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Video.Media.MIME_TYPE, mimeType)
            put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
            // The pending flag hides the entry from other apps until the copy finishes and the
            // flag is cleared.
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw Exception("Failed to create MediaStore entry")

        resolver.openOutputStream(uri)?.use { out ->
            file.inputStream().use { input -> input.copyTo(out) }
        }

        values.clear()
        values.put(MediaStore.Video.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        file.delete()

        return uri
    }

}
