package com.alnevik.feature.videocutter

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.alnevik.ui.OptionRow
import com.alnevik.ui.ToolScreen
import com.alnevik.ui.rememberPicker

@Composable
fun VideoCompressScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var source by remember { mutableStateOf<Uri?>(null) }
    var level by remember { mutableStateOf(VideoCompressor.Level.MEDIUM) }
    ToolScreen(
        title = "视频压缩",
        onBack = onBack,
        onPick = rememberPicker { source = it },
        picked = source?.toString(),
        run = source?.let { uri ->
            { "已保存：" + VideoCompressor(context).compress(uri, level).displayName }
        }
    ) {
        VideoCompressor.Level.entries.forEach { OptionRow(it.label, it == level) { level = it } }
    }
}
