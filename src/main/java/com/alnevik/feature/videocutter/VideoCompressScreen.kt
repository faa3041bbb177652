/*
 * Offers one radio row per VideoCompressor.Level, with MEDIUM chosen at first, and compresses the
 * picked video at that level. compress takes no progress callback, so the bar stays indeterminate.
 */
package com.alnevik.feature.videocutter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.alnevik.ui.OptionRow
import com.alnevik.ui.VideoToolScreen

@Composable
fun VideoCompressScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var level by remember { mutableStateOf(VideoCompressor.Level.MEDIUM) }
    VideoToolScreen("视频压缩", onBack, options = {
        VideoCompressor.Level.entries.forEach { OptionRow(it.label, it == level) { level = it } }
    }) { uri, _ ->
        "已保存：" + VideoCompressor(context).compress(uri, level).displayName
    }
}
