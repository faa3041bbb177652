/*
 * Collects a Live Photo request: a source video, a preset, a length in seconds, a start in
 * milliseconds and an optional cover. It runs LivePhotoConverter.convert and shows the name, the
 * clip's duration and the preset. Picking a source triggers readInputInfo, and that summary
 * appears under the Uri. Start stays disabled until a source is picked and both fields parse.
 */
package com.alnevik.feature.livephoto

import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.alnevik.ui.OptionRow
import com.alnevik.ui.ToolScreen
import com.alnevik.ui.rememberPicker

@Composable
fun LivePhotoScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val converter = remember { LivePhotoConverter(context) }
    var source by remember { mutableStateOf<Uri?>(null) }
    var info by remember { mutableStateOf<LivePhotoInputInfo?>(null) }
    var preset by remember { mutableStateOf(LivePhotoPreset.FHD_60) }
    var lengthSeconds by remember { mutableStateOf("5") }
    var startPositionMs by remember { mutableStateOf("0") }
    var cover by remember { mutableStateOf<Uri?>(null) }
    LaunchedEffect(source) {
        // Re-runs on each new source. A failed read leaves info null, so the summary is just
        // empty.
        info = source?.let { runCatching { converter.readInputInfo(it) }.getOrNull() }
    }
    // The fields keep digits only, so each value is null only when its field is empty or too big
    // for its type. Either null keeps run null.
    val length = lengthSeconds.toIntOrNull()
    val start = startPositionMs.toLongOrNull()
    ToolScreen(
        title = "Live Photo",
        onBack = onBack,
        onPick = rememberPicker { source = it },
        picked = source?.let { "$it\n${info?.getSummary().orEmpty()}" },
        run = if (source == null || length == null || start == null) null else { _ ->
            val request = LivePhotoConversionRequest(source!!, preset, cover, length, start)
            // The duration can be shorter than asked when the clip reaches the video's end. For
            // example, 5 s from 8000 ms in a 10 s video gives 2.0s.
            val result = converter.convert(request)
            "已保存：${result.displayName}\n" +
                "时长：${String.format("%.1fs", result.effectiveDurationMs / 1000f)}\n" +
                "规格：${result.outputPreset.label}"
        }
    ) {
        LivePhotoPreset.entries.forEach { OptionRow(it.label, it == preset) { preset = it } }
        OutlinedTextField(
            value = lengthSeconds,
            onValueChange = { lengthSeconds = it.filter(Char::isDigit) },
            label = { Text("时长（秒）") }
        )
        OutlinedTextField(
            value = startPositionMs,
            onValueChange = { startPositionMs = it.filter(Char::isDigit) },
            label = { Text("开始位置（毫秒）") }
        )
        // Until an image is picked, cover stays null and the converter uses the frame at the start
        // position.
        Button(onClick = rememberPicker("image/*") { cover = it }) { Text("选择封面") }
        Text(cover?.let { "封面：$it" } ?: "封面：开始位置的画面")
    }
}
