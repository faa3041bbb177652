package com.alnevik.feature.convert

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
fun VideoConvertScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var source by remember { mutableStateOf<Uri?>(null) }
    var format by remember { mutableStateOf(ConvertFormat.MP4) }
    ToolScreen(
        title = "视频转码",
        onBack = onBack,
        onPick = rememberPicker { source = it },
        picked = source?.toString(),
        run = source?.let { uri ->
            { onProgress ->
                val request = VideoConverter.ConvertRequest(uri, format)
                "已保存：" + VideoConverter(context).convert(request, onProgress).displayName
            }
        }
    ) {
        ConvertFormat.entries.forEach { OptionRow(it.label, it == format) { format = it } }
    }
}
