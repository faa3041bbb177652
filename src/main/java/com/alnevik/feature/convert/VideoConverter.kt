package com.alnevik.feature.convert

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.muxer.FileOutputStreamSeekableMuxerOutput
import androidx.media3.muxer.Muxer
import androidx.media3.muxer.WebmMuxer
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.google.common.collect.ImmutableList
import java.io.File
import java.io.FileOutputStream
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

        // The default muxer writes MP4 only, and WebM carries no AAC: WEBM goes through
        // WebmMuxerFactory with Opus sound.
        val webm = request.targetFormat == ConvertFormat.WEBM
        val transformer = Transformer.Builder(context)
            .setVideoMimeType(request.targetFormat.mimeType)
            .setAudioMimeType(if (webm) MimeTypes.AUDIO_OPUS else MimeTypes.AUDIO_AAC)
            .apply { if (webm) setMuxerFactory(WebmMuxerFactory) }
            .build()

        val mediaItem = MediaItem.Builder().setUri(request.sourceUri).build()
        val editedItem = EditedMediaItem.Builder(mediaItem).build()
        val composition = Composition.Builder(
            EditedMediaItemSequence.Builder(editedItem).build()
        ).build()

        transformer.export(composition, outputFile)
        // The MIME type is derived from the extension, so WEBM gives "video/webm".
        val savedUri = context.saveToMediaStore(displayName, outputFile, "video/${request.targetFormat.extension}")
        return ConvertResult(displayName, savedUri)
    }
}

/**
 * Runs one export into outputFile and suspends until it ends; an export error is thrown to the
 * caller. A Transformer must be started on a thread with a Looper, the main one here.
 */
internal suspend fun Transformer.export(composition: Composition, outputFile: File) {
    suspendCancellableCoroutine { cont ->
        addListener(object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                // A cancelled coroutine returns here, so the caller skips the MediaStore copy; one
                // cancelled before it takes the result deletes the cache file.
                if (!cont.isActive) return
                cont.resume(Unit) { _, _, _ -> outputFile.delete() }
            }

            override fun onError(composition: Composition, exportResult: ExportResult, exception: ExportException) {
                // Resuming an inactive continuation again would throw, so late errors after
                // cancellation are dropped.
                if (cont.isActive) cont.resumeWithException(exception)
            }
        })
        // The listener is attached before start so that no completion or error callback is
        // missed.
        start(composition, outputFile.absolutePath)
        // A cancelled coroutine, as when its screen is left, stops the export and deletes its file.
        cont.invokeOnCancellation {
            cancel()
            outputFile.delete()
        }
    }
}

// Copies the exported cache file into a shared collection (Movies unless told otherwise) and
// removes the cache copy.
internal fun Context.saveToMediaStore(
    displayName: String,
    file: File,
    mimeType: String,
    collection: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
    directory: String = Environment.DIRECTORY_MOVIES,
): Uri {
    val values = ContentValues().apply {
        put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
        put(MediaStore.Video.Media.MIME_TYPE, mimeType)
        put(MediaStore.Video.Media.RELATIVE_PATH, directory)
        // The pending flag hides the entry from other apps until the copy finishes and the
        // flag is cleared.
        put(MediaStore.Video.Media.IS_PENDING, 1)
    }
    val resolver = contentResolver
    val uri = resolver.insert(collection, values)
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

// Media3's WebmMuxer, for the VP8 video and Opus sound that WEBM asks for.
private object WebmMuxerFactory : Muxer.Factory {
    override fun create(path: String): Muxer =
        WebmMuxer.Builder(FileOutputStreamSeekableMuxerOutput(FileOutputStream(path))).build()

    override fun getSupportedSampleMimeTypes(trackType: Int): ImmutableList<String> = when (trackType) {
        C.TRACK_TYPE_VIDEO -> ImmutableList.of(MimeTypes.VIDEO_VP8, MimeTypes.VIDEO_VP9)
        C.TRACK_TYPE_AUDIO -> ImmutableList.of(MimeTypes.AUDIO_OPUS, MimeTypes.AUDIO_VORBIS)
        else -> ImmutableList.of()
    }
}
