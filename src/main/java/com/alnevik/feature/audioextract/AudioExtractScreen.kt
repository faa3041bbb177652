/*
 * Runs AudioExtractor on the video picked in VideoToolScreen and shows the saved name; no progress
 * is reported, so the bar stays indeterminate.
 */
package com.alnevik.feature.audioextract

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.alnevik.ui.VideoToolScreen

@Composable
fun AudioExtractScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    VideoToolScreen("视频转音频", onBack) { uri, _ ->
        "已保存：" + AudioExtractor(context).extract(uri).displayName
    }
}
