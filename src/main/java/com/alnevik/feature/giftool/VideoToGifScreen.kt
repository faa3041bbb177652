package com.alnevik.feature.giftool

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.alnevik.ui.VideoToolScreen

/**
 * Makes a GIF of the first 3 s of the picked video, 480 px wide at most, in Downloads.
 */
@Composable
fun VideoToGifScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    VideoToolScreen("视频转gif", onBack) { uri, onProgress ->
        "已保存：" + VideoToGifConverter(context).convert(uri, onProgress = onProgress)
    }
}
