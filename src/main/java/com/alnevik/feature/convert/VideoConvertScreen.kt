/*
 * Offers one radio row per ConvertFormat entry, with MP4 chosen at first. Starting builds a
 * ConvertRequest from the picked video and the chosen format. It also passes on the progress
 * callback, so the bar fills.
 */
package com.alnevik.feature.convert

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.alnevik.ui.OptionRow
import com.alnevik.ui.VideoToolScreen

@Composable
fun VideoConvertScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the choice across recompositions, but it goes back to MP4 once the screen
    // leaves composition.
    var format by remember { mutableStateOf(ConvertFormat.MP4) }
    VideoToolScreen("视频转码", onBack, options = {
        ConvertFormat.entries.forEach { OptionRow(it.label, it == format) { format = it } }
    }) { uri, onProgress ->
        val request = VideoConverter.ConvertRequest(uri, format)
        "已保存：" + VideoConverter(context).convert(request, onProgress).displayName
    }
}
