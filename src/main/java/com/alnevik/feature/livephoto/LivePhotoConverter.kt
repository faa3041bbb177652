package com.alnevik.feature.livephoto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import com.alnevik.feature.convert.export
import com.alnevik.feature.convert.saveToMediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a clip of a video into a motion photo: a JPEG cover with the clip as H.264 MP4 appended,
 * published in the shared Pictures collection.
 */
class LivePhotoConverter(private val context: Context) {

    suspend fun readInputInfo(uri: Uri): LivePhotoInputInfo = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            fun read(key: Int) = retriever.extractMetadata(key)?.toLongOrNull()
            val durationMs = read(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val frameCount = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
            LivePhotoInputInfo(
                width = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt(),
                height = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt(),
                durationMs = durationMs,
                frameRate = if (frameCount != null && durationMs != null && durationMs > 0) {
                    frameCount * 1000f / durationMs
                } else null,
                rotationDegrees = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt()
            )
        } finally {
            retriever.release()
        }
    }

    suspend fun convert(request: LivePhotoConversionRequest): LivePhotoConversionResult {
        val info = readInputInfo(request.sourceUri)
        val startMs = request.startPositionMs
        // The clip ends lengthSeconds after the start, or at the video's end if that comes first.
        val requestedEndMs = startMs + request.lengthSeconds * 1000L
        val endMs = info.durationMs?.let { minOf(it, requestedEndMs) } ?: requestedEndMs

        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        val displayName = "AlneVik_LivePhoto_${timestamp}.jpg"
        val videoFile = File(context.cacheDir, "AlneVik_LivePhoto_${timestamp}.mp4")
        val photoFile = File(context.cacheDir, displayName)

        // Preset sizes are landscape, so a video shown upright in portrait gets them turned.
        val preset = request.preset
        val turned = info.rotationDegrees == 90 || info.rotationDegrees == 270
        val width = (if (turned) info.height else info.width) ?: 0
        val height = (if (turned) info.width else info.height) ?: 0
        val presentation = if (height > width) {
            Presentation.createForWidthAndHeight(preset.height, preset.width, Presentation.LAYOUT_SCALE_TO_FIT)
        } else {
            Presentation.createForWidthAndHeight(preset.width, preset.height, Presentation.LAYOUT_SCALE_TO_FIT)
        }
        val mediaItem = MediaItem.Builder()
            .setUri(request.sourceUri)
            .setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(startMs)
                    .setEndPositionMs(endMs)
                    .build()
            )
            .build()
        // Frames are only dropped, never added, so the rate stays at most the preset's.
        val frameDrop = FrameDropEffect.createDefaultFrameDropEffect(preset.frameRate.toFloat())
        val editedItem = EditedMediaItem.Builder(mediaItem)
            .setEffects(Effects(emptyList(), listOf(presentation, frameDrop)))
            .build()
        Transformer.Builder(context)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .build()
            .export(Composition.Builder(EditedMediaItemSequence.Builder(editedItem).build()).build(), videoFile)

        val offset = writeMotionPhoto(readCover(request.coverImageUri, request.sourceUri, startMs), videoFile, photoFile)
        videoFile.delete()
        val savedUri = context.saveToMediaStore(
            displayName, photoFile, "image/jpeg",
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES
        )
        return LivePhotoConversionResult(savedUri, displayName, offset, endMs - startMs, preset)
    }

    // The picked image, or else the video's frame at the start position, as JPEG bytes.
    private suspend fun readCover(coverUri: Uri?, sourceUri: Uri, startMs: Long): ByteArray =
        withContext(Dispatchers.IO) {
            val bitmap = if (coverUri != null) {
                context.contentResolver.openInputStream(coverUri)?.use { BitmapFactory.decodeStream(it) }
            } else {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(context, sourceUri)
                    retriever.getFrameAtTime(startMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
                } finally {
                    retriever.release()
                }
            } ?: throw IllegalStateException("无法读取封面")
            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        }
}

/**
 * Writes a motion photo into output: the cover JPEG, with XMP in an APP1 segment that marks it as
 * a motion photo and gives the video's offset, then the MP4's bytes. The offset is counted back
 * from the end of the file, so it is the MP4's length; it is returned.
 */
internal fun writeMotionPhoto(cover: ByteArray, video: File, output: File): Long {
    val offset = video.length()
    val xmp = ("http://ns.adobe.com/xap/1.0/\u0000" +
        """<x:xmpmeta xmlns:x="adobe:ns:meta/"><rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">""" +
        """<rdf:Description rdf:about="" xmlns:GCamera="http://ns.google.com/photos/1.0/camera/" """ +
        """xmlns:Container="http://ns.google.com/photos/1.0/container/" """ +
        """xmlns:Item="http://ns.google.com/photos/1.0/container/item/" """ +
        """GCamera:MotionPhoto="1" GCamera:MotionPhotoVersion="1" GCamera:MotionPhotoPresentationTimestampUs="0" """ +
        """GCamera:MicroVideo="1" GCamera:MicroVideoVersion="1" GCamera:MicroVideoOffset="$offset">""" +
        """<Container:Directory><rdf:Seq>""" +
        """<rdf:li rdf:parseType="Resource"><Container:Item Item:Mime="image/jpeg" Item:Semantic="Primary" Item:Length="0"/></rdf:li>""" +
        """<rdf:li rdf:parseType="Resource"><Container:Item Item:Mime="video/mp4" Item:Semantic="MotionPhoto" Item:Length="$offset"/></rdf:li>""" +
        """</rdf:Seq></Container:Directory></rdf:Description></rdf:RDF></x:xmpmeta>""").toByteArray()
    // The segment follows the JFIF APP0 segment where the cover has one, else the SOI marker.
    val at = if (cover[3] == 0xE0.toByte()) 4 + ((cover[4].toInt() and 0xFF) shl 8 or (cover[5].toInt() and 0xFF)) else 2
    val length = xmp.size + 2
    output.outputStream().use { out ->
        out.write(cover, 0, at)
        out.write(byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (length shr 8).toByte(), length.toByte()))
        out.write(xmp)
        out.write(cover, at, cover.size - at)
        video.inputStream().use { it.copyTo(out) }
    }
    return offset
}
