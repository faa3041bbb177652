/*
 * Joins videos end to end into one MP4 with Media3 Transformer and publishes it to the shared
 * Movies collection. merge builds a single-sequence composition, exports it to a timestamped file
 * in the app cache, and suspends until the transformer listener reports completion or error. On
 * completion saveToMediaStore copies the cache file into a pending MediaStore entry, clears the
 * pending flag and deletes the cache copy. Cancelling the coroutine cancels the export and removes
 * the partial file.
 */
package com.alnevik.feature.merge

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

class VideoMerger(private val context: Context) {

    data class MergeRequest(
        val sourceUris: List<Uri>
    )

    data class MergeResult(
        val displayName: String,
        val outputUri: Uri
    )

    /**
     * Needs at least one source URI, because the sequence is built from element 0; an empty list
     * throws IndexOutOfBoundsException before any export starts.
     */
    suspend fun merge(
        request: MergeRequest,
        onProgress: (Float) -> Unit
    ): MergeResult =
        suspendCancellableCoroutine { cont ->
            val timestamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
            /**
             * The same name is used for the cache file and for the MediaStore display name.
             */
            val displayName = "AlneVik_Merge_$timestamp.mp4"
            val outputFile = File(context.cacheDir, displayName)

            val transformer = Transformer.Builder(context).build()

            val mediaItems = request.sourceUris.map { uri ->
                EditedMediaItem.Builder(
                    MediaItem.Builder().setUri(uri).build()
                ).build()
            }

            // The first item is required; the rest are appended in order.
            val sequence = EditedMediaItemSequence.Builder(
                mediaItems[0],
                *mediaItems.drop(1).toTypedArray()
            ).build()
            val composition = Composition.Builder(sequence).build()

            transformer.addListener(object : Transformer.Listener {
                override fun onCompleted(
                    composition: Composition,
                    exportResult: ExportResult
                ) {
                    // Once the coroutine is no longer active, for example after cancellation, the
                    // result is ignored and nothing is published.
                    if (!cont.isActive) return
                    try {
                        val uri = saveToMediaStore(displayName, outputFile, "video/mp4")
                        cont.resume(MergeResult(displayName, uri))
                    } catch (e: Exception) {
                        // A failure while publishing reaches the caller as the exception thrown by
                        // merge.
                        cont.resumeWithException(e)
                    }
                }

                override fun onError(
                    composition: Composition,
                    exportResult: ExportResult,
                    exception: ExportException
                ) {
                    if (!cont.isActive) return
                    cont.resumeWithException(exception)
                }
            })

            // Returns at once; only the listener callbacks resume the coroutine. Cancelling it
            // stops the export and deletes its cache file.
            transformer.start(composition, outputFile.absolutePath)
            cont.invokeOnCancellation {
                transformer.cancel()
                outputFile.delete()
            }
        }

    private fun saveToMediaStore(
        displayName: String,
        file: File,
        mimeType: String
    ): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
            // IS_PENDING set to 1 keeps the entry hidden from other apps while its bytes are
            // copied.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        // A null insert result becomes an exception, which merge passes on to the caller.
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw Exception("Failed to create MediaStore entry")
        resolver.openOutputStream(uri)?.use { out ->
            file.inputStream().use { input -> input.copyTo(out) }
        }
        // Publish the entry once the data has been written.
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        // The cache copy is deleted only after publishing; any exception above leaves it in place.
        file.delete()
        return uri
    }
}
