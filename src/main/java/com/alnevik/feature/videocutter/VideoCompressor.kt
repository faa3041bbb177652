/*
 * compress builds a Transformer whose encoder factory requests the level's bit rate. It exports
 * the unedited item to a cache file named by the current second. It then publishes that file under
 * the same display name and returns the name with the resulting Uri.
 */
package com.alnevik.feature.videocutter

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.alnevik.feature.convert.export
import com.alnevik.feature.convert.saveToMediaStore
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Re-encodes a video as H.264 at a level's bit rate with Media3 Transformer, keeping its sound,
 * then publishes it in the shared Movies collection.
 */
class VideoCompressor(private val context: Context) {

    /** Target video bit rates, in bits per second. */
    enum class Level(val label: String, val bitrate: Int) {
        /**
         * Each label spells out its bit rate in Mbps, so changing a bitrate means changing its
         * label too.
         */
        HIGH("高 (4 Mbps)", 4_000_000),
        MEDIUM("中 (2 Mbps)", 2_000_000),
        LOW("低 (1 Mbps)", 1_000_000),
    }

    data class CompressResult(
        val displayName: String,
        val outputUri: Uri,
    )

    suspend fun compress(sourceUri: Uri, level: Level): CompressResult {
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        val displayName = "AlneVik_Compress_${timestamp}.mp4"
        val outputFile = File(context.cacheDir, displayName)

        /**
         * Only the bit rate is requested; the other encoder settings keep the builder's defaults.
         */
        val encoderSettings = VideoEncoderSettings.Builder().setBitrate(level.bitrate).build()
        val transformer = Transformer.Builder(context)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setEncoderFactory(
                DefaultEncoderFactory.Builder(context)
                    .setRequestedVideoEncoderSettings(encoderSettings)
                    .build()
            )
            .build()
        /**
         * The item carries no effects and removes no track, so the video keeps its sound.
         */
        val editedItem = EditedMediaItem.Builder(MediaItem.fromUri(sourceUri)).build()
        transformer.export(Composition.Builder(EditedMediaItemSequence.Builder(editedItem).build()).build(), outputFile)

        /**
         * No collection or directory is passed here, unlike the audio and Live Photo tools, so
         * saveToMediaStore's defaults decide where the file lands.
         */
        return CompressResult(displayName, context.saveToMediaStore(displayName, outputFile, "video/mp4"))
    }
}
