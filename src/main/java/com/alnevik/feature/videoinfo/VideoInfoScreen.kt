/*
 * Reads a picked video's metadata on the IO dispatcher and shows it as text in VideoToolScreen's
 * result area. The screen has no options and reports no progress.
 */
package com.alnevik.feature.videoinfo

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.alnevik.ui.VideoToolScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun VideoInfoScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    VideoToolScreen("视频信息", onBack) { uri, _ -> readVideoInfo(context, uri) }
}

/**
 * One labelled line for each value that MediaMetadataRetriever reads; a value it does not give
 * shows as 未知.
 */
private suspend fun readVideoInfo(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(context, uri)
        fun read(key: Int) = retriever.extractMetadata(key)
        val width = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val height = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        // Strings that are not numbers also become null here, and so show as 未知.
        val durationMs = read(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        val frameCount = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)?.toLongOrNull()
        // Rows appear in this order. The bit rate is cut down to whole kbps, so 1999 bps shows as
        // 1 kbps.
        listOf(
            "分辨率" to if (width != null && height != null) "${width}x${height}" else null,
            "时长" to durationMs?.let { String.format("%.1fs", it / 1000f) },
            "帧率" to if (frameCount != null && durationMs != null && durationMs > 0) {
                // Frames per millisecond are scaled to seconds: 300 frames over 10000 ms gives
                // 30.0fps. A zero duration skips the row rather than dividing by it.
                String.format("%.1ffps", frameCount * 1000f / durationMs)
            } else null,
            "旋转" to read(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.let { "$it°" },
            "码率" to read(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toLongOrNull()?.let { "${it / 1000} kbps" },
            "MIME 类型" to read(MediaMetadataRetriever.METADATA_KEY_MIMETYPE),
        ).joinToString("\n") { (label, value) -> "$label：${value ?: "未知"}" }
    } finally {
        // In finally, so the retriever is released even when setDataSource throws.
        retriever.release()
    }
}
